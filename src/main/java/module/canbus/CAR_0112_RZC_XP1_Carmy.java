/*
 * Connects a car's CAN data to the head unit for a range of car types chosen by
 * DataCanbus.sCanbusId_H. Incoming bytes go to onReceive, which rebuilds 0x5A 0xA5 frames, checks
 * their checksum and passes each good one to parseFrame; that method publishes the fields as
 * numbered params, key events and widget arrays. Outgoing traffic is MCU frames sent by
 * sendValues, onSwitchCommand and the runnables that onInit hooks onto event queues by car type,
 * plus guidance frames that sendRoadInfo builds from navigation broadcasts caught by the inner
 * receiver. onRelease must undo what onInit registered. mSph and several static fields carry state
 * between calls and between instances.
 */
package module.canbus;

import module.radio.EventRadio;

import module.bt.EventBt;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import dev.ToolkitDev;
import android.os.SystemProperties;
import module.sound.DataSound;
import module.main.DataMain;
import module.canbus.analysis.HandlerAnalysis;
import util.IReceiver;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.Time;
import app.App;
import module.bt.DataBt;
import util.JumpPage;
import util.Print;
import util.ToolkitMath;
import util.SharedPreferencesHelper;
import app.canbus2.CanbusKeys;
import app.ObjApp;
import app.sound.EqState;
import util.log.LogType;
import android.content.IntentFilter;
import app.sound.EqChannels;
import module.main.EventMain;
import util.NotifyEvent;
import util.EventUtil;
import app.canbus2.KeySender;
import app.canbus2.CommandPackets;
import base.event.KeyEventManager;
import module.radio.DataRadio;
import module.main.HandlerMain;
import util.ToolkitMisc;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import util.HandlerHelper;
import util.ModuleCallbackList;
import util.HandlerRemove;
import app.ToolkitApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.bluetooth.BtNotifiers;

/**
 * Holds the runnables this module posts through TaskRunner, plus the lookup tables and state it
 * keeps between calls. Every MCU message here goes out through CanSender.sendMcuData with 0xe3 as
 * the first argument.
 */
/**
 * Maps climate commands to MCU frames, picks layout flags for each DataCanbus.sCanbusId_H, and hooks
 * its tasks into shared event queues.
 */
/**
 * Routes numbered commands to CAN or MCU frames. Commands not listed here are ignored.
 */
/**
 * Decodes one frame at a time. The command byte selects a branch, and each branch sends fields on
 * as numbered params through CanbusFactory, as key events through CanbusKeys, or as int arrays to
 * CanBusState.widgetSlots. The long-lived fields keep key-hold, panel, door and record state from
 * one frame to the next.
 */
// CAN bus module that relays OBD data, radio frequency text and navigation guidance to the MCU.
public class CAR_0112_RZC_XP1_Carmy extends BaseModule implements IReceiver {
    public static int sharedMode;
    public static int sharedLevel;
    public static int sharedFlags;
    public static int sharedCount;
    public static int defaultStep = 3;
    /**
     * 29 entries.
     */
    public static int[] frameLengths = {1, 1, 4, 5, 2, 3, 8, 9, 8, 1, 65, 35, 33, 1, 1, 64, 1, 34, 33, 9, 1, 36, 37, 33, 40, 34,
            35, 33, 41};
    public static int maxByte = 255;
    /**
     * 37 entries rising from 0 to 63. Steps are 3 up to 12, then 2 up to 50, then 1 up to 63. For
     * example, index 4 gives 12 and index 24 gives 51.
     */
    public static final int[] levelSteps = {0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46,
            48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};
    /**
     * Created and registered in onInit, then unregistered and set back to null in onRelease. The
     * null test there makes a second release skip the unregister call instead of repeating it.
     */
    public AutonaviReceiver autonaviReceiver;
    public int mainTableCount;
    public int extraTableCount;
    public int statusTableCount;
    public int settingTableCount;
    public int[] currentValues = new int[7];
    public int[] previousValues = new int[7];
    public int[] pendingValues = new int[7];
    public int[] targetValues = new int[7];
    public int[][] shortRows = new int[5][];
    public int[][] longRows = new int[15][];
    public int dataIndex = 0;
    /**
     * Each row is a {key, value} pair. Keys are in ascending order.
     */
    public int[][] mainTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {11, 63}, {19, 3}, {20, 4},
            {21, 6}, {22, 29}, {32, 5}, {33, 1}, {34, 12}, {35, 9}, {36, 54}, {37, 58}, {38, 55}, {48, 62}, {129, 7},
            {130, 8}, {131, 4}, {132, 3}, {133, 34}, {134, 35}, {135, 25}, {136, 2}};
    public int extraTableIndex = 0;
    public int[][] extraTable = {{22, 29}, {129, 7}, {130, 8}, {133, 31}, {134, 30}, {135, 25}};
    public int statusTableIndex = 0;
    /**
     * Rows are {key, value} pairs with ascending keys. Key 34 is the only row with a negative
     * value (-1).
     */
    public int[][] statusTable = {{1, 7}, {2, 8}, {3, 0}, {4, 34}, {5, 35}, {6, 32}, {7, 33}, {8, 29}, {9, 6}, {10, 21}, {11, 5},
            {12, 22}, {13, 56}, {14, 54}, {15, 1}, {16, 38}, {17, 63}, {18, 72}, {19, 71}, {20, 55}, {21, 13}, {22, 2},
            {23, 18}, {24, 26}, {25, 12}, {26, 5}, {27, 5}, {33, 16}, {34, -1}, {35, 62}, {36, 18}};
    public boolean requestCombination = false;
    public int currentValue = 0;
    public int settingTableIndex = 0;
    public int[][] settingTable = {{1, 18}, {2, 26}, {17, 75}, {18, 74}, {19, 18}, {20, 54}, {21, 53}, {32, 6}};
    /**
     * Receive buffer for onReceive. After every call, the data not yet consumed starts at index 0
     * and bufferLength counts the valid bytes. A chunk that would push the total past 1024 makes
     * onReceive throw away what was buffered before the copy.
     */
    public final byte[] buffer = new byte[1024];
    public int pendingPosition = 0;
    public int bufferOffset = 0;
    public int readPosition = 0;
    public int writePosition = 0;
    public boolean blockRunning = false;
    public int touchCounter = 0;
    /**
     * Hooked to EventMain.NE_BACKCAR in onInit, but only when DataCanbus.isAnalysisByServer() is
     * true, and removed from that queue in onRelease. The condition is checked again on each run,
     * so the two reset frames go out only if it holds at that moment, and they go out on every
     * such notification, not only on a change.
     */
    public Runnable fourCameraResetTask = new Runnable() {
        @Override
        public void run() {
            // Any one of these enables the reset: camera type 1, the four-camera package being
            // installed, or the system property being true.
            if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2")
                    || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                // The third argument is the count of bytes after it. Here 0x02 is followed by two
                // bytes; the same rule holds for every call in this class.
                ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x1d, 0x00);
                // Same frame shape as the line above, with 0x1e in place of 0x1d. The two always
                // go out as a pair, in this order.
                ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x1e, 0x00);
            }
        }
    };
    // countdown of poll rounds left before the poll tasks are removed
    public byte doorLockPending = 8;
    /**
     * Hooked to NE_ACC_ON in onInit under the same isAnalysisByServer() check as
     * fourCameraResetTask. Each ACC notification starts a fresh polling round. pollTask goes on
     * the tick queue, requestTask goes beside it for the listed types, and the countdown is reset
     * to 8.
     */
    public Runnable startPollingTask = new Runnable() {
        @Override
        public void run() {
            // pollTask takes itself and requestTask off this queue when its countdown reaches 0,
            // so a round lasts eight ticks at most.
            HandlerAnalysis.add1STick(CAR_0112_RZC_XP1_Carmy.this.pollTask);
            // The car type is read when the notification arrives, so a type change between ACC
            // events changes which tasks get posted on the next one.
            int carType = DataCanbus.sCanbusId_H;
            // Only these car types get the secondary poll task; every other type runs the primary
            // one alone.
            if (carType == 2 || carType == 7 || carType == 17 || carType == 23 || carType == 29 || carType == 14
                    || carType == 15 || carType == 80 || carType == 81) {
                HandlerAnalysis.add1STick(CAR_0112_RZC_XP1_Carmy.this.requestTask);
            }
            CAR_0112_RZC_XP1_Carmy outer = CAR_0112_RZC_XP1_Carmy.this;
            outer.pollState = -1;
            // Restarts the countdown so a new start always gets seven poll rounds, even if an
            // earlier round was cut short.
            outer.doorLockPending = 8;
        }
    };
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            CAR_0112_RZC_XP1_Carmy outer = CAR_0112_RZC_XP1_Carmy.this;
            // Pre-decrement: from 8 this branch sends on seven runs (7 down to 1); the eighth run
            // reaches 0 and stops polling instead.
            if (--outer.doorLockPending > 0) {
                // DataMain.sAccOn is sent raw as the single byte after the 0x01 count, so with ACC
                // off a frame still goes out, carrying 0.
                ToolkitDev.writeMcu(0xe3, 0x81, 0x01, DataMain.sAccOn);
                // The ACC byte goes out on every round, but the stored settings are only
                // re-applied while ACC is on.
                if (DataMain.sAccOn == 1) {
                    CAR_0112_RZC_XP1_Carmy self = CAR_0112_RZC_XP1_Carmy.this;
                    // Key 2 defaults to 0 when nothing is stored.
                    self.setAirMode(self.mSph.get(2, 0));
                    int carType = DataCanbus.sCanbusId_H;
                    if (carType == 8 || carType == 14 || carType == 29) {
                        CAR_0112_RZC_XP1_Carmy target = CAR_0112_RZC_XP1_Carmy.this;
                        // Key 3 defaults to 3 when nothing is stored. Only car types 8, 14 and 29
                        // have it re-applied.
                        target.setTempLevel(target.mSph.get(3, 3), false);
                    }
                    // These four fixed frames repeat on every round while ACC is on, so one
                    // polling start can send them up to seven times.
                    ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x30, 0x00);
                    ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x32, 0x00);
                    ToolkitDev.writeMcu(0xe3, 0x90, 0x02, 0x25, 0x00);
                    ToolkitDev.writeMcu(0xe3, 0x83, 0x02, 0x32, 0x01);
                }
            } else {
                // Both poll tasks are removed here whether or not the secondary one was posted.
                HandlerAnalysis.remove1STick(outer.pollTask);
                HandlerAnalysis.remove1STick(CAR_0112_RZC_XP1_Carmy.this.requestTask);
                // Restores the full count so the next polling round again gets seven sends.
                CAR_0112_RZC_XP1_Carmy.this.doorLockPending = 8;
            }
        }
    };
    /**
     * Posted next to pollTask only for the car types listed in startPollingTask, and taken off the
     * same tick queue when pollTask's countdown ends. It keeps no state and sends the same frame
     * on every tick.
     */
    public Runnable requestTask = new Runnable() {
        @Override
        public void run() {
            // Same bytes as ackTask: item 0x08 with value 0x01 under 0x84.
            ToolkitDev.writeMcu(0xe3, 0x84, 0x02, 0x08, 0x01);
        }
    };
    public int pollState = 0;
    public boolean isSet360 = false;
    /**
     * Queued once through addToQueueH at the end of onInit and removed with removeFromQueueH in
     * onRelease. Both conditions are read at run time, so nothing is sent until the package or
     * property check passes, and the listed car types never send.
     */
    public Runnable fourCameraQueryTask = new Runnable() {
        @Override
        public void run() {
            // Here camera type 1 alone does not enable the query. Only the package or the property
            // does.
            if (JumpPage.isAppTop("com.valdetra.fourcamera2")
                    || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                // The listed car types never get the query; all other types do once the package or
                // property check passes.
                switch (DataCanbus.sCanbusId_H) {
                    case 49:
                    case 50:
                    case 51:
                    case 56:
                    case 57:
                    case 58:
                    case 75:
                    case 111:
                    case 122:
                    case 133:
                        break;
                    default:
                        // Count 0x03 covers the three bytes 0x7d, 0x08 and 0x00. The frame is the
                        // same on every run, so repeats carry no new information.
                        ToolkitDev.writeMcu(0xe3, 0x90, 0x03, 0x7d, 0x08, 0x00);
                        break;
                }
            }
        }
    };
    // reports the current source app to the MCU
    public Runnable dispatchTask = new Runnable() {
        // Reports the current source as one byte after 0x7d, 0xf1 under 0xef. Every branch sends
        // the same three-byte body and only the last byte differs.
        @Override
        public void run() {
            // With ACC off, 0x00 is always sent whatever the current app is.
            if (DataMain.sAccOn == 0) {
                ToolkitDev.writeMcu(0xe3, 0xef, 0x03, 0x7d, 0xf1, 0x00);
            } else {
                // sAppId is read once here, so both comparisons below test the same value even if
                // the app changes while the task runs.
                int source = DataMain.sAppId;
                // App id 5 maps to 0x01, app id 13 to 0x02, and any other id to 0x0f.
                if (source != 5) {
                    if (source != 13) {
                        ToolkitDev.writeMcu(0xe3, 0xef, 0x03, 0x7d, 0xf1, 0x0f);
                    } else {
                        ToolkitDev.writeMcu(0xe3, 0xef, 0x03, 0x7d, 0xf1, 0x02);
                    }
                } else {
                    ToolkitDev.writeMcu(0xe3, 0xef, 0x03, 0x7d, 0xf1, 0x01);
                }
            }
        }
    };
    public Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            int volume = DataSound.sVolSrc;
            // A muted state or a zero volume both send 0. Otherwise the volume is sent as read,
            // with no clamp to a byte range.
            ToolkitDev.writeMcu(0xe3, 0x84, 0x02, 0x07, DataSound.sMuteSrc == 1 || DataSound.sVolSrc == 0 ? 0 : volume);
        }
    };
    // sends the model code that belongs to the configured car type
    public Runnable carModelTask = new Runnable() {
        // Queued once through addToQueueJ in onInit and removed in onRelease. The car type is read
        // when the task runs, so the model code follows whatever sCanbusId_H holds then. Each
        // listed type produces exactly one single-byte frame after 0xe2.
        @Override
        public void run() {
            // Several car types share one model code, e.g. 32, 37, 53 and 123 all send 130.
            switch (DataCanbus.sCanbusId_H) {
                // Each case returns right after its single write, so no case can fall through and
                // send a second model code.
                case 25:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 80);
                    return;
                case 27:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 81);
                    return;
                case 29:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 128);
                    return;
                case 31:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 129);
                    return;
                case 32:
                case 37:
                case 53:
                case 123:
                    // Four car types share code 130, so this frame alone does not tell 32, 37, 53
                    // and 123 apart.
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 130);
                    return;
                case 40:
                case 47:
                case 48:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 131);
                    return;
                case 41:
                case 42:
                case 95:
                case 97:
                case 99:
                case 120:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 133);
                    return;
                // 52 and 134 both send 96. They are also the first pair of types that onInit's
                // compactLayout switch sets to 1.
                case 52:
                case 134:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 96);
                    return;
                case 60:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 144);
                    return;
                case 62:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 145);
                    return;
                case 66:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 13);
                    return;
                case 67:
                // The pairs 67/129 and 68/130 share codes 27 and 28.
                case 129:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 27);
                    return;
                case 68:
                case 130:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 28);
                    return;
                case 69:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 9);
                    return;
                case 70:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 8);
                    return;
                case 71:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 64);
                    return;
                case 72:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 65);
                    return;
                case 73:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 97);
                    return;
                case 77:
                case 78:
                case 94:
                case 96:
                case 98:
                case 121:
                    // Six types share 132 here, and 41, 42, 95, 97, 99 and 120 share 133 above, so
                    // each of codes 130 to 133 stands for a whole group of types.
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 132);
                    return;
                case 82:
                case 83:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 146);
                    return;
                case 84:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 32);
                    return;
                case 85:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 33);
                    return;
                case 86:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 48);
                    return;
                case 87:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 49);
                    return;
                case 90:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 100);
                    return;
                case 91:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 101);
                    return;
                case 92:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 98);
                    return;
                case 93:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 99);
                    return;
                case 108:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 31);
                    return;
                case 115:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 34);
                    return;
                case 116:
                case 117:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 147);
                    return;
                case 118:
                case 119:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 148);
                    return;
                case 124:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 35);
                    return;
                case 125:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 17);
                    return;
                case 126:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 16);
                    return;
                case 127:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 26);
                    return;
                case 128:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 25);
                    return;
                case 131:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 29);
                    return;
                case 132:
                    ToolkitDev.writeMcu(0xe3, 0xe2, 0x01, 30);
                    return;
                // Unlisted car types send nothing, so the MCU gets no model code for them.
                default:
                    return;
            }
        }
    };
    public int limitLow;
    public int limitMid;
    public int limitHigh;
    public Runnable pendingTask;
    public long lastTime;
    public int signalValue;
    /**
     * Next road name from the navigation broadcast. It starts as an empty string so the receiver's
     * equals test never runs on null, and only a non-null new name replaces it. sendRoadInfo packs
     * at most its first 8 characters.
     */
    public String currentText = "";
    public String lastText;
    public int lastMode;
    public int dimLevel = 0xFF;
    public int lastSource;
    public int lastFlags;
    public int lastSpeed;
    public int lastAngle;
    public int lastTemp;
    public int lastFan;
    public int lastGear;
    public int lastDoor;
    public int lastLight;
    public int lastRadar;
    public Runnable initTask;
    public int initState;
    public Runnable refreshTask;
    public float scale;
    public int displayWidth;
    public int displayHeight;
    public Runnable titleTask;
    public Runnable naviTask;
    public Runnable timeTask;
    public Runnable lightTask;
    public Runnable doorTask;
    public Runnable radarTask;
    public Runnable cameraTask;
    public Runnable powerTask;
    public Runnable resetTask;
    public Runnable syncTask;
    public int syncState;
    public String syncText;
    public Runnable textTask;
    public int keyCode = 0;
    public Runnable keyTask;
    public int retryState;
    public Runnable retryTask;
    /**
     * Static, so all instances share it. setAirMode writes it before reporting param 239 and then
     * compares it with the stored key 2.
     */
    public static int airMode;
    /**
     * Static, so the last level set by any instance is the one reported next. Its starting value 3
     * is the same default used when key 3 is read.
     */
    public static int defaultMode = 3;
    
    public static int audioSource = 255;

    public int mIndex;
    public final int modeId = 1;
    /**
     * Persistent store for this module, named after the simple class name. Three keys are used: 1
     * by setMode, 2 by setAirMode and 3 by setTempLevel. Each is read with its own default and
     * written through putDelay only when the value differs. onInit calls addTick before any of
     * them is touched, and onRelease calls removeTick.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
    public int[][] frameBuffers = new int[15][];
    public int bufferIndex;
    public boolean initialized = false;

    public int count = 0;
    public byte countdown = 8;
    
    public Runnable ackTask = new Runnable() {
    	@Override
    	public void run()
    	{
    		// Same bytes as requestTask. onRelease removes this runnable from CanbusKeys.
    		ToolkitDev.writeMcu(0xE3, 0x84, 2, (byte)0x08, (byte)0x01);
    	}
    };
    
    public final int sourceId = 2;
    public final int stateTwo = 3;
    /**
     * Sends the wall-clock hour and minute to the MCU whenever either one changes, or when the
     * 12/24-hour setting changes. For one source it also sends them as a direct CAN frame. The
     * gate depends on lastMinute and last24hFormat.
     */
    public Runnable minuteTask = new Runnable() {
        @Override
        public void run() {
            // A new Time object is made on each run in the current default timezone and then set
            // to now, so hour and minute come from one snapshot.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The epoch millisecond count is used only to detect a new minute. The frame itself
            // carries the hour and minute fields.
            long ms  = time.toMillis(false);
            long minutes = ms/60000;
            // hour24 is 0 when the system uses 24-hour time and 1 when it uses 12-hour time.
            byte hour24 = (byte)(DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1);
            // minutes counts whole minutes since the epoch, so the frame goes out at most once per
            // minute, or sooner when the 12/24-hour setting changes. lastMinute starting at -1
            // forces the first send.
            if (lastMinute == minutes && last24hFormat == hour24) {
            	return;
            }
            lastMinute = minutes;
            last24hFormat = hour24;
            

            
            int hour = time.hour/1;

            // In 12-hour mode, 15:07 is sent as hour 3, minute 7, flag 1. Hours 0 and 12 are sent
            // unchanged.
            if(hour24 == 1 && hour > 12)
            	hour = hour - 12;
            // Minute 0..59, from the same setToNow snapshot as the hour.
            final int min = time.minute;
            // The count 3 is followed by hour, minute and the 12/24 flag. In 24-hour mode 15:07
            // goes out as 15, 7, 0.
            ToolkitDev.writeMcu(0xE3, 0x9D, 3, (byte)hour, (byte)min, hour24);
            // Only this exact source id also gets the time as a 15-byte frame through
            // sendObdFrame. Other sources get only the MCU frame above.
            if (DataCanbus.sCanbusId == 8781936) {
                // Bytes 4, 7, 8 and 10 to 14 stay 0; byte 14 must stay 0 because sendObdFrame adds
                // it into its own checksum.
                byte[] data = new byte[15];
                // 0x5A, 0xA5 is the same two-byte header that onReceive looks for in incoming
                // data. Bytes 2 and 3 here are 0x0A and 0xCB.
                data[0] = 0x5A;
                data[1] = (byte)0xA5;
                data[2] = 0x0A;
                data[3] = (byte)0xCB;
                data[5] = (byte)hour;
                data[6] = (byte)min;
                data[9] = hour24;
                sendObdFrame(data);
            }

        }
    };

    public long lastMinute = -1;
    /**
     * Starts at -1, which neither 0 nor 1 can equal, so the first run passes the gate even if
     * lastMinute happened to match.
     */
    public int last24hFormat = -1;

    public String label = "";
    /**
     * ROUTE_REMAIN_DIS from the broadcast. A change recomputes exposureState and marks the
     * broadcast as changed, but sendRoadInfo does not put this value in the frame.
     */
    public int brightness = 0;
    /**
     * SEG_REMAIN_DIS from the broadcast. sendRoadInfo sends it in two bytes, high first, and above
     * 1000 divides it by 100 and sets a flag. Storing a new value does not trigger a send by
     * itself.
     */
    public int contrast = 0;
    /**
     * CAR_DIRECTION from the broadcast, in degrees. toCompassDirection turns it into a sector code
     * when sendRoadInfo runs, and any change triggers a send.
     */
    public int carDirection = 0;
    /**
     * ROUTE_ALL_TIME from the broadcast. A change triggers a send, though sendRoadInfo does not
     * put this value in the frame.
     */
    public int focusState = 0;
    /**
     * Percentage of the route already driven. It is recomputed only when ROUTE_REMAIN_DIS changes
     * and ROUTE_ALL_DIS is nonzero, and keeps its last value otherwise.
     */
    public int exposureState = 0;
    /**
     * ICON from the broadcast. sendRoadInfo sends only while it is 1..28, since iconCodes has 29
     * entries, and looks it up there. 0 or a larger index suppresses the frame completely,
     * including the all-zero clear.
     */
    public int flashState = 0;
    public int effectState = 0;
    public int colorState = 0;
    public int gainState = 0;
    public int lastPhone = 0   ;
    /**
     * ROUNG_ABOUT_NUM from the broadcast. For icon 11 only, exits 1..4 choose codes 35, 33, 34 and
     * 38. Any other exit number keeps iconCodes[11], which is also 35.
     */
    public int lastVoice = 0   ;
    
    // The last byte of the frame receives the sum of all bytes.
    public static void sendObdFrame(byte[] data) {
        // Null frames and frames of one or two bytes are dropped without sending or logging.
        if (data == null || data.length <= 2) {
            return;
        }
        // The loop runs through the last index, so the old value of the last byte is added to the
        // sum before it is overwritten. Callers must leave that slot 0, or the checksum is off by
        // whatever it held.
        int i = data.length - 1;
        // The sum starts from byte 0, so the header is included. It wraps in byte arithmetic,
        // which leaves the low 8 bits of the total. For {1, 2, 3, 0} the last byte becomes 6.
        byte checksum = data[0];
        for (int j = 1; j <= i; j++) {
            checksum = (byte) (data[j] + checksum);
        }
        data[i] = (byte) (checksum & 255);
        // Written directly to the CAN side, not through writeMcu. Unlike the check onReceive
        // applies to incoming frames, this sum covers the header and subtracts nothing.
        ToolkitDev.writeCanbusDirect(data);
        // Logged after the write, so the log line already shows the filled-in checksum byte.
        ObjApp.getMsgView().log(LogType.CANBUS, "WR OBD---->: " + Print.hex(data, 0, data.length));
    }

    public int audioOccupied = 0;
    
    /**
     * Hooked to EventUtil.NE_GPS_ANGLE for every car type in onInit, whatever the server-analysis
     * flag says, and removed in onRelease. Each run maps the GPS heading to a sector index 0..7
     * and reports it only when the sector changes.
     */
    public Runnable directionTask = new Runnable() {
    	@Override
    	public void run() {
    		// heading is a float, so a reading of 22.6 already falls in sector 5 while 22.5 stays
    		// in sector 4.
    		heading = DataMain.sGpsAngle;
            // Eight 45-degree sectors: north 4, east 6, south 0, west 2, with diagonals between
            // them. Boundary headings such as 22.5 or 157.5 fall into the cardinal sector.
            if ((heading <= 22.5 && heading >= 0.0) || (heading >= 337.5 && heading <= 360.0)) {
                directionIndex = 4;
            } else if (heading > 22.5 && heading < 67.5) {
                directionIndex = 5;
            } else if (heading >= 67.5 && heading <= 112.5) {
                directionIndex = 6;
            } else if (heading > 112.5 && heading < 157.5) {
                directionIndex = 7;
            } else if (heading >= 157.5 && heading <= 202.5) {
                directionIndex = 0;
            } else if (heading > 202.5 && heading < 247.5) {
                directionIndex = 1;
            } else if (heading >= 247.5 && heading <= 292.5) {
                directionIndex = 2;
            } else if (heading > 292.5 && heading < 337.5) {
                directionIndex = 3;
            } else {
                // Headings below 0 or above 360 match none of the ranges above and are treated as
                // north, index 4.
                directionIndex = 4;
            } if (directionIndex != lastSentDirection) {
            	if(DataCanbus.DATA[0x407] != 0) {
            		// The frame is 131 with count 2, item 48 and the sector index. A heading of 90
            		// sends index 6.
            		ToolkitDev.writeMcu(227, 131, 2, 48, directionIndex);
            	}
            	// This is updated even when feature 0x407 is off, so turning the feature on later
            	// sends nothing until the heading enters another sector.
            	lastSentDirection = directionIndex;
            }
    	}
    };
    
    /**
     * Starts at 0xFF, which no sector 0..7 can equal, so the first heading always takes the update
     * branch.
     */
    public int lastSentDirection = 0xFF;
    public int directionIndex = 0xFF;
    public float heading = 0;
    /**
     * Removed from NE_AUDIO_OCCUPEID in onRelease. Each run compares the shared audio-occupied
     * state with audioOccupied and sends item 49 under 131 only when they differ.
     */
    public Runnable audioTask = new Runnable() {
		@Override
		public void run()
		{
				// The state is logged on every run, whether or not a frame follows.
				ObjApp.getMsgView().log(LogType.CANBUS,"sVaAudioOccupeid =  "
		                + DataMain.sVaAudioOccupeid);
				if(audioOccupied != DataMain.sVaAudioOccupeid)
				{
						// Audio states other than 0 and 1 send nothing.
						if(DataMain.sVaAudioOccupeid == 1)
							ToolkitDev.writeMcu(227, 131, 2, 49, 1);
						else if(DataMain.sVaAudioOccupeid == 0)
							ToolkitDev.writeMcu(227, 131, 2, 49, 0);
						
				
				}
			 
		};
    };
    
    
    /**
     * Same 37 entries as levelSteps, rising from 0 to 63 in steps of 3 up to 12, then 2 up to 50,
     * then 1.
     */
    public static final int[] delayTable = {0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};

    /**
     * Added to EqChannels.timerD in onInit for car types 2, 7, 14, 29, 80 and 81, only when
     * isAnalysisByServer() is true, and removed in onRelease. Each tick maps EqState.channelCount
     * through delayTable, so a count of 4 sends 12.
     */
    public Runnable distanceRunnable = new Runnable() {
        @Override
        public void run() {
            // The count is clamped to the 37 table indexes 0..36. For example, 25 sends 52, and
            // anything above 36 sends 63.
            ToolkitDev.writeMcu(0xE3, 0x84, 2, 0x07, delayTable[ToolkitMath.clamp(EqState.channelCount, 0, 36)]);
        }
    };
    /**
     * Hooked to NE_ACC_ON under the server-analysis check and, for most car types, also to
     * NE_APP_ID. Each run sends one label frame chosen by the current app id, or the radio
     * frequency when app 1 is current.
     */
    public Runnable rearRunnable = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.sAppId;
            // The tests run in order and only the last fallback looks at ACC. App 5, for example,
            // sends its frame even with ACC off.
            if (appId == 5) {
                sendText((byte)(0x87), (byte)1, "AUX");
            	} else if (appId == 2) {
                sendText((byte)(0x85), (byte)1, "BT");
            	} else if (appId == 3) {
                sendText((byte)(0x85), (byte)1, "BTAV");
            	} else if (appId == 8 || appId == 9 || appId == 10) {
                // For apps 8, 9 and 10, an empty sub 1 goes out first and the title follows as sub
                // 2, in that order.
                sendText((byte)(0x83), (byte)1, "");
                sendText((byte)(0x83), (byte)2, DataMain.sId3Title);
            	} else if (appId == 1) {
            		// sendFrequency builds the label from DataRadio and picks the kHz or MHz form
            		// from the band.
            		sendFrequency();
            	} else if (DataMain.sAccOn == 1) {
                sendText((byte)(0x88), (byte)1, "NAVI");
            }
        }
    };
    /**
     * Hooked to NE_APP_ID for the large car-type group, type 26 and type 30. It sends item 32
     * under 133 at most once per app change: 6 for app 1 and 5 for other apps.
     */
    public Runnable directionRunnable = new Runnable() {
        @Override
        public void run() {

            // audioSource is static and shared with routeRunnable. Whichever of the two runs first
            // after an app change takes the change, and the other then sends nothing. The starting
            // value 255 makes the first run send.
            if (audioSource != DataMain.sAppId) {
                int appId = DataMain.sAppId;
                // Apps 11 and 13 update audioSource without sending a frame.
                if (!(appId == 13 || appId == 11)) {
                    if (appId == 1) {
                        ToolkitDev.writeMcu(227, 133, 2, 32, 6);
                    } else {
                        ToolkitDev.writeMcu(227, 133, 2, 32, 5);
                    }
                }
                audioSource = DataMain.sAppId;
            }
        }
    };
    /**
     * Hooked to NE_PHONE_STATE for every branch except 2, 7, 15, 17 and 26, yet it compares app
     * ids. It therefore sends only when a phone event arrives after the app has changed and
     * directionRunnable has not already taken that change.
     */
    public Runnable routeRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioSource != DataMain.sAppId) {
                // App 5 sends 1 on item 1 under 198 and every other app sends 0.
                if (DataMain.sAppId == 5) {
                    ToolkitDev.writeMcu(227, 198, 2, 1, 1);
                } else {
                    ToolkitDev.writeMcu(227, 198, 2, 1, 0);
                }
                audioSource = DataMain.sAppId;
            }
        }
    };
    /**
     * Hooked to NE_PLAY_TRACK wherever the media tasks are registered. Each track event sends a
     * sub 1 frame under 0x83 unless app 3 is current.
     */
    public Runnable btTask = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.sAppId;
            if (appId != 3) {
                sendText((byte)(0x83), (byte)1, "");
            }
        }
    };
    /**
     * Hooked to NE_ID3_TITLE, and for car type 114 also to NE_APP_ID. The title always goes out as
     * sub 2, under 0x85 for app 3 and under 0x83 otherwise, so sendText packs up to 15 of its
     * characters.
     */
    public Runnable btNameTask = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.sAppId;
            if (appId == 3) {
                sendText((byte)(0x85), (byte)2, DataMain.sId3Title);
            } else {
                sendText((byte)(0x83), (byte)2, DataMain.sId3Title);
            }
        }
    };
    /**
     * Same pattern for the artist, sent as sub 3 under 0x85 for app 3 and 0x83 otherwise. It is
     * hooked to NE_ID3_ARTIST and, for several types, to NE_APP_ID.
     */
    public Runnable btNumberTask = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.sAppId;
            if (appId == 3) {
                sendText((byte)(0x85), (byte)3, DataMain.sId3Artist);
            } else {
                sendText((byte)(0x83), (byte)3, DataMain.sId3Artist);
            }
        }
    };
    /**
     * Same pattern for the album, sent as sub 4. It is hooked to NE_ID3_ALBUM and, for several
     * types, to NE_APP_ID.
     */
    public Runnable batteryRunnable = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.sAppId;
            if (appId == 3) {
                sendText((byte)(0x85), (byte)4, DataMain.sId3Album);
            } else {
                sendText((byte)(0x83), (byte)4, DataMain.sId3Album);
            }
        }
    };
    
    /**
     * Hooked to EventBt.NE_PHONE_STATE and, for several car types, NE_APP_ID. It remembers the
     * mode and number from the previous run and sends the 28-byte text frame only when either one
     * changed.
     */
    public Runnable phoneStateTask = new Runnable() {
        @Override
        public void run() {
            // Phone states outside 0..5 leave mode at 0.
            int mode = 0;
            // Both change checks set this one flag, so a run sends at most one frame even when the
            // mode and the number both changed.
            boolean textChanged = false;
            // Maps the phone state to the mode code sent to the car.
            switch (DataBt.sPhoneState) {
                case 0:
                case 1:
                    mode = 5;
                    break;
                case 2:
                    mode = 6;
                    break;
                case 3:
                    mode = 2;
                    break;
                case 4:
                    mode = 1;
                    break;
                case 5:
                    mode = 3;
                    break;
            }
        	// phoneMode starts at -1, so the first run always applies.
        	if (phoneMode != mode) {
                phoneMode = mode;
                textChanged = true;
        	}
            String phoneNumber;
        	// lastPhoneNumber must never be null because equals is called on it. A null number is stored
        	// as "" and does not by itself trigger a send.
        	if (!lastPhoneNumber.equals(phoneNumber = DataBt.sPhoneNumber)) {
                lastPhoneNumber = phoneNumber;
                if (lastPhoneNumber == null) {
                    lastPhoneNumber = "";
                } else {
                    textChanged = true;
                }
            }
            if (textChanged) {
                // The mode goes into the frame's fourth byte, followed by at most 12 characters of
                // the number. A run triggered only by an app change, with mode and number
                // unchanged, sends nothing.
                sendText(phoneMode, lastPhoneNumber);            	
            }
        }
    };
    public int phoneMode = -1;
    public String lastPhoneNumber = "";
    
    /**
     * Hooked to the radio frequency, radio band and ACC events. It resends the frequency label
     * only while app 1 is current, so tuning from another app sends nothing.
     */
    public Runnable cancelTask = new Runnable() {
        @Override
        public void run() {
            int appId = DataMain.sAppId;
            if (appId == 1) {
            	sendFrequency();
            }
        }
    };
    public int pendingLevel = 0;
    /**
     * Queued on J by openEqActivity when the EQ screen is launched. It removes itself from J once
     * pendingLevel has counted down.
     */
    public Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            // After openEqActivity sets 4, the first four runs only count down. The fifth run
            // leaves the EQ screen if it is still on top and takes this task off the queue.
            if (pendingLevel <= 0) {
                // The class name is compared exactly, so if another screen came to the top in the
                // meantime, nothing is sent to the back.
                if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusEQActi")) {
                	JumpPage.bringFrontToBack();
                }
                // Removal happens whether or not the EQ screen was still on top, so either way the
                // task stops after this run.
                CanbusFactory.removeFromQueueJ(finishTask);
            }
            if (pendingLevel > 0) {
                pendingLevel--;
            }
        }
    };
    
    public int fadeCount = 0;
    public Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            if (fadeCount > 0) {
                fadeCount--;
            }
			// Runs once: when fadeCount reaches 0, key 0x0c is sent with 0 and then with 1, and
			// initialized blocks any later run.
			if (fadeCount == 0 && !initialized) {
            	
                initialized = true;
                CanbusKeys.sendKey(0x0c, 0);
                CanbusKeys.sendKey(0x0c, 1);
            }
        }
    };


    /**
     * Starts the voice service with an explicit package and puts the text in the raw_text extra.
     * Nothing is returned, and there is no check that the service is present.
     */
    public final void speakText(String text) {
        Intent intent = new Intent("com.valdetra.execute_tts");
        intent.putExtra("raw_text", text);
        intent.setPackage("com.valdetra.voice");
        App.getInstance().startService(intent);
    }

	/**
	 * Opens the CD page unless it is already on top. A failure in the top-activity lookup or in
	 * the launch is printed and swallowed, so parseFrame goes on decoding after the call.
	 */
	public final void openCdActivity() {
        try {
            // Skips the launch when this screen is already on top, so it is not stacked twice.
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarCD")) {
                Intent intent = new Intent();
                // The component is set by package and class name, so the launch goes only to that
                // exact activity.
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarCD");
                intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, required when starting an activity from the
                // application context.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same pattern as openCdActivity for the radio page, reached from command 98 panel 129.
     */
    public final void openRadioActivity() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarRadio")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarRadio");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Opens the EQ page and arms finishTask, which sends the page to the back later. It is reached
     * from command 42 code 32.
     */
    public final void openEqActivity() {
        try {
            // Set even when the EQ screen is already on top. That restarts the countdown of a
            // finishTask already queued without queuing it again.
            pendingLevel = 4;
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusEQActi")) {
                // finishTask is queued only when a launch actually happens. When the screen is
                // already on top, a task queued earlier keeps running with the count reset above.
                CanbusFactory.addToQueueJ(finishTask);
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
    /**
     * Same pattern for the USB page, reached from command 98 panel 4.
     */
    public final void openUsbActivity() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarUSB")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarUSB");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same launch as the other open methods but without a try block, so an exception from the
     * lookup or from startActivity reaches the caller, sendValues command 34.
     */
    public final void openAirActivity() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_WC_YL_Toyota_UI")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.air.Air_Activity_WC_YL_Toyota_UI");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }
    /**
     * Both values are cast to byte, so only their low 8 bits go out, and 300 is sent as 44. Most
     * low-numbered sendValues commands and the camera mode command go through here.
     */
    public final void sendAirCommand(int code, int value) {
        // As a signed byte, -125 is 0x83, the same command byte sent elsewhere as 131.
        ToolkitDev.writeMcu(227, -125, 2, (byte)code, (byte)value);
    }

    /**
     * Called from pollTask with the stored value, in which case the write-back below never happens
     * because the value came from key 2.
     */
    public final void setAirMode(int mode) {
    	airMode = mode;
        CanbusFactory.sendParam(239, mode);
        // Key 2 defaults to 0 and is written only when the stored value differs.
        if (mSph.get(2, 0) != airMode) {
            mSph.putDelay(2, airMode);
        }
    }
    
    /**
     * Sets the starting EqState.filteredValue by car type. brightnessTask later sends that same
     * field on every timer tick.
     */
    @Override
    public void initVolume() {
        int code = DataCanbus.sCanbusId_H;
        // These car codes start the filtered value at 30; all others start at 18.
        if (code == 2 || code == 14 || code == 29 || code == 80 || code == 81) {
        	EqState.filteredValue = 30;
        } else {
        	EqState.filteredValue = 18;
        }
    }

    /**
     * Called by pollTask with send false for car types 8, 14 and 29, and by sendValues command 40
     * item 62 with send true. Both paths report param 254.
     */
    public final void setTempLevel(int level, boolean send) {
    	defaultMode = level;
        // With send false, only the MCU frame is skipped. The parameter is still sent and the
        // value still stored.
        if(send)
        ToolkitDev.writeMcu(227, -125, 2, 62, level);
        
        // Reported even when send is false, so the UI side still learns the level that pollTask
        // restored.
        CanbusFactory.sendParam(254, defaultMode);
        // Key 3 defaults to 3, the same as the starting defaultMode.
        if (mSph.get(3, 3) != defaultMode) {
            mSph.putDelay(3, defaultMode);
        }
    }

    /**
     * This field is static, so every instance shares it. It holds whatever setMode last stored.
     */
    public static int mode;

    /**
     * Added to both timerD and timerE for the car types in onInit's layoutStyle switch, and
     * removed from both in onRelease. It sends item 7 under 132 on every tick, without change
     * detection.
     */
    public Runnable brightnessTask = new Runnable() {
        @Override
        public void run() {
            // filteredValue starts at 30 or 18, depending on initVolume's car-type check.
            int i = EqState.filteredValue;
            // Sends 0 whenever loopIndex is 1 or the filtered value is 0; otherwise it sends the
            // filtered value.
            ToolkitDev.writeMcu(227, 132, 2, 7, (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) ? 0 : i);
        }
    };
    public Runnable screenTask;

    // Translates an air-conditioning command (code, value) into the matching CAN frame.
    @Override
    public void onSwitchCommand(int[] iArr) {
        // A null array or one with fewer than two elements is ignored. iArr[0] is the command code
        // and iArr[1] is its value.
        if (iArr != null && iArr.length >= 2) {
            int i = iArr[0];
            // The log line comes before any code check, so codes without a branch still show up in
            // the log.
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + iArr[0] + "      value = " + iArr[1]);
            // The nested tests dispatch codes 41, 42, 55, 56, 59, 68 and 70 before the switch.
            // Every branch sends at most one frame and then returns.
            if (i != 41) {
                if (i != 42) {
                    if (i != 55) {
                        if (i != 56) {
                            if (i != 59) {
                                if (i != 68) {
                                    if (i != 70) {
                                        // Any code that matches neither these cases nor the tests
                                        // above sends nothing.
                                        switch (i) {
                                            // Codes 33 and 34 send only when the toggle in
                                            // DataCanbus.DATA differs from the request, so
                                            // repeating a request that is already in effect sends
                                            // nothing.
                                            case 33:
                                                if (iArr[1] != 0) {
                                                    // A frame goes out only when the requested state
                                                    // differs from toggles[10]: nonzero needs it at 0,
                                                    // zero needs it at 1. Any other toggle value sends
                                                    // nothing.
                                                    if (DataCanbus.DATA[10] == 0) {
                                                        // Negative arguments are signed-byte forms; -121
                                                        // stands for 135. Plain on/off commands in this
                                                        // method write 1 for a nonzero value and 0 for zero.
                                                        ToolkitDev.writeMcu(227, -121, 2, 7, 1);
                                                        return;
                                                    }
                                                    return;
                                                } else if (DataCanbus.DATA[10] == 1) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 7, 0);
                                                    return;
                                                } else {
                                                    return;
                                                }
                                            case 34:
                                                if (iArr[1] != 0) {
                                                    // Same rule as code 33, checked against toggles[11]
                                                    // and written to item 8.
                                                    if (DataCanbus.DATA[11] == 0) {
                                                        ToolkitDev.writeMcu(227, -121, 2, 8, 1);
                                                        return;
                                                    }
                                                    return;
                                                } else if (DataCanbus.DATA[11] == 1) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 8, 0);
                                                    return;
                                                } else {
                                                    return;
                                                }
                                            // Codes 35, 36 and 37 send on every call without
                                            // looking at DataCanbus.DATA. Nonzero sends 1 and zero
                                            // sends 0, on items 15, 17 and 18.
                                            case 35:
                                                if (iArr[1] != 0) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 15, 1);
                                                    return;
                                                } else {
                                                    ToolkitDev.writeMcu(227, -121, 2, 15, 0);
                                                    return;
                                                }
                                            case 36:
                                                if (iArr[1] != 0) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 17, 1);
                                                    return;
                                                } else {
                                                    ToolkitDev.writeMcu(227, -121, 2, 17, 0);
                                                    return;
                                                }
                                            case 37:
                                                if (iArr[1] != 0) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 18, 1);
                                                    return;
                                                } else {
                                                    ToolkitDev.writeMcu(227, -121, 2, 18, 0);
                                                    return;
                                                }
                                            case 38:
                                                // This mapping is inverted: value 1 sends 0 and
                                                // value 0 sends 1. Any other value sends nothing.
                                                if (iArr[1] == 1) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 16, 0);
                                                    return;
                                                } else if (iArr[1] == 0) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 16, 1);
                                                    return;
                                                } else {
                                                    return;
                                                }
                                            case 39:
                                                // The values -1 and -2 switch item 9 on and off. All
                                                // other values go to item 10 with only an upper
                                                // clamp at 7: for example, 9 sends 7 and 3 sends 3.
                                                if (iArr[1] == -1) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 9, 1);
                                                    return;
                                                } else if (iArr[1] == -2) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 9, 0);
                                                    return;
                                                } else if (iArr[1] >= 7) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 10, 7);
                                                    return;
                                                } else {
                                                    ToolkitDev.writeMcu(227, -121, 2, 10, iArr[1]);
                                                    return;
                                                }
                                            default:
                                                return;
                                        }
                                    } else {
                                        // Code 70 uses sub-command -13 (243 as a signed byte) and
                                        // forwards the value unchanged, with no range check.
                                        ToolkitDev.writeMcu(227, -13, 2, 17, iArr[1]);
                                        return;
                                    }
                                } else if (iArr[1] == 1) {
                                    ToolkitDev.writeMcu(227, -121, 2, 2, 0);
                                    return;
                                } else if (iArr[1] == 2) {
                                    ToolkitDev.writeMcu(227, -121, 2, 2, 1);
                                    return;
                                } else if (iArr[1] == 3) {
                                    ToolkitDev.writeMcu(227, -121, 2, 3, 0);
                                    return;
                                } else if (iArr[1] == 4) {
                                    ToolkitDev.writeMcu(227, -121, 2, 3, 1);
                                    return;
                                } else if (iArr[1] == 5) {
                                    ToolkitDev.writeMcu(227, -121, 2, 4, 0);
                                    return;
                                } else if (iArr[1] == 6) {
                                    ToolkitDev.writeMcu(227, -121, 2, 4, 1);
                                    return;
                                } else if (iArr[1] == 7) {
                                    ToolkitDev.writeMcu(227, -121, 2, 5, 0);
                                    return;
                                } else if (iArr[1] == 8) {
                                    ToolkitDev.writeMcu(227, -121, 2, 5, 1);
                                    return;
                                } else if (iArr[1] == 9) {
                                    ToolkitDev.writeMcu(227, -121, 2, 6, 0);
                                    return;
                                } else if (iArr[1] == 10) {
                                    ToolkitDev.writeMcu(227, -121, 2, 6, 1);
                                    return;
                                } else if (iArr[1] == 11) {
                                    ToolkitDev.writeMcu(227, -121, 2, 1, 0);
                                    return;
                                } else if (iArr[1] == 12) {
                                    ToolkitDev.writeMcu(227, -121, 2, 1, 1);
                                    return;
                                } else {
                                    return;
                                }
                            } else if (iArr[1] != 0) {
                                // Code 59 acts only on a nonzero value; zero sends nothing.
                                sendFieldValue(64, 0);
                                return;
                            } else {
                                return;
                            }
                        } else if (iArr[1] < 18) {
                            // Code 56 sets item 14 on a temperature scale, and values below 18
                            // send 0.
                            ToolkitDev.writeMcu(227, -121, 2, 14, 0);
                            return;
                        } else if (iArr[1] >= 18 && iArr[1] <= 32) {
                            // Values 18 to 32 map onto odd steps: 18 gives 1, 25 gives 15 and 32
                            // gives 29.
                            ToolkitDev.writeMcu(227, -121, 2, 14, (iArr[1] - 17) * 2 - 1);
                            return;
                        } else if (iArr[1] > 32) {
                            // Values above 32 are pinned to 31, which is what 33 would give on the
                            // same scale.
                            ToolkitDev.writeMcu(227, -121, 2, 14, 31);
                            return;
                        } else {
                            return;
                        }
                    } else if (iArr[1] < 18) {
                        // Code 55 uses the same temperature scale as code 56, but on item 12.
                        ToolkitDev.writeMcu(227, -121, 2, 12, 0);
                        return;
                    } else if (iArr[1] >= 18 && iArr[1] <= 32) {
                        // Same odd-step mapping as code 56, so 20 gives (20 - 17) * 2 - 1 = 5.
                        ToolkitDev.writeMcu(227, -121, 2, 12, (iArr[1] - 17) * 2 - 1);
                        return;
                    } else if (iArr[1] > 32) {
                        ToolkitDev.writeMcu(227, -121, 2, 12, 31);
                        return;
                    } else {
                        return;
                    }
                } else if (iArr[1] != 0) {
                    // Code 42 is a plain on/off on item 13. Unlike 33 and 34, it does not check
                    // any stored toggle first.
                    ToolkitDev.writeMcu(227, -121, 2, 13, 1);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, -121, 2, 13, 0);
                    return;
                }
            } else if (iArr[1] != 0) {
                // Code 41 is the same plain on/off pattern on item 11.
                ToolkitDev.writeMcu(227, -121, 2, 11, 1);
                return;
            } else {
                ToolkitDev.writeMcu(227, -121, 2, 11, 0);
                return;
            }
        }
    }

    /**
     * Inputs 32 and 33 first send their own frame on sub-command -125, then become 1 and 0. Any
     * other input is stored as given. Every call reports mode through parameter 205.
     */
    public final void setMode(int newMode) {
        if (newMode == 32) {
            ToolkitDev.writeMcu(227, -125, 2, 65, 32);
            newMode = 1;
        } else if (newMode == 33) {
            ToolkitDev.writeMcu(227, -125, 2, 65, 33);
            newMode = 0;
        }
        mode = newMode;
        CanbusFactory.sendParam(205, mode);
        // The cache is written only when the value changed, so repeated calls with the same mode
        // skip the write.
        if (mSph.get(1, 0) != mode) {
            mSph.putDelay(1, mode);
        }
    }

    // Packs up to 12 characters as low/high byte pairs after a 4-byte header.
    public final void sendText(int mode, String str) {
        // A null string sends nothing. An empty string still sends the header with all text bytes
        // zero.
        if (str != null) {
            // Longer strings are cut to 12 characters, which fill bytes 4 to 27 of the 28-byte
            // frame exactly; shorter ones leave the rest zero.
            int charCount = 12;
            if (str.length() <= 12) {
                charCount = str.length();
            }
            int[] frame = new int[28];
            for (int i = 0; i < 28; i++) {
                frame[i] = 0;
            }
            // These are signed-byte forms: -29 is 227 and -101 is 155.
            frame[0] = -29;
            frame[1] = -101;
            // 25 is the count of bytes after the first three, 28 minus 3.
            frame[2] = 25;
            // The cast keeps only the low 8 bits as a signed value, so 200 becomes -56.
            frame[3] = (byte) mode;
            for (int charIndex = 0; charIndex < charCount; charIndex++) {
                int codePointAt = str.codePointAt(charIndex);
                // Each character takes two bytes, low byte first. For example, 'A' (65) at charIndex=0
                // sets frame[4]=65 and frame[5]=0. Code points above 0xFFFF lose their bits above
                // 16.
                frame[(charIndex * 2) + 5] = (codePointAt >> 8) & 255;
                frame[(charIndex * 2) + 4] = codePointAt & 255;
            }
            // The whole 28-int array is sent, so unused character slots go out as zeros.
            ToolkitDev.writeMcu(frame);
        }
    }

    /**
     * Runs when the module starts. It sets the shared settings flags, hooks runnables onto event
     * queues according to the car type, derives the layout flags, registers the broadcast receiver
     * and queues the model-code and camera-query tasks. onRelease removes these hooks.
     */
    @Override
    public void onInit() {
        // Every branch of the first switch below rewrites these values except statusEnabled, which
        // stays 1 for every car type.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.airEnabled = 1;
        this.settings.keyEnabled = 1;
        this.settings.infoEnabled = 1;
        this.settings.statusEnabled = 1;
        // This is registered before the car-type switch, because setMode in that switch reads and
        // writes this cache.
        mSph.addTick();
        // These tasks are hooked up only when CarConfig reports the feature enabled, whatever the
        // car type.
        if (DataCanbus.isAnalysisByServer()) {
            // These three hooks depend only on the server-analysis flag, not on the car type.
            EventMain.NE_BACKCAR.addNotify(this.fourCameraResetTask, 1);
            NotifyEvent eventBus = EventMain.NE_ACC_ON;
            eventBus.addNotify(this.startPollingTask, 1);
            eventBus.addNotify(this.rearRunnable, 1);
        }
        // Registered for every car type and whatever the server-analysis flag says.
        EventUtil.NE_GPS_ANGLE.addNotify(this.directionTask, 1);
        // Each branch rewrites the base flags. The same task is often added to several queues, so
        // a signal on any of them runs it.
        switch (DataCanbus.sCanbusId_H) {
            // Types 2 and 7 get extendedMode 1 and, with server analysis, distanceRunnable. None
            // of the media, phone or radio tasks are hooked for them.
            case 2:
            case 7:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 1;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                if (DataCanbus.isAnalysisByServer()) {
                    EqChannels.timerD.addNotify(this.distanceRunnable, 1);
                }
                break;
            // Types 14, 29, 80 and 81 have the distanceRunnable hook of 2 and 7 plus the full set
            // of media, phone and radio tasks.
            case 14:
            case 29:
            case 80:
            case 81:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 1;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                if (DataCanbus.isAnalysisByServer()) {
                    EqChannels.timerD.addNotify(this.distanceRunnable, 1);
                }
                CanbusFactory.addToQueueJ(this.screenTask);
                // NE_APP_ID also wakes btNumberTask and batteryRunnable, so switching apps resends
                // the artist and album labels under the new app's command byte.
                NotifyEvent channelQueue = EventMain.NE_APP_ID;
                channelQueue.addNotify(this.phoneStateTask, 1);
                channelQueue.addNotify(this.btNumberTask, 1);
                channelQueue.addNotify(this.batteryRunnable, 1);
                EventMain.NE_ID3_TITLE.addNotify(this.btNameTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.phoneStateTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.btNumberTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.batteryRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.btTask, 1);
                channelQueue.addNotify(this.rearRunnable, 1);
                // cancelTask is on the frequency, band and ACC queues, so the frequency label is
                // refreshed after each of those events while the radio app is current.
                EventRadio.NE_RADIO_FREQ.addNotify(this.cancelTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.cancelTask, 1);
                EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
                // routeRunnable is hooked to phone-state events here and in every later branch
                // except 15, 17 and 26.
                EventBt.NE_PHONE_STATE.addNotify(this.routeRunnable, 1);
                break;
            // Types 15 and 17 only set flags; no runnable is hooked for them in this switch.
            case 15:
            case 17:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                break;
            // The largest group gets all media, phone and radio tasks, plus directionRunnable on
            // NE_APP_ID and a restore of the stored mode.
            case 23:
            case 24:
            case 25:
            case 27:
            case 28:
            case 31:
            case 33:
            case 44:
            case 52:
            case 71:
            case 72:
            case 73:
            case 74:
            case 76:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 134:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                NotifyEvent channelQueue2 = EventMain.NE_APP_ID;
                channelQueue2.addNotify(this.phoneStateTask, 1);
                channelQueue2.addNotify(this.btNumberTask, 1);
                channelQueue2.addNotify(this.batteryRunnable, 1);
                EventMain.NE_ID3_TITLE.addNotify(this.btNameTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.phoneStateTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.btNumberTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.batteryRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.btTask, 1);
                channelQueue2.addNotify(this.rearRunnable, 1);
                // directionRunnable and routeRunnable write the same static audioSource from
                // different queues, so per app change only one of them acts.
                channelQueue2.addNotify(this.directionRunnable, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(this.cancelTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.cancelTask, 1);
                EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.routeRunnable, 1);
                CanbusFactory.addToQueueJ(this.screenTask);
                // This restores the persisted mode. setMode never stores 32 or 33, so the frames
                // for those two inputs are not resent here.
                setMode(mSph.get(1, 0));
                break;
            // Type 26 hooks only directionRunnable and no media, phone or radio tasks.
            case 26:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                EventMain.NE_APP_ID.addNotify(this.directionRunnable, 1);
                break;
            // Type 30 hooks the same tasks as the large group, except that phoneStateTask,
            // btNumberTask and batteryRunnable are not put on NE_APP_ID.
            case 30:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                EventMain.NE_ID3_TITLE.addNotify(this.btNameTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.phoneStateTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.btNumberTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.batteryRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.btTask, 1);
                NotifyEvent channelQueue3 = EventMain.NE_APP_ID;
                channelQueue3.addNotify(this.rearRunnable, 1);
                channelQueue3.addNotify(this.directionRunnable, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(this.cancelTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.cancelTask, 1);
                EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.routeRunnable, 1);
                CanbusFactory.addToQueueJ(this.screenTask);
                // Restores the stored mode as the large group does. setMode also reports it as
                // param 205.
                setMode(mSph.get(1, 0));
                break;
            case 54:
                // Only this car type leaves packageNames null.
                this.settings.packageNames = null;
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                // Type 54 has the media and radio tasks, but none of the NE_APP_ID hooks for phone
                // state, artist or album.
                CanbusFactory.addToQueueJ(this.screenTask);
                EventMain.NE_ID3_TITLE.addNotify(this.btNameTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.phoneStateTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.btNumberTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.batteryRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.btTask, 1);
                EventMain.NE_APP_ID.addNotify(this.rearRunnable, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(this.cancelTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.cancelTask, 1);
                EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.routeRunnable, 1);
                break;
            case 114:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                // Only car type 114 adds registeredTask and puts btNameTask on the app-id queue.
                TaskRegistry.add(this.registeredTask);
                NotifyEvent channelQueue4 = EventMain.NE_APP_ID;
                channelQueue4.addNotify(this.phoneStateTask, 1);
                channelQueue4.addNotify(this.btNumberTask, 1);
                channelQueue4.addNotify(this.batteryRunnable, 1);
                EventMain.NE_ID3_TITLE.addNotify(this.btNameTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.phoneStateTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.btNumberTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.batteryRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.btTask, 1);
                channelQueue4.addNotify(this.btNameTask, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(this.cancelTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.cancelTask, 1);
                EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.routeRunnable, 1);
                CanbusFactory.addToQueueJ(this.screenTask);
                break;
            // Any type not named above, for example 8 or 60, gets this set: media, phone and radio
            // tasks, with rearRunnable on NE_APP_ID.
            default:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                CanbusFactory.addToQueueJ(this.screenTask);
                NotifyEvent channelQueue5 = EventMain.NE_APP_ID;
                channelQueue5.addNotify(this.phoneStateTask, 1);
                channelQueue5.addNotify(this.btNumberTask, 1);
                channelQueue5.addNotify(this.batteryRunnable, 1);
                EventMain.NE_ID3_TITLE.addNotify(this.btNameTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.phoneStateTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.btNumberTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.batteryRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.btTask, 1);
                channelQueue5.addNotify(this.rearRunnable, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(this.cancelTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.cancelTask, 1);
                EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.routeRunnable, 1);
                break;
        }
        // landscapeLayout set here may still be cleared below for portrait orientation.
        switch (DataCanbus.sCanbusId_H) {
            // Most listed types get landscapeLayout 1. Type 8 does, while 2, 7 and 30 fall to the
            // default 0.
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 32:
            case 33:
            case 35:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 52:
            case 53:
            case 57:
            case 58:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 133:
            case 136:
                this.settings.landscapeLayout = 1;
                break;
            default:
                this.settings.landscapeLayout = 0;
                break;
        }
        // Only these four types get layoutStyle 2, and this method writes the field for no other
        // type. The same four ids take the MCU-frame path in sendValues command 1003.
        switch (DataCanbus.sCanbusId_H) {
            case 101:
            case 105:
            case 109:
            case 110:
                this.settings.layoutStyle = 2;
                break;
            // These types hook brightnessTask on both timers and leave layoutStyle untouched.
            case 12:
            case 13:
            case 19:
            case 20:
            case 38:
            case 49:
            case 50:
            case 56:
            case 57:
            case 58:
            case 67:
            case 68:
            case 75:
            case 111:
            case 122:
                // brightnessTask is added to both timers, so either of them resends the current
                // value.
                EqChannels.timerD.addNotify(this.brightnessTask, 1);
                EqChannels.timerE.addNotify(this.brightnessTask, 1);
                break;
            default:
                break;
        }
        switch (DataCanbus.sCanbusId_H) {
            // 52, 134 and 71..74 set compactLayout 1. They are also the car ids for which
            // sendValues command 42 may start the monitor app.
            case 52:
            case 134:
                this.settings.compactLayout = 1;
                break;
            case 71:
            case 72:
            case 73:
            case 74:
                this.settings.compactLayout = 1;
                break;
            default:
                this.settings.compactLayout = 0;
                break;
        }
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. This check must follow the layout
        // switch, or that switch would overwrite it.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.landscapeLayout = 0;
        }
        // A new receiver is created on every onInit. onRelease unregisters it and clears the
        // field.
        this.autonaviReceiver = new AutonaviReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only this one action reaches the receiver, which checks it again before it reads the
        // extras.
        intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        // The receiver is registered on the application context, so it receives the broadcast
        // regardless of which screen is showing.
        App.getInstance().registerReceiver(this.autonaviReceiver, intentFilter);
        // These are the codes this module claims; onSwitchCommand sends nothing for any code
        // without a branch there.
        this.settings.airCommandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56, 59, 70};
        // Queued once. The task reads the car type when it runs, not at this point.
        CanbusFactory.addToQueueJ(this.carModelTask);
        CanbusFactory.addToQueueH(this.fourCameraQueryTask);
    }
    /**
     * Both flags are static, so every instance shares them. Code 1005 reads them to choose its
     * camera mapping.
     */
    public static int cameraViewFlag;
    public static int frontViewFlag;

    /**
     * Entry point for numbered commands from the UI. Most low-numbered commands normalize ints[0]
     * in place and send one air command. The higher numbers forward raw values under fixed MCU
     * headers, and unlisted numbers do nothing.
     */
    @Override
    public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
            case 0:
                // Every guarded case checks for null and an empty array first, so that input sends
                // nothing.
                if (ints != null && ints.length > 0) {
                    // Clamping writes back into the caller's array, so after this call the caller
                    // sees the limited value. For example, -3 becomes 0 and 9 becomes 4.
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 4) {
                        ints[0] = 4;
                    }
                    // The air code sent does not always equal the command number. For example,
                    // command 0 sends code 6 and command 11 sends code 12.
                    sendAirCommand(6, ints[0]);
                }
                break;
            case 1:
                if (ints != null && ints.length > 0) {
                    // Any non-zero value is stored back as 1, so 5 and -1 both send 1. The same
                    // rule holds in every case that uses this pattern.
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(0, ints[0]);
                }
                break;
            case 2:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(1, ints[0]);
                }
                break;
            case 3:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(2, ints[0]);
                }
                break;
            case 4:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(3, ints[0]);
                }
                break;
            case 5:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(4, ints[0]);
                }
                break;
            // Clamped in place to 0..6, so 9 becomes 6 and -1 becomes 0, then sent as air code 5.
            case 6:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 6) {
                        ints[0] = 6;
                    }
                    sendAirCommand(5, ints[0]);
                }
                break;
            // Clamped in place to 0..3 and sent as air code 7.
            case 7:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 3) {
                        ints[0] = 3;
                    }
                    sendAirCommand(7, ints[0]);
                }
                break;
            // Commands 8 to 10 take no argument, and ints is not read.
            case 8:
                sendAirCommand(8, 0);
                break;
            case 9:
                sendAirCommand(9, 0);
                break;
            case 10:
                sendAirCommand(10, 0);
                break;
            case 11:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 3) {
                        ints[0] = 3;
                    }
                    sendAirCommand(12, ints[0]);
                }
                break;
            case 12:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(13, ints[0]);
                }
                break;
            case 13:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(14, ints[0]);
                }
                break;
            case 14:
                if (ints != null && ints.length > 0) {
                    int value = ints[0];
                    // Unlike the other on/off cases, only 0 and 1 are forwarded here. Any other
                    // value sends nothing.
                    if (value == 0) {
                        sendAirCommand(15, 0);
                    } else if (value == 1) {
                        sendAirCommand(15, 1);
                    }
                }
                break;
            case 15:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(16, ints[0]);
                }
                break;
            case 16:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(17, ints[0]);
                }
                break;
            case 17:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(18, ints[0]);
                }
                break;
            case 18:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(19, ints[0]);
                }
                break;
            // The value is passed through unchanged, with no clamping. Cases 21, 37 and 38 behave
            // the same way.
            case 19:
                if (ints != null && ints.length > 0) {
                    sendAirCommand(35, ints[0]);
                }
                break;
            case 20:
                if (ints != null && ints.length > 0) {
                    // Value 65 sends seven frames that differ only in the last byte, and value 31
                    // sends one. Any other value sends nothing.
                    if (ints[0] == 65) {
                        ToolkitDev.writeMcu(227, -112, 2, 125, 1);
                        ToolkitDev.writeMcu(227, -112, 2, 125, 3);
                        ToolkitDev.writeMcu(227, -112, 2, 125, 4);
                        ToolkitDev.writeMcu(227, -112, 2, 125, 6);
                        ToolkitDev.writeMcu(227, -112, 2, 125, 9);
                        ToolkitDev.writeMcu(227, -112, 2, 125, 10);
                        ToolkitDev.writeMcu(227, -112, 2, 125, 13);
                    } else if (ints[0] == 31) {
                        ToolkitDev.writeMcu(227, -112, 2, 31, 0);
                    }
                }
                break;
            case 21:
                if (ints != null && ints.length > 0) {
                    sendAirCommand(34, ints[0]);
                }
                break;
            // Needs at least two ints, because nothing checks null or length here. sendObdFrame
            // fills the trailing 0 with the byte sum before writing.
            case 33:
                // The (byte) cast keeps only the low 8 bits, so 300 is sent as 44.
                sendObdFrame(new byte[]{90, -91, 2, 61, (byte) ints[0], (byte) ints[1], 0});
                break;
            // Needs a non-null array with at least one entry. 1 opens the air page, 0 sends a full
            // tap of key 62, and other values do nothing.
            case 34:
                if (ints[0] == 1) {
                    // The page is opened only when it is not already the top activity.
                    if (!CanbusFactory.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_WC_YL_Toyota_UI")) {
                        openAirActivity();
                    }
                } else if (ints[0] == 0) {
                    KeySender.sendKey(62, 0);
                    KeySender.sendKey(62, 1);
                }
                break;
            // Forwards ints[0] unchanged as param 274, again with no length check.
            case 35:
                CanbusFactory.sendParam(274, ints[0]);
                break;
            // Commands 37 and 38 keep their number as the air code and pass the value through.
            case 37:
                if (ints != null && ints.length > 0) {
                    sendAirCommand(37, ints[0]);
                }
                break;
            case 38:
                if (ints != null && ints.length > 0) {
                    sendAirCommand(38, ints[0]);
                }
                break;
            case 40:
                if (hasParams(ints, 2)) {
                    // Mode values 32 and 33 under 65 go to selectPanelMode, and 62 routes through
                    // sendPanelKey. Every other pair is forwarded as a raw frame.
                    if (ints[0] == 65 && (ints[1] == 32 || ints[1] == 33)) {
                        // For 32 and 33, setMode sends its own frame on item 65 and then stores 1
                        // or 0. The raw frame in the last branch is not sent for them.
                        setMode(ints[1]);
                    } else if (ints[0] == 62) {
                        // With send true, setTempLevel writes item 62 itself, reports param 254
                        // and persists the level.
                        setTempLevel(ints[1], true);
                    } else {
                        // Any other pair goes out as an item and value under -125, the same second
                        // byte sendAirCommand uses.
                        ToolkitDev.writeMcu(227, -125, 2, ints[0], ints[1]);
                    }
                }
                break;
            // Six values follow the count 6 under 199; command 48 uses the same header with seven.
            case 41:
                if (hasParams(ints, 6)) {
                    ToolkitDev.writeMcu(227, 199, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                }
                break;
            case 42:
                if (hasParams(ints, 2)) {
                    int carId = DataCanbus.sCanbusId_H;
                    // The monitor app is started only for the listed car ids, only for item 50,
                    // and only when it is not already running. The frame below is sent in every
                    // case.
                    if ((carId == 52 || carId == 71 || carId == 72 || carId == 73 || carId == 74
                            || carId == 134) && ints[0] == 50 && !AppMonitor.isRunning(AppConstants.MONITOR_APP)) {
                        AppMonitor.start();
                    }
                    // The frame goes out even after the monitor app has been started, so for item
                    // 50 on those cars both happen.
                    ToolkitDev.writeMcu(227, 133, 2, ints[0], ints[1]);
                }
                break;
            case 43:
                if (hasParams(ints, 2)) {
                    ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                }
                break;
            case 44:
                if (hasParams(ints, 2)) {
                    ToolkitDev.writeMcu(227, 132, 2, ints[0], ints[1]);
                }
                break;
            case 45:
                if (hasParams(ints, 2)) {
                    // Items 4 and 5 share sub-code 16. Items 11 and 12 drop ints[1] and always
                    // send 0, and unlisted items send nothing.
                    if (ints[0] == 4 || ints[0] == 5) {
                        ToolkitDev.writeMcu(227, 133, 2, 16, ints[1]);
                    } else if (ints[0] == 3) {
                        ToolkitDev.writeMcu(227, 133, 2, 17, ints[1]);
                    } else if (ints[0] == 6) {
                        ToolkitDev.writeMcu(227, 133, 2, 8, ints[1]);
                    } else if (ints[0] == 11) {
                        ToolkitDev.writeMcu(227, 133, 2, 2, 0);
                    } else if (ints[0] == 12) {
                        ToolkitDev.writeMcu(227, 133, 2, 1, 0);
                    }
                }
                break;
            case 46:
                if (hasParams(ints, 2)) {
                    // Each item acts only when ints[1] is 1. Any other value sends nothing.
                    if (ints[0] == 9 && ints[1] == 1) {
                        ToolkitDev.writeMcu(227, 133, 2, 19, 0);
                    } else if (ints[0] == 8 && ints[1] == 1) {
                        ToolkitDev.writeMcu(227, 133, 2, 18, 0);
                    } else if (ints[0] == 5 && ints[1] == 1) {
                        ToolkitDev.writeMcu(227, 133, 2, 32, 134);
                    } else if (ints[0] == 4 && ints[1] == 1) {
                        ToolkitDev.writeMcu(227, 133, 2, 32, 131);
                    } else if (ints[0] == 6 && ints[1] == 1) {
                        ToolkitDev.writeMcu(227, 133, 2, 32, 135);
                    } else if (ints[0] == 7 && ints[1] == 1) {
                        ToolkitDev.writeMcu(227, 133, 2, 32, 4);
                    }
                }
                break;
            case 47:
                if (hasParams(ints, 2)) {
                    ToolkitDev.writeMcu(227, 224, 2, ints[0], ints[1]);
                }
                break;
            case 48:
                if (hasParams(ints, 7)) {
                    ToolkitDev.writeMcu(227, 199, 7, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5],
                            ints[6]);
                }
                break;
            // The count 8 covers the fixed 125 and 240 plus the six values.
            case 49:
                if (hasParams(ints, 6)) {
                    ToolkitDev.writeMcu(227, 239, 8, 125, 240, ints[0], ints[1], ints[2], ints[3],
                            ints[4], ints[5]);
                }
                break;
            // Any value is stored as the mode, and 32 and 33 are still translated by setMode.
            case 50:
                if (hasParams(ints, 1)) {
                    setMode(ints[0]);
                }
                break;
            // -13 is the same second byte that onSwitchCommand code 70 uses.
            case 151:
                if (hasParams(ints, 2)) {
                    ToolkitDev.writeMcu(227, -13, 2, ints[0], ints[1]);
                }
                break;
            // The count 6 covers the fixed 7 plus five values.
            case 152:
                if (hasParams(ints, 5)) {
                    ToolkitDev.writeMcu(227, -13, 6, 7, ints[0], ints[1], ints[2], ints[3], ints[4]);
                }
                break;
            case 153:
                if (hasParams(ints, 6)) {
                    ToolkitDev.writeMcu(227, -13, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                }
                break;
            case 154:
                if (hasParams(ints, 3)) {
                    ToolkitDev.writeMcu(227, -13, 3, ints[0], ints[1], ints[2]);
                }
                break;
            case 1003: {
                int carId = DataCanbus.sCanbusId_H;
                // The listed car ids get an MCU frame instead of a local camera view toggle. The
                // other cars flip the view based on ViewState.cameraActive.
                if (carId != 109 && carId != 110 && carId != 101 && carId != 105) {
                    // For the other ids, the request is the opposite of DataMain.sHostBackcar: 0
                    // requests 1 and anything else requests 0.
                    if (DataMain.sHostBackcar == 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                } else {
                    ToolkitDev.writeMcu(227, -125, 2, 44, 1);
                }
                break;
            }
            // The same camera mode maps to different code 33 values by car. For example, mode 0
            // sends 2 on cars 6/7 with frontViewFlag set, 4 on cars 6/7 without it, and 1 on every
            // other car.
            case 1005:
                // ints[1] is read before the length test below, so the array needs at least two
                // entries. A zero ints[1] skips the whole case.
                if (ints[1] != 0) {
                    ObjApp.getMsgView().log(LogType.CANBUS, "C_CAMERA_MODE ints[0] =  " + ints[0]);
                    if (ints.length > 0) {
                        int carId = DataCanbus.sCanbusId_H;
                        if (carId == 6 || carId == 7) {
                            if (frontViewFlag != 0) {
                                if (ints[0] == 0) {
                                    sendAirCommand(33, 2);
                                } else if (ints[0] == 2) {
                                    sendAirCommand(33, 1);
                                } else if (ints[0] == 3) {
                                    sendAirCommand(33, 3);
                                } else if (ints[0] == 4) {
                                    // On cars 6 and 7 with frontViewFlag set, mode 4 sends no air
                                    // frame and calls setArmBackCar(0) instead.
                                    CanbusFactory.setArmBackCar(0);
                                }
                            } else if (ints[0] == 0) {
                                sendAirCommand(33, 4);
                            } else if (ints[0] == 2) {
                                sendAirCommand(33, 7);
                            } else if (ints[0] == 3) {
                                sendAirCommand(33, 3);
                            }
                        } else if (carId == 10) {
                            if (ints[0] == 0) {
                                sendAirCommand(33, 1);
                            } else if (ints[0] == 1) {
                                sendAirCommand(33, 2);
                            } else if (ints[0] == 3) {
                                sendAirCommand(33, 5);
                            } else if (ints[0] == 2) {
                                sendAirCommand(33, 4);
                            }
                        } else {
                            // Both checks in this branch are independent. Mode 4 matches none of
                            // the cameraViewFlag cases and is handled only by the frontViewFlag
                            // check below.
                            if (cameraViewFlag != 0) {
                                if (ints[0] == 0) {
                                    sendAirCommand(33, 1);
                                } else if (ints[0] == 1) {
                                    sendAirCommand(33, 2);
                                } else if (ints[0] == 3) {
                                    sendAirCommand(33, 3);
                                } else if (ints[0] == 2) {
                                    sendAirCommand(33, 6);
                                }
                            }
                            // This is the only place code 32 is sent, always with value 0 and only
                            // for mode 4.
                            if (frontViewFlag != 0 && ints[0] == 4) {
                                sendAirCommand(32, 0);
                            }
                        }
                    }
                }
                break;
            case 1029:
                if (hasParams(ints, 3)) {
                    // scale the screen point to the unit's coordinate range
                    if (DataCanbus.sCanbusId_H == 10) {
                        // Multiply before dividing so the fraction is not lost. With a 1280x720
                        // screen, the point (640, 360) gives x = 640*1024/1280 = 512 and y =
                        // 360*600/720 = 300. Here the low byte goes first: x is sent as 0, 2 and y
                        // as 44, 1.
                        int x = ints[1] * 1024 / ObjApp.getWidth();
                        int y = ints[2] * 600 / ObjApp.getHeight();
                        // In this branch the last byte is 0 when ints[0] is 1 and 1 when it is 0.
                        // Any other ints[0] sends nothing.
                        if (ints[0] == 1) {
                            ToolkitDev.writeMcu(227, 136, 5, x & 0xff, x >> 8, y & 0xff, y >> 8, 0);
                        } else if (ints[0] == 0) {
                            ToolkitDev.writeMcu(227, 136, 5, x & 0xff, x >> 8, y & 0xff, y >> 8, 1);
                        }
                    } else {
                        // On the same 1280x720 screen, (640, 360) gives x = 654720/1280 = 511
                        // (truncated) and y = 500. Here the high byte goes first: x is sent as 1,
                        // 255 and y as 1, 244.
                        int x = ints[1] * 1023 / ObjApp.getWidth();
                        int y = ints[2] * 1000 / ObjApp.getHeight();
                        // This frame has a leading flag byte, which is 1 when ints[0] is 0 and 0
                        // when it is 1.
                        if (ints[0] == 0) {
                            ToolkitDev.writeMcu(227, 152, 6, 1, x >> 8, x & 0xff, y >> 8, y & 0xff, 0);
                        } else if (ints[0] == 1) {
                            ToolkitDev.writeMcu(227, 152, 6, 0, x >> 8, x & 0xff, y >> 8, y & 0xff, 0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * These three fields are static, so every instance shares them. lightSyncMode gates case 50,
     * lightSwitchValid is rewritten by each case 50 frame that gets through, and headlightState
     * holds the last headlight bit so night mode changes only on an edge.
     */
    public static int lightSwitchValid;
    public static int headlightState;
    public static int lightSyncMode;
    /**
     * keyIndex, buttonKeyIndex, auxKeyIndex and pairIndex record the table row matched at press
     * time. Releases use them, and 255 means no key is held.
     */
    public int keyIndex = 255;
    public int buttonKeyIndex = 255;
    public int auxKeyIndex = 255;
    public int pairIndex;
    /**
     * Slot 0 is a raw byte and slots 1..6 are 16-bit values from the panel history page. The array
     * is reused and dispatched whole.
     */
    public int[] historyValues = new int[7];
    /**
     * One slot per record position, null until the first accepted record. Slots are replaced only
     * when sendParamIfChanged returns true.
     */
    public int[][] shortRecords = new int[5][];
    public int[][] longRecords = new int[15][];
    /**
     * Code byte of the last command 81 frame, masked to 0..255 so 129..135 compare as positive
     * numbers.
     */
    public int buttonKeyCode = 0;
    /**
     * Pairs of {frame code, key code}. Codes 129, 130, 133 and 134 are handled as knob steps in
     * case 81, so only the rows for 22 and 135 are used for press and release.
     */
    public int[][] buttonKeyTable = {{22, 29}, {129, 7}, {130, 8}, {133, 31}, {134, 30}, {135, 25}};
    /**
     * Code byte of the last command 42 frame, masked the same way.
     */
    public int auxKeyCode = 0;
    /**
     * Set back to false on every code 7 press. The release path reads it to decide whether the
     * short tap goes out.
     */
    public boolean longPressHandled = false;
    /**
     * The last state byte seen for code 7. The long-press branch acts only when the incoming byte
     * differs from it.
     */
    public int lastKeyState = 0;
    /**
     * Code byte of the last command 47 frame, masked to 0..255.
     */
    public int pairCode = 0;
    /**
     * Pairs of {frame code, key code}. Codes 17, 18 and 19 are handled first in case 47, so their
     * rows are never used to send a key.
     */
    public int[][] pairTableD = {{1, 18}, {2, 26}, {17, 75}, {18, 74}, {19, 18}, {20, 54}, {21, 53}, {32, 6}};
    /**
     * This is the last status byte from command 125 / 0xf1, and only a change is acted on.
     */
    public int lastAuxStatus = 0;
    public boolean auxLaunchedHere = false;
    /**
     * The last panel byte from command 98. Panel actions run only when it changes.
     */
    public int currentPanel = 0;
    /**
     * Set by command 125 / 0x08 and never cleared in this class. While false, case 41 reports the
     * steering angle.
     */
    public boolean active = false;
    /**
     * 25 when a long press starts, -1 on press or release. longPressTask is posted and removed
     * together with it.
     */
    public int longPressCountdown;
    public Runnable longPressTask;

    /**
     * frameData[startIndex] is the command byte, and every field is read at a fixed offset from
     * startIndex. Only case 40 (byte 1 against 11) and case 48 (length - 2) look at the frame
     * size, so the caller must pass frames at least as long as the branch they reach reads. Case
     * 39, for example, reads up to startIndex + 32.
     */
    @Override
    public void parseFrame(byte[] frameData, int startIndex, int length) {
        // Command 40 frames are logged as hex before any decoding, including those that case 40
        // later skips.
        if (frameData[startIndex] == 40) {
            // Only command 40 frames are logged here; other commands are decoded without a log
            // line.
            ObjApp.getMsgView().log(LogType.CANBUS, Print.hex(frameData, startIndex, length));
        }
        // This block runs in addition to the command dispatch below, not instead of it. For the
        // source value 8781936, case 40 breaks out before decoding anything, so climate params
        // such as 10-16, 21, 27, 28 and 37 come only from this block for that source. Param ids
        // are shared with case 40 but with different bit positions and encodings, so a change to
        // one does not carry over to the other.
        if (frameData[startIndex + 1] == 49 && CanBusState.lastSource == 8781936) {
            // Byte 2: bits 6, 5, 4, 3, 1 and 0 each feed one param, and bits 7 and 2 are not read.
            CanbusFactory.sendParam(10, frameData[startIndex + 2] >> 6 & 1);
            CanbusFactory.sendParam(53, frameData[startIndex + 2] >> 5 & 1);
            CanbusFactory.sendParam(42, frameData[startIndex + 2] >> 4 & 1);
            CanbusFactory.sendParam(13, frameData[startIndex + 2] >> 3 & 1);
            CanbusFactory.sendParam(92, frameData[startIndex + 2] >> 1 & 1);
            CanbusFactory.sendParam(37, frameData[startIndex + 2] >> 0 & 1);

            // Byte 3: every bit except bit 5 feeds a param. The bytes are signed, but the & 1
            // after each shift keeps every result at 0 or 1.
            CanbusFactory.sendParam(67, frameData[startIndex + 3] >> 7 & 1);
            CanbusFactory.sendParam(11, frameData[startIndex + 3] >> 6 & 1);
            CanbusFactory.sendParam(12, frameData[startIndex + 3] >> 4 & 1);
            CanbusFactory.sendParam(54, frameData[startIndex + 3] >> 3 & 1);
            CanbusFactory.sendParam(14, frameData[startIndex + 3] >> 2 & 1);
            CanbusFactory.sendParam(52, frameData[startIndex + 3] >> 1 & 1);
            CanbusFactory.sendParam(34, frameData[startIndex + 3] >> 0 & 1);

            // Byte 4: bits 7, 5 and 4 are flags and the low four bits form two 2-bit fields. Bit 6
            // is not read.
            CanbusFactory.sendParam(43, frameData[startIndex + 4] >> 7 & 1);
            CanbusFactory.sendParam(16, frameData[startIndex + 4] >> 5 & 1);
            CanbusFactory.sendParam(65, frameData[startIndex + 4] >> 4 & 1);
            // 0x0E in byte 4 gives 3 for param 30 and 2 for param 29.
            CanbusFactory.sendParam(30, frameData[startIndex + 4] >> 2 & 3);
            CanbusFactory.sendParam(29, frameData[startIndex + 4] >> 0 & 3);

            // The high half of byte 5 holds two 2-bit fields, so 0xD0 gives 3 for param 32 and 1
            // for param 31.
            CanbusFactory.sendParam(32, frameData[startIndex + 5] >> 6 & 3);
            CanbusFactory.sendParam(31, frameData[startIndex + 5] >> 4 & 3);
            CanbusFactory.sendParam(75, frameData[startIndex + 5] >> 2 & 1);
            CanbusFactory.sendParam(80, frameData[startIndex + 5] >> 1 & 1);

            CanbusFactory.sendParam(77, frameData[startIndex + 6] >> 0 & 15);
            // The low nibble of byte 6 goes out raw as param 77 and is also split into three flags
            // (up, body, foot). 3 gives up only, 5 gives up+body, 6 gives body, 12 gives up+foot,
            // 13 gives body+foot and 14 gives all three. Any other value clears all three.
            int fanMode = frameData[startIndex + 6] >> 0 & 15;
            int upFlow;
            int bodyFlow;
            int footFlow;
            if (fanMode != 3) {
                if (fanMode != 5) {
                    if (fanMode != 6) {
                        switch (fanMode) {
                            case 12:
                                bodyFlow = 0;
                                upFlow = 1;
                                footFlow = 1;
                                break;
                            case 13:
                                upFlow = 0;
                                bodyFlow = 1;
                                footFlow = 1;
                                break;
                            case 14:
                                upFlow = 1;
                                bodyFlow = 1;
                                footFlow = 1;
                                break;
                            default:
                                upFlow = 0;
                                bodyFlow = 0;
                                footFlow = 0;
                                break;
                        }
                    } else {
                        upFlow = 0;
                        footFlow = 0;
                        bodyFlow = 1;
                    }
                } else {
                    footFlow = 0;
                    upFlow = 1;
                    bodyFlow = 1;
                }
            } else {
                bodyFlow = 0;
                footFlow = 0;
                upFlow = 1;
            }
            CanbusFactory.sendParam(20, upFlow);
            CanbusFactory.sendParam(19, bodyFlow);
            CanbusFactory.sendParam(18, footFlow);
            // Param 22 always mirrors the foot flag, and this block has no separate source for it.
            CanbusFactory.sendParam(22, footFlow);

            // Here the fan level is the raw low nibble, 0..15. Case 40 caps the same param at 7.
            CanbusFactory.sendParam(21, frameData[startIndex + 7] & 0xf);
            // 254 and 255 mark low and high limits
            int leftTemp = (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)
                    ? frameData[startIndex + 8] : frameData[startIndex + 9]) & 0xff;
            // 254 sends -2 and 255 sends -3. Any other value is scaled by 5, so raw 44 sends 220.
            if (leftTemp == 254) {
                CanbusFactory.sendParam(27, -2);
            } else if (leftTemp == 255) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, leftTemp * 5);
            }
            int rightTemp = (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)
                    ? frameData[startIndex + 9] : frameData[startIndex + 8]) & 0xff;
            if (rightTemp == 254) {
                CanbusFactory.sendParam(28, -2);
            } else if (rightTemp == 255) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, rightTemp * 5);
            }
            int aircondition = frameData[startIndex + 10] & 0xff;
            int acState;
            int acMaxState;
            // Byte 10 sets two flags. 1 gives param 47 only, 2 gives param 46 only, 3 gives both,
            // and anything else gives neither.
            if (aircondition != 1) {
                if (aircondition != 2) {
                    if (aircondition != 3) {
                        acState = 0;
                    } else {
                        acState = 1;
                    }
                    acMaxState = acState;
                } else {
                    acState = 0;
                    acMaxState = 1;
                }
            } else {
                acMaxState = 0;
                acState = 1;
            }
            CanbusFactory.sendParam(47, acState);
            CanbusFactory.sendParam(46, acMaxState);

            // Byte 11's low nibble feeds param 44, which case 40 takes from byte 9 instead.
            CanbusFactory.sendParam(44, frameData[startIndex + 11] & 0xf);
            // The rear temperature uses the same 254/255 markers and the same x5 scale as the
            // front, so raw 40 sends 200.
            int rearTemp = frameData[startIndex + 12] & 0xff;
            if (rearTemp == 254) {
                CanbusFactory.sendParam(40, -2);
            } else if (rearTemp == 255) {
                CanbusFactory.sendParam(40, -3);
            } else {
                CanbusFactory.sendParam(40, rearTemp * 5);
            }
        }
        byte command = frameData[startIndex];
        // Bytes are signed in Java, so the command byte 0xF2 reads as -14 and is tested that way.
        // Each else branch further down belongs to the value tested at its nesting level. From the
        // switch outward they handle 98, 97, 125, 102, 88, 74, 65, 26 and finally -14.
        if (command != -14) {
            if (command != 26) {
                if (command != 65) {
                    if (command != 74) {
                        if (command != 88) {
                            if (command != 102) {
                                if (command != 125) {
                                    if (command != 97) {
                                        if (command != 98) {
                                            switch (command) {
                                                case 29:
                                                    // Front radar levels are processed only when
                                                    // isAnalysisByServer() is true. Otherwise command 29
                                                    // frames are ignored completely.
                                                    if (DataCanbus.isAnalysisByServer()) {
                                                        // Each level is masked to 0..255 before it is
                                                        // compared with the stored CommandPackets values.
                                                        int levelA = frameData[startIndex + 2] & 0xff;
                                                        int levelB = frameData[startIndex + 3] & 0xff;
                                                        int levelC = frameData[startIndex + 4] & 0xff;
                                                        int levelD = frameData[startIndex + 5] & 0xff;
                                                        // The comparison has to run before the four defaults
                                                        // are overwritten below. Otherwise a changed level
                                                        // would never be detected. A change is acted on only
                                                        // while DataMain.sHostBackcar is 0, but the stored
                                                        // defaults and the MainControl levels are updated
                                                        // whatever the lock says.
                                                        if ((CommandPackets.RadarFl != levelA || CommandPackets.RadarFml != levelB
                                                                || CommandPackets.RadarFmr != levelC
                                                                || CommandPackets.RadarFr != levelD) && DataMain.sHostBackcar == 0) {
                                                            // An all-zero level set starts the countdown, and
                                                            // only when autoCountdown is 1. Any nonzero level
                                                            // turns the flag on instead. Both happen only on a
                                                            // change, so a repeated all-zero frame does not send
                                                            // the countdown task again.
                                                            if (levelA == 0 && levelB == 0 && levelC == 0 && levelD == 0) {
                                                                if (DataMain.sRadar == 1) {
                                                                    CommandPackets.radarnum = 2;
                                                                    // countdownTask is posted through CanbusKeys here
                                                                    // and removed from it in onRelease.
                                                                    CanbusKeys.post(CommandPackets.countdownTask);
                                                                }
                                                            } else {
                                                                // On a change, any nonzero level calls radar(1),
                                                                // whatever DataMain.sRadar holds.
                                                                HandlerMain.radar(1);
                                                            }
                                                        }
                                                        CommandPackets.RadarFl = levelA;
                                                        CommandPackets.RadarFml = levelB;
                                                        CommandPackets.RadarFmr = levelC;
                                                        CommandPackets.RadarFr = levelD;
                                                        // The raw bytes are read again rather than taken
                                                        // from levelA..levelD, so both paths must keep using
                                                        // the same offsets 2..5.
                                                        HandlerMain.radarFl(CommandPackets.encodeTempRange(frameData[startIndex + 2] & 0xff));
                                                        HandlerMain.radarFml(CommandPackets.encodeTempRange(frameData[startIndex + 3] & 0xff));
                                                        HandlerMain.radarFmr(CommandPackets.encodeTempRange(frameData[startIndex + 4] & 0xff));
                                                        HandlerMain.radarFr(CommandPackets.encodeTempRange(frameData[startIndex + 5] & 0xff));
                                                    }
                                                    break;
                                                case 30:
                                                    // Only the rear levels depend on isActive. Params
                                                    // 159-161 below are sent for every command 30 frame.
                                                    if (DataCanbus.isAnalysisByServer()) {
                                                        HandlerMain.radarRl(CommandPackets.encodeTempRange(frameData[startIndex + 2] & 0xff));
                                                        HandlerMain.radarRml(CommandPackets.encodeTempRange(frameData[startIndex + 3] & 0xff));
                                                        HandlerMain.radarRmr(CommandPackets.encodeTempRange(frameData[startIndex + 4] & 0xff));
                                                        HandlerMain.radarRr(CommandPackets.encodeTempRange(frameData[startIndex + 5] & 0xff));
                                                    }
                                                    // Byte 6: bit 6 goes to 159, bit 7 to 160 and the
                                                    // low three bits to 161, so 0xC5 gives 1, 1 and 5.
                                                    CanbusFactory.sendParam(159, frameData[startIndex + 6] >> 6 & 1);
                                                    CanbusFactory.sendParam(160, frameData[startIndex + 6] >> 7 & 1);
                                                    CanbusFactory.sendParam(161, frameData[startIndex + 6] >> 0 & 7);
                                                    break;
                                                case 31: {
                                                    // Bits 4..6 of byte 2 are not sent anywhere.
                                                    byte status = frameData[startIndex + 2];
                                                    CanbusFactory.sendParam(164, status >> 0 & 0xf);
                                                    CanbusFactory.sendParam(98, status >> 7 & 1);
                                                    CanbusFactory.sendParam(99, frameData[startIndex + 3] & 0xff);
                                                    // The widget gets byte 2 as the high byte and byte 3
                                                    // as the low byte, so 0x12 and 0x34 give 0x1234. The
                                                    // low nibble and bit 7 of byte 2 also go out
                                                    // separately as params 164 and 98.
                                                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                                                            new int[]{15, frameData[startIndex + 3] & 0xff
                                                                    | frameData[startIndex + 2] << 8 & 0xff00},
                                                            null, null);
                                                    break;
                                                }
                                                case 32:
                                                    if (DataCanbus.isAnalysisByServer()) {
                                                        // Key frames are decoded only with server analysis.
                                                        // Otherwise command 32 is ignored and keyIndex keeps
                                                        // its value.
                                                        byte code = frameData[startIndex + 2];
                                                        byte state = frameData[startIndex + 3];
                                                        keyCode = code & 0xff;
                                                        int index = 0;
                                                        // When the code is not in mainTable, index ends up
                                                        // equal to mainTable.length. keyIndex is updated only
                                                        // on a nonzero match, so code 0 never becomes the
                                                        // held key.
                                                        for (; index < mainTable.length; index++) {
                                                            if (keyCode == mainTable[index][0]) {
                                                                if (keyCode != 0) {
                                                                    keyIndex = index;
                                                                }
                                                                break;
                                                            }
                                                        }
                                                        // Code 7 does not take the table press/release path.
                                                        // It goes through the long-press logic, or for
                                                        // lockState 9 and 10 it sends one immediate tap of
                                                        // key 2 on press.
                                                        if (keyCode != 7) {
                                                            int pressed = state & 0xff;
                                                            // A (code, 0) call goes out on press and a (code, 1)
                                                            // call on release. Throughout this class a 0
                                                            // followed by a 1 forms one complete tap.
                                                            if (pressed == 1) {
                                                                if (index < mainTable.length) {
                                                                    // A press sends only the down event. The matching up
                                                                    // event comes from the release frame through
                                                                    // keyIndex.
                                                                    CanbusKeys.sendKeyEvent(mainTable[index][1], 0);
                                                                }
                                                            } else if (pressed == 0) {
                                                                // A release is sent for the entry remembered at
                                                                // press time, not for the code in the release frame.
                                                                // 255 means nothing is held, so a second release
                                                                // without a press in between sends nothing.
                                                                if (keyIndex < mainTable.length && keyIndex != 255) {
                                                                    CanbusKeys.sendKeyEvent(mainTable[keyIndex][1], 1);
                                                                }
                                                                keyIndex = 255;
                                                            }
                                                        } else {
                                                            int carType = CanBusState.lockState;
                                                            if (carType != 9 && carType != 10) {
                                                                // 1 = press, 2 = long press, 0 = release
                                                                if (lastKeyState != state) {
                                                                    // The state is stored before it is acted on, so a
                                                                    // repeated state byte is ignored until it changes.
                                                                    lastKeyState = state;
                                                                    if (state == 1) {
                                                                        longPressHandled = false;
                                                                        longPressCountdown = -1;
                                                                        CanbusKeys.removeTask(longPressTask);
                                                                    } else if (state == 2) {
                                                                        // Entering the long-press state arms the countdown
                                                                        // at 25 and posts longPressTask. Pressing or
                                                                        // releasing again sets the countdown to -1 and
                                                                        // removes the task.
                                                                        longPressCountdown = 25;
                                                                        CanbusKeys.postTask(longPressTask);
                                                                    } else if (state == 0) {
                                                                        // On release a short tap of key 2 goes out only when
                                                                        // longPressHandled is still false. The flag is set
                                                                        // back to false on both paths, so the next press
                                                                        // starts clean.
                                                                        if (!longPressHandled) {
                                                                            CanbusKeys.sendKeyEvent(2, 0);
                                                                            CanbusKeys.sendKeyEvent(2, 1);
                                                                        } else {
                                                                            longPressHandled = false;
                                                                        }
                                                                        longPressCountdown = -1;
                                                                        CanbusKeys.removeTask(longPressTask);
                                                                    }
                                                                }
                                                            } else if (state == 1) {
                                                                // For lockState 9 and 10, each press frame of code 7
                                                                // sends a full tap at once, and releases and long
                                                                // presses are ignored.
                                                                CanbusKeys.sendKeyEvent(2, 0);
                                                                CanbusKeys.sendKeyEvent(2, 1);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                case 33: {
                                                    // Byte 8 goes into bits 24-31 of params 100 and 102
                                                    // but not of 101. Param 150 repeats bytes 6-7
                                                    // without it. For example, bytes 2,3 = 0x01,0x2C
                                                    // with byte 8 = 1 give 0x0100012C for param 100.
                                                    int high = (frameData[startIndex + 8] & 0xff) << 24;
                                                    CanbusFactory.sendParam(100, (frameData[startIndex + 2] & 0xff) << 8
                                                            | frameData[startIndex + 3] & 0xff | high);
                                                    // Param 101 is bytes 4-5 only, with no high byte, so
                                                    // 0x00 0x64 gives 100.
                                                    CanbusFactory.sendParam(101, (frameData[startIndex + 4] & 0xff) << 8
                                                            | frameData[startIndex + 5] & 0xff);
                                                    CanbusFactory.sendParam(102, high | ((frameData[startIndex + 6] & 0xff) << 8
                                                            | frameData[startIndex + 7] & 0xff));
                                                    // Param 150 is bytes 6-7 without the byte 8 top.
                                                    // Command 65 sub 2 also feeds param 150 from its
                                                    // bytes 6-7.
                                                    CanbusFactory.sendParam(150, (frameData[startIndex + 7] & 0xff) << 0
                                                            | (frameData[startIndex + 6] & 0xff) << 8);
                                                    break;
                                                }
                                                case 34: {
                                                    int high = (frameData[startIndex + 2] & 0xff) << 24;
                                                    int value = (frameData[startIndex + 3] & 0xff) << 8 | frameData[startIndex + 4] & 0xff;
                                                    // 0xFFFF in bytes 3-4 is sent as 0 before byte 2 is
                                                    // placed in the top byte. Byte 2 = 2 with 0xFFFF
                                                    // gives 0x02000000, and with 0x0064 gives
                                                    // 0x02000064.
                                                    CanbusFactory.sendParam(103, high | (value == 65535 ? 0 : value));
                                                    // Param 169 repeats byte 2 by itself, so it can be
                                                    // read without unpacking param 103.
                                                    CanbusFactory.sendParam(169, frameData[startIndex + 2] & 0xff);
                                                    break;
                                                }
                                                case 35: {
                                                    int high = (frameData[startIndex + 2] & 0xff) << 24;
                                                    int value = (frameData[startIndex + 3] & 0xff) << 8 | frameData[startIndex + 4] & 0xff;
                                                    // Param 104 follows the same 0xFFFF-to-0 rule as
                                                    // param 103 in case 34.
                                                    CanbusFactory.sendParam(104, (value == 65535 ? 0 : value) | high);
                                                    for (int i = 0; i < 5; i++) {
                                                        // Record i is the big-endian pair at startIndex+5+2i
                                                        // and startIndex+6+2i, so the pairs run (5,6)
                                                        // through (13,14). Each record is {i, value | high}.
                                                        // The stored copy is replaced only when
                                                        // sendParamIfChanged returns true, so later frames
                                                        // are compared against the last record accepted.
                                                        int offset = startIndex + i * 2;
                                                        int[] record = new int[]{i, frameData[offset + 6] & 0xff
                                                                | (frameData[offset + 5] & 0xff) << 8 | high};
                                                        if (CanbusFactory.sendParamIfChanged(105, record, shortRecords[i])) {
                                                            shortRecords[i] = record;
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 36: {
                                                    CanbusFactory.sendParam(230, frameData[startIndex + 3] >> 3 & 1);
                                                    // Byte 2 stays signed, but each use masks a single
                                                    // bit, so the sign does not matter.
                                                    byte doors = frameData[startIndex + 2];
                                                    if (CanBusState.lastSource == 8781936) {
                                                        // For the source value 8781936, bit 3 of byte 3
                                                        // decides whether bit 6 or bit 7 of byte 2 goes to
                                                        // param 1. Every other source uses
                                                        // DataCanbus.sDriverOnRight for the same choice. Param
                                                        // 230 carries the bit 3 flag for every source.
                                                        if ((frameData[startIndex + 3] >> 3 & 1) == 0) {
                                                            CanbusFactory.sendParam(1, doors >> 6 & 1);
                                                            CanbusFactory.sendParam(2, doors >> 7 & 1);
                                                        } else {
                                                            CanbusFactory.sendParam(1, doors >> 7 & 1);
                                                            CanbusFactory.sendParam(2, doors >> 6 & 1);
                                                        }
                                                    } else if (DataCanbus.sDriverOnRight == 0) {
                                                        CanbusFactory.sendParam(1, doors >> 6 & 1);
                                                        CanbusFactory.sendParam(2, doors >> 7 & 1);
                                                    } else {
                                                        CanbusFactory.sendParam(1, doors >> 7 & 1);
                                                        CanbusFactory.sendParam(2, doors >> 6 & 1);
                                                    }
                                                    // Bits 4, 5 and 3 of byte 2 map to params 3, 4 and 5
                                                    // whatever the driver side or source.
                                                    CanbusFactory.sendParam(3, doors >> 4 & 1);
                                                    CanbusFactory.sendParam(4, doors >> 5 & 1);
                                                    CanbusFactory.sendParam(5, doors >> 3 & 1);
                                                    // Here param 0 takes bit 7 of byte 3. Command 125
                                                    // sub 5 feeds the same param from bit 2.
                                                    CanbusFactory.sendParam(0, frameData[startIndex + 3] >> 7 & 1);
                                                    break;
                                                }
                                                case 37: {
                                                    byte flags = frameData[startIndex + 2];
                                                    // Byte 2: bits 7, 6, 5 and 2 are single flags, bits
                                                    // 0-1 are the unit and bits 3-4 are not read.
                                                    CanbusFactory.sendParam(106, (flags & 0x80) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(107, (flags & 0x40) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(108, (flags & 0x20) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(109, (flags & 4) == 0 ? 0 : 1);
                                                    // The two unit bits are placed twice: at bits 24-25
                                                    // for the params and at bits 12-13 for the widget
                                                    // payload. Unit 2 gives 0x02000000 and 0x2000.
                                                    int unit = flags & 3;
                                                    int unitHigh = unit << 24;
                                                    int unitBits = unit << 12 & 0xf000;
                                                    // 255 means no data
                                                    int value1 = frameData[startIndex + 3] & 0xff;
                                                    if (value1 == 255) {
                                                        value1 = 16777215;
                                                    }
                                                    // With unit 1 and raw 20, param 110 gets 0x01000014.
                                                    // With raw 255 it gets 0x01FFFFFF.
                                                    CanbusFactory.sendParam(110, value1 | unitHigh);
                                                    // The widget payload is the value's low byte, then
                                                    // the slot number 1..4 in bits 8-11, then the unit.
                                                    // Unit 2, value 30, slot 1 gives 0x211E. Masking
                                                    // with 0xff turns the 0xFFFFFF no-data marker back
                                                    // into 0xFF here.
                                                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                                                            new int[]{8, value1 & 0xff | (unitBits | 0x100)}, null, null);
                                                    int value2 = frameData[startIndex + 4] & 0xff;
                                                    if (value2 == 255) {
                                                        value2 = 16777215;
                                                    }
                                                    CanbusFactory.sendParam(111, value2 | unitHigh);
                                                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                                                            new int[]{8, value2 & 0xff | (unitBits | 0x200)}, null, null);
                                                    int value3 = frameData[startIndex + 5] & 0xff;
                                                    if (value3 == 255) {
                                                        value3 = 16777215;
                                                    }
                                                    CanbusFactory.sendParam(112, value3 | unitHigh);
                                                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                                                            new int[]{8, value3 & 0xff | (unitBits | 0x300)}, null, null);
                                                    int value4 = frameData[startIndex + 6] & 0xff;
                                                    if (value4 == 255) {
                                                        value4 = 16777215;
                                                    }
                                                    CanbusFactory.sendParam(113, value4 | unitHigh);
                                                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                                                            new int[]{8, unitBits | 0x400 | value4 & 0xff}, null, null);
                                                    int value5 = frameData[startIndex + 7] & 0xff;
                                                    // The fifth value gets the same no-data mapping but
                                                    // goes to param 114 only, with no widget dispatch.
                                                    CanbusFactory.sendParam(114, (value5 == 255 ? 16777215 : value5) | unitHigh);
                                                    break;
                                                }
                                                case 38: {
                                                    // Byte 2 holds a flag in bit 7 and fields of 3, 2
                                                    // and 2 bits below it. 0xB6 gives 1, 3, 1 and 2 for
                                                    // params 115..118.
                                                    byte b2 = frameData[startIndex + 2];
                                                    CanbusFactory.sendParam(115, (b2 & 0x80) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(116, (b2 & 0x70) >> 4);
                                                    CanbusFactory.sendParam(117, (b2 & 0xc) >> 2);
                                                    CanbusFactory.sendParam(118, b2 & 3);
                                                    byte b3 = frameData[startIndex + 3];
                                                    CanbusFactory.sendParam(119, (b3 & 0x80) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(120, (b3 & 0x40) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(121, (b3 & 0x20) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(122, (b3 & 0x10) == 0 ? 0 : 1);
                                                    // The low three bits of byte 3 go to param 123, and
                                                    // bit 3 is not read.
                                                    CanbusFactory.sendParam(123, b3 & 7);
                                                    byte b4 = frameData[startIndex + 4];
                                                    CanbusFactory.sendParam(124, (b4 & 0x80) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(125, (b4 & 0x40) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(126, (b4 & 0x20) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(127, (b4 & 0x10) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(128, (b4 & 8) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(129, b4 & 7);
                                                    byte b5 = frameData[startIndex + 5];
                                                    CanbusFactory.sendParam(130, (b5 & 0x80) == 0 ? 0 : 1);
                                                    CanbusFactory.sendParam(131, (b5 & 0x40) == 0 ? 0 : 1);
                                                    // lockState is read once here and used only to gate
                                                    // params 156 and 157.
                                                    int carType = CanBusState.lockState;
                                                    // Params 156 and 157 are sent only for lockState 9,
                                                    // 10 and 11. Params 272 and 273 carry the same two
                                                    // bits for every lockState.
                                                    if (carType == 9 || carType == 10 || carType == 11) {
                                                        CanbusFactory.sendParam(156, (b5 & 0x20) == 0 ? 0 : 1);
                                                        CanbusFactory.sendParam(157, (b5 & 0x10) == 0 ? 0 : 1);
                                                    }
                                                    CanbusFactory.sendParam(272, b5 >> 5 & 1);
                                                    CanbusFactory.sendParam(273, b5 >> 4 & 1);
                                                    // Bits 2-3 and 0-1 of byte 5 form two 2-bit fields,
                                                    // for params 132 and 206.
                                                    CanbusFactory.sendParam(132, b5 >> 2 & 3);
                                                    CanbusFactory.sendParam(206, b5 >> 0 & 3);
                                                    break;
                                                }
                                                case 39: {
                                                    int high = (frameData[startIndex + 2] & 0xff) << 24;
                                                    for (int i = 0; i < 15; i++) {
                                                        // Fifteen big-endian pairs, (3,4) through (31,32),
                                                        // each tagged with its slot number and with byte 2
                                                        // in the top byte. Like shortRecords, the stored
                                                        // copy changes only when sendParamIfChanged returns
                                                        // true.
                                                        int offset = startIndex + i * 2;
                                                        int[] record = new int[]{i, frameData[offset + 4] & 0xff
                                                                | (frameData[offset + 3] & 0xff) << 8 | high};
                                                        if (CanbusFactory.sendParamIfChanged(134, record, longRecords[i])) {
                                                            longRecords[i] = record;
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 40: {
                                                    // The top block has already decoded climate for this
                                                    // source, so stopping here keeps the two layouts
                                                    // from overwriting the same params within one frame.
                                                    if (CanBusState.lastSource == 8781936) {
                                                        break;
                                                    }
                                                    // Byte 1 is read as the payload length, and only the
                                                    // optional bytes 12 and 13 below depend on it. All
                                                    // other offsets in this case are read whatever it
                                                    // says.
                                                    byte dataLength = frameData[startIndex + 1];
                                                    byte b3 = frameData[startIndex + 2];
                                                    // Byte 2: bits 7 to 1 each feed one param, with bit
                                                    // 3 going to 26. Bit 0 is not read.
                                                    CanbusFactory.sendParam(10, b3 >> 7 & 1);
                                                    CanbusFactory.sendParam(11, b3 >> 6 & 1);
                                                    CanbusFactory.sendParam(12, b3 >> 5 & 1);
                                                    CanbusFactory.sendParam(13, b3 >> 4 & 1);
                                                    CanbusFactory.sendParam(26, b3 >> 3 & 1);
                                                    CanbusFactory.sendParam(14, b3 >> 2 & 1);
                                                    CanbusFactory.sendParam(15, b3 >> 1 & 1);
                                                    byte b4 = frameData[startIndex + 3];
                                                    int fanLevel = b4 & 0xf;
                                                    // The fan level nibble can hold up to 15 but is
                                                    // capped at 7, so 9 sends 7.
                                                    CanbusFactory.sendParam(21, fanLevel > 7 ? 7 : fanLevel);
                                                    // Byte 6 carries the unit flag in bit 0. The same
                                                    // bit picks the front scale, the rear scale and the
                                                    // outside-temperature formula below.
                                                    int unitIndex = startIndex + 6;
                                                    // Param 37 reports the unit bit itself, so listeners
                                                    // can tell which scale params 27, 28, 40 and 41 were
                                                    // sent on.
                                                    CanbusFactory.sendParam(37, frameData[unitIndex] >> 0 & 1);
                                                    int leftTemp = frameData[startIndex + 4] & 0xff;
                                                    int rightTemp = frameData[startIndex + 5] & 0xff;
                                                    // When the system property is set, bytes 4 and 5
                                                    // trade places, so param 27 comes from byte 5 and
                                                    // param 28 from byte 4. The top block applies the
                                                    // same swap to bytes 8 and 9.
                                                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                                                        leftTemp = frameData[startIndex + 5] & 0xff;
                                                        rightTemp = frameData[startIndex + 4] & 0xff;
                                                    }
                                                    // bit 0 of byte 6 selects the temperature unit
                                                    if ((frameData[unitIndex] >> 0 & 1) == 0) {
                                                        // This is the scale used when byte 6 bit 0 is clear.
                                                        // 0 sends -2 and 31 sends -3. 1..29 maps to
                                                        // raw*5+175, so 1 gives 180 and 29 gives 320. 32..35
                                                        // maps to 160..175 and 36..37 maps to 150..155. The
                                                        // pieces join into one run from 150 to 320 in steps
                                                        // of 5, and any other raw value sends -1.
                                                        if (leftTemp != 0) {
                                                            if (leftTemp != 31) {
                                                                if (leftTemp >= 1 && leftTemp <= 29) {
                                                                    CanbusFactory.sendParam(27, leftTemp * 5 + 175);
                                                                } else if (leftTemp >= 32 && leftTemp <= 35) {
                                                                    CanbusFactory.sendParam(27, (leftTemp - 32) * 5 + 160);
                                                                } else if (leftTemp >= 36 && leftTemp <= 37) {
                                                                    CanbusFactory.sendParam(27, (leftTemp - 36) * 5 + 150);
                                                                } else {
                                                                    // A raw value of 30 or of 38 and above ends up here
                                                                    // and sends -1.
                                                                    CanbusFactory.sendParam(27, -1);
                                                                }
                                                            } else {
                                                                CanbusFactory.sendParam(27, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(27, -2);
                                                        }
                                                        if (rightTemp != 0) {
                                                            if (rightTemp != 31) {
                                                                if (rightTemp >= 1 && rightTemp <= 29) {
                                                                    CanbusFactory.sendParam(28, rightTemp * 5 + 175);
                                                                } else if (rightTemp >= 32 && rightTemp <= 35) {
                                                                    CanbusFactory.sendParam(28, (rightTemp - 32) * 5 + 160);
                                                                } else if (rightTemp >= 36 && rightTemp <= 37) {
                                                                    CanbusFactory.sendParam(28, (rightTemp - 36) * 5 + 150);
                                                                } else {
                                                                    CanbusFactory.sendParam(28, -1);
                                                                }
                                                            } else {
                                                                CanbusFactory.sendParam(28, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(28, -2);
                                                        }
                                                    } else {
                                                        // This is the scale used when byte 6 bit 0 is set:
                                                        // raw*10, so 22 gives 220. 0 sends -2 and 255 sends
                                                        // -3. No -1 case exists on this scale.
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
                                                    // Byte 6: bits 7 to 2 are single flags, bit 0 is the
                                                    // unit and bit 1 is not read.
                                                    CanbusFactory.sendParam(16, frameData[unitIndex] >> 6 & 1);
                                                    CanbusFactory.sendParam(65, frameData[unitIndex] >> 7 & 1);
                                                    CanbusFactory.sendParam(54, frameData[unitIndex] >> 5 & 1);
                                                    CanbusFactory.sendParam(52, frameData[unitIndex] >> 4 & 1);
                                                    CanbusFactory.sendParam(53, frameData[unitIndex] >> 3 & 1);
                                                    CanbusFactory.sendParam(67, frameData[unitIndex] >> 2 & 1);
                                                    if ((frameData[unitIndex] >> 0 & 1) == 0) {
                                                        int rearLeftTemp = frameData[startIndex + 8] & 0xff;
                                                        if (rearLeftTemp != 0) {
                                                            if (rearLeftTemp != 31) {
                                                                // The rear scale differs from the front one. 1..29
                                                                // still gives 180..320, but 33..38 maps to 150..175
                                                                // through (raw-33)*5+150, so 33 gives 150 and 38
                                                                // gives 175. 0 sends -2, 31 sends -3 and anything
                                                                // else sends -1.
                                                                if (rearLeftTemp >= 1 && rearLeftTemp <= 29) {
                                                                    CanbusFactory.sendParam(40, rearLeftTemp * 5 + 175);
                                                                } else if (rearLeftTemp >= 33 && rearLeftTemp <= 38) {
                                                                    CanbusFactory.sendParam(40, (rearLeftTemp - 33) * 5 + 150);
                                                                } else {
                                                                    CanbusFactory.sendParam(40, -1);
                                                                }
                                                            } else {
                                                                CanbusFactory.sendParam(40, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(40, -2);
                                                        }
                                                        int rearRightTemp = frameData[startIndex + 10] & 0xff;
                                                        if (rearRightTemp != 0) {
                                                            if (rearRightTemp != 31) {
                                                                if (rearRightTemp >= 1 && rearRightTemp <= 29) {
                                                                    CanbusFactory.sendParam(41, rearRightTemp * 5 + 175);
                                                                } else if (rearRightTemp >= 33 && rearRightTemp <= 38) {
                                                                    CanbusFactory.sendParam(41, (rearRightTemp - 33) * 5 + 150);
                                                                } else {
                                                                    CanbusFactory.sendParam(41, -1);
                                                                }
                                                            } else {
                                                                CanbusFactory.sendParam(41, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(41, -2);
                                                        }
                                                    } else {
                                                        int rearLeftTemp = frameData[startIndex + 8] & 0xff;
                                                        if (rearLeftTemp != 0) {
                                                            if (rearLeftTemp != 255) {
                                                                CanbusFactory.sendParam(40, rearLeftTemp * 10);
                                                            } else {
                                                                CanbusFactory.sendParam(40, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(40, -2);
                                                        }
                                                        int rearRightTemp = frameData[startIndex + 10] & 0xff;
                                                        if (rearRightTemp != 0) {
                                                            if (rearRightTemp != 255) {
                                                                CanbusFactory.sendParam(41, rearRightTemp * 10);
                                                            } else {
                                                                CanbusFactory.sendParam(41, -3);
                                                            }
                                                        } else {
                                                            CanbusFactory.sendParam(41, -2);
                                                        }
                                                    }
                                                    int rearIndex = startIndex + 9;
                                                    // Byte 9: bits 7 to 4 are flags for params 42, 46,
                                                    // 47 and 43. The top block instead derives 46 and 47
                                                    // together from one value of byte 10.
                                                    CanbusFactory.sendParam(42, frameData[rearIndex] >> 7 & 1);
                                                    CanbusFactory.sendParam(46, frameData[rearIndex] >> 6 & 1);
                                                    CanbusFactory.sendParam(47, frameData[rearIndex] >> 5 & 1);
                                                    CanbusFactory.sendParam(43, frameData[rearIndex] >> 4 & 1);
                                                    CanbusFactory.sendParam(44, frameData[rearIndex] >> 0 & 0xf);
                                                    int carType = CanBusState.lockState;
                                                    // For lockState 90, 91, 76 and 63 the airflow params
                                                    // come from byte 11 and include the rear params
                                                    // 22-24. Every other lockState takes params 18-20
                                                    // and 77 from the top bits of byte 3, and 22-24 are
                                                    // left untouched.
                                                    if (carType != 90 && carType != 91 && carType != 76 && carType != 63) {
                                                        CanbusFactory.sendParam(18, b4 >> 7 & 1);
                                                        CanbusFactory.sendParam(19, b4 >> 6 & 1);
                                                        // b4 is a signed byte, so the shift copies the sign
                                                        // bit into the upper bits. Only the &1 and &7 masks
                                                        // keep the result in range. For example, 0xE0
                                                        // shifted by 5 gives -1, and &7 turns that into 7.
                                                        int modeBits = b4 >> 5;
                                                        CanbusFactory.sendParam(20, modeBits & 1);
                                                        // Param 77 takes the three top bits of byte 3, so
                                                        // 0xA0 gives 5.
                                                        CanbusFactory.sendParam(77, modeBits & 7);
                                                    } else {
                                                        int modeIndex = startIndex + 11;
                                                        int frontHigh;
                                                        // The order matters here. rearHigh, frontAuto and
                                                        // rearAuto copy bit 4 before frontHigh can be raised
                                                        // by the front mode below. Moving the copies after
                                                        // the mode decode would make the auto and rear-high
                                                        // flags follow the front mode as well.
                                                        if ((frameData[modeIndex] >> 4 & 1) == 1) {
                                                            frontHigh = 1;
                                                        } else {
                                                            frontHigh = 0;
                                                        }
                                                        int rearHigh = frontHigh;
                                                        int frontAuto = frontHigh;
                                                        int rearAuto = frontHigh;
                                                        int frontMode = frameData[modeIndex] & 3;
                                                        int frontLow;
                                                        // The front mode in bits 0-1 adds to the bit-4 seed:
                                                        // 1 sets low only, 2 sets low and high, 3 sets high
                                                        // only, and 0 leaves low at 0 with high equal to bit
                                                        // 4.
                                                        if (frontMode != 1) {
                                                            if (frontMode != 2) {
                                                                if (frontMode != 3) {
                                                                    frontLow = 0;
                                                                } else {
                                                                    frontLow = 0;
                                                                    frontHigh = 1;
                                                                }
                                                            } else {
                                                                frontHigh = 1;
                                                                frontLow = 1;
                                                            }
                                                        } else {
                                                            frontLow = 1;
                                                        }
                                                        // The rear mode in bits 2-3 follows the same mapping
                                                        // as the front mode, seeded by rearHigh, which was
                                                        // copied from bit 4 before any front adjustment.
                                                        int rearMode = frameData[modeIndex] >> 2 & 3;
                                                        int rearLow;
                                                        if (rearMode != 1) {
                                                            if (rearMode != 2) {
                                                                if (rearMode != 3) {
                                                                    rearLow = 0;
                                                                } else {
                                                                    rearLow = 0;
                                                                    rearHigh = 1;
                                                                }
                                                            } else {
                                                                rearLow = 1;
                                                                rearHigh = 1;
                                                            }
                                                        } else {
                                                            rearLow = 1;
                                                        }
                                                        // frontAuto and rearAuto always equal bit 4 of byte
                                                        // 11; neither mode decode changes them.
                                                        CanbusFactory.sendParam(18, frontAuto);
                                                        CanbusFactory.sendParam(19, frontLow);
                                                        CanbusFactory.sendParam(20, frontHigh);
                                                        CanbusFactory.sendParam(22, rearAuto);
                                                        CanbusFactory.sendParam(23, rearLow);
                                                        CanbusFactory.sendParam(24, rearHigh);
                                                    }
                                                    // Bytes 12 and 13 are decoded only when byte 1
                                                    // reports at least 11. Shorter frames leave params
                                                    // 166, 86, 76, 92, 33 and 36 at whatever they held
                                                    // before.
                                                    if (dataLength >= 11) {
                                                        int extraIndex = startIndex + 12;
                                                        CanbusFactory.sendParam(166, frameData[extraIndex] >> 0 & 3);
                                                        // Param 86 is bits 2-4 of byte 12, so 0x1C gives 7.
                                                        // Bit 6 of byte 12 is not read.
                                                        CanbusFactory.sendParam(86, frameData[extraIndex] >> 2 & 7);
                                                        CanbusFactory.sendParam(76, frameData[extraIndex] >> 7 & 1);
                                                        CanbusFactory.sendParam(92, frameData[extraIndex] >> 5 & 1);
                                                        int seatIndex = startIndex + 13;
                                                        // Only bits 7 and 6 of byte 13 are used.
                                                        CanbusFactory.sendParam(33, frameData[seatIndex] >> 7 & 1);
                                                        CanbusFactory.sendParam(36, frameData[seatIndex] >> 6 & 1);
                                                    }
                                                    // Param 155 always receives the raw byte. 0 and 255
                                                    // are treated as having no reading, which leads to
                                                    // setOutsideTempRaw(0) instead of setOutsideTemp.
                                                    int outsideTemp = frameData[startIndex + 7] & 0xff;
                                                    CanbusFactory.sendParam(155, outsideTemp);
                                                    if (outsideTemp != 255 && outsideTemp != 0) {
                                                        // With the unit bit clear and the temperature
                                                        // property not equal to 1, the value is raw*5+600,
                                                        // so raw 100 gives 1100. Otherwise bit 28 is set as
                                                        // a flag over raw*9+600, so raw 100 gives 0x10000000
                                                        // | 1500.
                                                        HandlerMain.tempOut((frameData[unitIndex] >> 0 & 1) != 1
                                                                && SystemProperties.getInt("persist.fyt.temperature", 0) != 1
                                                                ? outsideTemp * 5 + 600
                                                                : 0x10000000 | outsideTemp * 9 + 600);
                                                        // This break is what keeps setOutsideTempRaw(0) from
                                                        // running after a valid reading has been set.
                                                        break;
                                                    }
                                                    HandlerMain.tempOut(0);
                                                    break;
                                                }
                                                case 41:
                                                    // Checking active keeps the two steering sources
                                                    // from alternating once command 125 / 0x08 frames
                                                    // have been seen.
                                                    if (!active) {
                                                        // The two raw signed bytes are passed with flag
                                                        // false and range 500. Command 125 sub 8 uses a
                                                        // different call with range 540.
                                                        CanbusFactory.sendSteerAngle(frameData[startIndex + 2], frameData[startIndex + 3], false, 500);
                                                    }
                                                    break;
                                                case 42: {
                                                    byte code = frameData[startIndex + 2];
                                                    byte state = frameData[startIndex + 3];
                                                    auxKeyCode = code & 0xff;
                                                    int index = 0;
                                                    // Same lookup as case 32 but over statusTable. A
                                                    // code missing from the table leaves index at
                                                    // statusTable.length, so its press sends nothing.
                                                    for (; index < statusTable.length; index++) {
                                                        if (auxKeyCode == statusTable[index][0]) {
                                                            if (auxKeyCode != 0) {
                                                                auxKeyIndex = index;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    // Codes 32, 12 and 34 open panels on press only and
                                                    // never go through the table release path.
                                                    // auxKeyIndex can still be set by the lookup above
                                                    // for these codes and is not reset to 255 here.
                                                    if (auxKeyCode == 32) {
                                                        if ((state & 0xff) == 1) {
                                                            openEqActivity();
                                                        }
                                                    } else if (auxKeyCode == 12 || auxKeyCode == 34) {
                                                        if ((state & 0xff) == 1) {
                                                            openCdActivity();
                                                        }
                                                    } else {
                                                        int pressed = state & 0xff;
                                                        if (pressed == 1) {
                                                            if (index < statusTable.length) {
                                                                // statusTable maps key 34 to -1, but code 34 is
                                                                // taken by the CD branch above and never reaches
                                                                // this send.
                                                                CanbusKeys.sendKeyEvent(statusTable[index][1], 0);
                                                            }
                                                        } else if (pressed == 0) {
                                                            // As in case 32, the release goes to the entry
                                                            // remembered at press time, and the index is then
                                                            // reset to 255.
                                                            if (auxKeyIndex < statusTable.length && auxKeyIndex != 255) {
                                                                CanbusKeys.sendKeyEvent(statusTable[auxKeyIndex][1], 1);
                                                            }
                                                            auxKeyIndex = 255;
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 43:
                                                    // Param 170 is byte 2. Params 171 and 172 are the
                                                    // big-endian pairs (3,4) and (5,6), so 0x01 0x2C
                                                    // gives 300.
                                                    CanbusFactory.sendParam(170, frameData[startIndex + 2] & 0xff);
                                                    CanbusFactory.sendParam(171, (frameData[startIndex + 3] & 0xff) << 8
                                                            | frameData[startIndex + 4] & 0xff);
                                                    CanbusFactory.sendParam(172, frameData[startIndex + 6] & 0xff
                                                            | (frameData[startIndex + 5] & 0xff) << 8);
                                                    break;
                                                case 47:
                                                    // Like command 32, command 47 is decoded only with
                                                    // server analysis.
                                                    if (DataCanbus.isAnalysisByServer()) {
                                                        byte code = frameData[startIndex + 2];
                                                        byte state = frameData[startIndex + 3];
                                                        pairCode = code & 0xff;
                                                        int index = 0;
                                                        // For example, code 32 sets pairIndex to 7, whose
                                                        // key is 6.
                                                        for (; index < pairTableD.length; index++) {
                                                            if (pairCode == pairTableD[index][0]) {
                                                                if (pairCode != 0) {
                                                                    pairIndex = index;
                                                                }
                                                                break;
                                                            }
                                                        }
                                                        switch (pairCode) {
                                                            case 17:
                                                                // Only a press frame acts, and the signed state byte
                                                                // is compared with 1 directly.
                                                                if (state == 1) {
                                                                    // DataRadio.sBand minus 65536 equal to 0, 1 or 2
                                                                    // picks a different key. For code 17 with
                                                                    // swapCameraKeys 1, a tap of key 75 goes out only
                                                                    // inside that range. Without the swap, 75 is sent
                                                                    // inside the range and 24 outside it.
                                                                    int source = DataRadio.sBand;
                                                                    if (DataState.swapCameraKeys == 1) {
                                                                        if (source - 65536 == 0 || 1 == source - 65536
                                                                                || 2 == source - 65536) {
                                                                            CanbusKeys.sendKeyEvent(75, 0);
                                                                            CanbusKeys.sendKeyEvent(75, 1);
                                                                        }
                                                                    } else if (source - 65536 != 0 && 1 != source - 65536
                                                                            && 2 != source - 65536) {
                                                                        CanbusKeys.sendKeyEvent(24, 0);
                                                                        CanbusKeys.sendKeyEvent(24, 1);
                                                                    } else {
                                                                        CanbusKeys.sendKeyEvent(75, 0);
                                                                        CanbusKeys.sendKeyEvent(75, 1);
                                                                    }
                                                                }
                                                                break;
                                                            case 18:
                                                                if (state == 1) {
                                                                    int source = DataRadio.sBand;
                                                                    // For code 18 with swapCameraKeys 1, a tap of key 74
                                                                    // goes out only outside the range. Without the swap,
                                                                    // 74 is sent outside the range and 24 inside it.
                                                                    if (DataState.swapCameraKeys == 1) {
                                                                        if (source - 65536 != 0 && 1 != source - 65536
                                                                                && 2 != source - 65536) {
                                                                            CanbusKeys.sendKeyEvent(74, 0);
                                                                            CanbusKeys.sendKeyEvent(74, 1);
                                                                        }
                                                                    } else if (source - 65536 != 0 && 1 != source - 65536
                                                                            && 2 != source - 65536) {
                                                                        CanbusKeys.sendKeyEvent(74, 0);
                                                                        CanbusKeys.sendKeyEvent(74, 1);
                                                                    } else {
                                                                        CanbusKeys.sendKeyEvent(24, 0);
                                                                        CanbusKeys.sendKeyEvent(24, 1);
                                                                    }
                                                                }
                                                                break;
                                                            case 19:
                                                                if (state == 1) {
                                                                    // Code 19 brings AppConfig.targetApp to the front
                                                                    // when it is not already on top. When it is on top,
                                                                    // a tap of key 18 goes out instead.
                                                                    if (!JumpPage.isAppTop(AppConfig.targetApp)) {
                                                                        JumpPage.activityByPackageName(AppConfig.targetApp);
                                                                    } else {
                                                                        CanbusKeys.sendKeyEvent(18, 0);
                                                                        CanbusKeys.sendKeyEvent(18, 1);
                                                                    }
                                                                }
                                                                break;
                                                            default:
                                                                // Unlike 17-19, this path does not read the state
                                                                // byte, so every frame with a nonzero code sends a
                                                                // full tap of the entry at pairIndex.
                                                                if (pairCode != 0 && pairIndex < pairTableD.length) {
                                                                    CanbusKeys.sendKeyEvent(pairTableD[pairIndex][1], 0);
                                                                    CanbusKeys.sendKeyEvent(pairTableD[pairIndex][1], 1);
                                                                }
                                                                break;
                                                        }
                                                    }
                                                    break;
                                                case 48:
                                                    // The version text is every byte after the command
                                                    // and the length byte, decoded with the platform
                                                    // default charset.
                                                    CanbusFactory.setVersion(new String(frameData, startIndex + 2, length - 2));
                                                    break;
                                                case 49:
                                                    // Bytes 2 to 4 are split into nibbles, high first,
                                                    // so 0x3A gives 3 for param 183 and 10 for param
                                                    // 184.
                                                    CanbusFactory.sendParam(183, frameData[startIndex + 2] >> 4 & 0xf);
                                                    CanbusFactory.sendParam(184, frameData[startIndex + 2] >> 0 & 0xf);
                                                    CanbusFactory.sendParam(185, frameData[startIndex + 3] >> 4 & 0xf);
                                                    CanbusFactory.sendParam(186, frameData[startIndex + 3] >> 0 & 0xf);
                                                    CanbusFactory.sendParam(187, frameData[startIndex + 4] >> 4 & 0xf);
                                                    CanbusFactory.sendParam(188, frameData[startIndex + 4] >> 0 & 0xf);
                                                    CanbusFactory.sendParam(189, frameData[startIndex + 5] >> 0 & 0xff);
                                                    // Only bit 0 of byte 6 is used.
                                                    CanbusFactory.sendParam(190, frameData[startIndex + 6] >> 0 & 1);
                                                    break;
                                                case 50: {
                                                    // lockState decides whether light frames are acted
                                                    // on at all; the gate below uses it.
                                                    int carType = CanBusState.lockState;
                                                    boolean alwaysSync = carType == 75 || carType == 111 || carType == 122
                                                            || carType == 133 || (carType >= 49 && carType <= 51)
                                                            || (carType >= 56 && carType <= 58);
                                                    // Light frames are acted on for the listed lockState
                                                    // values, including the ranges 49..51 and 56..58.
                                                    // Any other lockState needs a nonzero static
                                                    // lightSyncMode.
                                                    if (!alwaysSync && lightSyncMode == 0) {
                                                        break;
                                                    }
                                                    byte lights = frameData[startIndex + 2];
                                                    // Bit 2 is stored in the static lightSwitchValid on
                                                    // every frame that passes the gate. The headlight
                                                    // bit is used only while it is 1.
                                                    if ((lightSwitchValid = lights >> 2 & 1) == 1) {
                                                        int headlight = lights >> 3 & 1;
                                                        // Night mode changes only on an edge of the
                                                        // headlight bit. headlightState is updated even
                                                        // while the 360 camera is enabled, so switching the
                                                        // camera off later does not replay a missed change.
                                                        if (headlightState != headlight) {
                                                            headlightState = headlight;
                                                            if (!CanbusFactory.isCamera360Enabled()) {
                                                                if (headlightState == 1) {
                                                                    HandlerCanbus.ArmLamplet(1);
                                                                } else {
                                                                    HandlerCanbus.ArmLamplet(0);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Bit 0 set with bit 6 clear sends the serial
                                                    // command on every such frame, not just on a change.
                                                    if ((frameData[startIndex + 2] & 1) == 1 && (frameData[startIndex + 2] >> 6 & 1) == 0) {
                                                        ToolkitDev.writeMcu(227, 132, 2, 8, 1);
                                                    }
                                                    break;
                                                }
                                                case 51: {
                                                    byte key = frameData[startIndex + 2];
                                                    // Key values 1-5 each map to one tap, and any other
                                                    // value is ignored.
                                                    if (key == 1) {
                                                        CanbusKeys.sendKeyEvent(34, 0);
                                                        CanbusKeys.sendKeyEvent(34, 1);
                                                    } else if (key == 2) {
                                                        CanbusKeys.sendKeyEvent(35, 0);
                                                        CanbusKeys.sendKeyEvent(35, 1);
                                                    } else if (key == 3) {
                                                        CanbusKeys.sendKeyEvent(32, 0);
                                                        CanbusKeys.sendKeyEvent(32, 1);
                                                    } else if (key == 4) {
                                                        CanbusKeys.sendKeyEvent(33, 0);
                                                        CanbusKeys.sendKeyEvent(33, 1);
                                                    } else if (key == 5) {
                                                        CanbusKeys.sendKeyEvent(29, 0);
                                                        CanbusKeys.sendKeyEvent(29, 1);
                                                    }
                                                    break;
                                                }
                                                case 80:
                                                    // Byte 2: bits 2-3 go to 167 and bits 0-1 to 168, so
                                                    // 0x0E gives 3 and 2.
                                                    CanbusFactory.sendParam(167, frameData[startIndex + 2] >> 2 & 3);
                                                    CanbusFactory.sendParam(168, 3 & frameData[startIndex + 2] >> 0);
                                                    // Bytes 3 to 6 are passed whole to params 165, 245,
                                                    // 246 and 271.
                                                    CanbusFactory.sendParam(165, frameData[startIndex + 3] & 0xff);
                                                    CanbusFactory.sendParam(245, frameData[startIndex + 4] & 0xff);
                                                    CanbusFactory.sendParam(246, frameData[startIndex + 5] & 0xff);
                                                    CanbusFactory.sendParam(271, frameData[startIndex + 6] & 0xff);
                                                    break;
                                                case 81: {
                                                    byte code = frameData[startIndex + 2];
                                                    byte state = frameData[startIndex + 3];
                                                    // The mask makes 129..135 positive, so they can
                                                    // match the table and the knob tests below.
                                                    buttonKeyCode = code & 0xff;
                                                    int index = 0;
                                                    for (; index < buttonKeyTable.length; index++) {
                                                        if (buttonKeyCode == buttonKeyTable[index][0]) {
                                                            if (buttonKeyCode != 0) {
                                                                buttonKeyIndex = index;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    // knob codes carry the number of steps in the state byte
                                                    if (buttonKeyCode == 129) {
                                                        // The state byte is a step count from 0 to 255. Each
                                                        // step sends a down event and one up event follows.
                                                        // State 3 gives three downs and an up, and state 0
                                                        // gives only the up.
                                                        for (int i = 0; i < (state & 0xff); i++) {
                                                            CanbusKeys.sendKeyEvent(7, 0);
                                                        }
                                                        CanbusKeys.sendKeyEvent(7, 1);
                                                    } else if (buttonKeyCode == 130) {
                                                        for (int i = 0; i < (state & 0xff); i++) {
                                                            CanbusKeys.sendKeyEvent(8, 0);
                                                        }
                                                        CanbusKeys.sendKeyEvent(8, 1);
                                                    } else if (buttonKeyCode == 133) {
                                                        for (int i = 0; i < (state & 0xff); i++) {
                                                            CanbusKeys.sendKeyEvent(31, 0);
                                                        }
                                                        CanbusKeys.sendKeyEvent(31, 1);
                                                    } else if (buttonKeyCode == 134) {
                                                        for (int i = 0; i < (state & 0xff); i++) {
                                                            CanbusKeys.sendKeyEvent(30, 0);
                                                        }
                                                        CanbusKeys.sendKeyEvent(30, 1);
                                                    } else {
                                                        // Only codes 22 and 135 in buttonKeyTable reach this
                                                        // path. The other table entries are taken by the
                                                        // knob branches above.
                                                        int pressed = state & 0xff;
                                                        if (pressed == 1) {
                                                            if (index < buttonKeyTable.length) {
                                                                CanbusKeys.sendKeyEvent(buttonKeyTable[index][1], 0);
                                                            }
                                                        } else if (pressed == 0) {
                                                            if (buttonKeyIndex < buttonKeyTable.length && buttonKeyIndex != 255) {
                                                                CanbusKeys.sendKeyEvent(buttonKeyTable[buttonKeyIndex][1], 1);
                                                            }
                                                            buttonKeyIndex = 255;
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 82: {
                                                    // Byte 2: bit 7 goes to 162 and bits 4-6 to 207.
                                                    // Byte 4: the high nibble goes to 182 and the low
                                                    // three bits to 163.
                                                    CanbusFactory.sendParam(162, frameData[startIndex + 2] >> 7 & 1);
                                                    CanbusFactory.sendParam(207, frameData[startIndex + 2] >> 4 & 7);
                                                    CanbusFactory.sendParam(182, frameData[startIndex + 4] >> 4 & 0xf);
                                                    CanbusFactory.sendParam(163, frameData[startIndex + 4] >> 0 & 7);
                                                    // Byte 3: bits 4-6 go to 196 and the low nibble to
                                                    // 197.
                                                    CanbusFactory.sendParam(196, frameData[startIndex + 3] >> 4 & 7);
                                                    CanbusFactory.sendParam(197, frameData[startIndex + 3] >> 0 & 0xf);
                                                    CanbusFactory.sendParam(198, frameData[startIndex + 5] >> 4 & 0xf);
                                                    CanbusFactory.sendParam(199, frameData[startIndex + 5] >> 0 & 0xf);
                                                    // Byte 6 gives one flag at bit 4 and two 2-bit
                                                    // fields. Byte 7 gives two 3-bit fields, starting at
                                                    // bit 5 and bit 2.
                                                    CanbusFactory.sendParam(247, frameData[startIndex + 6] >> 4 & 1);
                                                    CanbusFactory.sendParam(248, frameData[startIndex + 6] >> 2 & 3);
                                                    CanbusFactory.sendParam(249, frameData[startIndex + 6] >> 0 & 3);
                                                    CanbusFactory.sendParam(250, frameData[startIndex + 7] >> 5 & 7);
                                                    CanbusFactory.sendParam(251, frameData[startIndex + 7] >> 2 & 7);
                                                    // Byte 8 packs four fields, so 0xB9 gives 2, 3, 1
                                                    // and 1 for params 252, 253, 283 and 284.
                                                    CanbusFactory.sendParam(252, frameData[startIndex + 8] >> 6 & 3);
                                                    CanbusFactory.sendParam(253, frameData[startIndex + 8] >> 4 & 3);
                                                    CanbusFactory.sendParam(283, frameData[startIndex + 8] >> 3 & 1);
                                                    CanbusFactory.sendParam(284, frameData[startIndex + 8] >> 0 & 7);
                                                    int carType = CanBusState.lockState;
                                                    // Params 162-284 are sent for every lockState.
                                                    // Option 23 is set only for lockState 110, 101 and
                                                    // 103: 0 when the low two bits of byte 2 equal 1,
                                                    // otherwise 1.
                                                    if (carType != 110 && carType != 101 && carType != 103) {
                                                        break;
                                                    }
                                                    if ((frameData[startIndex + 2] >> 0 & 3) == 1) {
                                                        HandlerMain.update(23, 0);
                                                        break;
                                                    }
                                                    HandlerMain.update(23, 1);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        } else {
                                            // For command 98, byte 2 names the panel and byte 3
                                            // the page. Bytes 4 to 9 are read up front for the
                                            // branches below.
                                            int panel = frameData[startIndex + 2] & 0xff;
                                            int data4 = frameData[startIndex + 4] & 0xff;
                                            int data5 = frameData[startIndex + 5] & 0xff;
                                            int data6 = frameData[startIndex + 6] & 0xff;
                                            int data7 = frameData[startIndex + 7] & 0xff;
                                            int data8 = frameData[startIndex + 8] & 0xff;
                                            int data9 = frameData[startIndex + 9] & 0xff;
                                            // A panel action runs only when the panel byte differs
                                            // from the previous frame. Repeated frames for the
                                            // same panel refresh the params without reopening
                                            // anything.
                                            if (panel != currentPanel) {
                                                // Panels 1 and 3 send key taps and panels 2, 4 and
                                                // 129 open screens. Any other panel value only
                                                // updates currentPanel.
                                                if (panel == 1) {
                                                    CanbusKeys.sendKeyEvent(24, 0);
                                                    CanbusKeys.sendKeyEvent(24, 1);
                                                } else if (panel == 129) {
                                                    openRadioActivity();
                                                } else if (panel == 2) {
                                                    openCdActivity();
                                                } else if (panel == 3) {
                                                    CanbusKeys.sendKeyEvent(54, 0);
                                                    CanbusKeys.sendKeyEvent(54, 1);
                                                } else if (panel == 4) {
                                                    openUsbActivity();
                                                }
                                                currentPanel = panel;
                                            }
                                            // Param 181 gets the panel byte on every command 98
                                            // frame.
                                            CanbusFactory.sendParam(181, frameData[startIndex + 2] & 0xff);
                                            // For panels 2 and 4 the data bytes are decoded only
                                            // when byte 3 is 0. The panel byte itself always goes
                                            // to param 181.
                                            if (panel == 2) {
                                                if ((frameData[startIndex + 3] & 0xff) == 0) {
                                                    // Param 173 is the low nibble of byte 4. Params 176
                                                    // and 177 are the high and low nibbles of byte 5.
                                                    CanbusFactory.sendParam(173, data4 & 0xf);
                                                    CanbusFactory.sendParam(176, data5 >> 4 & 0xf);
                                                    CanbusFactory.sendParam(177, data5 >> 0 & 0xf);
                                                    // data8/data9 and data6/data7 are little-endian
                                                    // pairs. data8 = 0x10 with data9 = 0x02 gives
                                                    // 0x0210, which is 528.
                                                    CanbusFactory.sendParam(174, data9 << 8 & 0xff00 | data8 & 0xff);
                                                    CanbusFactory.sendParam(175, data7 << 8 & 0xff00 | data6 & 0xff);
                                                    // makeInt takes bytes 14 and 15, so a panel 2 frame
                                                    // must reach startIndex + 15.
                                                    CanbusFactory.sendParam(180, ToolkitMisc.makeInt(frameData[startIndex + 14], frameData[startIndex + 15]));
                                                }
                                            } else if (panel == 4) {
                                                if ((frameData[startIndex + 3] & 0xff) == 0) {
                                                    CanbusFactory.sendParam(200, data4 & 0xf);
                                                    CanbusFactory.sendParam(201, data5 >> 4 & 0xf);
                                                    CanbusFactory.sendParam(202, data5 >> 0 & 0xf);
                                                    // Panel 4 copies panel 2's layout for its first
                                                    // fields but has no param for data6/data7.
                                                    CanbusFactory.sendParam(203, data9 << 8 & 0xff00 | 0xff & data8);
                                                    CanbusFactory.sendParam(204, ToolkitMisc.makeInt(frameData[startIndex + 14], frameData[startIndex + 15]));
                                                }
                                            } else if (panel == 1 || panel == 129) {
                                                // Byte 3 selects a page for panels 1 and 129. 0
                                                // holds the current values and 1 the history. Both
                                                // tests use the signed byte directly, which only
                                                // works because both values are below 0x80.
                                                if (frameData[startIndex + 3] == 0) {
                                                    // Param 191 is all of byte 4, param 193 the low
                                                    // nibble of byte 5 and param 194 bit 5 of byte 5.
                                                    CanbusFactory.sendParam(191, data4);
                                                    CanbusFactory.sendParam(193, data5 & 0xf);
                                                    // Param 192 is bytes 6-7 little-endian, so 0x2C 0x01
                                                    // gives 300.
                                                    CanbusFactory.sendParam(192, data7 << 8 & 0xff00 | 0xff & data6);
                                                    CanbusFactory.sendParam(194, 1 & data5 >> 5);
                                                } else if (frameData[startIndex + 3] == 1) {
                                                    // Slot 0 takes byte 4 unmasked, so values of 0x80
                                                    // and above are stored as negative numbers. Slots
                                                    // 1..6 come from the byte pairs (6,5), (8,7) up to
                                                    // (16,15), passed to bytesToShort in that order.
                                                    historyValues[0] = frameData[startIndex + 4];
                                                    for (int i = 1; i < 7; i++) {
                                                        // For slot 3 the offset is 4, so the pair read is
                                                        // bytes 10 and 9.
                                                        int offset = (i - 1) * 2;
                                                        int value = ToolkitMisc.makeInt(frameData[startIndex + 6 + offset],
                                                                frameData[offset + startIndex + 5]);
                                                        if (historyValues[i] != value) {
                                                            historyValues[i] = value;
                                                        }
                                                    }
                                                    // The whole array is dispatched on every history
                                                    // frame, whether or not any slot changed.
                                                    ModuleCallbackList.update(CanBusState.widgetSlots, 195, historyValues);
                                                }
                                            }
                                        }
                                    } else {
                                        // Command 97 sends bits 0 to 5 of byte 2 as params
                                        // 208..213 and bits 0 to 5 of byte 5 as params 214..219.
                                        // Bytes 3 and 4 are not read.
                                        CanbusFactory.sendParam(208, frameData[startIndex + 2] >> 0 & 1);
                                        CanbusFactory.sendParam(209, frameData[startIndex + 2] >> 1 & 1);
                                        CanbusFactory.sendParam(210, frameData[startIndex + 2] >> 2 & 1);
                                        CanbusFactory.sendParam(211, frameData[startIndex + 2] >> 3 & 1);
                                        CanbusFactory.sendParam(212, frameData[startIndex + 2] >> 4 & 1);
                                        CanbusFactory.sendParam(213, frameData[startIndex + 2] >> 5 & 1);
                                        CanbusFactory.sendParam(214, frameData[startIndex + 5] >> 0 & 1);
                                        CanbusFactory.sendParam(215, frameData[startIndex + 5] >> 1 & 1);
                                        CanbusFactory.sendParam(216, frameData[startIndex + 5] >> 2 & 1);
                                        CanbusFactory.sendParam(217, frameData[startIndex + 5] >> 3 & 1);
                                        CanbusFactory.sendParam(218, frameData[startIndex + 5] >> 4 & 1);
                                        CanbusFactory.sendParam(219, frameData[startIndex + 5] >> 5 & 1);
                                    }
                                } else {
                                    // Byte 2 is masked to 0..255 here, which is why 0xf0 and 0xf1
                                    // can be compared as written.
                                    int subCommand = frameData[startIndex + 2] & 0xff;
                                    // Sub 1 carries light states in byte 3. Each used bit goes to
                                    // exactly one param, and bit 0 is not read.
                                    if (subCommand == 1) {
                                        // The turn-light bits 3 and 4 go to one of two update
                                        // calls depending on the system property. Params 140 and
                                        // 141 get the same two bits in either case.
                                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                                            CommandPackets.updateLightTimers(frameData[startIndex + 3] >> 3 & 1,
                                                    frameData[startIndex + 3] >> 4 & 1, 0);
                                        } else {
                                            CommandPackets.applyLightStates(frameData[startIndex + 3] >> 3 & 1,
                                                    frameData[startIndex + 3] >> 4 & 1, 0);
                                        }
                                        CanbusFactory.sendParam(135, frameData[startIndex + 3] >> 6 & 1);
                                        CanbusFactory.sendParam(136, frameData[startIndex + 3] >> 5 & 1);
                                        CanbusFactory.sendParam(137, frameData[startIndex + 3] >> 7 & 1);
                                        CanbusFactory.sendParam(140, frameData[startIndex + 3] >> 3 & 1);
                                        CanbusFactory.sendParam(141, frameData[startIndex + 3] >> 4 & 1);
                                        CanbusFactory.sendParam(143, frameData[startIndex + 3] >> 1 & 1);
                                        CanbusFactory.sendParam(144, frameData[startIndex + 3] >> 2 & 1);
                                        // Widget 11 also gets the whole of byte 3, beside the
                                        // per-bit params.
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                                                new int[]{11, frameData[startIndex + 3] & 0xff}, null, null);
                                    } else if (subCommand == 13) {
                                        // Byte 3: bits 4 and 5 are flags and bits 2-3 and 6-7 are
                                        // 2-bit fields. 0xF4 gives 1, 1, 1 and 3 for params 146,
                                        // 147, 145 and 148.
                                        int i3 = frameData[startIndex + 3] & 0xff;
                                        CanbusFactory.sendParam(146, (i3 >> 4) & 1);
                                        CanbusFactory.sendParam(147, (i3 >> 5) & 1);
                                        CanbusFactory.sendParam(145, (i3 >> 2) & 3);
                                        CanbusFactory.sendParam(148, (i3 >> 6) & 3);
                                    } else if (subCommand == 3) {
                                        // Bytes 3-4 form a little-endian value that is divided by
                                        // 100 with integer division for param 1031 and widget 1,
                                        // while param 153 gets the undivided value. 0x2710 (10000)
                                        // gives 100, and 0x2733 (10035) also gives 100.
                                        int i3 = (((frameData[startIndex + 4] << 8) & 0xff00) | (frameData[startIndex + 3] & 0xff)) / 100;

                                        CanbusFactory.sendParam(1031, i3);
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, i3}, null, null);

                                        CanbusFactory.sendParam(153, ((frameData[startIndex + 4] << 8) & 0xff00) | (frameData[startIndex + 3] & 0xff));
                                        // Param 97 is bytes 5-6 little-endian and not divided.
                                        // Command 65 sub 2 sends it big-endian from bytes 16-17.
                                        CanbusFactory.sendParam(97, ((frameData[startIndex + 6] << 8) & 0xff00) | (frameData[startIndex + 5] & 0xff));

                                    } else if (subCommand == 4) {
                                        // Bytes 6-7 are little-endian and divided by 10 for widget
                                        // 5, so 0x04D2 (1234) gives 123.
                                        int i3 = (((frameData[startIndex + 7] << 8) & 0xff00) | (frameData[startIndex + 6] & 0xff)) / 10;
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{5, i3}, null, null);
                                        // Each of these is a 24-bit little-endian value. Bytes
                                        // 3..5 = 0x40, 0x42, 0x0F give 0x0F4240, which is
                                        // 1,000,000. Params 149, 151 and 152 repeat the three
                                        // widget values.
                                        i3 = (frameData[startIndex + 5] << 16 & 0xff0000 | (frameData[startIndex + 4] << 8 & 0xff00) | (frameData[startIndex + 3] & 0xff));
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{20, i3}, null, null);
                                        i3 = (frameData[startIndex + 10] << 16 & 0xff0000 | (frameData[startIndex + 9] << 8 & 0xff00) | (frameData[startIndex + 8] & 0xff));
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{21, i3}, null, null);
                                        i3 = (frameData[startIndex + 13] << 16 & 0xff0000 | (frameData[startIndex + 12] << 8 & 0xff00) | (frameData[startIndex + 11] & 0xff));
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{22, i3}, null, null);

                                        CanbusFactory.sendParam(149, (frameData[startIndex + 5] << 16 & 0xff0000) | (frameData[startIndex + 4] << 8 & 0xff00) | (frameData[startIndex + 3] & 0xff));
                                        CanbusFactory.sendParam(151, (frameData[startIndex + 10] << 16 & 0xff0000) | (frameData[startIndex + 9] << 8 & 0xff00) | (frameData[startIndex + 8] & 0xff));
                                        CanbusFactory.sendParam(152, (frameData[startIndex + 13] << 16 & 0xff0000) | (frameData[startIndex + 12] << 8 & 0xff00) | (frameData[startIndex + 11] & 0xff));

                                    } else if (subCommand == 5) {
                                        int doorBits = frameData[startIndex + 3] & 0xff;
                                        // Door bits from this item are ignored for the source
                                        // value 8781936, which takes doors from command 36 only.
                                        if (CanBusState.lastSource != 8781936) {
                                            // This driver-side swap matches the branch command 36
                                            // uses for the other sources.
                                            if (DataCanbus.sDriverOnRight == 0) {
                                                CanbusFactory.sendParam(2, doorBits >> 7 & 1);
                                                CanbusFactory.sendParam(1, doorBits >> 6 & 1);
                                            } else {
                                                CanbusFactory.sendParam(2, doorBits >> 6 & 1);
                                                CanbusFactory.sendParam(1, doorBits >> 7 & 1);
                                            }
                                            CanbusFactory.sendParam(4, doorBits >> 5 & 1);
                                            CanbusFactory.sendParam(3, doorBits >> 4 & 1);
                                            CanbusFactory.sendParam(5, doorBits >> 3 & 1);
                                            // Here param 0 is bit 2 of byte 3, and bits 0 and 1
                                            // are not read.
                                            CanbusFactory.sendParam(0, doorBits >> 2 & 1);
                                        }
                                    } else if (subCommand == 0x06) {

                                        // Byte 3 bit 1 goes to param 138 and bit 0 to param 139.
                                        // Bit 6 goes to widget 12 and the low nibble of byte 4 to
                                        // widget 4.
                                        CanbusFactory.sendParam(138, (frameData[startIndex + 3] >> 1) & 1);
                                        CanbusFactory.sendParam(139, (frameData[startIndex + 3] >> 0) & 1);
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{12, (frameData[startIndex + 3] >> 6) & 1}, null, null);
                                        // Widget 3 and param 139 both carry bit 0 of byte 3.
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{3, frameData[startIndex + 3] >> 0 & 1}, null, null);
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{4, (frameData[startIndex + 4] >> 0) & 15}, null, null);
                                    } else if (subCommand == 0xf0) {
                                        // Bytes 3 to 8 go whole to params 255..260.
                                        CanbusFactory.sendParam(0xff, frameData[startIndex + 3] & 0xff);
                                        CanbusFactory.sendParam(0x100, frameData[startIndex + 4] & 0xff);
                                        CanbusFactory.sendParam(0x101, frameData[startIndex + 5] & 0xff);
                                        CanbusFactory.sendParam(0x102, frameData[startIndex + 6] & 0xff);
                                        CanbusFactory.sendParam(0x103, frameData[startIndex + 7] & 0xff);
                                        CanbusFactory.sendParam(0x104, frameData[startIndex + 8] & 0xff);
                                    } else if (subCommand == 0xf1) {
                                        int status = frameData[startIndex + 3] & 0xff;
                                        // Only a change of the status byte triggers anything, so a
                                        // repeated 17 does not launch the app again.
                                        if (lastAuxStatus != status) {
                                            lastAuxStatus = status;
                                            if (status == 17) {
                                                if (!JumpPage.isAuxTop()) {
                                                    // The pending flag is set only when the app is
                                                    // launched from here, and nothing in this class
                                                    // clears it.
                                                    auxLaunchedHere = true;
                                                    JumpPage.aux();
                                                }
                                            } else if (status == 1) {
                                                // A tap of key 6 goes out when the status changes to
                                                // 1, but only if a launch from this branch happened
                                                // earlier and the special app is on top now.
                                                if (auxLaunchedHere && JumpPage.isAuxTop()) {
                                                    CanbusKeys.sendKeyEvent(6, 0);
                                                    CanbusKeys.sendKeyEvent(6, 1);
                                                }
                                            }
                                        }
                                    } else if (subCommand == 0x08) {
                                        CanbusFactory.sendSteerAngleSigned16(frameData[startIndex + 3], frameData[startIndex + 4], true, 540);
                                        // This latch is never cleared in this class. After the
                                        // first command 125 / 0x08 frame, case 41 stops reporting
                                        // the steering angle, and only the signed 16-bit angle
                                        // decoded here (range 540) is reported from then on.
                                        active = true;

                                    } else if (subCommand == 0x09) {
                                        // Byte 4 carries an offset of 40, so raw 65 gives 25 and
                                        // raw 0 gives -40.
                                        int i3 = (frameData[startIndex + 4] & 0xff) - 40;
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{2, i3}, null, null);

                                    } else if (subCommand == 10) {
                                        // Param 154 is little-endian here. Command 65 / sub 3
                                        // sends the same param id big-endian, so the byte order
                                        // depends on which command arrives.
                                        CanbusFactory.sendParam(154, (frameData[startIndex + 4] << 8 & 0xff00) | (frameData[startIndex + 3] & 0xff));
                                    }

                                }

                            } else {
                                // Command 102 uses only bits 7 and 6 of byte 4.
                                CanbusFactory.sendParam(261, frameData[startIndex + 4] >> 7 & 1);
                                CanbusFactory.sendParam(262, frameData[startIndex + 4] >> 6 & 1);
                            }
                        } else {
                            // These nibbles reuse param ids 29-32. The top block and case 40 send
                            // those ids with different widths and bit positions.
                            CanbusFactory.sendParam(29, frameData[startIndex + 2] >> 4 & 0xf);
                            CanbusFactory.sendParam(30, frameData[startIndex + 2] >> 0 & 0xf);
                            CanbusFactory.sendParam(31, frameData[startIndex + 4] >> 4 & 0xf);
                            CanbusFactory.sendParam(32, frameData[startIndex + 4] >> 0 & 0xf);
                            // Param 87 is the top three bits of byte 3; the rest of byte 3 is not
                            // read.
                            CanbusFactory.sendParam(87, frameData[startIndex + 3] >> 5 & 7);
                            // Bits 7 to 2 of byte 5 feed six flags, and bits 1 and 0 are not read.
                            byte seats = frameData[startIndex + 5];
                            CanbusFactory.sendParam(34, seats >> 7 & 1);
                            CanbusFactory.sendParam(35, seats >> 6 & 1);
                            CanbusFactory.sendParam(33, seats >> 5 & 1);
                            CanbusFactory.sendParam(17, seats >> 4 & 1);
                            CanbusFactory.sendParam(92, seats >> 3 & 1);
                            CanbusFactory.sendParam(52, seats >> 2 & 1);
                            // Byte 6 holds four 2-bit fields, high first, so 0x1B gives 0, 1, 2
                            // and 3.
                            CanbusFactory.sendParam(88, frameData[startIndex + 6] >> 6 & 3);
                            CanbusFactory.sendParam(89, frameData[startIndex + 6] >> 4 & 3);
                            CanbusFactory.sendParam(90, frameData[startIndex + 6] >> 2 & 3);
                            CanbusFactory.sendParam(91, frameData[startIndex + 6] >> 0 & 3);
                            // Only the low three bits of byte 7 are used.
                            CanbusFactory.sendParam(66, frameData[startIndex + 7] >> 0 & 7);
                        }
                    } else {
                        // Command 74 has two sub items. 1 copies bytes 3..9 to params 275-281, 2
                        // sends bits 6-7 of byte 3, and any other value is ignored.
                        byte sub = frameData[startIndex + 2];
                        if (sub != 1) {
                            if (sub == 2) {
                                CanbusFactory.sendParam(282, frameData[startIndex + 3] >> 6 & 3);
                            }
                        } else {
                            // Bytes 3 to 9 map one to one onto params 275..281.
                            CanbusFactory.sendParam(275, frameData[startIndex + 3] & 0xff);
                            CanbusFactory.sendParam(276, frameData[startIndex + 4] & 0xff);
                            CanbusFactory.sendParam(277, frameData[startIndex + 5] & 0xff);
                            CanbusFactory.sendParam(278, frameData[startIndex + 6] & 0xff);
                            CanbusFactory.sendParam(279, frameData[startIndex + 7] & 0xff);
                            CanbusFactory.sendParam(280, frameData[startIndex + 8] & 0xff);
                            CanbusFactory.sendParam(281, frameData[startIndex + 9] & 0xff);
                        }
                    }
                } else {
                    // Subs 1, 2 and 3 each read their own layout, and any other sub value is
                    // ignored.
                    byte sub = frameData[startIndex + 2];
                    if (sub != 1) {
                        if (sub != 2) {
                            if (sub == 3) {
                                // Sub 3 sends the same big-endian value as both param 154 and
                                // param 1032. Param 155 here takes byte 9, while case 40 feeds
                                // param 155 from the outside-temperature byte.
                                int value = (frameData[startIndex + 3] & 0xff) << 8 | frameData[startIndex + 4] & 0xff;
                                CanbusFactory.sendParam(154, value);
                                CanbusFactory.sendParam(1032, (frameData[startIndex + 3] & 0xff) << 8 | frameData[startIndex + 4] & 0xff);
                                // Sub 3 reads only bytes 3, 4 and 9.
                                CanbusFactory.sendParam(155, frameData[startIndex + 9] & 0xff);
                            }
                        } else {
                            // These 24-bit and 16-bit values are big-endian. Command 125 / sub 4
                            // feeds params 149, 151 and 152 little-endian.
                            CanbusFactory.sendParam(149, frameData[startIndex + 3] << 16 & 0xff0000 | frameData[startIndex + 4] << 8 & 0xff00 | frameData[startIndex + 5] & 0xff);
                            CanbusFactory.sendParam(150, frameData[startIndex + 6] << 8 & 0xff00 | frameData[startIndex + 7] & 0xff);
                            CanbusFactory.sendParam(151, frameData[startIndex + 8] << 16 & 0xff0000 | frameData[startIndex + 9] << 8 & 0xff00 | frameData[startIndex + 10] & 0xff);
                            CanbusFactory.sendParam(152, frameData[startIndex + 11] << 16 & 0xff0000 | frameData[startIndex + 12] << 8 & 0xff00 | frameData[startIndex + 13] & 0xff);
                            // Params 153 and 97 come from the big-endian pairs (14,15) and (16,17)
                            // here. Command 125 sub 3 sends both little-endian from bytes 3 to 6.
                            CanbusFactory.sendParam(153, frameData[startIndex + 14] << 8 & 0xff00 | frameData[startIndex + 15] & 0xff);
                            CanbusFactory.sendParam(97, frameData[startIndex + 17] & 0xff | frameData[startIndex + 16] << 8 & 0xff00);
                        }
                    } else {
                        // Sub 1 reads lights from byte 6 and signals from byte 7. Bytes 3-5 are
                        // not used here.
                        byte lights = frameData[startIndex + 6];
                        byte signals = frameData[startIndex + 7];
                        CanbusFactory.sendParam(135, lights >> 7 & 1);
                        CanbusFactory.sendParam(136, lights >> 6 & 1);
                        CanbusFactory.sendParam(137, lights >> 5 & 1);
                        // Bits 7 to 1 of signals go to params 138..144 in order, and bit 0 is not
                        // read.
                        CanbusFactory.sendParam(138, signals >> 7 & 1);
                        CanbusFactory.sendParam(139, signals >> 6 & 1);
                        CanbusFactory.sendParam(140, signals >> 5 & 1);
                        CanbusFactory.sendParam(141, signals >> 4 & 1);
                        CanbusFactory.sendParam(142, signals >> 3 & 1);
                        CanbusFactory.sendParam(143, signals >> 2 & 1);
                        CanbusFactory.sendParam(144, signals >> 1 & 1);
                        byte gear = frameData[startIndex + 8];
                        byte extra = frameData[startIndex + 9];
                        // Gear bits 2-3 go to param 145, bit 1 to 146 and bit 0 to 147. Bits 5-6
                        // of extra go to param 148.
                        CanbusFactory.sendParam(145, gear >> 2 & 3);
                        CanbusFactory.sendParam(146, gear >> 1 & 1);
                        CanbusFactory.sendParam(147, gear & 1);
                        CanbusFactory.sendParam(148, extra >> 5 & 3);
                    }
                }
            } else {

                // Command 26 uses only bit 6 of byte 3.
                CanbusFactory.sendParam(133, frameData[startIndex + 3] >> 6 & 1);

            }

        } else {
            // Command -14 (0xF2): byte 2 selects the item. Every value compared below is under
            // 0x80, so the signed byte can be compared directly. A value of 0x80 or above would
            // need masking. Sub 1 maps byte 3 = 1 to a tap of key 72 and 2 to key 71.
            if (frameData[startIndex + 2] == 0x01) {

                if (frameData[startIndex + 3] == 0x01) {

                    CanbusKeys.sendKeyEvent(72, 0);
                    CanbusKeys.sendKeyEvent(72, 1);
                } else if (frameData[startIndex + 3] == 0x02) {

                    CanbusKeys.sendKeyEvent(71, 0);
                    CanbusKeys.sendKeyEvent(71, 1);

                }
            } else if (frameData[startIndex + 2] == 0x02) {
                // Subs 2 to 5 copy byte 3 whole into params 220..223. Sub 3 also posts it to
                // widget 9.
                CanbusFactory.sendParam(220, frameData[startIndex + 3] & 0xff);
            } else if (frameData[startIndex + 2] == 0x03) {
                CanbusFactory.sendParam(221, frameData[startIndex + 3] & 0xff);
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{9, frameData[startIndex + 3] & 0xff}, null, null);
            } else if (frameData[startIndex + 2] == 0x04) {
                CanbusFactory.sendParam(222, frameData[startIndex + 3] & 0xff);
            } else if (frameData[startIndex + 2] == 0x05) {

                CanbusFactory.sendParam(223, frameData[startIndex + 3] & 0xff);
            } else if (frameData[startIndex + 2] == 0x06) {
                // voice prompts
                switch (frameData[startIndex + 3]) {
                    // Byte 3 values 1 to 15 each speak one fixed prompt through speakText. Any
                    // other value says nothing.
                    case 0x01:
                        speakText("\u8bf7\u4e3b\u9a7e\u9a76\u4e58\u5ba2\u7cfb\u597d\u5b89\u5168\u5e26");

                        break;
                    case 0x02:
                        speakText("\u8bf7\u526f\u9a7e\u9a76\u4e58\u5ba2\u7cfb\u597d\u5b89\u5168\u5e26");

                        break;
                    case 0x03:
                        // For values 3 to 7, byte 4 chooses one of two prompts with 1 or 0. Any
                        // other value in byte 4 says nothing.
                        if (frameData[startIndex + 4] == 0x01) {
                            speakText("\u5de6\u524d\u95e8\u5df2\u6253\u5f00");

                        } else if (frameData[startIndex + 4] == 0x0) {

                            speakText("\u5de6\u524d\u95e8\u5df2\u5173\u95ed");

                        }

                        break;
                    case 0x04:
                        if (frameData[startIndex + 4] == 0x01) {


                            speakText("\u53f3\u524d\u95e8\u5df2\u6253\u5f00");

                        } else if (frameData[startIndex + 4] == 0x0) {

                            speakText("\u53f3\u524d\u95e8\u5df2\u5173\u95ed");

                        }

                        break;
                    case 0x05:
                        if (frameData[startIndex + 4] == 0x01) {

                            speakText("\u5de6\u540e\u95e8\u5df2\u6253\u5f00");

                        } else if (frameData[startIndex + 4] == 0x0) {

                            speakText("\u5de6\u540e\u95e8\u5df2\u5173\u95ed");

                        }

                        break;
                    case 0x06:
                        if (frameData[startIndex + 4] == 0x01) {

                            speakText("\u53f3\u540e\u95e8\u5df2\u6253\u5f00");

                        } else if (frameData[startIndex + 4] == 0x0) {

                            speakText("\u53f3\u540e\u95e8\u5df2\u5173\u95ed");

                        }

                        break;
                    case 0x07:
                        if (frameData[startIndex + 4] == 0x01) {

                            speakText("\u540e\u5907\u7bb1\u5df2\u6253\u5f00");

                        } else if (frameData[startIndex + 4] == 0x0) {

                            speakText("\u540e\u5907\u7bb1\u5df2\u5173\u95ed");

                        }

                        break;
                    case 0x08:
                        speakText("\u884c\u9a76\u91cc\u7a0b\u5269\u4f59100\u516c\u91cc\u8bf7\u53ca\u65f6\u52a0\u6cb9\u54e6");

                        break;
                    case 0x09:
                        speakText("\u884c\u9a76\u91cc\u7a0b\u5269\u4f5950\u516c\u91cc\u8bf7\u53ca\u65f6\u52a0\u6cb9\u54e6");

                        break;

                    case 0x0a:
                        speakText("\u60a8\u5df2\u8fde\u7eed\u9a7e\u9a76\u8d85\u8fc72\u5c0f\u65f6\uff0c\u8bf7\u52ff\u75b2\u52b3\u9a7e\u9a76\u54e6");

                        break;

                    case 0x0b:
                        speakText("\u60a8\u5df2\u8fde\u7eed\u9a7e\u9a76\u8d85\u8fc73\u5c0f\u65f6\uff0c\u8bf7\u52ff\u75b2\u52b3\u9a7e\u9a76\u54e6");

                        break;
                    case 0x0c:
                        speakText("\u8f66\u901f\u8d85\u8fc7120");

                        break;
                    case 0x0d:
                        speakText("\u8f66\u901f\u8d85\u8fc7130");

                        break;
                    case 0x0e:
                        speakText("\u8f66\u901f\u8d85\u8fc7150\uff0c\u8bf7\u52ff\u6fc0\u70c8\u9a7e\u9a76\u54e6");

                        break;
                    case 0x0f:
                        speakText("\u8f66\u901f\u8d85\u8fc7170\uff0c\u8bf7\u52ff\u5371\u9669\u9a7e\u9a76\u54e6");

                        break;

                }
            } else if (frameData[startIndex + 2] == 0x07) {
                // Bytes 3 to 7 go whole to params 224..228.
                CanbusFactory.sendParam(224, frameData[startIndex + 3] & 0xff);
                CanbusFactory.sendParam(225, frameData[startIndex + 4] & 0xff);
                CanbusFactory.sendParam(226, frameData[startIndex + 5] & 0xff);
                CanbusFactory.sendParam(227, frameData[startIndex + 6] & 0xff);
                CanbusFactory.sendParam(228, frameData[startIndex + 7] & 0xff);
            } else if (frameData[startIndex + 2] == 0x08) {
                // Param 229 and widget 7 carry the same byte.
                CanbusFactory.sendParam(229, frameData[startIndex + 3] & 0xff);
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{7, frameData[startIndex + 3] & 0xff}, null, null);
            } else if (frameData[startIndex + 2] == 0x09) {
                // Widget 13 receives bytes 3..7 unchanged, each masked to 0..255.
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{13, frameData[startIndex + 3] & 0xff, frameData[startIndex + 4] & 0xff, frameData[startIndex + 5] & 0xff, frameData[startIndex + 6] & 0xff, frameData[startIndex + 7] & 0xff}, null, null);

            } else if (frameData[startIndex + 2] == 0x10) {
                // These sub items write params 88-91 as whole bytes. Command 88 writes the same
                // ids as 2-bit fields.
                CanbusFactory.sendParam(88, frameData[startIndex + 3] & 0xff);
                CanbusFactory.sendParam(89, frameData[startIndex + 4] & 0xff);
                CanbusFactory.sendParam(90, frameData[startIndex + 5] & 0xff);
                CanbusFactory.sendParam(91, frameData[startIndex + 6] & 0xff);


            } else if (frameData[startIndex + 2] == 0x16) {
                CanbusFactory.sendParam(231, frameData[startIndex + 3] & 0xff);


            } else if (frameData[startIndex + 2] == 0x14) {
                // Widget 10 gets only the low two bits of byte 3.
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{10, (frameData[startIndex + 3] >> 0) & 3}, null, null);
            } else if (frameData[startIndex + 2] == 0x15) {


                // Values 0..4 are sent to KeyEventManager only while the 360 camera is enabled.
                // Other values are ignored.
                switch (frameData[startIndex + 3]) {
                    case 0:
                        if (CanbusFactory.isCamera360Enabled()) {
                            KeyEventManager.getInstance().disphandleEvent(614);
                        }
                        break;
                    case 1:
                        if (CanbusFactory.isCamera360Enabled()) {
                            KeyEventManager.getInstance().disphandleEvent(591);
                        }
                        break;
                    case 2:
                        if (CanbusFactory.isCamera360Enabled()) {
                            KeyEventManager.getInstance().disphandleEvent(592);
                        }
                        break;
                    case 3:
                        if (CanbusFactory.isCamera360Enabled()) {
                            KeyEventManager.getInstance().disphandleEvent(595);
                        }
                        break;
                    case 4:
                        if (CanbusFactory.isCamera360Enabled()) {
                            KeyEventManager.getInstance().disphandleEvent(596);
                        }
                        break;

                }
            } else if (frameData[startIndex + 2] == 0x17) {
                // Subs 0x17 to 0x1B and 0x1D to 0x2A each copy byte 3 into one param: 232 to 236,
                // then 238 and 240 to 244, then 263 to 270. Sub 0x1B also copies byte 4 to param
                // 237, and 0x1C has no branch.
                CanbusFactory.sendParam(232, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x18) {
                CanbusFactory.sendParam(233, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x19) {
                CanbusFactory.sendParam(234, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x1a) {
                CanbusFactory.sendParam(235, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x1b) {
                CanbusFactory.sendParam(236, frameData[startIndex + 3] & 0xff);
                CanbusFactory.sendParam(237, frameData[startIndex + 4] & 0xff);

            } else if (frameData[startIndex + 2] == 0x1D) {
                CanbusFactory.sendParam(238, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x1E) {
                // Sub 0x1E skips param 239, which setAirMode uses, and goes on at 240.
                CanbusFactory.sendParam(240, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x1F) {
                CanbusFactory.sendParam(241, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x20) {
                CanbusFactory.sendParam(242, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x21) {
                CanbusFactory.sendParam(243, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x22) {
                CanbusFactory.sendParam(244, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x23) {
                CanbusFactory.sendParam(263, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x24) {
                CanbusFactory.sendParam(264, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x25) {
                CanbusFactory.sendParam(265, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x26) {
                CanbusFactory.sendParam(266, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x27) {
                CanbusFactory.sendParam(267, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x28) {
                CanbusFactory.sendParam(268, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x29) {
                CanbusFactory.sendParam(269, frameData[startIndex + 3] & 0xff);

            } else if (frameData[startIndex + 2] == 0x2a) {
                CanbusFactory.sendParam(270, frameData[startIndex + 3] & 0xff);
            }
        }

    }
    // MCU icon code for each navigation icon index
    public static int[] iconCodes = {1, 1, 4, 5, 2, 3, 8, 9, 8, 1, 65, 35, 33, 1, 1, 64, 1, 34, 33, 9, 1, 36, 37, 33, 40, 34,
            35, 33, 41};
    public int[] statusValues = new int[7];
    public int[] settingValues = new int[7];
    public int[][] rowTables = new int[5][];
    public int counter = 0;
    /**
     * Number of valid bytes in buffer. It is zeroed when a chunk would overflow, and reduced by
     * the consumed count after each scan.
     */
    public int bufferLength = 0;
    /**
     * Scan position in buffer. Bytes before it have been consumed, and the compaction at the end
     * of onReceive drops them and resets this to 0.
     */
    public int flushCount = 0;
    /**
     * Zero when no frame is pending. Otherwise it is the checksum index of a frame whose header
     * sits at buffer index 0 and whose checksum byte has not arrived yet.
     */
    public int frameEnd = 0;
    public Runnable stateTask;

    /**
     * Undoes onInit: it stops the persistent-store tick, takes the runnables off the queues they
     * may have joined and unregisters the broadcast receiver.
     */
    @Override
    public void onRelease() {
        // Removes every task from each queue it may have been posted on, so none of them runs
        // after release.
        this.mSph.removeTick();
        EventMain.NE_BACKCAR.removeNotify(this.fourCameraResetTask);
        EventMain.NE_ACC_ON.removeNotify(this.startPollingTask);
        // countdownTask is posted from command 29 decoding, so it is removed here as well.
        CanbusKeys.removeCallback(CommandPackets.countdownTask);
        CanbusKeys.removeCallback(this.ackTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.btTask);
        EventMain.NE_APP_ID.removeNotify(this.btNameTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.btNumberTask);
        EventMain.NE_ID3_ALBUM.removeNotify(this.batteryRunnable);
        EventMain.NE_PLAY_TRACK.removeNotify(this.btTask);
        EventMain.NE_APP_ID.removeNotify(this.rearRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.cancelTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.cancelTask);
        EventMain.NE_ACC_ON.removeNotify(this.cancelTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.phoneStateTask);
        EventMain.NE_APP_ID.removeNotify(this.phoneStateTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.phoneStateTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.btNameTask);
        EventMain.NE_APP_ID.removeNotify(this.btNumberTask);
        EventMain.NE_APP_ID.removeNotify(this.batteryRunnable);
        EventMain.NE_ACC_ON.removeNotify(this.rearRunnable);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.directionTask);
        // distanceRunnable and brightnessTask are removed from the timers whether or not this car
        // type added them.
        EqChannels.timerD.removeNotify(this.distanceRunnable);
        EventMain.NE_AUDIO_OCCUPEID.removeNotify(this.audioTask);
        EventMain.NE_APP_ID.removeNotify(this.directionRunnable);
        CanbusFactory.removeFromQueueJ(this.stateTask);
        CanbusFactory.removeFromQueueJ(this.carModelTask);
        CanbusFactory.removeFromQueueJ(this.rearRunnable);
        EqChannels.timerD.removeNotify(this.brightnessTask);
        EqChannels.timerE.removeNotify(this.brightnessTask);
        EventBt.NE_PHONE_STATE.removeNotify(this.routeRunnable);
        CanbusKeys.removeCallback(this.dispatchTask);
        CanbusFactory.removeFromQueueH(this.fourCameraQueryTask);
        // The null check makes a second onRelease skip the unregister call.
        if (this.autonaviReceiver != null) {
            App.getInstance().unregisterReceiver(this.autonaviReceiver);
            this.autonaviReceiver = null;
        }
    }

    /**
     * Receives raw bytes in chunks of any size. Each chunk is logged and appended to buffer. A
     * frame left pending from the previous chunk is finished first, then the rest is scanned for
     * 0x5A 0xA5 headers. Every frame with a good checksum goes to parseFrame, and consumed bytes
     * are dropped from the front.
     */
    @Override
    public void onReceive(byte[] arr) {
        if (arr != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(arr, 0, arr.length));
            // For this source only, the raw bytes are also dispatched as unsigned ints (0..255)
            // under id 1052, separately from frame parsing.
            if (CanBusState.lastSource == 8781936) {
                // Each byte is widened to 0..255, so listeners see unsigned values.
                int[] values = new int[arr.length];
                for (int i = 0; i < arr.length - 1; i++) {
                    values[i] = arr[i] & 255;
                }
                // Dispatched before buffering, so listeners get every chunk even when it holds no
                // complete frame.
                ModuleCallbackList.update(CanBusState.widgetSlots, 1052, values);
            }
        }
        // The logging block above only skips a null chunk. This return stops a null or empty one
        // before it is buffered.
        if (arr == null || arr.length <= 0) {
            return;
        }
        // A chunk that would not fit discards everything buffered, including any half-received
        // frame.
        if (this.bufferLength + arr.length > 1024) {
            // All three positions are reset together, so a pending frame is abandoned along with
            // the buffered data.
            this.bufferLength = 0;
            this.flushCount = 0;
            this.frameEnd = 0;
        }
        System.arraycopy(arr, 0, this.buffer, this.bufferLength, arr.length);
        // bufferLength now includes this chunk.
        this.bufferLength += arr.length;
        // finish a frame that was incomplete in the previous chunk
        int pendingEnd = this.frameEnd;
        // frameEnd is nonzero only when the previous call stopped at a header whose frame was not
        // complete yet.
        if (pendingEnd != 0) {
            // The checksum byte has not arrived yet, so keep everything buffered and wait for the
            // next chunk.
            if (pendingEnd >= this.bufferLength) {
                return;
            }
            // After the previous compaction the pending header sits at index 0, so its length byte
            // is buffer[2].
            byte sum = this.buffer[2];
            for (int k = 3; k < this.frameEnd; k++) {
                sum = (byte) (sum + this.buffer[k]);
            }
            if (((byte) ((sum - 1) & 255)) == this.buffer[this.frameEnd]) {
                parseFrame(this.buffer, 2, this.buffer[2]);
                // Scanning resumes at the byte after the checksum.
                this.flushCount = this.frameEnd + 1;
            } else {
                // On a bad checksum, skip the 0x5A 0xA5 header and rescan from the length byte.
                this.flushCount = 2;
            }
            // Cleared either way, so the scan below starts without a pending frame.
            this.frameEnd = 0;
        }
        // frames start with 0x5A 0xA5, then a length byte; the last byte is the sum from the length byte on, minus one
        int scanLimit = this.bufferLength - 3;
        // Each pass either steps over one byte or consumes one complete frame.
        while (true) {
            int pos = this.flushCount;
            if (pos >= scanLimit) {
                break;
            }
            byte[] data = this.buffer;
            if (data[pos] == 90 && data[pos + 1] == -91) {
                if (this.frameEnd > 512) {
                    this.frameEnd = 0;
                } else {
                    // The frame ends at the start plus length byte plus 4, and the byte at that
                    // index is the checksum. For example, with the header at 0 and a length byte
                    // of 3, bytes 2..6 are summed and the checksum sits at index 7.
                    this.frameEnd = (data[pos + 2] & 0xff) + pos + 4;
                    int end = this.frameEnd;
                    // frameEnd equal to bufferLength still means the checksum byte is missing,
                    // because the last valid index is bufferLength - 1.
                    if (end >= this.bufferLength) {
                        // If the frame runs past the buffered data, keep its end relative to its
                        // start and stop here. The scan leaves flushCount at this header, so
                        // compaction moves the header to index 0 and the stored end stays valid
                        // for the next chunk.
                        this.frameEnd = end - pos;
                        break;
                    }
                    // The sum starts at the length byte, pos + 2, so the two header bytes are not
                    // part of it.
                    byte frameSum = data[pos + 2];
                    for (int k = pos + 3; k < this.frameEnd; k++) {
                        frameSum = (byte) (frameSum + this.buffer[k]);
                    }
                    // The sum of the length byte and the bytes after it up to frameEnd - 1, minus
                    // one, in 8 bits. For 5A A5 03 10 20 30 40 the sum is 0xA3, so the byte at
                    // index 7 must be 0xA2.
                    if (((byte) ((frameSum - 1) & 255)) == this.buffer[this.frameEnd]) {
                        int start = this.flushCount;
                        // startIndex is the byte right after the header, and the raw length byte
                        // is passed as the length argument.
                        parseFrame(this.buffer, start + 2, this.buffer[start + 2]);
                        // Together with the increment at the bottom of the loop, scanning resumes
                        // right after the checksum byte.
                        this.flushCount = this.frameEnd;
                    } else {
                        // A bad checksum plus the loop increment skips both header bytes.
                        this.flushCount++;
                    }
                    this.frameEnd = 0;
                }
            }
            this.flushCount++;
        }
        // drop the consumed bytes from the front of the buffer
        int consumed = this.flushCount;
        // Shift the unscanned tail to index 0, so the buffer always begins with data not yet
        // consumed.
        if (consumed != 0) {
            this.bufferLength -= consumed;
            int remaining = this.bufferLength;
            if (remaining != 0) {
                // Source and target overlap. System.arraycopy copies as if through a temporary
                // array, so the shift to the front is correct.
                System.arraycopy(this.buffer, consumed, this.buffer, 0, remaining);
            }
            // The next chunk is scanned from the front again.
            this.flushCount = 0;
        }
    }

    // sends the value in the given slot, then clears all slots after a short pause
    public final void sendFieldValue(int value, int slot) {
        // Slot n puts value at position n of the seven bytes after the count 7, so slot 2 with 64
        // sends 0, 0, 64, 0, 0, 0, 0. onSwitchCommand code 59 uses slot 0.
        switch (slot) {
            case 0:
                ToolkitDev.writeMcu(227, -57, 7, value, 0, 0, 0, 0, 0, 0);
                break;
            case 1:
                ToolkitDev.writeMcu(227, -57, 7, 0, value, 0, 0, 0, 0, 0);
                break;
            case 2:
                ToolkitDev.writeMcu(227, -57, 7, 0, 0, value, 0, 0, 0, 0);
                break;
            case 3:
                ToolkitDev.writeMcu(227, -57, 7, 0, 0, 0, value, 0, 0, 0);
                break;
            case 4:
                ToolkitDev.writeMcu(227, -57, 7, 0, 0, 0, 0, value, 0, 0);
                break;
            case 5:
                ToolkitDev.writeMcu(227, -57, 7, 0, 0, 0, 0, 0, value, 0);
                break;
            case 6:
                ToolkitDev.writeMcu(227, -57, 7, 0, 0, 0, 0, 0, 0, value);
                break;
        }
        // Blocks the calling thread for 50 ms before sending the all-zero clear frame. A slot
        // outside 0..6 sends only the clear frame.
        ToolkitApp.threadSleep(50L);
        ToolkitDev.writeMcu(227, -57, 7, 0, 0, 0, 0, 0, 0, 0);
    }

    // maps a heading in degrees to one of eight compass sectors; 15 if none matches
    public final int toCompassDirection(int radius) {
        // Normalizes the heading to 0..360, so 400 becomes 40 (sector 6) and -30 becomes 330
        // (sector 4). Both 0 and 360 map to 5.
        if (radius > 360) {
            // Values above 360 wrap with %, so 720 becomes 0 and 400 becomes 40.
            radius %= 360;
        }
        if (radius < 0) {
            // For -30, -30 % 360 is -30, giving 330. -360 gives 360, which maps to 5.
            radius = 360 - Math.abs(radius % 360);
        }
        double angle = radius;
        // The codes run 1..8 with north 5, east 7, south 1 and west 3, so 90 gives 7.
        // directionTask uses a different 0..7 scale in which north is 4.
        return angle <= 22.5 && radius >= 0 || angle >= 337.5 && radius <= 360 ? 5
                : angle > 22.5 && angle < 67.5 ? 6
                : angle >= 67.5 && angle <= 112.5 ? 7
                : angle > 112.5 && angle < 157.5 ? 8
                : angle >= 157.5 && angle <= 202.5 ? 1
                : angle > 202.5 && angle < 247.5 ? 2
                : angle >= 247.5 && angle <= 292.5 ? 3
                : angle > 292.5 && angle < 337.5 ? 4 : 15;
    }

    /**
     * Builds a 37-int text frame under 153. Commands -127 and -126 carry the sub, a 16-bit display
     * value and up to 14 characters. Commands -125 and -123 carry either two 16-bit values (sub 1)
     * or up to 15 characters (subs 2 to 4). Any other command sends only the header.
     */
    public final void sendText(byte command, byte subCommand, String text) {
        // A null text is sent as an empty string, so only the header fields are filled in.
        if (text == null) {
            text = "";
        }
        // Frame layout is 227, 153, length 34 (the 37 ints less the 3 header ints), command, then
        // payload. Characters take two bytes each, low byte first.
        int[] vals = new int[37];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = 0;
        }
        vals[0] = 227;
        vals[1] = 153;
        vals[2] = 34;
        vals[3] = command;
        int maxChars = text.length() <= 15 ? text.length() : 15;
        int maxNameChars = 14;
        switch (command) {
            case -127:
            case -126:
                vals[4] = subCommand;
                // displayFlags is sent low byte first, in positions 5 and 6.
                vals[5] = TimeState.displayFlags & 255;
                vals[6] = (TimeState.displayFlags >> 8) & 255;
                // Name commands carry at most 14 chars starting at index 7, so the last byte
                // written is index 35, inside the 37-int frame.
                if (text.length() <= 14) {
                    maxNameChars = text.length();
                }
                for (int i = 0; i < maxNameChars; i++) {
                    int codePointAt = text.codePointAt(i);
                    // Characters start at position 7, two positions each, low byte first.
                    vals[(i << 1) + 8] = (codePointAt >> 8) & 255;
                    vals[(i << 1) + 7] = codePointAt & 255;
                }
                break;
            case -125:
            case -123:
                if (subCommand == 1) {
                    vals[4] = subCommand;
                    // primaryValue and secondaryValue each go out low byte first, in positions 5
                    // to 8. Sub 1 does not use the text.
                    vals[5] = DataMain.primaryValue & 255;
                    vals[6] = (DataMain.primaryValue >> 8) & 255;
                    vals[7] = DataMain.secondaryValue & 255;
                    vals[8] = (DataMain.secondaryValue >> 8) & 255;
                } else if (subCommand == 2 || subCommand == 3 || subCommand == 4) {
                    vals[4] = subCommand;
                    // Text subcommands carry at most 15 chars starting at index 5, with the last
                    // byte at index 34. Any other subcommand sends only the header and zeros.
                    for (int i = 0; i < maxChars; i++) {
                        int codePointAt = text.codePointAt(i);
                        vals[(i << 1) + 6] = (codePointAt >> 8) & 255;
                        vals[(i << 1) + 5] = codePointAt & 255;
                    }
                }
                break;
            default:
                break;
        }
        // All 37 ints are sent, zeros included, whichever branch ran.
        ToolkitDev.writeMcu(vals);
    }

    /**
     * Formats DataRadio.sFreq as a fixed-width label and sends it as sub 1: command -127 with Mhz
     * for bands 65536..65538, and command -126 with Khz for any other band.
     */
    public final void sendFrequency() {
        int[] digits = new int[15];
        String str;
        int band = DataRadio.sBand;
        // Bands 65536..65538 are shown in MHz and any other band in kHz. The frequency counts
        // units of 10 kHz: 10110 becomes "101.10Mhz" and 8750 becomes " 87.50Mhz".
        if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
            // In kHz the two leading zero digits become spaces, so 1530 becomes " 1530Khz" and 531
            // becomes "  531Khz".
            str = DataRadio.sFreq / 10000 == 0 ? " " : "" + DataRadio.sFreq / 10000;
            str += DataRadio.sFreq % 10000 / 1000 == 0 ? " " : "" + DataRadio.sFreq % 10000 / 1000;
            // The hundreds, tens and units digits are always written, even when zero, so 1000
            // becomes " 1000Khz".
            digits[2] = (byte) ((DataRadio.sFreq % 1000) / 100);
            str += digits[2];
            digits[3] = (byte) ((DataRadio.sFreq % 100) / 10);
            str += digits[3];
            digits[4] = (byte) (DataRadio.sFreq % 10);
            str += digits[4];
            // For frequencies under 100000 the label has 8 characters, within the 14-character
            // limit of name commands.
            sendText((byte) -126, (byte) 1, str + "Khz");
        } else {
            str = DataRadio.sFreq / 10000 == 0 ? " " : "" + DataRadio.sFreq / 10000;
            // The units-of-MHz digit and both decimals are always written, so 10050 gives
            // "100.50Mhz".
            digits[1] = (byte) ((DataRadio.sFreq % 10000) / 1000);
            str += digits[1];
            digits[2] = (byte) ((DataRadio.sFreq % 1000) / 100);
            str += digits[2];
            str += ".";
            digits[4] = (byte) ((DataRadio.sFreq % 100) / 10);
            str += digits[4];
            digits[5] = (byte) (DataRadio.sFreq % 10);
            str += digits[5];
            sendText((byte) -127, (byte) 1, str + "Mhz");
        }
    }

    // Clears the route info 10 s after the last change (the source frame's task is
    // dispatchTask).
    public final Runnable roadInfoResetTask = new Runnable() {
        @Override
        public void run() {
            // Mode 0 makes sendRoadInfo send the all-zero frame, but only while flashState is
            // still a valid icon index.
            sendRoadInfo(0);
        }
    };

    /**
     * Sends one guidance frame under 156 with count 22. Mode 1 sends the current icon, direction,
     * distance and road name, and any other mode sends zeros. Nothing is sent for lockState 79 to
     * 81 or for an out-of-range icon.
     */
    public final void sendRoadInfo(int mode) {
        // Nothing is sent while lockState is 79, 80 or 81.
        switch (CanBusState.lockState) {
            case 79:
            case 80:
            case 81:
                return;
            default:
                int icon = this.flashState;
                // The icon index must be in 1..iconCodes.length-1; any other index sends nothing
                // at all.
                if (icon > 0 && icon < iconCodes.length) {
                    // Any mode other than 1 sends an all-zero guidance frame.
                    if (mode != 1) {
                        ToolkitDev.writeMcu(227, 156, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        return;
                    }
                    // At most 8 chars of the road name are sent, two bytes each with the low byte
                    // first, filling the 16 name bytes.
                    int min = this.currentText.length() <= 8 ? this.currentText.length() : 8;
                    // nameBytes starts out zeroed, so names shorter than 8 characters are padded
                    // with zeros.
                    byte[] nameBytes = new byte[16];
                    for (int i = 0; i < min; i++) {
                        int codePointAt = this.currentText.codePointAt(i);
                        nameBytes[(i << 1) + 1] = (byte) ((codePointAt >> 8) & 255);
                        nameBytes[i << 1] = (byte) (codePointAt & 255);
                    }
                    int iconCode = iconCodes[this.flashState];
                    // roundabout icon depends on the exit number
                    if (this.flashState == 11) {
                        if (this.lastVoice == 1) {
                            iconCode = 35;
                        } else if (this.lastVoice == 2) {
                            iconCode = 33;
                        } else if (this.lastVoice == 3) {
                            iconCode = 34;
                        } else if (this.lastVoice == 4) {
                            iconCode = 38;
                        }
                    }
                    // A distance over 1000 is sent divided by 100 with flag 1, so 2350 is sent as
                    // 23. A smaller distance is sent unchanged with flag 0, so 800 is sent as
                    // bytes 3, 32, high byte first.
                    if (this.contrast > 1000) {
                        int distance = this.contrast / 100;
                        // After the count come the icon code, the compass code, distance high,
                        // distance low, the flag, 16 name bytes and a trailing 0, which fills the
                        // 22 bytes.
                        ToolkitDev.writeMcu(227, 156, 22, iconCode, toCompassDirection(this.carDirection), (distance >> 8) & 255, distance & 255, 1, nameBytes[0], nameBytes[1], nameBytes[2], nameBytes[3], nameBytes[4], nameBytes[5], nameBytes[6], nameBytes[7], nameBytes[8], nameBytes[9], nameBytes[10], nameBytes[11], nameBytes[12], nameBytes[13], nameBytes[14], nameBytes[15], 0);
                        return;
                    }
                    int distance = this.contrast;
                    ToolkitDev.writeMcu(227, 156, 22, iconCode, toCompassDirection(this.carDirection), (distance >> 8) & 255, distance & 255, 0, nameBytes[0], nameBytes[1], nameBytes[2], nameBytes[3], nameBytes[4], nameBytes[5], nameBytes[6], nameBytes[7], nameBytes[8], nameBytes[9], nameBytes[10], nameBytes[11], nameBytes[12], nameBytes[13], nameBytes[14], nameBytes[15], 0);
                    return;
                }
                return;
        }
    }

    /**
     * Answers a listener's registration by pushing the current value of the requested id back to
     * it straight away.
     */
    @Override
    public void register(IModuleCallback request, int id, int mask) {
        // Ids outside 0..284 are ignored. Ids 105 and 134 send one reply per table row, and every
        // other id sends its slotValues entry.
        if (id >= 0 && id < 285) {
            switch (id) {
                case 105:
                    for (int i = 0; i < 5; i++) {
                        // A record that command 35 has never filled is still null when it is
                        // pushed.
                        ModuleCallbackList.update(request, id, this.shortRecords[i]);
                    }
                    return;
                case 134:
                    for (int i = 0; i < 15; i++) {
                        ModuleCallbackList.update(request, id, this.longRecords[i]);
                    }
                    return;
                default:
                    // CanBusState.slotValues is indexed directly by id, so it needs at least 285
                    // entries.
                    ModuleCallbackList.update(request, id, CanBusState.slotValues[id]);
                    return;
            }
        }
    }

    /**
     * Always returns null; this module answers no get query.
     */
    @Override
    public ModuleObject get(int moduleId, int[] values, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Collects navigation broadcasts into fields of the outer instance. A change in the guidance
     * state, remaining route distance, heading, total time or icon sends a frame through
     * sendRoadInfo(1) and restarts the 10 s reset.
     */
    public class AutonaviReceiver extends BroadcastReceiver {
        public AutonaviReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // Both the action and the extras are checked, so a broadcast without extras is
            // dropped.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                try {
                    boolean changed = false;
                    // Bundle.getInt returns 0 for a missing key, so a broadcast without KEY_TYPE
                    // matches neither type.
                    if (extras.getInt("KEY_TYPE") == 10019) {
                        int state = extras.getInt("EXTRA_STATE");
                        // States 2, 39, 9, 11 and 12 clear both flags and states 8 and 10 set
                        // them. Any other state leaves them unchanged and marks nothing as
                        // changed.
                        if (!(state == 2 || state == 39)) {
                            switch (state) {
                                case 8:
                                case 10:
                                    // gainState and colorState always change together, and
                                    // sendRoadInfo reads neither of them.
                                    CAR_0112_RZC_XP1_Carmy.this.gainState = 1;
                                    CAR_0112_RZC_XP1_Carmy.this.colorState = 1;
                                    changed = true;
                                    break;
                                case 9:
                                case 11:
                                case 12:
                                    CAR_0112_RZC_XP1_Carmy.this.gainState = 0;
                                    CAR_0112_RZC_XP1_Carmy.this.colorState = 0;
                                    changed = true;
                                    break;
                            }
                        } else {
                            CAR_0112_RZC_XP1_Carmy.this.gainState = 0;
                            CAR_0112_RZC_XP1_Carmy.this.colorState = 0;
                            changed = true;
                        }
                    }
                    if (extras.getInt("KEY_TYPE") == 10001) {
                        // The road name and segment distance are stored but do not set changed on
                        // their own. They are sent with the next change that does.
                        if (!CAR_0112_RZC_XP1_Carmy.this.currentText.equals(extras.getString("NEXT_ROAD_NAME")) && extras.getString("NEXT_ROAD_NAME") != null) {
                            CAR_0112_RZC_XP1_Carmy.this.currentText = extras.getString("NEXT_ROAD_NAME");
                        }
                        if (CAR_0112_RZC_XP1_Carmy.this.contrast != extras.getInt("SEG_REMAIN_DIS")) {
                            CAR_0112_RZC_XP1_Carmy.this.contrast = extras.getInt("SEG_REMAIN_DIS");
                        }
                        if (CAR_0112_RZC_XP1_Carmy.this.brightness != extras.getInt("ROUTE_REMAIN_DIS")) {
                            CAR_0112_RZC_XP1_Carmy.this.brightness = extras.getInt("ROUTE_REMAIN_DIS");
                            // Percentage of the route already driven: a total of 20000 with 5000
                            // remaining gives 75. A zero ROUTE_ALL_DIS keeps the last value.
                            if (extras.getInt("ROUTE_ALL_DIS") != 0) {
                                CAR_0112_RZC_XP1_Carmy.this.exposureState = ((extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS")) * 100) / extras.getInt("ROUTE_ALL_DIS");
                            }
                            changed = true;
                        }
                        // Every new heading triggers a send, because the direction code is part of
                        // the frame.
                        if (CAR_0112_RZC_XP1_Carmy.this.carDirection != extras.getInt("CAR_DIRECTION")) {
                            CAR_0112_RZC_XP1_Carmy.this.carDirection = extras.getInt("CAR_DIRECTION");
                            changed = true;
                        }
                        if (CAR_0112_RZC_XP1_Carmy.this.focusState != extras.getInt("ROUTE_ALL_TIME")) {
                            CAR_0112_RZC_XP1_Carmy.this.focusState = extras.getInt("ROUTE_ALL_TIME");
                            changed = true;
                        }
                        if (CAR_0112_RZC_XP1_Carmy.this.flashState != extras.getInt("ICON") && extras.getInt("KEY_TYPE") == 10001) {
                            ObjApp.getMsgView().log(LogType.CANBUS, "bundle.getInt(ICON) ====33==  " + extras.getInt("ICON"));
                            CAR_0112_RZC_XP1_Carmy.this.flashState = extras.getInt("ICON");
                            changed = true;
                        }
                        // The roundabout exit number is stored without setting changed. It only
                        // affects the icon chosen in sendRoadInfo.
                        if (CAR_0112_RZC_XP1_Carmy.this.lastVoice != extras.getInt("ROUNG_ABOUT_NUM") && extras.getInt("KEY_TYPE") == 10001) {
                            ObjApp.getMsgView().log(LogType.CANBUS, "bundle.getInt(ROUNG_ABOUT_NUM) ====22==  " + extras.getInt("ROUNG_ABOUT_NUM"));
                            CAR_0112_RZC_XP1_Carmy.this.lastVoice = extras.getInt("ROUNG_ABOUT_NUM");
                        }
                    }
                    if (changed) {
                        CAR_0112_RZC_XP1_Carmy.this.sendRoadInfo(1);
                        // Cancels any pending reset and reposts it, so the reset task runs 10 s
                        // after the last change.
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), CAR_0112_RZC_XP1_Carmy.this.roadInfoResetTask);
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), CAR_0112_RZC_XP1_Carmy.this.roadInfoResetTask, 10000L);
                    }
                } catch (Exception e) {
                    // An exception while the extras are read is printed and the rest of the
                    // broadcast is skipped. Fields set before the exception keep their new values.
                    e.printStackTrace();
                }
            }
        }
    }

    // No file of the tree holds these; written from their callers.
    private final Runnable registeredTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    private static final class TaskRegistry {
        static void add(Runnable task) {
        }
    }

    private static final class AppMonitor {
        static boolean isRunning(String name) {
            // Delegates directly to ToolkitApp.isProcessRunning with the given name.
            return ToolkitApp.isProcessRunning(name);
        }

        static void start() {
        }
    }

    private static final class AppConstants {
        static String MONITOR_APP;
    }

    private static final class AppConfig {
        static String targetApp;
    }

    private static final class DataState {
        static int swapCameraKeys;
    }

    private static final class TimeState {
        static int displayFlags;
    }
}
