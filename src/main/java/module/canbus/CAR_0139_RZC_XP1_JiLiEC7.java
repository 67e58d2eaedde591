/*
 * Drives one car's CAN protocol in both directions. onReceive gathers serial bytes into buffer,
 * cuts out 0x2E-headed frames whose inverted-sum checksum matches, acknowledges each with one 0xFF
 * byte and hands it to parseFrame, which turns payloads into CanbusFactory.sendParam slots,
 * temperatures, radar, key events and camera actions. In the other direction, cmd and
 * onSwitchCommand turn UI requests into ToolkitDev.writeMcu frames, while Runnables on queues and
 * event notifies send wake-up, time, layout and text frames. Almost every branch is chosen by
 * CanBusState.lastSource. onInit must run first to create tasks, listeners and the navigation
 * receiver, and onRelease undoes them.
 */
package module.canbus;

import app.canbus.*;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import bsp.EventBsp;
import bsp.DataBspKey;
import module.bt.DataBt;
import module.canbus.analysis.Type1Xp1Data;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.IEventHandler;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;

import java.util.List;

import util.log.LogType;
import module.radio.DataRadio;

public class CAR_0139_RZC_XP1_JiLiEC7 extends BaseModule implements IReceiver {

    /**
     * Key code of the latest type 32 frame, taken unsigned (0..255) and compared with column 0 of
     * keyTable.
     */
    public int lastKey = 0;

    /**
     * Key code last found in keyTable, or the code that just closed a code-15 sequence. It starts
     * at 255, so the code-15 release path cannot run before a match.
     */
    public int matchedKey = 255;

    /**
     * Rows of {bus key code, key passed to CanbusKeys.sendKey}. Type 32 frames search column 0 and
     * send column 1 on press and release.
     */
    public int[][] keyTable = {};

    /**
     * Key code of the latest key frame of type 33, compared with column 0 of altKeyTable.
     */
    public int lastAltKey = 0;

    /**
     * Rows of {bus key code, key passed to CanbusKeys.sendKey} for the type 33 key sources, used
     * the same way as keyTable.
     */
    public int[][] altKeyTable = {};

    /**
     * Receive buffer kept across onReceive calls. New bytes are appended at writePos, and at the
     * end of each call the unconsumed tail is shifted back to index 0.
     */
    public final byte[] buffer = new byte[1024];

    /**
     * Number of valid bytes in buffer, one past the last received byte.
     */
    public int writePos = 0;

    /**
     * Scan index used inside onReceive. Compaction resets it to 0, so it is nonzero only while a
     * call is running.
     */
    public int readPos = 0;

    /**
     * While scanning, the index of the current frame's checksum byte. When a frame is cut off, it
     * is kept instead as the offset from the frame's 0x2E header, which compaction moves to index
     * 0, and the next call resumes from there. Zero means no frame is waiting.
     */
    public int frameEnd = 0;

    /**
     * Row of keyTable held since the last press, so the release (state 0) sends the up event for
     * the same key. 255 means no key is held.
     */
    public int keyIndex = 255;

    /**
     * Row of altKeyTable held since the last press; 255 means none. It plays the same role as
     * keyIndex for type 33 key frames.
     */
    public int altKeyIndex = 255;

    /**
     * Last state byte seen for key code 15. The code-15 handler acts only when the state changes.
     */
    public int lastFlag = 0;

    /**
     * Set when code 15 arrived with state 2 and key 13 was already sent, so the following code-0
     * release does not also send key 2.
     */
    public boolean toggled = false;

    /**
     * Press counter shared by both key paths. A press sends only when it is 0, the press sets it
     * to 1 and repeatTask counts it up. A release or the repeat limit sets it back to 0.
     */
    public byte pressCount = 0;

    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // Each run counts one repeat. Starting from 1 after a press, the fifth run reaches 6,
            // stops the repeat and clears the counter so a new press can register.
            if (++pressCount > 5) {
                CanbusKeys.stopRepeat(repeatTask);
                pressCount = 0;
            }
        }
    };

    /**
     * Persisted settings keyed by small integers: 1 switchState, 2 level, 3 to 5 the setting
     * triplet (default 128), 6 mode2. onInit calls addTick on it and onRelease calls removeTick.
     */
    public SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * zone, sideFlag and rearFlag are filled from type 64 frames for sources 852107 and 983179.
     * They choose which code cmd 1005 sends for requests 6, 5 and 4.
     */
    public int zone = 0;
    public int sideFlag = 0;
    public int rearFlag = 0;

    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Runs on each ACC-on notify registered in onInit. It restarts the tickTask burst with
            // a count of 5, even when ACC is reported off.
            CanbusKeys.postTask(tickTask);
            tickCount = 5;
            if (DataMain.sAccOn == 1) {
                // Clearing pending and the four stored tire nibbles lets the next nonzero type 82
                // frame open the tire screen again after each ACC-on.
                pending = false;
                nibbleA = 0;
                nibbleB = 0;
                nibbleC = 0;
                nibbleD = 0;
                if (CanBusState.lastSource == 1114251) {
                    // Re-applies the level stored under key 2, which republishes slots 194 to 196.
                    // It also sets lastMinute to now, so timeSyncTask measures its interval from
                    // this ACC-on.
                    CAR_0139_RZC_XP1_JiLiEC7.forwardLevel(CAR_0139_RZC_XP1_JiLiEC7.this,
                            CAR_0139_RZC_XP1_JiLiEC7.getPrefs(CAR_0139_RZC_XP1_JiLiEC7.this).get(2, 0));
                    Time time = new Time(Time.getCurrentTimezone());
                    time.setToNow();
                    lastMinute = time.toMillis(false) / 60000L;
                }
            }
        }
    };

    /**
     * Indexed by iconIndex in sendRouteInfo. Route info goes out only when 0 < iconIndex <
     * iconCodes.length.
     */
    public static int[] iconCodes = {};

    /**
     * Route state written by NavReceiver from navigation broadcasts and read by sendRouteInfo.
     * allTime is divided by 3600 and 60 there, so it is in seconds.
     */
    public int guideActive = 0;
    public int guideFlag = 0;
    public String textOne = "";
    public String textTwo = "";
    public int remainDistance = 0;
    public int turnDistance = 0;
    public int carDirection = 0;
    public int allTime = 0;
    public int progress = 0;
    public int iconIndex = 0;
    /**
     * Set once a type 125 sub-type 8 steering frame arrives. From then on, type 48 steering frames
     * are ignored.
     */
    public boolean started = false;

    /**
     * Persisted under key 6. When it is 1, timeSyncTask also sends the date and time frame.
     */
    public static int mode2;

    public final int valueOne = 1;

    public final int valueTwo = 2;

    public final int valueThree = 3;

    public final int valueFour = 4;

    public final int valueFive = 5;

    public final int valueSix = 6;

    /**
     * Originals of the four DataBspKey listeners replaced for source 196747. onRelease puts them
     * back only for that source.
     */
    public IEventHandler savedListenerW;

    public IEventHandler savedListenerX;

    public IEventHandler savedListenerY;

    public IEventHandler savedListenerZ;

    /**
     * Counts consecutive nonzero cmd 5 requests and is published as slot 194. cmd 6 and setLevel
     * reset it.
     */
    public int repeatCounter = 0;

    /**
     * Clamped to 0 or 1 by setSwitch. When 1, type 63 frames drive the right camera.
     */
    public static int switchState;

    /**
     * Last value passed to setLevel, published as slot 195.
     */
    public static int level;

    /**
     * Setting triplet with default 128. setSettingTriplet keeps it in step with prefs keys 3 to 5.
     */
    public static int settingA = 128;

    public static int settingB = 128;

    public static int settingC = 128;

    /**
     * Static forwarders like this let the anonymous Runnables, listeners and NavReceiver call
     * instance methods on a given panel.
     */
    public static void dispatchMode(CAR_0139_RZC_XP1_JiLiEC7 panel, int mode) {
        panel.sendModeCommand(mode);
    }

    public static void forwardRouteInfo(CAR_0139_RZC_XP1_JiLiEC7 panel) {
        panel.sendRouteInfo();
    }

    public static SharedPreferencesHelper getPrefs(CAR_0139_RZC_XP1_JiLiEC7 panel) {
        return panel.prefs;
    }

    public static void forwardLevel(CAR_0139_RZC_XP1_JiLiEC7 panel, int value) {
        panel.setLevel(value);
    }

    /**
     * Fills the last byte with the inverted sum of all bytes after the first one and sends the frame.
     */
    public static void sendChecksummed(byte[] data) {
        // Null input and frames of 2 bytes or fewer are dropped without sending. The loop also
        // adds the last byte, so it must be passed as 0 to leave the sum unchanged. For example,
        // {46, -57, 6, 0, 0, 0, 0, 0, 0, 0} sums to 0xCD, and 0xCD ^ 0xFF gives a checksum of
        // 0x32.
        if (data != null && data.length > 2) {
            int sum = 0;
            for (int i = 1; i <= data.length - 1; i++) {
                // Summing into a byte wraps modulo 256, so only the low 8 bits of the total
                // matter.
                sum = (byte) (sum + data[i]);
            }
            data[data.length - 1] = (byte) ((sum & 0xFF) ^ 0xFF);
            ToolkitDev.writeCanbusDirect(data);
        }
    }

    public Runnable carKeyTask = new Runnable() {
        @Override
        public void run() {
            // Added to queue J in onInit and removed in onRelease. It picks one fixed MCU frame
            // for the current source, with several sources sharing the same bytes, and sends
            // nothing for sources not listed.
            switch (CanBusState.lastSource) {
                case 139:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 2);
                    break;
                case 131211:
                case 917643:
                case 983179:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 4);
                    break;
                case 327819:
                    ToolkitDev.writeMcu(227, -18, 2, 82, 0);
                    break;
                case 458891:
                    ToolkitDev.writeMcu(227, -18, 2, 82, 5);
                    break;
                case 524427:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 3);
                    break;
                case 589963:
                case 1638539:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 1);
                    break;
                case 655499:
                case 1573003:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 0);
                    break;
                case 721035:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 5);
                    break;
                case 852107:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 5);
                    break;
                case 1048715:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 6);
                    break;
                case 1114251:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 7);
                    break;
                case 1179787:
                case 1245323:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 18);
                    break;
                case 1310859:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 8);
                    break;
                case 1376395:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 9);
                    break;
                case 1441931:
                case 3211403:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 10);
                    break;
                case 1507467:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 11);
                    break;
                case 1704075:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 12);
                    break;
                case 1769611:
                case 1966219:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 13);
                    break;
                case 1835147:
                case 3604619:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 14);
                    break;
                case 2031755:
                case 3997835:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 15);
                    break;
                case 2097291:
                case 2293899:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 16);
                    break;
                case 2162827:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 17);
                    break;
                case 2228363:
                case 2949259:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 19);
                    break;
                case 2359435:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 20);
                    break;
                case 2424971:
                case 3801227:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 19);
                    break;
                case 2490507:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 16);
                    break;
                case 2556043:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 21);
                    break;
                case 2621579:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 22);
                    break;
                case 2687115:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 23);
                    break;
                case 2752651:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 24);
                    break;
                case 2818187:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 25);
                    break;
                case 3014795:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 6);
                    break;
                case 3276939:
                    // This source and 3866763 send a three-byte payload instead of the two-byte
                    // form, and only its last byte (0 or 1) tells them apart.
                    ToolkitDev.writeMcu(227, -18, 3, 112, 19, 0);
                    break;
                case 3342475:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 33);
                    break;
                case 3408011:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 34);
                    break;
                case 3473547:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 35);
                    break;
                case 3539083:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 32);
                    break;
                case 3670155:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 36);
                    break;
                case 3735691:
                case 3932299:
                    ToolkitDev.writeMcu(227, -18, 2, 112, 37);
                    break;
                case 3866763:
                    ToolkitDev.writeMcu(227, -18, 3, 112, 19, 1);
                    break;
                default:
                    break;
            }
        }
    };

    public int nibbleA = 0;
    public int nibbleB = 0;
    public int nibbleC = 0;
    public int nibbleD = 0;
    public boolean pending = false;

    public long lastMinute = 0L;
    public int tickCount = 0;

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Because of the pre-decrement, a count of 5 gives four sending runs (4, 3, 2, 1). The
            // run that reaches 0 removes the task and sets the count back to 5 for the next
            // startTask.
            if (--tickCount > 0) {
                // The ACC state is always sent; the frames below are sent only while ACC is on.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 144, 2, 80, 0);
                    ToolkitDev.writeMcu(227, 144, 2, 127, 0);
                    // Re-applies the mode2 value stored under key 6, which republishes slot 242.
                    CAR_0139_RZC_XP1_JiLiEC7.forwardSetting(CAR_0139_RZC_XP1_JiLiEC7.this,
                            CAR_0139_RZC_XP1_JiLiEC7.getPrefs(CAR_0139_RZC_XP1_JiLiEC7.this).get(6, 0));
                    // Only source 3801227 gets its stored setting triplet re-sent on wake-up.
                    if (CanBusState.lastSource == 3801227) {
                        CAR_0139_RZC_XP1_JiLiEC7.forwardSettings(CAR_0139_RZC_XP1_JiLiEC7.this,
                                CAR_0139_RZC_XP1_JiLiEC7.getPrefs(CAR_0139_RZC_XP1_JiLiEC7.this).get(3, 128),
                                CAR_0139_RZC_XP1_JiLiEC7.getPrefs(CAR_0139_RZC_XP1_JiLiEC7.this).get(4, 128),
                                CAR_0139_RZC_XP1_JiLiEC7.getPrefs(CAR_0139_RZC_XP1_JiLiEC7.this).get(5, 128));
                    }
                }
            } else {
                CanbusKeys.removeTask(tickTask);
                tickCount = 5;
            }
        }
    };

    public Runnable keyRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on NE_AIR_HJ_EVENT, which only source 196747 registers. The replaced DataBspKey
            // listeners set DataMain.sBspAirKey before notifying, so the code they choose selects
            // the action here. Codes not listed do nothing.
            switch (DataMain.sBspAirKey) {
                case 250:
                    CAR_0139_RZC_XP1_JiLiEC7.dispatchMode(CAR_0139_RZC_XP1_JiLiEC7.this, 1);
                    break;
                case 252:
                    CAR_0139_RZC_XP1_JiLiEC7.dispatchMode(CAR_0139_RZC_XP1_JiLiEC7.this, 4);
                    break;

                case 251:
                    try {
                        Intent airIntent = new Intent();
                        airIntent.setComponent(new ComponentName("",
                                "com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP"));
                        airIntent.putExtra("onstar", "");
                        // 268435456 is FLAG_ACTIVITY_NEW_TASK, which starting an activity from the
                        // application context needs; bit 0x200000 is cleared. Any failure to start
                        // the activity is swallowed.
                        airIntent.setFlags(airIntent.getFlags() & -2097153 | 268435456);
                        App.getInstance().startActivity(airIntent);
                    } catch (Exception e) {
                    }
                    break;

                case 243:
                    CAR_0139_RZC_XP1_JiLiEC7.dispatchMode(CAR_0139_RZC_XP1_JiLiEC7.this, 3);
                    break;

                case 248:
                    CAR_0139_RZC_XP1_JiLiEC7.dispatchMode(CAR_0139_RZC_XP1_JiLiEC7.this, 10);
                    break;
            }
        }
    };

    public int limitValue = 255;
    /**
     * Every navigation broadcast that has extras sets this to 11. countdownTask lowers it by one
     * per run, stopping at -1.
     */
    public int countdown = 11;

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown >= 0) {
                countdown--;
            }
        }
    };

    public Runnable reverseTask = new Runnable() {
        @Override
        public void run() {
            // Registered on NE_BACKCAR for sources 131211 and 983179. lastCheckState starts at -1,
            // so the first notify always counts. When the host reports that reversing has ended
            // (0), it sends the off frame and clears the arm back-car flag; a change to 1 only
            // updates the stored state.
            int screenState = DataMain.sHostBackcar;
            if (lastCheckState != screenState) {
                lastCheckState = screenState;
                if (screenState == 0) {
                    ToolkitDev.writeMcu(227, -126, 1, 0);
                    CanbusFactory.setArmBackCar(0);
                }
            }
        }
    };
    public int lastCheckState = -1;

    /**
     * Registered for the navigation broadcast by several onInit branches and null for other
     * sources. onRelease checks for null before unregistering.
     */
    public NavReceiver navReceiver;

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Queue J task. For source 1114251, once the minutes since lastMinute reach 30 times
            // slotValues[195], it publishes slot 196 as 1 and restarts the count; for example, an
            // interval of 2 gives one pulse every 60 minutes. Any other run, or an interval of 0,
            // publishes 0.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            if (CanBusState.lastSource == 1114251) {
                long currentMinute = time.toMillis(false) / 60000L;
                int interval = CanBusState.slotValues[195];
                if (interval != 0) {
                    if (currentMinute != lastMinute && currentMinute - lastMinute >= interval * 30) {
                        lastMinute = currentMinute;
                        CanbusFactory.sendParam(196, 1);
                    } else {
                        CanbusFactory.sendParam(196, 0);
                    }
                } else {
                    CanbusFactory.sendParam(196, 0);
                }
            }
            // Time.month is 0-based, so 1 is added, and the year is sent as years past 2000. Each
            // field is cast to one byte.
            int year = time.year - 2000;
            int month = time.month + 1;
            int day = time.monthDay;
            int hour = time.hour;
            int minute = time.minute;
            int second = time.second;
            // The date and time frame is sent only when mode2 is 1.
            if (CAR_0139_RZC_XP1_JiLiEC7.getMode2() == 1) {
                ToolkitDev.writeMcu(227, 166,
                        6, (byte) (year), (byte) (month), (byte) (day)
                        , (byte) (hour), (byte) (minute), (byte) (second));
            }
        }
    };

    public Runnable sendLayoutTask = new Runnable() {
        @Override
        public void run() {
            CAR_0139_RZC_XP1_JiLiEC7.sendLayoutCommand();
        }
    };

    public Runnable sendTextTask = new Runnable() {
        @Override
        public void run() {
            // For apps 8 and 10, the current ID3 title, artist and album go out as text types 112
            // to 114. Any other app blanks all three with a single space each.
            switch (DataMain.sAppId) {
                case 8:
                case 10:
                    CAR_0139_RZC_XP1_JiLiEC7.forwardText(CAR_0139_RZC_XP1_JiLiEC7.this, (byte) 112, DataMain.sId3Title);
                    CAR_0139_RZC_XP1_JiLiEC7.forwardText(CAR_0139_RZC_XP1_JiLiEC7.this, (byte) 113, DataMain.sId3Artist);
                    CAR_0139_RZC_XP1_JiLiEC7.forwardText(CAR_0139_RZC_XP1_JiLiEC7.this, (byte) 114, DataMain.sId3Album);
                    break;
                default:
                    CAR_0139_RZC_XP1_JiLiEC7.forwardText(CAR_0139_RZC_XP1_JiLiEC7.this, (byte) 112, " ");
                    CAR_0139_RZC_XP1_JiLiEC7.forwardText(CAR_0139_RZC_XP1_JiLiEC7.this, (byte) 113, " ");
                    CAR_0139_RZC_XP1_JiLiEC7.forwardText(CAR_0139_RZC_XP1_JiLiEC7.this, (byte) 114, " ");
                    break;
            }
        }
    };

    public int timeoutCounter = 0;
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (timeoutCounter == 0) {
                ToolkitDev.writeMcu(227, -112, 1, 33);
                CAR_0139_RZC_XP1_JiLiEC7.sendChecksummed(new byte[]{});
            }
            if (timeoutCounter > 0) {
                timeoutCounter--;
            }
        }
    };

    public static int getMode2() {
        return mode2;
    }

    /**
     * Builds a frame for the current app and sends it with a 0xE3 prefix. App 1 sends radio band
     * and frequency. Every other app sends a two-byte code pair, and while ACC is off the first
     * code byte (data[2]) is forced to 0.
     */
    public static void sendLayoutCommand() {
        int[] data;
        int idx;
        switch (DataMain.sAppId) {
            case 1:
                data = new int[]{0xc0, 5, 1, 1, 0, 0, 0};
                // Bands 65536 to 65538 keep 0 and bands 0 and 1 become 0x10. Any other band also
                // leaves 0.
                switch (DataRadio.sBand) {
                    case 65536:
                        data[4] = 0;
                        break;
                    case 65537:
                        data[4] = 0;
                        break;
                    case 65538:
                        data[4] = 0;
                        break;
                    case 0:
                        data[4] = 0x10;
                        break;
                    case 1:
                        data[4] = 0x10;
                        break;
                }
                // The frequency goes out little-endian: 10390 (0x2896) gives 0x96 followed by
                // 0x28.
                data[5] = DataRadio.sFreq & 0xff;
                data[6] = (DataRadio.sFreq >> 8) & 0xff;
                // seq holds the 0xE3 prefix plus the seven data values, so it is exactly one
                // longer than data.
                int[] seq = new int[8];
                seq[0] = 0xe3;
                idx = 0;
                while (idx < data.length) {
                    seq[idx + 1] = data[idx];
                    idx++;
                }
                ToolkitDev.writeMcu(seq);
                break;
            default:
                // The default pair is 12, 0. Apps 8 and 9, app 3 and app 2 overwrite both bytes
                // with their own codes.
                data = new int[]{0xc0, 2, 12, 0};
                switch (DataMain.sAppId) {
                    case 8:
                    case 9:
                        data[2] = 8;
                        data[3] = 0x13;
                        break;

                    case 3:
                        data[2] = 0xb;
                        data[3] = 0x40;
                        break;

                    case 2:
                        data[2] = 5;
                        data[3] = 0x40;
                        break;
                }
                if (DataMain.sAccOn == 0) {
                    data[2] = 0;
                }
                // Five entries: the prefix plus the four data values.
                int[] shortSeq = new int[5];
                shortSeq[0] = 0xe3;
                idx = 0;
                while (idx < data.length) {
                    shortSeq[idx + 1] = data[idx];
                    idx++;
                }
                ToolkitDev.writeMcu(shortSeq);
                break;
        }
    }

    public static void forwardSettings(CAR_0139_RZC_XP1_JiLiEC7 panel, int value, int value2, int value3) {
        panel.setSettingTriplet(value, value2, value3);
    }

    public static void forwardSetting(CAR_0139_RZC_XP1_JiLiEC7 panel, int value) {
        panel.setMode2(value);
    }

    public static void forwardText(CAR_0139_RZC_XP1_JiLiEC7 panel, byte type, String text) {
        panel.sendText(type, text);
    }

    public static Runnable getRepeatTask(CAR_0139_RZC_XP1_JiLiEC7 panel) {
        return panel.repeatTask;
    }

    /**
     * Sets the menu settings for the current source and starts what that source needs. Every
     * source gets carKeyTask and timeSyncTask on queue J and startTask on ACC-on. Sources with
     * navigation output also register NavReceiver, post countdownTask and sendLayoutTask and call
     * sendRouteInfo once; some also forward ID3 text. Everything started here has a matching stop
     * in onRelease.
     */
    @Override
    public void onInit() {
        // Paired with removeTick in onRelease.
        prefs.addTick();
        settings.labels = new String[]{
                ""
        };
        settings.visible = 1;
        settings.showTitle = 0;
        settings.lockMode = 0;
        settings.priority = 0;
        settings.extraMode = 0;
        CanbusFactory.addToQueueJ(carKeyTask);
        CanbusFactory.addToQueueJ(timeSyncTask);
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        switch (CanBusState.lastSource) {
            case 139:
                settings.labels = null;
                settings.hideMenu = 0;
                settings.lockMode = 0;
                // Portrait orientation (1) on source 139 also runs timeoutTask on queue I. This is
                // the same condition under which cmd 0 routes values through sendDirectCommand.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    settings.lockMode = 0;
                    CanbusFactory.addToQueueI(timeoutTask);
                }
                break;

            case 65675:
                settings.labels = null;
                settings.showTitle = 1;
                settings.visible = 1;
                settings.hideMenu = 1;
                settings.remember = 0;
                settings.lockMode = 0;
                break;

            case 131211:
            case 983179:
                // Only these two sources react to the host's reverse state through reverseTask.
                EventMain.NE_BACKCAR.addNotify(reverseTask, 1);
                settings.labels = new String[]{
                        ""
                };
                settings.showTitle = 1;
                settings.visible = 1;
                settings.hideMenu = 0;
                settings.remember = 1;
                settings.lockMode = 0;
                break;

            case 196747:
                settings.labels = new String[]{
                        ""
                };
                settings.showTitle = 1;
                settings.remember = 1;
                settings.hideMenu = 0;
                settings.lockMode = 0;
                // Redirects four audio keys to air actions. Each listener ignores results other
                // than 1. Balance, sub and loudness set sBspAirKey to 243, 251 and 252 and fire
                // NE_AIR_HJ_EVENT so keyRunnable acts, while fade calls dispatchMode(2) directly.
                EventBsp.NE_AIR_HJ_EVENT.addNotify(keyRunnable, 1);
                // The originals must be saved before they are replaced, because onRelease writes
                // these fields back.
                savedListenerW = DataBspKey.balanceListener;
                savedListenerX = DataBspKey.fadeListener;
                savedListenerY = DataBspKey.loudnessListener;
                savedListenerZ = DataBspKey.subListener;
                DataBspKey.balanceListener = new IEventHandler() {
                    @Override
                    public boolean onHandle(int result, int[] values, float[] floats, String[] strings, Object extra) {
                        if (result != 1) {
                            return true;
                        }
                        DataMain.sBspAirKey = 243;
                        EventBsp.NE_AIR_HJ_EVENT.onNotify();
                        return true;
                    }
                };
                DataBspKey.fadeListener = new IEventHandler() {
                    @Override
                    public boolean onHandle(int result, int[] values, float[] floats, String[] strings, Object extra) {
                        if (result != 1) {
                            return true;
                        }
                        CAR_0139_RZC_XP1_JiLiEC7.dispatchMode(CAR_0139_RZC_XP1_JiLiEC7.this, 2);
                        return true;
                    }
                };
                DataBspKey.subListener = new IEventHandler() {
                    @Override
                    public boolean onHandle(int result, int[] values, float[] floats, String[] strings, Object extra) {
                        if (result != 1) {
                            return true;
                        }
                        DataMain.sBspAirKey = 251;
                        EventBsp.NE_AIR_HJ_EVENT.onNotify();
                        return true;
                    }
                };
                DataBspKey.loudnessListener = new IEventHandler() {
                    @Override
                    public boolean onHandle(int result, int[] values, float[] floats, String[] strings, Object extra) {
                        if (result != 1) {
                            return true;
                        }
                        DataMain.sBspAirKey = 252;
                        EventBsp.NE_AIR_HJ_EVENT.onNotify();
                        return false;
                    }
                };
                break;

            case 262283:
                settings.labels = null;
                settings.visible = 1;
                settings.showTitle = 1;
                settings.lockMode = 0;
                settings.extraMode = 1;
                settings.hideMenu = 0;
                break;

            case 327819:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.lockMode = 0;
                settings.hideMenu = 0;
                break;

            case 393355:
                settings.labels = null;
                settings.visible = 1;
                settings.showTitle = 1;
                settings.lockMode = 0;
                settings.extraMode = 0;
                settings.hideMenu = 0;
                break;

            case 524427:
            case 2883723:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 0;
                settings.lockMode = 0;
                break;

            case 589963:
            case 1638539:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                break;

            case 655499:
            case 1573003:
            case 2621579:
            case 3342475:
            case 3670155:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                break;

            case 721035:
            case 2031755:
            case 2097291:
            case 2293899: {
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                // NavReceiver copies route fields from navigation broadcasts. The single
                // sendRouteInfo call here sends only if iconIndex already holds a valid index.
                navReceiver = new NavReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(navReceiver, filter);
                CanbusKeys.postTask(countdownTask);
                sendRouteInfo();
                // Changes to title, artist or album trigger sendTextTask; onRelease removes these
                // notifies.
                EventMain.NE_ID3_TITLE.addNotify(sendTextTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(sendTextTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(sendTextTask, 1);
                CanbusKeys.postTask(sendLayoutTask);
                break;
            }

            case 786571:
                settings.labels = null;
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                break;

            case 852107: {
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                navReceiver = new NavReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(navReceiver, filter);
                CanbusKeys.postTask(countdownTask);
                sendRouteInfo();
                break;
            }

            case 917643:
                settings.labels = new String[]{
                        ""
                };
                settings.showTitle = 1;
                settings.visible = 1;
                settings.hideMenu = 0;
                settings.remember = 1;
                settings.lockMode = 0;
                break;

            case 1048715:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 0;
                settings.lockMode = 0;
                break;

            case 1114251:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                // Restores the level saved under key 2, which also republishes slots 194 to 196.
                int loadInt = prefs.get(2, 0);
                setLevel(loadInt);
                break;

            case 1179787:
            case 1245323:
            case 2752651: {
                settings.labels = new String[]{
                        ""
                };
                settings.showTitle = 0;
                settings.visible = 1;
                settings.hideMenu = 0;
                settings.remember = 1;
                settings.lockMode = 1;
                navReceiver = new NavReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(navReceiver, filter);
                sendRouteInfo();
                CanbusKeys.postTask(countdownTask);
                CanbusKeys.postTask(sendLayoutTask);
                break;
            }

            case 1310859:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                break;

            case 1376395:
                settings.labels = null;
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 0;
                settings.lockMode = 0;
                break;

            case 1441931:
            case 3211403:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                break;

            case 1507467:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                break;

            case 1704075:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                break;

            case 1769611:
            case 1966219:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                break;

            case 1835147:
            case 3604619:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                break;

            case 1900683:
            case 3014795:
                settings.labels = null;
                settings.showTitle = 1;
                settings.visible = 1;
                settings.hideMenu = 0;
                settings.remember = 0;
                settings.lockMode = 0;
                break;

            case 2162827: {
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                navReceiver = new NavReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(navReceiver, filter);
                CanbusKeys.postTask(countdownTask);
                sendRouteInfo();
                break;
            }

            case 2228363:
            case 2424971:
            case 2490507:
            case 2556043:
            case 2687115:
            case 2949259:
            case 3276939:
            case 3408011:
            case 3735691:
            case 3801227:
            case 3866763:
            case 3932299: {
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                navReceiver = new NavReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(navReceiver, filter);
                CanbusKeys.postTask(countdownTask);
                sendRouteInfo();
                EventMain.NE_ID3_TITLE.addNotify(sendTextTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(sendTextTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(sendTextTask, 1);
                CanbusKeys.postTask(sendLayoutTask);
                // Restores the right-camera switch saved under key 1, republishing slot 185.
                setSwitch(prefs.get(1, 0));
                break;
            }

            case 2818187:
            case 3080331:
            case 3145867:
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                break;

            case 3997835: {
                settings.labels = new String[]{
                        ""
                };
                settings.visible = 1;
                settings.showTitle = 1;
                settings.remember = 1;
                settings.lockMode = 0;
                settings.extraMode = 2;
                navReceiver = new NavReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(navReceiver, filter);
                CanbusKeys.postTask(countdownTask);
                sendRouteInfo();
                EventMain.NE_ID3_TITLE.addNotify(sendTextTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(sendTextTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(sendTextTask, 1);
                CanbusKeys.postTask(sendLayoutTask);
                break;
            }

            default:
                break;
        }
        // extraValues is reset for every source, after the switch.
        settings.extraValues = new int[]{};
    }

    /**
     * Starts the tire screen unless it is already the top activity, so repeated tire frames do not
     * stack copies. 268435456 is FLAG_ACTIVITY_NEW_TASK, which is needed when starting from the
     * application context.
     */
    public final void openTireActivity() {
        String topName = getTopActivityName();
        if (!"com.valdetra.carinfo.jili.YuanjingX3TireAct".equals(topName)) {
            Intent intent = new Intent();
            intent.setClassName("", "com.valdetra.carinfo.jili.YuanjingX3TireAct");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Returns the class name of the top activity of the first task in the list. It returns null
     * when the list is null or empty, or when reading it throws.
     */
    public String getTopActivityName() {
        String topName = null;
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = ObjApp.getActivityManager().getRunningTasks(2);
        if (runningTaskInfoList != null && runningTaskInfoList.size() > 0) {
            try {
                topName = runningTaskInfoList.get(0).topActivity.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return topName;
    }

    /**
     * Sends up to 10 characters of the text, each as a little-endian 16-bit code.
     */
    public final void sendText(byte setting, String message) {
        // Frame layout: 0xE3, type, count of following bytes (1 for 0x11 plus 2 per character),
        // 0x11, then low/high byte pairs. "AB" gives E3, type, 5, 11, 41, 00, 42, 00. A null
        // message sends an empty text with a count of 1.
        if (message == null) {
            message = "";
        }
        int length = message.length();
        // Longer text is cut to its first 10 chars, so the frame is at most 24 values.
        if (length > 10) {
            length = 10;
        } else {
            length = message.length();
        }
        int[] data = new int[(length * 2) + 4];
        data[0] = 0xe3;
        data[1] = setting;
        data[2] = (length * 2) + 1;
        data[3] = 0x11;
        for (int idx = 0; idx < length; idx++) {
            // The two masks keep only the low 16 bits of each code point.
            int codePoint = message.codePointAt(idx);
            int high = (codePoint >> 8) & 255;
            int low = codePoint & 255;
            data[(idx * 2) + 4] = low;
            data[(idx * 2) + 5] = high;
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Dispatches UI requests by action code into MCU frames. Each case first checks that values is
     * long enough and does nothing otherwise.
     */
    @Override
    public void cmd(int action, int[] values, float[] floats, String[] strings) {
        switch (action) {
            case 1003:
                if (values != null && values.length > 0) {
                    // Reverse view control. For 983179 and 3997835, it writes the requested state
                    // and also sets the arm back-car flag. For 852107, 262283 and 3080331, it
                    // toggles against the host's current reverse state and ignores values[0].
                    // Every other source sends code 0 for 1 and code 1 for anything else.
                    int type = CanBusState.lastSource;
                    switch (type) {
                        case 983179:
                        case 3997835:
                            if (values[0] == 1) {
                                ToolkitDev.writeMcu(227, -126, 1, 0);
                                CanbusFactory.setArmBackCar(0);
                            } else {
                                CanbusFactory.setArmBackCar(1);
                                ToolkitDev.writeMcu(227, -126, 1, 1);
                            }
                            break;
                        case 852107:
                        case 262283:
                        case 3080331:
                            if (DataMain.sHostBackcar == 1) {
                                ToolkitDev.writeMcu(227, -126, 1, 0);
                            } else {
                                ToolkitDev.writeMcu(227, -126, 1, 1);
                            }
                            break;
                        default:
                            if (values[0] == 1) {
                                ToolkitDev.writeMcu(227, -126, 1, 0);
                            } else {
                                ToolkitDev.writeMcu(227, -126, 1, 1);
                            }
                            break;
                    }
                }
                break;

            case 1005:
                if (values != null && values.length > 0) {
                    // Maps the request to a code. 0 and 1 (and anything lower) get 4 added. 4
                    // gives 7 or 6 by rearFlag, 5 gives 11 or 10 by sideFlag, and 6 gives 9 when
                    // zone is 5, else 8. Values 2, 3 and above 6 pass through unchanged.
                    if (values[0] <= 1) {
                        ToolkitDev.writeMcu(227, -126, 1, values[0] + 4);
                    } else if (values[0] == 4) {
                        if (rearFlag == 1) {
                            ToolkitDev.writeMcu(227, -126, 1, 7);
                        } else {
                            ToolkitDev.writeMcu(227, -126, 1, 6);
                        }
                    } else if (values[0] == 5) {
                        if (sideFlag == 1) {
                            ToolkitDev.writeMcu(227, -126, 1, 11);
                        } else {
                            ToolkitDev.writeMcu(227, -126, 1, 10);
                        }
                    } else if (values[0] == 6) {
                        if (zone == 5) {
                            ToolkitDev.writeMcu(227, -126, 1, 9);
                        } else {
                            ToolkitDev.writeMcu(227, -126, 1, 8);
                        }
                    } else {
                        ToolkitDev.writeMcu(227, -126, 1, values[0]);
                    }
                }
                // falls through: both actions also send the position pair
            case 1029:
                // Sends values[1] and values[2] as big-endian 16-bit numbers; 300 becomes 0x01,
                // 0x2C. This runs for 1029 and, through the fall-through, for 1005 when values[0]
                // is 0.
                if (values != null && values.length >= 3 && values[0] == 0) {
                    ToolkitDev.writeMcu(227, -125,
                            4, (values[1] >> 8) & 0xFF,
                            values[1] & 0xFF,
                            (values[2] >> 8) & 0xFF,
                            values[2] & 0xFF);
                }
                break;

            case 0:
                if (values != null && values.length > 5) {
                    // In portrait on source 139, the six values go through sendDirectCommand;
                    // otherwise they go out as a plain six-byte MCU frame.
                    if (App.getInstance().getResources().getConfiguration().orientation == 1
                            && CanBusState.lastSource == 139) {
                        sendDirectCommand(values);
                    } else {
                        ToolkitDev.writeMcu(
                                227,
                                -118,
                                6,
                                values[0],
                                values[1],
                                values[2],
                                values[3],
                                values[4],
                                values[5]);
                    }
                }
                break;
            case 2:
                if (values != null && values.length > 0) {
                    ToolkitDev.writeMcu(
                            227,
                            -126,
                            1,
                            values[0]);
                }
                break;
            case 1:
                if (values != null && values.length > 1) {
                    ToolkitDev.writeMcu(227, -128, 2, values[0], values[1]);
                    // Blocks the calling thread for 100 ms between the two frames.
                    ToolkitApp.threadSleep(100L);
                    ToolkitDev.writeMcu(227, -112, 2, 78, values[0]);
                }
                break;
            case 3:
                if (values != null && values.length > 2) {
                    ToolkitDev.writeMcu(
                            227,
                            -58,
                            3,
                            values[0],
                            values[1],
                            values[2]);
                }
                break;

            case 4:
                if (values != null && values.length > 0) {
                    setSwitch(values[0]);
                }
                break;
            case 5:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        // Counts consecutive nonzero requests: three requests of 1 publish 1, 2
                        // and 3, and a 0 publishes 0.
                        repeatCounter++;
                    } else {
                        repeatCounter = 0;
                    }
                    CanbusFactory.sendParam(194, repeatCounter);
                }
                break;
            case 6:
                if (values != null && values.length > 0) {
                    repeatCounter = 0;
                    setLevel(values[0]);
                }
                break;
            case 7:
                if (values != null && values.length > 1) {
                    ToolkitDev.writeMcu(
                            227,
                            -112,
                            2,
                            values[0],
                            values[1]);
                }
                break;
            case 8:
                if (values != null && values.length > 1) {
                    ToolkitDev.writeMcu(
                            227,
                            -125,
                            2,
                            values[0],
                            values[1]);
                }
                break;
            case 9:
                if (values != null && values.length > 2) {
                    setSettingTriplet(values[0], values[1], values[2]);
                }
                break;
            case 10:
                if (values != null && values.length > 0) {
                    setMode2(values[0]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends six values twice: as an MCU frame and as a checksummed frame with the 46 (0x2E) header
     * written straight to the CAN bus. All-zero values add a 100 ms pause. Finally it sets
     * timeoutCounter to 1, so timeoutTask skips its next send. Nothing happens unless hasLength
     * accepts the array.
     */
    public final void sendDirectCommand(int[] values) {
        if (hasLength(values, 6)) {
            ToolkitDev.writeMcu(227, -57, 6, values[0], values[1], values[2], values[3], values[4], values[5]);
            // The trailing 0 is the checksum slot that sendChecksummed overwrites; for all-zero
            // values it becomes 0x32.
            sendChecksummed(new byte[]{46, -57, 6, (byte) values[0], (byte) values[1], (byte) values[2], (byte) values[3], (byte) values[4], (byte) values[5], 0});
            if (values[0] == 0 && values[1] == 0 && values[2] == 0 && values[3] == 0 && values[4] == 0 && values[5] == 0) {
                ToolkitApp.threadSleep(100L);
                sendChecksummed(new byte[]{});
            }
            timeoutCounter = 1;
        }
    }

    /**
     * Publishes the level in slot 195 and zeroes slots 194 and 196 and the repeat counter. The
     * level is persisted under key 2 only when it differs from the stored value.
     */
    public final void setLevel(int value) {
        level = value;
        repeatCounter = 0;
        CanbusFactory.sendParam(194, 0);
        CanbusFactory.sendParam(196, 0);
        CanbusFactory.sendParam(195, level);
        int saved = prefs.get(2, 0);
        if (saved != level) {
            prefs.putDelay(2, level);
        }
    }

    /**
     * Publishes each value in slots 237 to 239 and persists each under keys 3 to 5 when it
     * changed. Then it sends all three in one MCU frame.
     */
    public final void setSettingTriplet(int value, int value2, int value3) {
        settingA = value;
        CanbusFactory.sendParam(237, value);
        int saved = prefs.get(3, 128);
        if (saved != settingA) {
            prefs.putDelay(3, settingA);
        }
        settingB = value2;
        CanbusFactory.sendParam(238, value2);
        saved = prefs.get(4, 128);
        if (saved != settingB) {
            prefs.putDelay(4, settingB);
        }
        settingC = value3;
        CanbusFactory.sendParam(239, value3);
        saved = prefs.get(5, 128);
        if (saved != settingC) {
            prefs.putDelay(5, settingC);
        }
        ToolkitDev.writeMcu(
                227,
                -123,
                3,
                settingA,
                settingB,
                settingC);
    }

    /**
     * Clamps to 0 or 1 (7 becomes 1, -3 becomes 0), publishes slot 185 and persists key 1 when it
     * changed.
     */
    public final void setSwitch(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        switchState = value;
        CanbusFactory.sendParam(185, value);
        int saved = prefs.get(1, 0);
        if (saved != switchState) {
            prefs.putDelay(1, switchState);
        }
    }

    /**
     * Publishes slot 242 and persists key 6 when it changed. timeSyncTask reads the value through
     * getMode2.
     */
    public final void setMode2(int value) {
        mode2 = value;
        CanbusFactory.sendParam(242, value);
        int saved = prefs.get(6, 0);
        if (saved != mode2) {
            prefs.putDelay(6, mode2);
        }
    }

    @Override
    public ModuleObject get(int action, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback request, int index, int value) {
        // The bound keeps the read of CanBusState.slotValues to indices 0..243; other indices get
        // no update.
        if (index >= 0 && index < 244) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    /**
     * Turns air-control switch requests (values[0] is the code, values[1] the value) into
     * press-and-release commands through sendCommand. Toggle buttons first check the current state
     * in CanBusState.slotValues and press only when the requested state differs. For example, code
     * 34 with value 1 sends only if slot 11 is 0, and value 0 sends only if slot 11 is 1.
     */
    @Override
    public void onSwitchCommand(int[] values) {
        if (values != null && values.length >= 2) {
            int code = values[0];
            ObjApp.getMsgView().log(LogType.CANBUS,
                    "Air codeCmd = " + values[0] + "      value = " + values[1]);
            switch (code) {
                case 33:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            switch (CanBusState.lastSource) {
                                case 1179787:
                                case 1245323:
                                    sendCommand(32, 0);
                                    break;
                                default:
                                    sendCommand(2, 0);
                                    break;
                            }
                        }
                    } else if (CanBusState.slotValues[10] == 1) {
                        // Switching off uses 128, while switching on uses 2 or 32 depending on the
                        // source.
                        sendCommand(128, 0);
                    }
                    break;

                case 34:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            sendCommand(2, 0);
                        }
                    } else if (CanBusState.slotValues[11] == 1) {
                        sendCommand(2, 0);
                    }
                    break;

                case 35:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            sendCommand(32, 0);
                        }
                    } else if (CanBusState.slotValues[13] == 1) {
                        sendCommand(32, 0);
                    }
                    break;

                case 36:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            sendCommand(16, 0);
                        }
                    } else if (CanBusState.slotValues[65] == 1) {
                        sendCommand(16, 0);
                    }
                    break;

                case 37:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[16] == 0) {
                            sendCommand(4, 1);
                        }
                    } else if (CanBusState.slotValues[16] == 1) {
                        sendCommand(4, 1);
                    }
                    break;

                case 38:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[12] == 0) {
                            sendCommand(1, 2);
                        }
                    } else if (CanBusState.slotValues[12] == 1) {
                        sendCommand(1, 2);
                    }
                    break;

                case 39: {
                    // Fan level comes from slot 21. -1 steps up to at most 8, -2 steps down to at
                    // least 0, and any other value is taken as the level. It is sent in the high
                    // nibble, so level 3 plus one gives 0x40, and values above 15 lose their upper
                    // bits (16 gives 0).
                    int currentLevel = CanBusState.slotValues[21];
                    switch (values[1]) {
                        case -1:
                            if (currentLevel < 8) {
                                currentLevel++;
                            }
                            sendCommand((currentLevel << 4) & 0xf0, 1);
                            break;
                        case -2:
                            if (currentLevel > 0) {
                                currentLevel--;
                            }
                            sendCommand((currentLevel << 4) & 0xf0, 1);
                            break;
                        default:
                            sendCommand((values[1] << 4) & 0xf0, 1);
                            break;
                    }
                    break;
                }

                case 41:
                    if (values[1] != 0) {
                        // Bytes 3 and 4 take 2 for on and 1 for off rather than a toggle, so no
                        // slot check is needed.
                        sendCommand(2, 3);
                    } else {
                        sendCommand(1, 3);
                    }
                    break;

                case 42:
                    if (values[1] != 0) {
                        sendCommand(2, 4);
                    } else {
                        sendCommand(1, 4);
                    }
                    break;

                case 55:
                    // Values up to 17 send 1, values from 32 send 255, and values in between are
                    // doubled (20 sends 40).
                    if (values[1] <= 17) {
                        sendCommand(1, 6);
                    } else if (values[1] >= 32) {
                        sendCommand(255, 6);
                    } else {
                        sendCommand(values[1] * 2, 6);
                    }
                    break;

                case 56:
                    if (values[1] <= 17) {
                        sendCommand(1, 7);
                    } else if (values[1] >= 32) {
                        sendCommand(255, 7);
                    } else {
                        sendCommand(values[1] * 2, 7);
                    }
                    break;

                case 59:
                    if (values[1] != 0) {
                        // Only a nonzero value sends; 0 does nothing.
                        sendCommand(64, 0);
                    }
                    break;

                case 60:
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[76] == 0) {
                            sendCommand(32, 5);
                        }
                    } else if (CanBusState.slotValues[76] == 1) {
                        sendCommand(32, 5);
                    }
                    break;

                case 61:
                    if (values[1] != 0) {
                        // Three separate press-and-release commands, each blocking the thread for
                        // 50 ms.
                        sendCommand(128, 1);
                        sendCommand(255, 6);
                        sendCommand(255, 7);
                    }
                    break;

                case 68:
                    // Maps each value to a command and an on/off byte. Values 1 to 8 give commands
                    // 12 to 15, odd values 0 and even values 1. Values 9 and 10 give command 11
                    // with 0 and 1, and 11 and 12 give command 16 with 0 and 1. Other values send
                    // nothing.
                    if (values[1] == 10) {
                        ToolkitDev.writeMcu(227, -128, 2, 11, 1);
                    } else if (values[1] == 9) {
                        ToolkitDev.writeMcu(227, -128, 2, 11, 0);
                    } else if (values[1] == 1) {
                        ToolkitDev.writeMcu(227, -128, 2, 12, 0);
                    } else if (values[1] == 2) {
                        ToolkitDev.writeMcu(227, -128, 2, 12, 1);
                    } else if (values[1] == 3) {
                        ToolkitDev.writeMcu(227, -128, 2, 13, 0);
                    } else if (values[1] == 4) {
                        ToolkitDev.writeMcu(227, -128, 2, 13, 1);
                    } else if (values[1] == 5) {
                        ToolkitDev.writeMcu(227, -128, 2, 14, 0);
                    } else if (values[1] == 6) {
                        ToolkitDev.writeMcu(227, -128, 2, 14, 1);
                    } else if (values[1] == 7) {
                        ToolkitDev.writeMcu(227, -128, 2, 15, 0);
                    } else if (values[1] == 8) {
                        ToolkitDev.writeMcu(227, -128, 2, 15, 1);
                    } else if (values[1] == 11) {
                        ToolkitDev.writeMcu(227, -128, 2, 16, 0);
                    } else if (values[1] == 12) {
                        ToolkitDev.writeMcu(227, -128, 2, 16, 1);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Collects incoming bytes and parses complete frames of the form
     * 0x2E, type, length, payload, inverted-sum checksum.
     */
    @Override
    public void onReceive(byte[] data) {
        // Every chunk is logged as hex before parsing.
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "" + Print.hex(data, 0, data.length));
        }
        if (data != null && data.length > 0) {
            // A chunk that would overrun the 1024-byte buffer discards everything held, including
            // a frame waiting for its tail, and parsing restarts with the new chunk.
            if (writePos + data.length > 1024) {
                writePos = 0;
                readPos = 0;
                frameEnd = 0;
            }
            System.arraycopy(data, 0, buffer, writePos, data.length);
            writePos += data.length;
            // Resume path for a frame cut off by the previous call. frameEnd holds the checksum's
            // offset from the header at index 0, so nothing is done until that index has arrived.
            if (frameEnd != 0) {
                if (frameEnd >= writePos) {
                    return;
                }

                // a frame left incomplete by the previous call now starts at index 0
                byte checksum = buffer[1];
                // The sum starts with buffer[1], the type byte, and runs through the payload, so
                // the header is never counted.
                for (int i = 2; i < frameEnd; i++) {
                    checksum = (byte) (checksum + buffer[i]);
                }

                // On a match, the frame is parsed, acknowledged with one 0xFF byte, and scanning
                // continues after the checksum. On a mismatch, scanning restarts at index 1,
                // skipping only the header byte.
                if ((byte) (checksum ^ 0xFF) == buffer[frameEnd]) {
                    parseFrame(buffer, 1, frameEnd - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                    readPos = frameEnd + 1;
                } else {
                    readPos = 1;
                }
                frameEnd = 0;
            }

            // Scanning stops two bytes before the end, so buffer[readPos + 2], the length byte, is
            // always readable.
            int limit = writePos - 2;
            while (readPos < limit) {
                if (buffer[readPos] == 46) {
                    // Frame layout: header at readPos, type at +1, length at +2, payload, and
                    // checksum at +3+length. In 2E 28 01 05 D1, length 1 puts the checksum at
                    // index 4, and 0x28 + 0x01 + 0x05 = 0x2E inverts to 0xD1.
                    frameEnd = (buffer[readPos + 2] & 0xFF) + (readPos + 3);
                    // The checksum byte has not arrived yet, so the offset from the header is kept
                    // and scanning stops. Compaction below moves the header to index 0 for the
                    // next call.
                    if (frameEnd >= writePos) {
                        frameEnd = frameEnd - readPos;
                        break;
                    }

                    byte checksum = buffer[readPos + 1];
                    for (int i = readPos + 2; i < frameEnd; i++) {
                        checksum = (byte) (checksum + buffer[i]);
                    }

                    if ((byte) (checksum ^ 0xFF) == buffer[frameEnd]) {
                        // parseFrame gets type, length and payload without header or checksum, so
                        // payloads start at index 2 there. After a match, readPos moves to the
                        // checksum and the increment below steps past it; after a mismatch, only
                        // the header byte is skipped.
                        parseFrame(buffer, readPos + 1, frameEnd - readPos - 1);
                        DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                        readPos = frameEnd;
                    }
                    frameEnd = 0;
                }
                readPos++;
            }

            // Shifts the unconsumed tail, which may be a partial frame, to the start of the
            // buffer, so writePos again counts the valid bytes.
            if (readPos != 0) {
                writePos = writePos - readPos;
                if (writePos != 0) {
                    System.arraycopy(buffer, readPos, buffer, 0, writePos);
                }
                readPos = 0;
            }
            return;
        }
        // Null or empty input only sleeps 100 ms before returning.
        ToolkitApp.threadSleep(100L);
    }

    @Override
    public void onRelease() {
        // Undoes onInit. It stops the queued tasks and notifies, restores the DataBspKey listeners
        // for source 196747, and unregisters the navigation receiver if one was registered.
        prefs.removeTick();
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        if (CanBusState.lastSource == 196747) {
            DataBspKey.balanceListener = savedListenerW;
            DataBspKey.fadeListener = savedListenerX;
            DataBspKey.loudnessListener = savedListenerY;
            DataBspKey.subListener = savedListenerZ;
        }
        CanbusFactory.removeFromQueueJ(carKeyTask);
        EventMain.NE_ID3_TITLE.removeNotify(sendTextTask);
        EventMain.NE_ID3_ARTIST.removeNotify(sendTextTask);
        EventMain.NE_ID3_ALBUM.removeNotify(sendTextTask);
        CanbusFactory.removeFromQueueI(timeoutTask);
        EventMain.NE_APP_ID.removeNotify(sendLayoutTask);
        CanbusKeys.removeTask(sendLayoutTask);
        EventMain.NE_ACC_ON.removeNotify(startTask);
        CanbusKeys.removeTask(tickTask);
        EventMain.NE_BACKCAR.removeNotify(reverseTask);
        if (navReceiver != null) {
            // navReceiver is cleared after unregistering, so a second release skips the call.
            App.getInstance().unregisterReceiver(navReceiver);
            navReceiver = null;
        }
    }

    /**
     * Sets one bit in one of four payload bytes. Modes 0, 1, 2, 3 and 9 use the first byte (0x80,
     * 0x02, 0x01, 0x10, 0x40), 4 uses the second, 10 the third, and 7 and 8 the fourth. Any other
     * mode sends an all-zero payload.
     */
    public final void sendModeCommand(int mode) {
        int arg1 = 0, arg2 = 0, arg3 = 0, arg4 = 0;
        switch (mode) {
            case 0:
                arg1 = 0x80;
                break;
            case 1:
                arg1 = 0x02;
                break;
            case 2:
                arg1 = 0x01;
                break;
            case 3:
                arg1 = 0x10;
                break;
            case 4:
                arg2 = 0x04;
                break;
            case 7:
                arg4 = 0x02;
                break;
            case 8:
                arg4 = 0x01;
                break;
            case 9:
                arg1 = 0x40;
                break;
            case 10:
                arg3 = 0x01;
                break;
        }
        ToolkitDev.writeMcu(
                227,
                -118,
                4,
                arg1,
                arg2,
                arg3,
                arg4);
    }

    /**
     * Sends turn distance, remaining distance, total hours and minutes, the icon code and a nav
     * mode in one frame. It sends only when iconIndex points inside iconCodes.
     */
    public final void sendRouteInfo() {
        if (iconIndex > 0 && iconIndex < iconCodes.length) {
            int turnDist = turnDistance * 10;
            int remainDist = remainDistance * 10;
            // allTime is in seconds: 5400 gives 1 hour and 30 minutes.
            int totalHours = allTime / 3600;
            int totalMinutes = (allTime % 3600) / 60;
            int navMode = 0;

            // Icons 11, 12, 17 and 18 set nav mode 1, icon 15 sets mode 2, and all others send 0.
            switch (iconIndex) {
                case 11:
                case 12:
                case 17:
                case 18:
                    navMode = 0x01;
                    break;
                case 15:
                    navMode = 0x02;
                    break;
            }

            int flagByte = 0x00;

            // Bit 0x80 marks active guidance.
            if (guideFlag != 0 || guideActive != 0) {
                flagByte = 0x80;
            }

            // Distances are scaled by 10, then above 1000 divided by 1000 with a flag bit. A
            // remainDistance of 2500 sends 25 with bit 0x20, and a turnDistance of 800 sends 8000
            // with no flag.
            if (remainDistance > 1000) {
                flagByte = 0x20 | flagByte;
                remainDist = remainDist / 1000;
            }
            if (turnDistance > 1000) {
                flagByte = 0x40 | flagByte;
                turnDist = turnDist / 1000;
            }

            // Each distance and the hour count go out little-endian in two bytes; minutes, icon
            // and mode take one byte each.
            ToolkitDev.writeMcu(
                    0xE3,
                    0xB0,
                    10,
                    flagByte,
                    turnDist & 0xFF,
                    (turnDist >> 8) & 0xFF,
                    remainDist & 0xFF,
                    (remainDist >> 8) & 0xFF,
                    totalHours & 0xFF,
                    (totalHours >> 8) & 0xFF,
                    totalMinutes & 0xFF,
                    iconCodes[iconIndex],
                    navMode);
        }
    }

    /**
     * Receives navigation broadcasts and copies guidance state and route numbers into the outer
     * panel's fields. When a compared value changes, it pushes them out with sendRouteInfo.
     */
    public class NavReceiver extends BroadcastReceiver {
        public NavReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                try {
                    boolean changed = false;
                    int keyType = extras.getInt("KEY_TYPE");
                    // KEY_TYPE 10019 carries a guidance state: 8 and 10 mark guidance active, 2,
                    // 9, 11, 12 and 39 mark it inactive, and other states change nothing.
                    if (keyType == 10019) {
                        switch (extras.getInt("EXTRA_STATE")) {
                            case 2:
                            case 39:
                                guideFlag = 0;
                                guideActive = 0;
                                changed = true;
                                break;
                            case 8:
                            case 10:
                                guideFlag = 1;
                                guideActive = 1;
                                changed = true;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                guideFlag = 0;
                                guideActive = 0;
                                changed = true;
                                break;
                            default:
                                break;
                        }
                    }
                    if (extras.getInt("KEY_TYPE") == 10001) {
                        if (turnDistance != extras.getInt("")) {
                            turnDistance = extras.getInt("");
                        }
                        if (remainDistance != extras.getInt("ROUTE_REMAIN_DIS")) {
                            remainDistance = extras.getInt("ROUTE_REMAIN_DIS");
                            if (extras.getInt("ROUTE_ALL_DIS") != 0) {
                                // Progress in percent from total and remaining distance, skipped
                                // when the total is 0. A total of 10000 and a remainder of 2500
                                // give 75.
                                progress = ((extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS")) * 100) / extras.getInt("ROUTE_ALL_DIS");
                            }
                            changed = true;
                        }
                        if (carDirection != extras.getInt("CAR_DIRECTION")) {
                            carDirection = extras.getInt("CAR_DIRECTION");
                            changed = true;
                        }
                        if (allTime != extras.getInt("ROUTE_ALL_TIME")) {
                            allTime = extras.getInt("ROUTE_ALL_TIME");
                            changed = true;
                        }
                        if (iconIndex != extras.getInt("ICON") && extras.getInt("KEY_TYPE") == 10001) {
                            iconIndex = extras.getInt("ICON");
                            changed = true;
                        }
                    }

                    // Every broadcast with extras resets countdown, whether or not anything
                    // changed.
                    countdown = 11;
                    if (changed) {
                        CAR_0139_RZC_XP1_JiLiEC7.forwardRouteInfo(CAR_0139_RZC_XP1_JiLiEC7.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Emulates a button press. One byte of the eight-byte payload, chosen by index 0..7, carries
     * value; after 50 ms an all-zero frame releases it. The calling thread blocks for the pause,
     * and an index outside 0..7 sends only the release.
     */
    public final void sendCommand(int value, int index) {
        switch (index) {
            case 0:
                ToolkitDev.writeMcu(227, -118, 8, value, 0, 0, 0, 0, 0, 0, 0);
                break;
            case 1:
                ToolkitDev.writeMcu(227, -118, 8, 0, value, 0, 0, 0, 0, 0, 0);
                break;
            case 2:
                ToolkitDev.writeMcu(227, -118, 8, 0, 0, value, 0, 0, 0, 0, 0);
                break;
            case 3:
                ToolkitDev.writeMcu(227, -118, 8, 0, 0, 0, value, 0, 0, 0, 0);
                break;
            case 4:
                ToolkitDev.writeMcu(227, -118, 8, 0, 0, 0, 0, value, 0, 0, 0);
                break;
            case 5:
                ToolkitDev.writeMcu(227, -118, 8, 0, 0, 0, 0, 0, value, 0, 0);
                break;
            case 6:
                ToolkitDev.writeMcu(227, -118, 8, 0, 0, 0, 0, 0, 0, value, 0);
                break;
            case 7:
                ToolkitDev.writeMcu(227, -118, 8, 0, 0, 0, 0, 0, 0, 0, value);
                break;
            default:
                break;
        }
        ToolkitApp.threadSleep(50L);
        ToolkitDev.writeMcu(227, -118, 8, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** Converts a 6-bit temperature code into the value shown on screen. */
    private static int decodeTemperature(int code, byte unitFlags) {
        // Codes 1 to 15 give -2, 49 to 63 give -3, and 0 or any other code gives -1. Codes 16 to
        // 48 are scaled by bit 0 of unitFlags: code 20 gives 180 when the bit is clear and 680
        // when it is set.
        return code > 0 && code < 16 ? -2
                : code > 15 && code < 49
                ? (unitFlags & 1) == 0 ? code * 5 + 80 : (code + 48) * 10
                : code > 48 && code < 64 ? -3 : -1;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Rejects null, a negative offset, fewer than 2 bytes, or a range past the end of the
        // array.
        if (data == null || offset < 0 || length < 2 || offset + length > data.length) {
            return;
        }
        // bytes past the end of a shorter frame read as zero
        byte[] frame = new byte[Math.max(length, 13)];
        // The minimum size of 13 covers index 12, the highest fixed index any case reads (types 35
        // and 82). Index 0 is the type and index 1 the length, so payloads start at 2.
        System.arraycopy(data, offset, frame, 0, length);
        data = frame;
        offset = 0;
        byte msgType = data[offset];
        switch (msgType) {
            case 40: {
                // Bit 7 is the sign and the low 7 bits, times 10, are applied around 1000: 0x19
                // gives 1250 and 0x85 gives 950. Results of 600 or below, such as 0xA9 giving 590,
                // are sent as 0.
                int raw = data[2 + offset] & 0xFF;
                int magnitude = raw & 0x7F;
                int temperature;
                if ((raw & 0x80) != 0) {
                    temperature = 1000 - magnitude * 10;
                } else {
                    temperature = magnitude * 10 + 1000;
                }
                if (temperature > 600) {
                    HandlerMain.tempOut(temperature);
                } else {
                    HandlerMain.tempOut(0);
                }
                break;
            }

            case 48:
                // Ignored once started is set by a type 125 sub-type 8 frame; after that, only
                // sub-type 8 frames feed the steering angle.
                if (!started) {
                    CanbusFactory.sendSteerAngleSigned16(data[3 + offset], data[2 + offset], false, 5445);
                }
                break;

            case 67: {
                byte first = data[2 + offset];
                byte second = data[3 + offset];
                // Bits 7 and 6 and the low nibble of each of the two bytes become slots 103 to
                // 108.
                CanbusFactory.sendParam(103, (first >> 7) & 0x01);
                CanbusFactory.sendParam(104, (first >> 6) & 0x01);
                CanbusFactory.sendParam(105, first & 0x0F);
                CanbusFactory.sendParam(106, (second >> 7) & 0x01);
                CanbusFactory.sendParam(107, (second >> 6) & 0x01);
                CanbusFactory.sendParam(108, second & 0x0F);
                break;
            }

            case 96:
                CanbusFactory.sendParam(231, data[2 + offset] & 0xFF);
                break;

            case 100:
                CanbusFactory.sendParam(222, (data[2 + offset] >> 7) & 1);
                CanbusFactory.sendParam(223, (data[2 + offset] >> 6) & 1);
                CanbusFactory.sendParam(224, (data[2 + offset] >> 5) & 1);
                // Slot 225 is a big-endian value from bytes 3 and 4.
                CanbusFactory.sendParam(225, ((data[3 + offset] << 8) & 0xFF00) | (data[4 + offset] & 0xFF));
                CanbusFactory.sendParam(226, data[5 + offset] & 0xFF);
                CanbusFactory.sendParam(227, data[6 + offset] & 0xFF);
                CanbusFactory.sendParam(228, data[7 + offset] & 0xFF);
                break;

            case 125: {
                int subType = data[2 + offset] & 0xFF;
                switch (subType) {
                    case 1:
                        // A system property chooses which CommandPackets method receives light
                        // bits 3 and 4 of byte 3. The whole byte is then also sent as widget item
                        // 11.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers(
                                    data[3 + offset] >> 3 & 1,
                                    data[3 + offset] >> 4 & 1, 0);
                        } else {
                            CommandPackets.applyLightStates(
                                    data[3 + offset] >> 3 & 1,
                                    data[3 + offset] >> 4 & 1, 0);
                        }
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, data[3 + offset] & 255}, null, null);
                        break;
                    case 6: {
                        ModuleCallbackList[] slots = CanBusState.widgetSlots;
                        ModuleCallbackList.update(slots, 1049, new int[]{12, (data[3 + offset] >> 6) & 1}, null, null);
                        ModuleCallbackList.update(slots, 1049, new int[]{3, (data[3 + offset] >> 0) & 1}, null, null);
                        ModuleCallbackList.update(slots, 1049, new int[]{4, (data[4 + offset] >> 0) & 15}, null, null);
                        break;
                    }
                    case 3: {
                        // A little-endian 16-bit value divided by 100: bytes 0x10 0x27 (10000)
                        // give 100, published both as slot 1031 and as widget item 1.
                        int speed = ((data[3 + offset] & 0xFF) | ((data[4 + offset] << 8) & 0xFF00)) / 100;
                        CanbusFactory.sendParam(1031, speed);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, speed}, null, null);
                        break;
                    }
                    case 4: {
                        // Little-endian bytes 6 and 7 divided by 10, sent as widget item 5.
                        int distance = ((data[6 + offset] & 0xFF) | ((data[7 + offset] << 8) & 0xFF00)) / 10;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{5, distance}, null, null);
                        break;
                    }
                    case 8:
                        // Feeds the steering angle and sets started, which from now on blocks the
                        // type 48 path.
                        CanbusFactory.sendSteerAngleSigned16(data[3 + offset], data[4 + offset], true, 540);
                        started = true;
                        break;
                    case 9: {
                        // The byte minus 40 goes to the widget. The tempOut value uses the same
                        // scale as type 40: byte 65 gives 25 and 1250, which is 1000 + 25 * 10.
                        int temperature = (data[4 + offset] & 0xFF) - 40;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{2, temperature}, null, null);
                        HandlerMain.tempOut((data[4 + offset] & 0xFF) * 10 + 600);
                        break;
                    }
                    case 10:
                        CanbusFactory.sendParam(1032, (data[3 + offset] & 0xFF) | ((data[4 + offset] << 8) & 0xFF00));
                        break;
                    default:
                        break;
                }
                break;
            }

            case 127:
                // The payload after type and length becomes the name, decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(data, 2 + offset, length - 2));
                break;

            case 63:
                // Acts only when switchState is 1. With bit 6 set, it opens the right camera
                // unless that is already on top; with bit 6 clear while it is on top, it calls
                // refreshRightCamera.
                if (switchState == 1) {
                    if (((data[2 + offset] >> 6) & 0x01) == 1) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.enableRightCamera();
                        }
                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.refreshRightCamera();
                    }
                }
                break;

            case 64: {
                byte lights = data[5 + offset];
                // Reversing from bit 0 of byte 2 applies only while the host is not already
                // reversing, and never for source 983179, which cmd 1003 handles instead.
                if (CanBusState.lastSource != 983179 && DataMain.sHostBackcar == 0) {
                    if ((data[2 + offset] & 1) != 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                int source = CanBusState.lastSource;
                // Slot 1013 takes byte 3 as its high byte. The low byte is byte 5 for 1245323,
                // byte 4 for 852107 and 983179, and 0 otherwise; those two sources also store
                // zone, sideFlag and rearFlag for cmd 1005.
                if (source != 852107 && source != 983179) {
                    if (source == 1245323) {
                        CanbusFactory.sendParam(1013, (data[5 + offset] & 0xFF) | ((data[3 + offset] << 8) & 0xFF00));
                    } else {
                        CanbusFactory.sendParam(1013, (data[3 + offset] << 8) & 0xFF00);
                    }
                } else {
                    zone = data[3 + offset];
                    sideFlag = (data[4 + offset] >> 6) & 1;
                    rearFlag = (data[4 + offset] >> 7) & 1;
                    CanbusFactory.sendParam(1013, (data[4 + offset] & 0xFF) | ((data[3 + offset] << 8) & 0xFF00));
                }
                // Bits 7 down to 2 of byte 5 become slots 145 to 150.
                CanbusFactory.sendParam(145, (lights >> 7) & 1);
                CanbusFactory.sendParam(146, (lights >> 6) & 1);
                CanbusFactory.sendParam(147, (lights >> 5) & 1);
                CanbusFactory.sendParam(148, (lights >> 4) & 1);
                CanbusFactory.sendParam(149, (lights >> 3) & 1);
                CanbusFactory.sendParam(150, (lights >> 2) & 1);
                break;
            }

            case 32:
                // Handled only when DataCanbus.isAnalysisByServer() is true. The table search
                // leaves idx at the matching row or at keyTable.length. Code 0 never overwrites
                // keyIndex, so the release can still find the pressed row.
                if (DataCanbus.isAnalysisByServer()) {
                    byte keyCode = data[2 + offset];
                    byte keyState = data[3 + offset];
                    lastKey = keyCode & 0xFF;
                    int idx = 0;
                    while (idx < keyTable.length) {
                        if (lastKey == keyTable[idx][0]) {
                            if (lastKey != 0) {
                                keyIndex = idx;
                            }
                            matchedKey = lastKey;
                            break;
                        }
                        idx++;
                    }
                    // After code 15 matched, the following code 0 (release) sends key 2 down and
                    // up, unless state 2 already sent key 13 during this hold.
                    if (matchedKey == 15 && lastKey == 0) {
                        if (!toggled) {
                            CanbusKeys.sendKey(2, 0);
                            CanbusKeys.sendKey(2, 1);
                        } else {
                            toggled = false;
                        }
                        matchedKey = lastKey;
                    } else {
                        switch (lastKey) {
                            case -80:
                                CanbusFactory.sendParam(216, keyState);
                                break;
                            case 64:
                                // On state 1, opens the right camera if it is not on top and
                                // refreshes it otherwise.
                                if ((keyState & 0xFF) == 1) {
                                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        CanbusFactory.enableRightCamera();
                                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        CanbusFactory.refreshRightCamera();
                                    }
                                }
                                break;
                            case 176:
                                CanbusFactory.sendParam(216, keyState);
                                break;
                            case 15:
                                // State 1 arms the key-2 release action; state 2 sends key 13 at
                                // once and marks toggled so the release stays silent.
                                if (lastFlag != keyState) {
                                    lastFlag = keyState;
                                    if (keyState == 1) {
                                        toggled = false;
                                    } else if (keyState == 2) {
                                        toggled = true;
                                        CanbusKeys.sendKey(13, 0);
                                        CanbusKeys.sendKey(13, 1);
                                    }
                                }
                                break;
                            case 16:
                                if ((keyState & 0xFF) == 1) {
                                    // On state 1 the key depends on the phone state: 4 sends key
                                    // 18, 3 or 5 send key 26, and anything else sends key 13.
                                    int callState = DataBt.sPhoneState;
                                    if (callState == 4) {
                                        CanbusKeys.sendKey(18, 0);
                                        CanbusKeys.sendKey(18, 1);
                                    } else if (callState == 3 || callState == 5) {
                                        CanbusKeys.sendKey(26, 0);
                                        CanbusKeys.sendKey(26, 1);
                                    } else {
                                        CanbusKeys.sendKey(13, 0);
                                        CanbusKeys.sendKey(13, 1);
                                    }
                                }
                                break;
                            default: {
                                int state = keyState & 0xFF;
                                // A press (state 1) sends key down and starts repeatTask only when
                                // the code was found and no press is active. A release (state 0)
                                // sends key up for the row held in keyIndex and stops the repeat.
                                // Other states are ignored.
                                if (state == 1) {
                                    if (idx < keyTable.length && pressCount == 0) {
                                        pressCount = (byte) (pressCount + 1);
                                        CanbusKeys.sendKey(keyTable[idx][1], 0);
                                        CanbusKeys.startRepeat(repeatTask);
                                    }
                                } else if (state == 0) {
                                    int pressed = keyIndex;
                                    if (pressed < keyTable.length && pressed != 255) {
                                        CanbusKeys.sendKey(keyTable[pressed][1], 1);
                                        CanbusKeys.stopRepeat(repeatTask);
                                        pressCount = 0;
                                    }
                                    keyIndex = 255;
                                }
                                break;
                            }
                        }
                    }
                }
                break;

            case 33: {
                int source = CanBusState.lastSource;
                // Source 139 carries air-conditioning data in type 33. The six sources checked
                // below carry key codes, and any other source ignores the frame.
                if (source == 139) {
                    byte first = data[2 + offset];
                    byte second = data[3 + offset];
                    byte outsideRaw = data[6 + offset];
                    byte seatByte = data[7 + offset];
                    byte rearByte = data[8 + offset];
                    // The top three bits pick the vents: 1 body, 2 body and window, 3 window, 4
                    // foot and window, 5 foot, anything else none.
                    int blowMode = (first >> 5) & 0x7;
                    int blowFoot;
                    int blowBody;
                    int blowWindow;
                    if (blowMode == 1) {
                        blowFoot = 0;
                        blowWindow = 0;
                        blowBody = 1;
                    } else if (blowMode == 2) {
                        blowFoot = 0;
                        blowBody = 1;
                        blowWindow = 1;
                    } else if (blowMode == 3) {
                        blowFoot = 0;
                        blowBody = 0;
                        blowWindow = 1;
                    } else if (blowMode == 4) {
                        blowBody = 0;
                        blowFoot = 1;
                        blowWindow = 1;
                    } else if (blowMode == 5) {
                        blowBody = 0;
                        blowWindow = 0;
                        blowFoot = 1;
                    } else {
                        blowFoot = 0;
                        blowBody = 0;
                        blowWindow = 0;
                    }
                    CanbusFactory.sendParam(18, blowFoot);
                    CanbusFactory.sendParam(19, blowBody);
                    CanbusFactory.sendParam(20, blowWindow);
                    // Single bits of the first byte become slots 13, 12, 11 and 10. The second
                    // byte gives the fan level in its high nibble (slot 21) and four flags.
                    CanbusFactory.sendParam(13, (first >> 4) & 1);
                    CanbusFactory.sendParam(12, (first >> 2) & 1);
                    CanbusFactory.sendParam(11, (first >> 1) & 1);
                    CanbusFactory.sendParam(10, first & 1);
                    CanbusFactory.sendParam(21, (second >> 4) & 0xF);
                    CanbusFactory.sendParam(53, (second >> 3) & 1);
                    CanbusFactory.sendParam(65, (second >> 2) & 1);
                    CanbusFactory.sendParam(16, (second >> 1) & 1);
                    CanbusFactory.sendParam(62, second & 1);
                    int leftIdx = 4 + offset;
                    byte leftTemp = data[leftIdx];
                    int rightIdx = 5 + offset;
                    byte rightTemp = data[rightIdx];
                    // A system property swaps the left and right temperature bytes before
                    // decoding.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        leftTemp = data[rightIdx];
                        rightTemp = data[leftIdx];
                    }
                    // Each temperature byte holds a 6-bit code in bits 2..7 and a 2-bit value in
                    // bits 0..1. Bit 0 of the rear byte selects the decodeTemperature scale for
                    // all three zones.
                    int left = (leftTemp >> 2) & 0x3F;
                    CanbusFactory.sendParam(27, decodeTemperature(left, rearByte));
                    CanbusFactory.sendParam(29, leftTemp & 3);
                    int right = (rightTemp >> 2) & 0x3F;
                    CanbusFactory.sendParam(28, decodeTemperature(right, rearByte));
                    CanbusFactory.sendParam(30, rightTemp & 3);
                    int outside = outsideRaw & 0xFF;
                    // Outside values 0 and 255 send nothing. With bit 0 clear, the value is
                    // outside * 5 - 400 + 1000, so 100 gives 1100.
                    if (outside > 0 && outside < 255) {
                        int temperature;
                        if ((rearByte & 1) == 0) {
                            temperature = outside * 5 - 400;
                        } else {
                            temperature = (outside - 48) * 10 | 0x8000;
                        }
                        temperature += 1000;
                        HandlerMain.tempOut(temperature);
                    }
                    // The high nibble of the seat byte becomes slot 44, and its low four bits
                    // become slots 39, 67, 54 and 58.
                    CanbusFactory.sendParam(44, (seatByte >> 4) & 0xF);
                    CanbusFactory.sendParam(39, (seatByte >> 3) & 1);
                    CanbusFactory.sendParam(67, (seatByte >> 2) & 1);
                    CanbusFactory.sendParam(54, (seatByte >> 1) & 1);
                    CanbusFactory.sendParam(58, (seatByte >> 0) & 1);
                    int rear = (rearByte >> 2) & 0x3F;
                    CanbusFactory.sendParam(40, decodeTemperature(rear, rearByte));
                    CanbusFactory.sendParam(37, (rearByte >> 0) & 1);
                    break;
                }
                if (source != 262283 && source != 3080331 && source != 3145867
                        && source != 327819 && source != 393355 && source != 458891) {
                    break;
                }
                byte keyCode = data[2 + offset];
                byte keyState = data[3 + offset];
                // The same lookup as for keyTable, but altKeyIndex keeps the row.
                lastAltKey = keyCode & 0xFF;
                int idx = 0;
                while (idx < altKeyTable.length) {
                    if (lastAltKey == altKeyTable[idx][0]) {
                        if (lastAltKey != 0) {
                            altKeyIndex = idx;
                        }
                        break;
                    }
                    idx++;
                }
                switch (lastAltKey) {
                    case 9:
                        if ((keyState & 0xFF) == 1) {
                            // On press, key 9 flips the reverse view: host state 1 turns it off
                            // and 0 turns it on.
                            int screenState = DataMain.sHostBackcar;
                            if (screenState == 1) {
                                CanbusFactory.setArmBackCar(0);
                            } else if (screenState == 0) {
                                CanbusFactory.setArmBackCar(1);
                            }
                        }
                        break;
                    case 16:
                        // Keys 16 and 17 send key down once per count in the state byte, then one
                        // key up; a count of 0 sends only the up.
                        for (int n = 0; n < (keyState & 0xFF); n++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    case 17:
                        for (int n = 0; n < (keyState & 0xFF); n++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    default: {
                        int state = keyState & 0xFF;
                        // Press and release follow the same rules as the type 32 default path,
                        // using altKeyTable and altKeyIndex.
                        if (state == 1) {
                            if (idx < altKeyTable.length && pressCount == 0) {
                                pressCount = (byte) (pressCount + 1);
                                CanbusKeys.sendKey(altKeyTable[idx][1], 0);
                                CanbusKeys.startRepeat(repeatTask);
                            }
                        } else if (state == 0) {
                            int pressed = altKeyIndex;
                            if (pressed < altKeyTable.length && pressed != 255) {
                                CanbusKeys.sendKey(altKeyTable[pressed][1], 1);
                                CanbusKeys.stopRepeat(repeatTask);
                                pressCount = 0;
                            }
                            altKeyIndex = 255;
                        }
                        break;
                    }
                }
                break;
            }

            case 34:
                // Bits 7 and 6 become slots 52 and 76, and the two 2-bit fields become slots 31
                // and 32.
                CanbusFactory.sendParam(52, (data[2 + offset] >> 7) & 1);
                CanbusFactory.sendParam(76, (data[2 + offset] >> 6) & 1);
                CanbusFactory.sendParam(31, (data[2 + offset] >> 2) & 3);
                CanbusFactory.sendParam(32, (data[2 + offset] >> 0) & 3);
                break;

            case 35: {
                byte first = data[2 + offset];
                byte blowMode = data[3 + offset];
                byte windLevel = data[4 + offset];
                byte singleTemp = data[5 + offset];
                int leftIdx = 6 + offset;
                int left = data[leftIdx] & 0x3F;
                int rightIdx = 7 + offset;
                int right = data[rightIdx] & 0x3F;
                int flags = data[8 + offset] & 0xFF;
                // The eight bits of the first byte map to slots 10, 11, 12, 53, 13, 14, 16 and 65,
                // from bit 7 down.
                CanbusFactory.sendParam(10, (first >> 7) & 1);
                CanbusFactory.sendParam(11, (first >> 6) & 1);
                CanbusFactory.sendParam(12, (first >> 5) & 1);
                CanbusFactory.sendParam(53, (first >> 4) & 1);
                CanbusFactory.sendParam(13, (first >> 3) & 1);
                CanbusFactory.sendParam(14, (first >> 2) & 1);
                CanbusFactory.sendParam(16, (first >> 1) & 1);
                CanbusFactory.sendParam(65, first & 1);
                int blowFoot;
                int blowBody;
                int blowWindow;
                // Vents are decoded as in type 33, except that modes 6 and 7 add foot and body.
                // The raw mode is also published in slot 77.
                switch (blowMode) {
                    case 1:
                        blowFoot = 0;
                        blowBody = 1;
                        blowWindow = 0;
                        break;
                    case 2:
                        blowFoot = 0;
                        blowBody = 1;
                        blowWindow = 1;
                        break;
                    case 3:
                        blowFoot = 0;
                        blowBody = 0;
                        blowWindow = 1;
                        break;
                    case 4:
                        blowFoot = 1;
                        blowBody = 0;
                        blowWindow = 1;
                        break;
                    case 5:
                        blowFoot = 1;
                        blowBody = 0;
                        blowWindow = 0;
                        break;
                    case 6:
                        blowFoot = 1;
                        blowBody = 1;
                        blowWindow = 0;
                        break;
                    case 7:
                        blowFoot = 1;
                        blowBody = 1;
                        blowWindow = 1;
                        break;
                    default:
                        blowFoot = 0;
                        blowBody = 0;
                        blowWindow = 0;
                        break;
                }
                CanbusFactory.sendParam(18, blowFoot);
                CanbusFactory.sendParam(19, blowBody);
                CanbusFactory.sendParam(20, blowWindow);
                CanbusFactory.sendParam(77, blowMode);
                CanbusFactory.sendParam(21, windLevel & 0xF);
                // The listed sources report separate left and right 6-bit temperatures, sending 0
                // as -2 and 63 as -3. All other sources use the single byte 5, sending 0 as -2 and
                // 17 as -3.
                switch (CanBusState.lastSource) {
                    case 589963:
                    case 655499:
                    case 721035:
                    case 786571:
                    case 852107:
                    case 917643:
                    case 983179:
                    case 1114251:
                    case 1179787:
                    case 1245323:
                    case 1310859:
                    case 1376395:
                    case 1441931:
                    case 1507467:
                    case 1573003:
                    case 1638539:
                    case 1704075:
                    case 1769611:
                    case 1835147:
                    case 1900683:
                    case 1966219:
                    case 2031755:
                    case 2097291:
                    case 2162827:
                    case 2228363:
                    case 2293899:
                    case 2424971:
                    case 2490507:
                    case 2556043:
                    case 2621579:
                    case 2687115:
                    case 2752651:
                    case 2949259:
                    case 3211403:
                    case 3276939:
                    case 3342475:
                    case 3408011:
                    case 3604619:
                    case 3670155:
                    case 3735691:
                    case 3801227:
                    case 3866763:
                    case 3932299:
                    case 3997835:
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            left = data[rightIdx] & 0x3F;
                            right = data[leftIdx] & 0x3F;
                        }
                        if (left == 0) {
                            CanbusFactory.sendParam(27, -2);
                        } else if (left == 63) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            CanbusFactory.sendParam(27, left);
                        }
                        if (right == 0) {
                            CanbusFactory.sendParam(28, -2);
                        } else if (right == 63) {
                            CanbusFactory.sendParam(28, -3);
                        } else {
                            CanbusFactory.sendParam(28, right);
                        }
                        break;
                    default:
                        if (singleTemp == 0) {
                            CanbusFactory.sendParam(27, -2);
                        } else if (singleTemp == 17) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            CanbusFactory.sendParam(27, singleTemp & 0xFF);
                        }
                        break;
                }
                // The last byte gives bit 7, bit 5 and three 2-bit fields at bits 4, 2 and 0 for
                // slots 54, 179, 58, 29 and 30.
                CanbusFactory.sendParam(54, (flags >> 7) & 1);
                CanbusFactory.sendParam(179, (flags >> 5) & 1);
                CanbusFactory.sendParam(58, (flags >> 4) & 3);
                CanbusFactory.sendParam(29, (flags >> 2) & 3);
                CanbusFactory.sendParam(30, (flags >> 0) & 3);
                int source = CanBusState.lastSource;
                // Only these four sources add slots 109 and 110, each big-endian from bytes 9-10
                // and 11-12.
                if (source != 589963 && source != 655499 && source != 1638539
                        && source != 1573003) {
                    break;
                }
                CanbusFactory.sendParam(109, ((data[9 + offset] << 8) & 0xFF00) | (data[10 + offset] & 0xFF));
                CanbusFactory.sendParam(110, (data[12 + offset] & 0xFF) | ((data[11 + offset] << 8) & 0xFF00));
                break;
            }

            case 36: {
                byte doors = data[2 + offset];
                // Bits 6 and 7 swap between slots 1 and 2 when the driver sits on the right.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (doors >> 6) & 1);
                    CanbusFactory.sendParam(2, (doors >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doors >> 7) & 1);
                    CanbusFactory.sendParam(2, (doors >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (doors >> 5) & 1);
                CanbusFactory.sendParam(3, (doors >> 4) & 1);
                CanbusFactory.sendParam(5, (doors >> 3) & 1);
                CanbusFactory.sendParam(0, (doors >> 2) & 1);
                break;
            }

            case 37:
                // The four rear radar bytes pass through Type1Xp1Data.CarGetRadarDistance24, only
                // when DataCanbus.isAnalysisByServer() is true.
                if (DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance24(data[2 + offset] & 0xFF));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance24(data[3 + offset] & 0xFF));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance24(data[4 + offset] & 0xFF));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance24(data[5 + offset] & 0xFF));
                }
                break;

            case 38:
                if (DataCanbus.isAnalysisByServer()) {
                    int frontLeft = data[2 + offset] & 0xFF;
                    int frontRight = data[3 + offset] & 0xFF;
                    int rearLeft = data[4 + offset] & 0xFF;
                    int rearRight = data[5 + offset] & 0xFF;
                    // The radar view is raised only when some sensor reads 1 to 7, the readings
                    // differ from the last frame, and the host is not reversing. A frame with no
                    // reading in 1 to 7 calls radar(0).
                    if (frontLeft != 0 && frontLeft <= 7 || frontRight != 0 && frontRight <= 7
                            || rearLeft != 0 && rearLeft <= 7 || rearRight != 0 && rearRight <= 7) {
                        if ((Type1Xp1Data.RadarFl != frontLeft
                                || Type1Xp1Data.RadarFml != frontRight
                                || Type1Xp1Data.RadarFmr != rearLeft
                                || Type1Xp1Data.RadarFr != rearRight)
                                && DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            Type1Xp1Data.radarnum = 8;
                            CanbusKeys.postTask(Type1Xp1Data.CONTROL_CAR_RADAR);
                        }
                    } else {
                        HandlerMain.radar(0);
                    }
                    // The stored readings are updated on every frame, so only a change can raise
                    // the view again.
                    Type1Xp1Data.RadarFl = frontLeft;
                    Type1Xp1Data.RadarFml = frontRight;
                    Type1Xp1Data.RadarFmr = rearLeft;
                    Type1Xp1Data.RadarFr = rearRight;
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance24(data[2 + offset] & 0xFF));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance24(data[3 + offset] & 0xFF));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance24(data[4 + offset] & 0xFF));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance24(data[5 + offset] & 0xFF));
                }
                break;

            case 78: {
                // Subtype-to-slot table. Subtype 8 writes both 156 and 178, and unlisted subtypes
                // are dropped. Slots 76, 158, 166 and 167 are also written by other frame types.
                int subType = data[2 + offset] & 255;
                int value = data[3 + offset] & 255;
                switch (subType) {
                    case 0:
                        CanbusFactory.sendParam(98, value);
                        break;
                    case 1:
                        CanbusFactory.sendParam(99, value);
                        break;
                    case 2:
                        CanbusFactory.sendParam(100, value);
                        break;
                    case 3:
                        CanbusFactory.sendParam(101, value);
                        break;
                    case 4:
                        CanbusFactory.sendParam(102, value);
                        break;
                    case 5:
                        CanbusFactory.sendParam(111, value);
                        break;
                    case 8:
                        CanbusFactory.sendParam(156, value);
                        CanbusFactory.sendParam(178, value);
                        break;
                    case 9:
                        CanbusFactory.sendParam(115, value);
                        break;
                    case 10:
                        CanbusFactory.sendParam(167, value);
                        break;
                    case 17:
                        CanbusFactory.sendParam(117, value);
                        break;
                    case 18:
                        CanbusFactory.sendParam(214, value);
                        break;
                    case 19:
                        CanbusFactory.sendParam(136, value);
                        break;
                    case 20:
                        CanbusFactory.sendParam(130, value);
                        break;
                    case 27:
                        CanbusFactory.sendParam(188, value);
                        break;
                    case 28:
                        CanbusFactory.sendParam(158, value);
                        break;
                    case 30:
                        CanbusFactory.sendParam(175, value);
                        break;
                    case 31:
                        CanbusFactory.sendParam(176, value);
                        break;
                    case 32:
                        CanbusFactory.sendParam(177, value);
                        break;
                    case 33:
                        CanbusFactory.sendParam(166, value);
                        break;
                    case 34:
                        CanbusFactory.sendParam(173, value);
                        break;
                    case 35:
                        CanbusFactory.sendParam(172, value);
                        break;
                    case 36:
                        CanbusFactory.sendParam(174, value);
                        break;
                    case 39:
                        CanbusFactory.sendParam(181, value);
                        break;
                    case 41:
                        CanbusFactory.sendParam(182, value);
                        break;
                    case 42:
                        CanbusFactory.sendParam(183, value);
                        break;
                    case 43:
                        CanbusFactory.sendParam(184, value);
                        break;
                    case 44:
                        CanbusFactory.sendParam(189, value);
                        break;
                    case 45:
                        CanbusFactory.sendParam(190, value);
                        break;
                    case 46:
                        CanbusFactory.sendParam(191, value);
                        break;
                    case 47:
                        CanbusFactory.sendParam(192, value);
                        break;
                    case 48:
                        CanbusFactory.sendParam(193, value);
                        break;
                    case 49:
                        CanbusFactory.sendParam(197, value);
                        break;
                    case 50:
                        CanbusFactory.sendParam(198, value);
                        break;
                    case 51:
                        CanbusFactory.sendParam(199, value);
                        break;
                    case 52:
                        CanbusFactory.sendParam(200, value);
                        break;
                    case 53:
                        CanbusFactory.sendParam(201, value);
                        break;
                    case 54:
                        CanbusFactory.sendParam(202, value);
                        break;
                    case 55:
                        CanbusFactory.sendParam(203, value);
                        break;
                    case 56:
                        CanbusFactory.sendParam(204, value);
                        break;
                    case 57:
                        CanbusFactory.sendParam(205, value);
                        break;
                    case 58:
                        CanbusFactory.sendParam(206, value);
                        break;
                    case 59:
                        CanbusFactory.sendParam(207, value);
                        break;
                    case 60:
                        CanbusFactory.sendParam(208, value);
                        break;
                    case 61:
                        CanbusFactory.sendParam(209, value);
                        break;
                    case 62:
                        CanbusFactory.sendParam(210, value);
                        break;
                    case 63:
                        CanbusFactory.sendParam(211, value);
                        break;
                    case 64:
                        CanbusFactory.sendParam(212, value);
                        break;
                    case 65:
                        CanbusFactory.sendParam(213, value);
                        break;
                    case 66:
                        CanbusFactory.sendParam(221, value);
                        break;
                    case 67:
                        CanbusFactory.sendParam(240, value);
                        break;
                    case 68:
                        CanbusFactory.sendParam(217, value);
                        break;
                    case 69:
                        CanbusFactory.sendParam(218, value);
                        break;
                    case 70:
                        CanbusFactory.sendParam(219, value);
                        break;
                    case 71:
                        CanbusFactory.sendParam(220, value);
                        break;
                    case 72:
                        CanbusFactory.sendParam(66, value);
                        break;
                    case 73:
                        CanbusFactory.sendParam(76, value);
                        break;
                    case 74:
                        CanbusFactory.sendParam(17, value);
                        break;
                    case 85:
                        CanbusFactory.sendParam(229, value);
                        break;
                    case 86:
                        CanbusFactory.sendParam(230, value);
                        break;
                    case 87:
                        CanbusFactory.sendParam(232, value);
                        break;
                    case 88:
                        CanbusFactory.sendParam(233, value);
                        break;
                    case 89:
                        CanbusFactory.sendParam(234, value);
                        break;
                    case 90:
                        CanbusFactory.sendParam(235, value);
                        break;
                    case 91:
                        CanbusFactory.sendParam(236, value);
                        break;
                    case 92:
                        CanbusFactory.sendParam(241, value);
                        break;
                    case 93:
                        CanbusFactory.sendParam(243, value);
                        break;
                    case 128:
                        CanbusFactory.sendParam(187, value);
                        break;
                    default:
                        break;
                }
                break;
            }

            case 79:
                // Byte 2 holds three 2-bit fields and two flags, byte 3 holds eight flags for
                // slots 163 to 170, byte 4 gives a 7-bit value and byte 5 a full byte.
                CanbusFactory.sendParam(158, (data[2 + offset] >> 6) & 3);
                CanbusFactory.sendParam(159, (data[2 + offset] >> 4) & 3);
                CanbusFactory.sendParam(160, (data[2 + offset] >> 2) & 3);
                CanbusFactory.sendParam(161, (data[2 + offset] >> 1) & 1);
                CanbusFactory.sendParam(162, (data[2 + offset] >> 0) & 1);
                CanbusFactory.sendParam(163, (data[3 + offset] >> 7) & 1);
                CanbusFactory.sendParam(164, (data[3 + offset] >> 6) & 1);
                CanbusFactory.sendParam(165, (data[3 + offset] >> 5) & 1);
                CanbusFactory.sendParam(166, (data[3 + offset] >> 4) & 1);
                CanbusFactory.sendParam(167, (data[3 + offset] >> 3) & 1);
                CanbusFactory.sendParam(168, (data[3 + offset] >> 2) & 1);
                CanbusFactory.sendParam(169, (data[3 + offset] >> 1) & 1);
                CanbusFactory.sendParam(170, (data[3 + offset] >> 0) & 1);
                CanbusFactory.sendParam(171, data[4 + offset] & 127);
                CanbusFactory.sendParam(215, data[5 + offset] & 255);
                break;

            case 80: {
                int source = CanBusState.lastSource;
                // Which byte and bits become slots depends on the source; sources not listed
                // publish nothing.
                if (source == 196747) {
                    CanbusFactory.sendParam(98, (data[2 + offset] >> 7) & 0x01);
                    CanbusFactory.sendParam(99, (data[2 + offset] >> 6) & 0x01);
                    CanbusFactory.sendParam(100, (data[2 + offset] >> 5) & 0x01);
                    CanbusFactory.sendParam(101, (data[2 + offset] >> 4) & 0x01);
                    CanbusFactory.sendParam(102, (data[2 + offset] >> 3) & 0x01);
                } else if (source == 721035 || source == 852107 || source == 917643
                        || source == 983179 || source == 2031755 || source == 3997835) {
                    CanbusFactory.sendParam(111, (data[3 + offset] >> 7) & 0x01);
                    CanbusFactory.sendParam(130, (data[3 + offset] >> 6) & 0x01);
                } else if (source == 1179787 || source == 1245323) {
                    CanbusFactory.sendParam(112, (data[4 + offset] >> 7) & 0x01);
                    CanbusFactory.sendParam(113, (data[4 + offset] >> 6) & 0x01);
                    CanbusFactory.sendParam(114, (data[4 + offset] >> 5) & 0x01);
                    CanbusFactory.sendParam(115, (data[4 + offset] >> 4) & 0x01);
                    CanbusFactory.sendParam(116, (data[4 + offset] >> 3) & 0x01);
                    CanbusFactory.sendParam(137, (data[4 + offset] >> 2) & 0x01);
                    CanbusFactory.sendParam(138, (data[7 + offset] >> 7) & 0x01);
                    CanbusFactory.sendParam(139, (data[7 + offset] >> 6) & 0x01);
                    CanbusFactory.sendParam(140, (data[7 + offset] >> 5) & 0x01);
                    CanbusFactory.sendParam(141, (data[7 + offset] >> 4) & 0x01);
                    CanbusFactory.sendParam(142, (data[7 + offset] >> 2) & 0x03);
                    CanbusFactory.sendParam(143, (data[7 + offset] >> 1) & 0x01);
                    CanbusFactory.sendParam(144, (data[7 + offset] >> 0) & 0x01);
                } else if (source == 1573003 || source == 1638539 || source == 1769611
                        || source == 589963 || source == 655499 || source == 1966219) {
                    CanbusFactory.sendParam(117, (data[5 + offset] >> 7) & 0x01);
                    CanbusFactory.sendParam(172, (data[5 + offset] >> 5) & 0x01);
                    CanbusFactory.sendParam(173, (data[5 + offset] >> 4) & 0x01);
                    CanbusFactory.sendParam(174, (data[5 + offset] >> 3) & 0x01);
                    CanbusFactory.sendParam(175, (data[5 + offset] >> 2) & 0x01);
                    CanbusFactory.sendParam(176, (data[5 + offset] >> 1) & 0x01);
                    CanbusFactory.sendParam(177, (data[5 + offset] >> 0) & 0x01);
                } else if (source == 1114251) {
                    CanbusFactory.sendParam(131, (data[6 + offset] >> 7) & 0x01);
                    CanbusFactory.sendParam(132, (data[6 + offset] >> 6) & 0x01);
                    CanbusFactory.sendParam(133, (data[6 + offset] >> 5) & 0x01);
                    CanbusFactory.sendParam(134, (data[6 + offset] >> 4) & 0x01);
                    CanbusFactory.sendParam(135, (data[6 + offset] >> 3) & 0x01);
                    CanbusFactory.sendParam(136, (data[6 + offset] >> 2) & 0x01);
                    CanbusFactory.sendParam(178, (data[6 + offset] >> 1) & 0x01);
                } else if (source == 1310859 || source == 1507467 || source == 1704075) {
                    CanbusFactory.sendParam(151, (data[8 + offset] >> 7) & 0x01);
                    CanbusFactory.sendParam(152, (data[8 + offset] >> 6) & 0x01);
                    CanbusFactory.sendParam(153, (data[8 + offset] >> 5) & 0x01);
                    CanbusFactory.sendParam(154, (data[8 + offset] >> 4) & 0x01);
                    CanbusFactory.sendParam(155, (data[8 + offset] >> 3) & 0x01);
                    CanbusFactory.sendParam(156, (data[8 + offset] >> 2) & 0x01);
                    CanbusFactory.sendParam(157, (data[8 + offset] >> 1) & 0x01);
                    CanbusFactory.sendParam(136, (data[8 + offset] >> 0) & 0x01);
                }
                break;
            }

            case 82:
                CanbusFactory.sendParam(
                        118,
                        data[12 + offset] >> 7 & 0x10 & 0x10 | data[2 + offset] >> 4 & 0xF);
                CanbusFactory.sendParam(
                        119,
                        data[12 + offset] >> 6 & 0x10 & 0x10 | data[2 + offset] >> 0 & 0xF);
                CanbusFactory.sendParam(
                        120,
                        data[12 + offset] >> 5 & 0x10 & 0x10 | data[3 + offset] >> 4 & 0xF);
                CanbusFactory.sendParam(
                        121,
                        data[12 + offset] >> 4 & 0x10 & 0x10 | data[3 + offset] >> 0 & 0xF);
                // Opens the tire screen once per ACC-on when the four nibbles of bytes 2 and 3
                // change to a set that is not all zero. pending blocks further opens until
                // startTask clears it.
                if (!pending) {
                    if ((nibbleA != ((data[2 + offset] >> 4) & 0x0F))
                            || (nibbleB != ((data[2 + offset] >> 0) & 0x0F))
                            || (nibbleC != ((data[3 + offset] >> 4) & 0x0F))
                            || (nibbleD != ((data[3 + offset] >> 0) & 0x0F))) {
                        nibbleA = ((data[2 + offset] >> 4) & 0x0F);
                        nibbleB = ((data[2 + offset] >> 0) & 0x0F);
                        nibbleC = ((data[3 + offset] >> 4) & 0x0F);
                        nibbleD = ((data[3 + offset] >> 0) & 0x0F);
                        if (nibbleA != 0 || nibbleB != 0
                                || nibbleC != 0 || nibbleD != 0) {
                            openTireActivity();
                            pending = true;
                        }
                    }
                }

                // Bytes 4 to 11 pass through unchanged as slots 122 to 129.
                CanbusFactory.sendParam(
                        122, data[4 + offset] & 255);
                CanbusFactory.sendParam(
                        123, data[5 + offset] & 255);
                CanbusFactory.sendParam(
                        124, data[6 + offset] & 255);
                CanbusFactory.sendParam(
                        125, data[7 + offset] & 255);
                CanbusFactory.sendParam(
                        126, data[8 + offset] & 255);
                CanbusFactory.sendParam(
                        127, data[9 + offset] & 255);
                CanbusFactory.sendParam(
                        128, data[10 + offset] & 255);
                CanbusFactory.sendParam(
                        129, data[11 + offset] & 255);
                break;

            case 83:
                // Big-endian value from bytes 2 and 3.
                CanbusFactory.sendParam(
                        180,
                        (data[3 + offset] & 0xFF)
                                | ((data[2 + offset] << 8) & 0xFF00));
                break;

            case 84:
                CanbusFactory.sendParam(186, data[3 + offset] & 0x0100);
                break;

            default:
                break;
        }
    }
}
