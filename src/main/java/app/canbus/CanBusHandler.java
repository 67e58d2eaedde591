/*
 * Bridges a vehicle bus adapter and the head unit in both directions. Incoming bytes reach
 * onReceive, are rebuilt into checksummed frames in a fixed 1024-byte buffer and passed to
 * parseFrame. parseFrame dispatches on the command byte to publish values through
 * CanbusFactory.sendParam, turn wheel keys into CanbusKeys events and drive the radar, camera and
 * air-control screens. Outgoing data goes through ToolkitDev: onSwitchCommand and sendValues
 * translate UI requests, the Runnable fields send clock, title and level data on events or timers,
 * and NaviReceiver turns navigation broadcasts into the frame built by sendNavInfo.
 * CanBusState.lockState selects many variants, and every registration made in onInit has a
 * matching removal in onRelease.
 */
package app.canbus;

import module.canbus.analysis.TypeWC2_Data;

import dev.ToolkitDev;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import app.App;

import module.radio.EventRadio;
import module.radio.HandlerRadio;
import module.radio.DataRadio;

import module.bt.DataBt;

import base.event.KeyEventManager;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

import app.DataApp;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import plugins.ZLink;


import module.sound.EventSound;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.IReceiver;
import util.HandlerHelper;
import util.Print;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.HandlerRemove;
import util.Utils;

import util.log.LogType;

public class CanBusHandler extends BaseModule implements IReceiver {
    /**
     * Last value passed to setLevel. It is static, so it outlives any one instance, and setLevel
     * compares it with preference key 1 to decide whether to save.
     */
    public static int level7;
    /**
     * Maps naviIcon from the navigation broadcast to the icon byte sent by sendNavInfo. Index 2
     * gives 7, index 0 gives 1, and any index outside 0..9 falls back to 9 there.
     */
    public static int[] iconMap = {1, 1, 7, 3, 8, 2, 6, 4, 5, 1};
    /**
     * Lookup for byte 15 of command 22 frames. The index is clamped to 0..10 before use, so byte 3
     * sends 300 and any byte above 10 sends 1000.
     */
    public final int[] valueTable = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    /**
     * Reassembly buffer for onReceive. After each call, any unconsumed bytes, including an
     * unfinished frame, are moved to offset 0.
     */
    public final byte[] buffer = new byte[1024];
    /**
     * Number of valid bytes in buffer, counted from offset 0.
     */
    public int bufferLen = 0;
    /**
     * Scan position inside buffer while onReceive runs. It is reset to 0 whenever the buffer is
     * compacted.
     */
    public int readPos = 0;
    /**
     * During a scan, this holds the absolute index of the current frame's checksum byte. Between
     * calls, a nonzero value is that index relative to offset 0 and means an incomplete frame is
     * waiting there; 0 means nothing is pending.
     */
    public int packetEnd = 0;
    public final int protocol = 1;
    public int state = 0;
    /**
     * Hold counter for key 12 in command 17 frames. At 0 the next press sends key 15; timeoutTask
     * counts it up and returns it to 0.
     */
    public byte toggle = 0;
    /**
     * Each run adds one to toggle. Once toggle exceeds 5, the task removes itself from CanbusKeys
     * and clears toggle, so key 12 can trigger key 15 again.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            CanBusHandler canBusHandler = CanBusHandler.this;
            canBusHandler.toggle = (byte) (canBusHandler.toggle + 1);
            if (CanBusHandler.this.toggle > 5) {
                CanbusKeys.remove(CanBusHandler.this.timeoutTask);
                CanBusHandler.this.toggle = (byte) 0;
            }
        }
    };
    /**
     * Previous byte 5 of command 49 frames. Only a change from 0 to 1 opens an air-control screen.
     */
    public int lastStatus = 0;
    /**
     * Previous byte 6 of command 0xE8 frames. setPanelMode runs only when this value changes.
     */
    public int lastMode = 0;
    /**
     * Countdown shared by startTask and pollTask. It is armed at 5 before polling starts.
     */
    public int retryCount = 0;
    /**
     * Runs on each ACC-on event, registered in onInit. It schedules pollTask and arms the
     * countdown at 5.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(CanBusHandler.this.pollTask);
            CanBusHandler.this.retryCount = 5;
        }
    };
    /**
     * Each run decrements retryCount first. Starting from 5, it sends on the runs that leave 4, 3,
     * 2 and 1, and on the fifth run (0) it unschedules itself and rearms to 5 for the next ACC on.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            CanBusHandler canBusHandler = CanBusHandler.this;
            int i = canBusHandler.retryCount - 1;
            canBusHandler.retryCount = i;
            if (i > 0) {
                // The saved level (preference key 1, default 0) is re-sent only while ACC reads 1.
                // The state-specific write below happens either way.
                if (DataMain.sAccOn == 1) {
                    CanBusHandler.this.setLevel(CanBusHandler.this.prefs.get(1, 0));
                }
                // One MCU write per run, selected by lockState; several states share a value.
                // States 86 to 91 send the same first write as the default and then add a second
                // write on sub-command 42 with their own value.
                switch (CanBusState.lockState) {
                    case 1:
                        ToolkitDev.writeMcu(227, 2, 36, 91, 2);
                        break;
                    case 4:
                        ToolkitDev.writeMcu(227, 2, 36, 63, 2);
                        break;
                    case 5:
                    case 6:
                        ToolkitDev.writeMcu(227, 2, 36, 94, 2);
                        break;
                    case 7:
                        ToolkitDev.writeMcu(227, 2, 36, 16, 2);
                        break;
                    case 8:
                        ToolkitDev.writeMcu(227, 2, 36, 17, 2);
                        break;
                    case 11:
                    case 93:
                        ToolkitDev.writeMcu(227, 2, 36, 35, 2);
                        break;
                    case 12:
                        ToolkitDev.writeMcu(227, 2, 36, 32, 2);
                        break;
                    case 13:
                        ToolkitDev.writeMcu(227, 2, 36, 33, 2);
                        break;
                    case 16:
                    case 23:
                        ToolkitDev.writeMcu(227, 2, 36, 36, 2);
                        break;
                    case 17:
                    case 24:
                        ToolkitDev.writeMcu(227, 2, 36, 37, 2);
                        break;
                    case 18:
                    case 75:
                        ToolkitDev.writeMcu(227, 2, 36, 34, 2);
                        break;
                    case 20:
                    case 94:
                        ToolkitDev.writeMcu(227, 2, 36, 85, 2);
                        break;
                    case 21:
                    case 78:
                        ToolkitDev.writeMcu(227, 2, 36, 65, 2);
                        break;
                    case 26:
                    case 27:
                    case 48:
                    case 50:
                        ToolkitDev.writeMcu(227, 2, 36, 29, 2);
                        break;
                    case 28:
                    case 29:
                        ToolkitDev.writeMcu(227, 2, 36, 31, 2);
                        break;
                    case 31:
                    case 82:
                        ToolkitDev.writeMcu(227, 2, 36, 41, 2);
                        break;
                    case 32:
                    case 95:
                        ToolkitDev.writeMcu(227, 2, 36, 42, 2);
                        break;
                    case 33:
                    case 77:
                        ToolkitDev.writeMcu(227, 2, 36, 43, 2);
                        break;
                    case 34:
                    case 81:
                        ToolkitDev.writeMcu(227, 2, 36, 44, 2);
                        break;
                    case 35:
                    case 92:
                        ToolkitDev.writeMcu(227, 2, 36, 45, 2);
                        break;
                    case 36:
                    case 83:
                        ToolkitDev.writeMcu(227, 2, 36, 46, 2);
                        break;
                    case 37:
                        ToolkitDev.writeMcu(227, 2, 36, 47, 2);
                        break;
                    case 38:
                    case 96:
                        ToolkitDev.writeMcu(227, 2, 36, 48, 2);
                        break;
                    case 39:
                    case 79:
                        ToolkitDev.writeMcu(227, 2, 36, 40, 2);
                        break;
                    case 40:
                        ToolkitDev.writeMcu(227, 2, 36, 49, 2);
                        break;
                    case 41:
                        ToolkitDev.writeMcu(227, 2, 36, 50, 2);
                        break;
                    case 42:
                        ToolkitDev.writeMcu(227, 2, 36, 51, 2);
                        break;
                    case 43:
                    case 113:
                        ToolkitDev.writeMcu(227, 2, 36, 52, 2);
                        break;
                    case 44:
                    case 97:
                        ToolkitDev.writeMcu(227, 2, 36, 54, 2);
                        break;
                    case 45:
                        ToolkitDev.writeMcu(227, 2, 36, 39, 2);
                        break;
                    case 46:
                    case 112:
                        ToolkitDev.writeMcu(227, 2, 36, 53, 2);
                        break;
                    case 47:
                    case 49:
                        ToolkitDev.writeMcu(227, 2, 36, 28, 2);
                        break;
                    case 51:
                        ToolkitDev.writeMcu(227, 2, 36, 38, 2);
                        break;
                    case 52:
                    case 80:
                        ToolkitDev.writeMcu(227, 2, 36, 64, 2);
                        break;
                    case 53:
                    case 98:
                        ToolkitDev.writeMcu(227, 2, 36, 67, 2);
                        break;
                    case 54:
                    case 99:
                        ToolkitDev.writeMcu(227, 2, 36, 68, 2);
                        break;
                    case 55:
                        ToolkitDev.writeMcu(227, 2, 36, 80, 2);
                        break;
                    case 56:
                    case 100:
                        ToolkitDev.writeMcu(227, 2, 36, 81, 2);
                        break;
                    case 57:
                    case 101:
                        ToolkitDev.writeMcu(227, 2, 36, 82, 2);
                        break;
                    case 58:
                    case 102:
                        ToolkitDev.writeMcu(227, 2, 36, 83, 2);
                        break;
                    case 59:
                    case 103:
                        ToolkitDev.writeMcu(227, 2, 36, 84, 2);
                        break;
                    case 60:
                    case 104:
                        ToolkitDev.writeMcu(227, 2, 36, 86, 2);
                        break;
                    case 61:
                    case 76:
                        ToolkitDev.writeMcu(227, 2, 36, 87, 2);
                        break;
                    case 62:
                        ToolkitDev.writeMcu(227, 2, 36, 88, 2);
                        break;
                    case 63:
                    case 105:
                        ToolkitDev.writeMcu(227, 2, 36, 89, 2);
                        break;
                    case 64:
                    case 106:
                        ToolkitDev.writeMcu(227, 2, 36, 90, 2);
                        break;
                    case 65:
                    case 107:
                        ToolkitDev.writeMcu(227, 2, 36, 92, 2);
                        break;
                    case 66:
                        ToolkitDev.writeMcu(227, 2, 36, 93, 2);
                        break;
                    case 67:
                    case 108:
                        ToolkitDev.writeMcu(227, 2, 36, 55, 2);
                        break;
                    case 68:
                    case 109:
                        ToolkitDev.writeMcu(227, 2, 36, 56, 2);
                        break;
                    case 69:
                    case 110:
                        ToolkitDev.writeMcu(227, 2, 36, 57, 2);
                        break;
                    case 70:
                    case 111:
                        ToolkitDev.writeMcu(227, 2, 36, 58, 2);
                        break;
                    case 71:
                        ToolkitDev.writeMcu(227, 2, 36, 26, 2);
                        break;
                    case 72:
                        ToolkitDev.writeMcu(227, 2, 36, 26, 2);
                        break;
                    case 73:
                        ToolkitDev.writeMcu(227, 2, 36, 27, 2);
                        break;
                    case 74:
                        ToolkitDev.writeMcu(227, 2, 36, 30, 2);
                        break;
                    case 86:
                        ToolkitDev.writeMcu(227, 2, 36, 1, 2);
                        ToolkitDev.writeMcu(227, 2, 42, 1, 0);
                        break;
                    case 87:
                        ToolkitDev.writeMcu(227, 2, 36, 1, 2);
                        ToolkitDev.writeMcu(227, 2, 42, 3, 0);
                        break;
                    case 88:
                        ToolkitDev.writeMcu(227, 2, 36, 1, 2);
                        ToolkitDev.writeMcu(227, 2, 42, 2, 0);
                        break;
                    case 89:
                        ToolkitDev.writeMcu(227, 2, 36, 1, 2);
                        ToolkitDev.writeMcu(227, 2, 42, 4, 0);
                        break;
                    case 90:
                        ToolkitDev.writeMcu(227, 2, 36, 1, 2);
                        ToolkitDev.writeMcu(227, 2, 42, 5, 0);
                        break;
                    case 91:
                        ToolkitDev.writeMcu(227, 2, 36, 1, 2);
                        ToolkitDev.writeMcu(227, 2, 42, 6, 0);
                        break;
                    case 114:
                    case 115:
                        ToolkitDev.writeMcu(227, 2, 36, 107, 2);
                        break;
                    case 116:
                        ToolkitDev.writeMcu(227, 2, 36, 25, 2);
                        break;
                    case 117:
                        ToolkitDev.writeMcu(227, 2, 36, 25, 2);
                        break;
                    case 118:
                        ToolkitDev.writeMcu(227, 2, 36, 96, 2);
                        break;
                    case 119:
                        ToolkitDev.writeMcu(227, 2, 36, 97, 2);
                        break;
                    case 120:
                        ToolkitDev.writeMcu(227, 2, 36, 98, 2);
                        break;
                    case 121:
                        ToolkitDev.writeMcu(227, 2, 36, 99, 2);
                        break;
                    case 122:
                        ToolkitDev.writeMcu(227, 2, 36, 100, 2);
                        break;
                    case 123:
                        ToolkitDev.writeMcu(227, 2, 36, 101, 2);
                        break;
                    case 124:
                        ToolkitDev.writeMcu(227, 2, 36, 102, 2);
                        break;
                    case 125:
                        ToolkitDev.writeMcu(227, 2, 36, 103, 2);
                        break;
                    case 126:
                        ToolkitDev.writeMcu(227, 2, 36, 66, 2);
                        break;
                    case 127:
                    case 128:
                        ToolkitDev.writeMcu(227, 2, 36, 95, 2);
                        break;
                    case 129:
                        ToolkitDev.writeMcu(227, 2, 36, 106, 2);
                        break;
                    default:
                        ToolkitDev.writeMcu(227, 2, 36, 1, 2);
                        break;
                }
            } else {
                // Stops polling and leaves the counter armed. A later schedule therefore again
                // sends four times.
                CanbusKeys.unschedule(CanBusHandler.this.pollTask);
                CanBusHandler.this.retryCount = 5;
            }
        }
    };
    /**
     * Created and registered in onInit, then unregistered and set to null in onRelease.
     */
    public NaviReceiver receiver;
    /**
     * Posted 20 seconds after the last navigation change. If no newer change restarts it, guidance
     * is marked off and the frame is re-sent with both flags cleared.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanBusHandler.this.guideOn = 0;
            CanBusHandler.this.guideFlag = 0;
            CanBusHandler.this.sendNavInfo();
        }
    };
    /**
     * Index into keyMap of the last key pressed, kept so its release can send the matching key-up.
     * 255 means no key is pending.
     */
    public int keyCodeAlt = 255;
    /**
     * Last incoming key code. In command 33 frames it is stored with bit 7 set.
     */
    public int lastKey = 255;
    /**
     * Snapshot of the last navigation broadcast. NaviReceiver compares each new value with these
     * fields to decide whether to send again, and sendNavInfo reads them.
     */
    public String roadName = "";
    public int segRemainDis = 0;
    public int routeRemainDis = 0;
    public int carDirection = 0;
    public int routeAllTime = 0;
    public int naviIcon = 0;
    /**
     * Pairs of incoming key code and outgoing key code, searched front to back. Several incoming
     * codes share an outgoing key, and code 7 maps to -1.
     */
    public int[][] keyMap = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 3}, {9, 4}, {10, 12}, {11, 2},
            {13, 34}, {14, 35}, {15, 29}, {34, 5}, {35, 74}, {36, 75}, {37, 54}, {38, 38}, {39, 6}, {197, 7}, {198, 8},
            {215, 67}, {216, 68}, {219, 35}, {220, 34}, {221, 3}, {222, 4}};
    /**
     * Set to 1 while the route still has distance left, and to 0 when it reaches 0 or refreshTask
     * fires. Sent as byte 3 of the guidance frame.
     */
    public int guideOn = 0;
    public int guideFlag = 0;
    public int lastState = 255;
    /**
     * Percent of the route covered, using integer division. For example, a total of 5000 with 1250
     * remaining gives (3750*100)/5000 = 75.
     */
    public int routeProgress = 0;
    /**
     * Preference store named after this class, holding the level under key 1. onInit and onRelease
     * add and remove its tick.
     */
    public SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Runs on each title notification, but only for the states subscribed in onInit. It writes
     * DataMain.sId3Title as sub-command 0xE4 (-28), encoded as GBK, as two bytes per character, or
     * as UTF-8 depending on lockState.
     */
    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 20:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 44:
                case 77:
                case 81:
                case 83:
                case 92:
                case 94:
                case 97:
                case 127:
                case 128:
                    // Encoding failures are printed and nothing is sent for that title.
                    try {
                        CanBusHandler.this.writeGbkText((byte) -28, DataMain.sId3Title);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case 26:
                case 27:
                case 28:
                case 29:
                case 47:
                case 48:
                case 49:
                case 50:
                case 116:
                case 117:
                    CanBusHandler.this.writeWideText((byte) -28, DataMain.sId3Title);
                    break;
                default:
                    try {
                        CanBusHandler.this.writeUtf8Text((byte) -28, DataMain.sId3Title);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Queued with CanbusFactory in onInit and removed in onRelease. It writes the current local
     * time in one of two frame layouts chosen by lockState.
     */
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // 1 when the system uses the 24-hour clock, else 0.
            int is24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            byte hour = (byte) time.hour;
            byte minute = (byte) time.minute;
            byte second = (byte) time.second;
            switch (CanBusState.lockState) {
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 47:
                case 48:
                case 49:
                case 50:
                case 66:
                case 116:
                case 117:
                    // Long layout: count 10, then hour, minute and second with bit 7 cleared,
                    // weekday, the 24-hour flag, year minus 2000, month shifted from Time's
                    // 0-based month to 1-based, day of month, and a trailing 0.
                    ToolkitDev.writeMcu(227, 10, -53, 0, hour, minute, second & 0x7f, time.weekDay, is24,
                            time.year - 2000, time.month + 1, time.monthDay, 0);
                    break;
                default:
                    // Short layout carries only hour, minute and second.
                    ToolkitDev.writeMcu(227, 3, -75, hour, minute, second);
                    break;
            }
        }
    };

    /**
     * Receives the navigation broadcast registered in onInit. It copies changed values into the
     * snapshot fields and sends them on.
     */
    public class NaviReceiver extends BroadcastReceiver {
        public NaviReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // Any other action, and broadcasts without extras, are ignored.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                try {
                    int refresh;
                    // The road name is stored only when it changes to a non-null value. A name
                    // change alone does not cause a send.
                    if (!CanBusHandler.this.roadName.equals(extras.getString("CUR_ROAD_NAME")) && extras.getString("CUR_ROAD_NAME") != null) {
                        Log.d("LG", "CUR_ROAD_NAME = " + CanBusHandler.this.roadName);
                        CanBusHandler.this.roadName = extras.getString("CUR_ROAD_NAME");
                    }
                    // Bundle.getInt reads a missing key as 0, so a field absent from the broadcast
                    // counts as a change to 0. refresh starts from the segment comparison, and
                    // each later field can only set it.
                    if (CanBusHandler.this.segRemainDis != extras.getInt("SEG_REMAIN_DIS")) {
                        CanBusHandler.this.segRemainDis = extras.getInt("SEG_REMAIN_DIS");
                        refresh = 1;
                    } else {
                        refresh = 0;
                    }
                    if (CanBusHandler.this.routeRemainDis != extras.getInt("ROUTE_REMAIN_DIS")) {
                        CanBusHandler.this.routeRemainDis = extras.getInt("ROUTE_REMAIN_DIS");
                        // A remaining route distance of 0 marks guidance off; any other value
                        // marks it on.
                        if (CanBusHandler.this.routeRemainDis == 0) {
                            CanBusHandler.this.guideOn = 0;
                            CanBusHandler.this.guideFlag = 0;
                        } else {
                            CanBusHandler.this.guideOn = 1;
                            CanBusHandler.this.guideFlag = 1;
                        }
                        // Progress is recomputed only when the total is nonzero, which avoids
                        // division by zero. Otherwise the previous percent is kept.
                        if (extras.getInt("ROUTE_ALL_DIS") != 0) {
                            CanBusHandler.this.routeProgress = ((extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS")) * 100) / extras.getInt("ROUTE_ALL_DIS");
                        }
                        refresh = 1;
                    }
                    if (CanBusHandler.this.carDirection != extras.getInt("CAR_DIRECTION")) {
                        CanBusHandler.this.carDirection = extras.getInt("CAR_DIRECTION");
                        refresh = 1;
                    }
                    if (CanBusHandler.this.routeAllTime != extras.getInt("ROUTE_ALL_TIME")) {
                        CanBusHandler.this.routeAllTime = extras.getInt("ROUTE_ALL_TIME");
                        refresh = 1;
                    }
                    if (CanBusHandler.this.naviIcon != extras.getInt("ICON")) {
                        CanBusHandler.this.naviIcon = extras.getInt("ICON");
                        refresh = 1;
                    }
                    // Any change sends the frame now and restarts the 20-second timeout. Removing
                    // the old callback first keeps only one refreshTask pending.
                    if (refresh == 1) {
                        CanBusHandler.this.sendNavInfo();
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), CanBusHandler.this.refreshTask);
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), CanBusHandler.this.refreshTask, 20000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * datas[0] selects a switch and datas[1] the wanted state. For on/off switches, sendCommand
     * goes out only when the matching slotValues entry differs from the request. For example, {33,
     * 1} with slotValues[10] == 0 sends sendCommand(1), and with slotValues[10] == 1 sends
     * nothing. Arrays shorter than 2 are ignored.
     */
    @Override
    public void onSwitchCommand(int[] datas) {
        if (datas != null && datas.length >= 2) {
            switch (datas[0]) {
                case 33:
                    // A slot value other than 0 or 1 sends nothing in either direction.
                    if (datas[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            sendCommand(1);
                            break;
                        }
                    } else if (CanBusState.slotValues[10] == 1) {
                        sendCommand(1);
                        break;
                    }
                    break;
                case 34:
                    if (datas[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            sendCommand(2);
                            break;
                        }
                    } else if (CanBusState.slotValues[11] == 1) {
                        sendCommand(2);
                        break;
                    }
                    break;
                case 35:
                    if (datas[1] != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            sendCommand(4);
                            break;
                        }
                    } else if (CanBusState.slotValues[13] == 1) {
                        sendCommand(4);
                        break;
                    }
                    break;
                case 36:
                    if (datas[1] != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            sendCommand(5);
                            break;
                        }
                    } else if (CanBusState.slotValues[65] == 1) {
                        sendCommand(5);
                        break;
                    }
                    break;
                case 37:
                    if (datas[1] != 0) {
                        if (CanBusState.slotValues[16] == 0) {
                            sendCommand(6);
                            break;
                        }
                    } else if (CanBusState.slotValues[16] == 1) {
                        sendCommand(6);
                        break;
                    }
                    break;
                case 38:
                    // Only datas[1] == 1 counts as on here; any other nonzero value sends nothing.
                    if (datas[1] == 0) {
                        if (CanBusState.slotValues[12] == 1) {
                            sendCommand(7);
                            break;
                        }
                    } else if (datas[1] == 1 && CanBusState.slotValues[12] == 0) {
                        sendCommand(7);
                        break;
                    }
                    break;
                case 39:
                    // -1 selects command 11, and any other value selects command 12.
                    if (datas[1] != -1) {
                        sendCommand(12);
                        break;
                    } else {
                        sendCommand(11);
                        break;
                    }
                case 41:
                    // No slot check here: nonzero sends 13 and zero sends 14. Case 42 follows the
                    // same pattern with 15 and 16.
                    if (datas[1] != 0) {
                        sendCommand(13);
                        break;
                    } else {
                        sendCommand(14);
                        break;
                    }
                case 42:
                    if (datas[1] != 0) {
                        sendCommand(15);
                        break;
                    } else {
                        sendCommand(16);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Pushes the current slotValues entry for updateCode to the callback. Codes outside 0..213 are
     * ignored.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        if (updateCode < 0 || updateCode >= 214) {
            return;
        }
        ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
    }

    /**
     * Order of work: preference tick and settings, then the ACC listener, the clock task, the
     * navigation receiver with a first guidance frame, and finally media listeners and flags
     * chosen by lockState. onRelease undoes each of these registrations.
     */
    @Override
    public void onInit() {
        this.prefs.addTick();
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.modeE = 1;
        this.settings.modeF = 1;
        this.settings.modeG = 0;
        this.settings.modeH = 0;
        this.settings.modeO = 1;
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
        CanbusFactory.addToQueueJ(this.timeTask);
        this.receiver = new NaviReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        App.getInstance().registerReceiver(this.receiver, filter);
        // The first frame uses the initial snapshot: guidance off, zero distances, and icon 1 from
        // iconMap[0].
        sendNavInfo();
        int type = CanBusState.lockState;
        // States 4, 7, 8, 9, 12 and 13 attach the volume display handler to the radio and media
        // events; every other state attaches the normal handler. onRelease removes both, so either
        // choice is undone.
        if (type != 4 && type != 7 && type != 8 && type != 9 && type != 12 && type != 13) {
            EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
            EventMain.NE_APP_ID.addNotify(TypeWC2_Data.mCarDisNormal, 1);
            EventMain.NE_PLAY_TRACK.addNotify(TypeWC2_Data.mCarDisNormal, 1);
            EventMain.NE_PLAY_TIME.addNotify(TypeWC2_Data.mCarDisNormal, 1);
        } else {
            EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisVolume, 1);
            EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisVolume, 1);
            EventMain.NE_APP_ID.addNotify(TypeWC2_Data.mCarDisVolume, 1);
            EventMain.NE_PLAY_TRACK.addNotify(TypeWC2_Data.mCarDisVolume, 1);
            EventMain.NE_PLAY_TIME.addNotify(TypeWC2_Data.mCarDisVolume, 1);
        }
        int i = CanBusState.lockState;
        // modeH becomes 2 for states 20, 54, 67, 113 and 75 to 83. modeQ becomes 1 for 12 and 13
        // and 0 for the remaining states, and is left as is for the modeH states.
        if (i != 12 && i != 13) {
            switch (i) {
                case 20:
                case 54:
                case 67:
                case 113:
                    this.settings.modeH = 2;
                    break;
                default:
                    switch (i) {
                        case 75:
                        case 76:
                        case 77:
                        case 78:
                        case 79:
                        case 80:
                        case 81:
                        case 82:
                        case 83:
                            this.settings.modeH = 2;
                            break;
                        default:
                            this.settings.modeQ = 0;
                            break;
                    }
            }
        } else {
            this.settings.modeQ = 1;
        }
        // Listed states set flagI and subscribe updateTask to title changes. States 5 and 6
        // subscribe and clear flagB, flagC and flagD. All others clear flagI.
        switch (i) {
            case 4:
            case 7:
            case 8:
            case 9:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 31:
            case 34:
            case 35:
            case 36:
            case 39:
            case 43:
            case 46:
            case 47:
            case 52:
            case 75:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 92:
            case 94:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
                this.settings.flagI = 1;
                EventMain.NE_ID3_TITLE.addNotify(this.updateTask, 1);
                break;
            case 5:
            case 6:
                EventMain.NE_ID3_TITLE.addNotify(this.updateTask, 1);
                this.settings.flagB = 0;
                this.settings.flagC = 0;
                this.settings.flagD = 0;
                break;
            default:
                this.settings.flagI = 0;
                break;
        }
        // Same ids that onSwitchCommand handles in datas[0].
        this.settings.keys = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        // Configuration orientation 1 is portrait. There, flagI is cleared whatever the state
        // switch chose.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.flagI = 0;
        }
    }

    /**
     * Receives byte 2 of command 0xE0 frames. 32 and 33 first open the radio page unless
     * DataMain.sAppId is already 1. They then call band(0) only when the current band lies in
     * 0..65535, or band(65536) only when it lies in 65536..131071. 34 to 36 open the player,
     * Bluetooth audio and aux pages, and other values do nothing.
     */
    public static void handleCommand(int command) {
        switch (command) {
            case 32:
            case 33:
                if (DataMain.sAppId != 1) {
                    JumpPage.radio();
                }
                if (command == 32 && DataRadio.sBand >= 0 && DataRadio.sBand < 65536) {
                    HandlerRadio.band(0);
                    return;
                } else if (command == 33 && DataRadio.sBand >= 65536 && DataRadio.sBand < 131072) {
                    HandlerRadio.band(65536);
                    return;
                } else {
                    return;
                }
            case 34:
                HandlerMain.mcuKeyPlayer();
                return;
            case 35:
                JumpPage.btPageBtAvForce();
                return;
            case 36:
                JumpPage.aux();
                return;
            default:
                return;
        }
    }

    /**
     * Undoes onInit, including both display handlers, since either may have been attached. Because
     * receiver is nulled, a second call skips unregisterReceiver.
     */
    @Override
    public void onRelease() {
        this.prefs.removeTick();
        CanbusFactory.removeFromQueueJ(this.timeTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.updateTask);
        EventSound.NE_VOL_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventMain.NE_PLAY_TIME.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventMain.NE_PLAY_TRACK.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventMain.NE_PLAY_TIME.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        if (this.receiver != null) {
            App.getInstance().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    /**
     * Dispatches UI requests by command number. The nested switches act as one flat switch. Most
     * cases check that id has enough entries and otherwise send nothing; those that pass write one
     * MCU frame from id values.
     */
    @Override
    public void sendValues(int command, int[] id, float[] data, String[] uuid) {
        switch (command) {
            case 1:
                if (id != null && id.length > 1) {
                    // Casting id[0] to byte turns values above 127 negative; for example, 200
                    // becomes -56. id[1] is passed as an int.
                    ToolkitDev.writeMcu(227, 2, 122, (byte) id[0], id[1]);
                    return;
                }
                return;
            case 2:
                if (id != null && id.length > 1) {
                    ToolkitDev.writeMcu(227, 2, -83, (byte) id[0], id[1]);
                    return;
                }
                return;
            default:
                switch (command) {
                    case 30:
                        if (id != null && id.length > 0) {
                            // Command 30 is published as parameter 212 instead of being written to
                            // the MCU.
                            CanbusFactory.sendParam(212, id[0]);
                            return;
                        }
                        return;
                    default:
                        switch (command) {
                            case 99:
                                if (id != null && id.length > 0) {
                                    // Writes selector 12 with the value, then selector 7 with 1,
                                    // in that order.
                                    ToolkitDev.writeMcu(227, 2, -14, 12, (byte) id[0]);
                                    ToolkitDev.writeMcu(227, 2, -14, 7, 1);
                                    return;
                                }
                                return;
                            default:
                                switch (command) {
                                    case 101:
                                        // Only id[0] == 3 sends; other values are ignored.
                                        if (id != null && id.length > 0 && id[0] == 3) {
                                            ToolkitDev.writeMcu(227, 2, -14, 6, -1);
                                            return;
                                        }
                                        return;
                                    case 102:
                                        if (id != null && id.length > 1) {
                                            ToolkitDev.writeMcu(227, 2, 108, (byte) id[0], (byte) id[1]);
                                            return;
                                        }
                                        return;
                                    case 103:
                                        if (id != null && id.length > 1) {
                                            ToolkitDev.writeMcu(227, 2, 107, (byte) id[0], (byte) id[1]);
                                            return;
                                        }
                                        return;
                                    case 104:
                                        if (id != null && id.length > 1) {
                                            ToolkitDev.writeMcu(227, 2, 109, (byte) id[0], (byte) id[1]);
                                            return;
                                        }
                                        return;
                                    case 105:
                                        if (id != null && id.length > 1) {
                                            ToolkitDev.writeMcu(227, 2, 110, (byte) id[0], (byte) id[1]);
                                            return;
                                        }
                                        return;
                                    case 106:
                                        if (id != null && id.length > 1) {
                                            ToolkitDev.writeMcu(227, 2, 111, (byte) id[0], (byte) id[1]);
                                            return;
                                        }
                                        return;
                                    case 107:
                                        if (id != null && id.length > 1) {
                                            ToolkitDev.writeMcu(227, 2, 61, (byte) id[0], (byte) id[1]);
                                            return;
                                        }
                                        return;
                                    case 108:
                                        if (id != null && id.length > 0) {
                                            ToolkitDev.writeMcu(227, 2, 75, 4, (byte) id[0]);
                                            return;
                                        }
                                        return;
                                    default:
                                        switch (command) {
                                            case 110:
                                                if (id != null && id.length > 1) {
                                                    ToolkitDev.writeMcu(227, 2, -14, (byte) id[0], id[1]);
                                                    return;
                                                }
                                                return;
                                            case 111:
                                                if (id != null && id.length > 1) {
                                                    ToolkitDev.writeMcu(227, 2, -84, (byte) id[0], id[1]);
                                                    return;
                                                }
                                                return;
                                            case 112:
                                                ToolkitDev.writeMcu(227, 2, -102, (byte) id[0], id[1]);
                                                return;
                                            default:
                                                switch (command) {
                                                    case 255:
                                                        if (id != null && id.length > 1) {
                                                            // Sent both as a direct frame, where sendFrame fills
                                                            // the last slot with the checksum, and as an MCU
                                                            // write with the same values.
                                                            sendFrame(new byte[]{90, -91, 2, 61, (byte) id[0], (byte) id[1], 0});
                                                            ToolkitDev.writeMcu(227, 2, 61, (byte) id[0], (byte) id[1]);
                                                            return;
                                                        }
                                                        return;
                                                    case 1003:
                                                        ToolkitDev.writeMcu(227, 2, 242, 15, 1);
                                                        return;
                                                    case 1005:
                                                        if (id != null && id.length > 0) {
                                                            // Moves the value into 1..3: 0 becomes 1, 1 becomes
                                                            // 2, 2 becomes 3 and 3 stays. For example, 7 is
                                                            // clamped to 3, and -4 becomes -3 and is then
                                                            // clamped to 1.
                                                            if (id[0] <= 2) {
                                                                id[0] = id[0] + 1;
                                                            }
                                                            if (id[0] < 1) {
                                                                id[0] = 1;
                                                            } else if (id[0] > 3) {
                                                                id[0] = 3;
                                                            }
                                                            setLevel(id[0]);
                                                            return;
                                                        }
                                                        return;
                                                    case 1029:
                                                        // scale the touch point to the 1560x1900 panel of the 360 camera
                                                        if (!hasValues(id, 3)) {
                                                            return;
                                                        }
                                                        // Integer division truncates; for example, id[1] =
                                                        // 512 on a 1024-wide screen gives x = 780. Each
                                                        // coordinate is sent as high byte then low byte, and
                                                        // only id[0] == 0 sends.
                                                        int x = (id[1] * 1560) / ObjApp.getWidth();
                                                        int y = (id[2] * 1900) / ObjApp.getHeight();
                                                        ObjApp.getMsgView().log(LogType.CANBUS, "C_CMD_360_TOUCH X = " + id[1] + "y = " + id[2] + "..." + id[0]);
                                                        if (id[0] == 0) {
                                                            ToolkitDev.writeMcu(227, 6, 44, 1, x >> 8, x & 255, y >> 8, y & 255, 0);
                                                            return;
                                                        }
                                                        return;
                                                    default:
                                                        return;
                                                }
                                        }
                                }
                        }
                }
        }
    }

    @Override
    public ModuleObject queryState(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Appends each chunk to buffer and extracts every complete frame. A frame split across chunks
     * is finished on a later call through packetEnd, and unconsumed bytes are moved to offset 0 at
     * the end.
     */
    @Override
    public void onReceive(byte[] data) {
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        // Null and empty chunks are logged only if non-null and otherwise ignored.
        if (data == null || data.length <= 0) {
            return;
        }
        // If the chunk does not fit, all buffered bytes, including a pending frame, are dropped
        // and the chunk starts a fresh buffer. A single chunk must itself be at most 1024 bytes
        // for the copy below.
        if (this.bufferLen + data.length > 1024) {
            this.bufferLen = 0;
            this.readPos = 0;
            this.packetEnd = 0;
        }
        System.arraycopy(data, 0, this.buffer, this.bufferLen, data.length);
        this.bufferLen += data.length;
        // a frame left incomplete by the previous chunk starts at offset 0
        if (this.packetEnd != 0) {
            // The checksum sits at index packetEnd, so it exists only once bufferLen exceeds
            // packetEnd. Until then the bytes just accumulate.
            if (this.packetEnd >= this.bufferLen) {
                return;
            }
            // Worked example: length 2, command 61 and data 5, 1 sum to 69, so 68 is expected at
            // index 6.
            int checksum = this.buffer[2];
            for (int i = 3; i < this.packetEnd; i++) {
                checksum = (byte) (checksum + this.buffer[i]);
            }
            checksum--;
            byte[] bArr = this.buffer;
            if (((byte) (checksum & 255)) == bArr[this.packetEnd]) {
                parseFrame(bArr, 2, bArr[2] & 255);
                // After a good frame, scanning resumes just past its checksum. After a bad one it
                // resumes at offset 2, past the two header bytes, so a new header is searched
                // inside the rejected bytes.
                this.readPos = this.packetEnd + 1;
            } else {
                this.readPos = 2;
            }
            this.packetEnd = 0;
        }
        // frames are 0x5A 0xA5, length, payload, then the sum from the length byte on minus one
        int limit = this.bufferLen - 3;
        // limit keeps start at least three bytes before the end, so the two header bytes and the
        // length byte can always be read.
        int start;
        while (true) {
            start = this.readPos;
            if (start >= limit) {
                break;
            }
            byte[] bArr2 = this.buffer;
            if (bArr2[start] == 90 && bArr2[start + 1] == -91) {
                if (this.packetEnd <= 512) {
                    // end is the checksum index: two header bytes, the length byte, the command
                    // byte, then as many data bytes as the length says. For example, length 2 at
                    // start 10 puts the checksum at 16.
                    int end = (bArr2[start + 2] & 255) + start + 4;
                    this.packetEnd = end;
                    if (end >= this.bufferLen) {
                        // Incomplete frame: its checksum offset is stored relative to start, and
                        // scanning stops. The compaction below moves the frame to offset 0, where
                        // the pending branch finishes it on a later call.
                        this.packetEnd = end - start;
                        break;
                    }
                    int checksum2 = bArr2[start + 2];
                    for (int i5 = start + 3; i5 < this.packetEnd; i5++) {
                        checksum2 = (byte) (checksum2 + this.buffer[i5]);
                    }
                    checksum2--;
                    byte[] bArr3 = this.buffer;
                    if (((byte) (checksum2 & 255)) == bArr3[this.packetEnd]) {
                        int frameStart = this.readPos;
                        // parseFrame receives the index of the length byte, so data[pos+1] is the
                        // command.
                        parseFrame(bArr3, frameStart + 2, bArr3[frameStart + 2] & 255);
                        // Set to the checksum index; the increment at the bottom of the loop then
                        // steps past it.
                        this.readPos = this.packetEnd;
                    } else {
                        // Combined with the bottom increment, a bad frame advances two bytes, past
                        // its header only.
                        this.readPos++;
                    }
                    this.packetEnd = 0;
                } else {
                    this.packetEnd = 0;
                }
            }
            this.readPos++;
        }
        // start is where scanning stopped: either an incomplete frame's header or the last
        // unscanned bytes. Everything before it is dropped and the rest is shifted to offset 0.
        if (start != 0) {
            this.bufferLen -= start;
            if (this.bufferLen != 0) {
                byte[] bArr4 = this.buffer;
                System.arraycopy(bArr4, start, bArr4, 0, this.bufferLen);
            }
            this.readPos = 0;
        }
    }

    /**
     * pos is the length byte, pos+1 the command, and fields begin at pos+2. The command is
     * compared as a signed byte, so -92 is 0xA4 and -24 is 0xE8. Parameter ids and bit positions
     * per command must match whatever reads those ids.
     */
    @Override
    public void parseFrame(byte[] data, int pos, int length) {
        if (data == null || pos < 0) {
            return;
        }
        // fields read past the end of the array are taken as zero
        if (pos + 19 > data.length) {
            data = Arrays.copyOf(data, pos + 19);
        }
        switch (data[pos + 1]) {
            case -92:
                CanbusFactory.sendParam(175, data[pos + 2] & 15);
                CanbusFactory.sendParam(179, (data[pos + 3] >> 6) & 1);
                // Little-endian 16-bit value, with byte 6 high and byte 5 low; bytes 0x34 then
                // 0x12 give 0x1234 = 4660. Parameter 176 is big-endian instead, with byte 9 high.
                CanbusFactory.sendParam(177, ((data[pos + 6] << 8) & 65280) | (data[pos + 5] & 255));
                CanbusFactory.sendParam(178, ((data[pos + 8] << 8) & 65280) | (data[pos + 7] & 255));
                CanbusFactory.sendParam(176, ((data[pos + 9] << 8) & 65280) | (data[pos + 10] & 255));
                CanbusFactory.sendParam(180, data[pos + 11] & 255);
                CanbusFactory.sendParam(181, data[pos + 12] & 255);
                break;
            case -90:
                CanbusFactory.sendParam(200, data[pos + 2] & 255);
                CanbusFactory.sendParam(201, data[pos + 3] & 255);
                CanbusFactory.sendParam(202, data[pos + 4] & 255);
                CanbusFactory.sendParam(203, data[pos + 5] & 255);
                CanbusFactory.sendParam(204, data[pos + 6] & 255);
                CanbusFactory.sendParam(205, data[pos + 7] & 255);
                // A few ids go through sendParams with a one-element array and the rest through
                // sendParam. Each id keeps the call it already uses.
                CanbusFactory.sendParams(206, new int[]{(data[pos + 8] >> 4) & 15});
                CanbusFactory.sendParam(152, (data[pos + 8] >> 1) & 3);
                CanbusFactory.sendParam(153, data[pos + 8] & 1);
                break;
            case -32:
                handleCommand(data[pos + 2] & 255);
                break;
            case -24: {
                CanbusFactory.sendParams(119, new int[]{(data[pos + 2] >> 5) & 1});
                CanbusFactory.sendParam(209, (data[pos + 2] >> 4) & 1);
                CanbusFactory.sendParam(210, (data[pos + 2] >> 2) & 3);
                CanbusFactory.sendParam(211, (data[pos + 2] >> 0) & 3);
                CanbusFactory.sendParams(154, new int[]{data[pos + 5] & 1});
                CanbusFactory.sendParam(155, (data[pos + 5] >> 2) & 3);
                CanbusFactory.sendParam(156, data[pos + 7] & 255);
                CanbusFactory.sendParams(173, new int[]{(data[pos + 8] >> 5) & 1});
                CanbusFactory.sendParam(174, (data[pos + 8] >> 4) & 1);
                CanbusFactory.sendParam(166, (data[pos + 8] >> 3) & 1);
                CanbusFactory.sendParam(167, (data[pos + 8] >> 2) & 1);
                CanbusFactory.sendParam(168, (data[pos + 8] >> 1) & 1);
                CanbusFactory.sendParam(169, (data[pos + 8] >> 0) & 1);
                // Byte 3 is sent minus one, so 0 arrives as -1.
                CanbusFactory.sendParam(1013, (data[pos + 3] & 255) - 1);
                // Byte 6 equal to 1 gives mode 1, and any other new value gives 0.
                if (this.lastMode != data[pos + 6]) {
                    this.lastMode = data[pos + 6];
                    if (this.lastMode == 1) {
                        setPanelMode(1);
                    } else {
                        setPanelMode(0);
                    }
                }
                int status = data[pos + 4] & 1;
                int mode = DataBt.sPhoneState;
                // Phone states 4 and 5 end handling here, after the parameters above were already
                // sent, so the camera is left as it is.
                if (mode == 4 || mode == 5) {
                    return;
                }
                // The camera changes only when sHostBackcar is 0 and the camera app's top state
                // differs from the request, so repeated frames do not relaunch it.
                if (DataMain.sHostBackcar == 0) {
                    if (status != 0) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.showRightCamera();
                        }
                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.hideRightCamera();
                    }
                }
                break;
            }
            case -16:
                if (length >= 2 && pos + length <= data.length) {
                    // The text covers the bytes after the command, up to the frame length, decoded
                    // with the platform default charset.
                    CanbusFactory.setDisplayName(new String(data, pos + 2, length - 2));
                }
                break;
            case 26:
                CommandPackets.applyLightStates((data[pos + 4] >> 0) & 1, (data[pos + 4] >> 1) & 1, (data[pos + 4] >> 2) & 1);
                break;
            case 31:
                // Bit 7 of byte 2 is masked off.
                CanbusFactory.sendParam(207, data[pos + 2] & 127);
                CanbusFactory.sendParam(208, data[pos + 3] & 255);
                break;
            case 33:
                if (CanBusState.isEnabled()) {
                    // Bit 7 is forced on, so only keyMap entries of 128 and above can match here.
                    // For example, byte 0x45 becomes 197 and maps to key 7.
                    this.lastKey = data[pos + 2] & 255 | 128;
                    byte keyState = data[pos + 3];
                    int idx = 0;
                    while (idx < this.keyMap.length) {
                        if (this.lastKey == this.keyMap[idx][0]) {
                            if (this.lastKey != 0) {
                                this.keyCodeAlt = idx;
                            }
                            break;
                        }
                        idx++;
                    }
                    // A nonzero state is a press: the mapped key goes down when a match exists.
                    // Zero is a release: the key remembered in keyCodeAlt goes up, and keyCodeAlt
                    // is cleared to 255.
                    if ((keyState & 255) != 0) {
                        if (idx < this.keyMap.length) {
                            CanbusKeys.sendKey(this.keyMap[idx][1], 0);
                        }
                        return;
                    }
                    if (this.keyCodeAlt < this.keyMap.length && this.keyCodeAlt != 255) {
                        CanbusKeys.sendKey(this.keyMap[this.keyCodeAlt][1], 1);
                    }
                    this.keyCodeAlt = 255;
                    return;
                }
                break;
            case 65:
                if (CanBusState.isEnabled()) {
                    // Bytes 2 to 5 feed the RL, RML, RMR and RR radar outputs through
                    // CarGetRadarDistance.
                    HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance(data[pos + 2] & 255));
                    HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance(data[pos + 3] & 255));
                    HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance(data[pos + 4] & 255));
                    HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance(data[pos + 5] & 255));
                    int rear1 = data[pos + 6] & 255;
                    int rear2 = data[pos + 7] & 255;
                    int rear3 = data[pos + 8] & 255;
                    int rear4 = data[pos + 9] & 255;
                    // Bytes 6 to 9, all zero, hide the radar. Otherwise, a change from the values
                    // kept in CommandPackets while sHostBackcar is 0 shows it, sets radarnum to 4
                    // and schedules the countdown. The new values are stored only after the
                    // comparison.
                    if (rear1 == 0 && rear2 == 0 && rear3 == 0 && rear4 == 0) {
                        HandlerMain.radar(0);
                    } else if (!(CommandPackets.RadarFl == rear1 && CommandPackets.RadarFml == rear2 && CommandPackets.RadarFmr == rear3 && CommandPackets.RadarFr == rear4) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.schedule(CommandPackets.countdownTask);
                    }
                    CommandPackets.RadarFl = rear1;
                    CommandPackets.RadarFml = rear2;
                    CommandPackets.RadarFmr = rear3;
                    CommandPackets.RadarFr = rear4;
                    HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistance(data[pos + 6] & 255));
                    HandlerMain.radarFml(TypeWC2_Data.CarGetRadarDistance(data[pos + 7] & 255));
                    HandlerMain.radarFmr(TypeWC2_Data.CarGetRadarDistance(data[pos + 8] & 255));
                    HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistance(data[pos + 9] & 255));
                }
                break;
            case 117:
                CanbusFactory.sendParams(150, new int[]{(data[pos + 3] >> 0) & 1});
                CanbusFactory.sendParam(151, (data[pos + 3] >> 1) & 1);
                CanbusFactory.sendParam(198, (data[pos + 3] >> 3) & 1);
                CanbusFactory.sendParam(199, (data[pos + 3] >> 2) & 1);
                break;
            case 17: {
                byte key = data[pos + 4];
                byte keyState = data[pos + 5];
                // key 12 held: send key 15 once, the timeout task clears the hold
                if (key == 12) {
                    // A press while toggle is 0 sends key 15 down and up once and starts
                    // timeoutTask. Further presses while toggle is nonzero send nothing, and a
                    // release stops the task and rearms.
                    if (keyState == 1) {
                        byte count = this.toggle;
                        if (count == 0) {
                            this.toggle = (byte) (count + 1);
                            CanbusKeys.sendKey(15, 0);
                            CanbusKeys.sendKey(15, 1);
                            CanbusKeys.post(this.timeoutTask);
                        }
                    } else if (keyState == 0) {
                        CanbusKeys.remove(this.timeoutTask);
                        this.toggle = 0;
                    }
                }
                // The same frame also goes through the normal key mapping below, so key 12 is
                // looked up in keyMap as well.
                if (CanBusState.isEnabled()) {
                    byte pressedKey = data[pos + 4];
                    byte pressedState = data[pos + 5];
                    this.lastKey = pressedKey & 255;
                    int idx = 0;
                    while (idx < this.keyMap.length) {
                        if (this.lastKey == this.keyMap[idx][0]) {
                            if (this.lastKey != 0) {
                                this.keyCodeAlt = idx;
                            }
                            break;
                        }
                        idx++;
                    }
                    if (this.lastKey == 6) {
                        if ((pressedState & 255) == 1) {
                            // Key 6 press, when ZLink is not in use and sys.carlink.type is not
                            // above 0: phone states 3 to 5 send key 26, and other states send key
                            // 6. Otherwise the key goes to KeyEventManager. A key 6 release sends
                            // nothing.
                            if (!ZLink.getInstance().isUsing() && Utils.getPropForInt("sys.carlink.type", 0) <= 0) {
                                int phoneState = DataBt.sPhoneState;
                                if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                    CanbusKeys.sendKey(6, 0);
                                    CanbusKeys.sendKey(6, 1);
                                } else {
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                }
                            } else {
                                KeyEventManager.getInstance().disphandleEvent(6);
                            }
                        }
                    } else if (this.lastKey == 10) {
                        // Key 10 press picks its output by lockState: states 39, 76 and 79 send
                        // 12, state 61 sends 63, and all others send 5.
                        if ((pressedState & 255) == 1) {
                            int type = CanBusState.lockState;
                            if (type == 39 || type == 76 || type == 79) {
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            } else if (type == 61) {
                                CanbusKeys.sendKey(63, 0);
                                CanbusKeys.sendKey(63, 1);
                            } else {
                                CanbusKeys.sendKey(5, 0);
                                CanbusKeys.sendKey(5, 1);
                            }
                        }
                    } else if ((pressedState & 255) != 0) {
                        if (idx < this.keyMap.length) {
                            CanbusKeys.sendKey(this.keyMap[idx][1], 0);
                        }
                    } else {
                        if (this.keyCodeAlt < this.keyMap.length && this.keyCodeAlt != 255) {
                            CanbusKeys.sendKey(this.keyMap[this.keyCodeAlt][1], 1);
                        }
                        this.keyCodeAlt = 255;
                    }
                    // Runs on every enabled key frame, using bytes 9 and 8, with true and 5200
                    // passed through.
                    CanbusFactory.handleKnobKey(data[pos + 9] & 255, data[pos + 8] & 255, true, 5200);
                }
                break;
            }
            case 18: {
                byte status = data[pos + 4];
                // reverseFlag swaps bits 7 and 6 between parameters 1 and 2. The remaining bits
                // always map the same way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (status >> 7) & 1);
                    CanbusFactory.sendParam(2, (status >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (status >> 6) & 1);
                    CanbusFactory.sendParam(2, (status >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (status >> 5) & 1);
                CanbusFactory.sendParam(4, (status >> 4) & 1);
                CanbusFactory.sendParam(5, (status >> 3) & 1);
                CanbusFactory.sendParam(0, (status >> 2) & 1);
                break;
            }
            case 22: {
                CanbusFactory.sendParam(98, data[pos + 2] & 255);
                // Big-endian 16-bit values. Parameter 102 is 24-bit from bytes 9 to 11, so 0x01
                // 0x02 0x03 gives 66051.
                CanbusFactory.sendParam(99, ((data[pos + 3] & 255) << 8) | (data[pos + 4] & 255));
                CanbusFactory.sendParam(100, ((data[pos + 5] & 255) << 8) | (data[pos + 6] & 255));
                CanbusFactory.sendParam(101, ((data[pos + 7] & 255) << 8) | (data[pos + 8] & 255));
                CanbusFactory.sendParam(102, ((data[pos + 9] & 255) << 16) | ((data[pos + 10] & 255) << 8) | (data[pos + 11] & 255));
                CanbusFactory.sendParam(103, ((data[pos + 12] & 255) << 8) | (data[pos + 13] & 255));
                // Two-bit fields at bits 0-1, 2-3 and 4-5, and single bits at 6 and 7.
                byte flags = data[pos + 14];
                CanbusFactory.sendParam(104, flags & 3 & 255);
                CanbusFactory.sendParam(105, (flags >> 2) & 3 & 255);
                CanbusFactory.sendParam(106, (flags >> 4) & 3 & 255);
                CanbusFactory.sendParam(107, (flags >> 6) & 1 & 255);
                CanbusFactory.sendParam(108, (flags >> 7) & 1 & 255);
                int index = data[pos + 15] & 255;
                // The & 255 already keeps index non-negative, so only the upper clamp to 10 takes
                // effect.
                int clamped = index < 0 ? 0 : index > 10 ? 10 : index;
                CanbusFactory.sendParam(109, this.valueTable[clamped]);
                CanbusFactory.sendParam(164, data[pos + 17] & 255);
                CanbusFactory.sendParam(165, data[pos + 18] & 255);
                break;
            }
            case 23:
                // Alternating 24-bit and 16-bit big-endian values, three of each.
                CanbusFactory.sendParam(110, ((data[pos + 2] & 255) << 16) | ((data[pos + 3] & 255) << 8) | (data[pos + 4] & 255));
                CanbusFactory.sendParam(111, ((data[pos + 5] & 255) << 8) | (data[pos + 6] & 255));
                CanbusFactory.sendParam(112, ((data[pos + 7] & 255) << 16) | ((data[pos + 8] & 255) << 8) | (data[pos + 9] & 255));
                CanbusFactory.sendParam(113, ((data[pos + 10] & 255) << 8) | (data[pos + 11] & 255));
                CanbusFactory.sendParam(114, ((data[pos + 12] & 255) << 16) | ((data[pos + 13] & 255) << 8) | (data[pos + 14] & 255));
                CanbusFactory.sendParam(115, ((data[pos + 15] & 255) << 8) | (data[pos + 16] & 255));
                break;
            case 49: {
                byte status = data[pos + 2];
                byte status1 = data[pos + 3];
                byte status2 = data[pos + 4];
                byte status3 = data[pos + 5];
                CanbusFactory.sendParam(37, (status >> 7) & 1);
                CanbusFactory.sendParam(10, (status >> 6) & 1);
                CanbusFactory.sendParam(53, (status >> 5) & 1);
                CanbusFactory.sendParam(13, (status >> 3) & 1);
                CanbusFactory.sendParam(62, (status >> 2) & 1);
                CanbusFactory.sendParam(11, (status >> 0) & 1);
                CanbusFactory.sendParam(75, (status1 >> 6) & 1);
                CanbusFactory.sendParam(80, (status1 >> 5) & 1);
                // Bit 4 of byte 3 is sent as 0 or 1.
                CanbusFactory.sendParam(12, ((status1 >> 4) & 1) == 0 ? 0 : 1);
                CanbusFactory.sendParam(32, (status1 >> 2) & 3);
                CanbusFactory.sendParam(31, status1 & 3);
                CanbusFactory.sendParam(43, (status2 >> 7) & 1);
                CanbusFactory.sendParam(67, (status2 >> 6) & 1);
                CanbusFactory.sendParam(16, (status2 >> 5) & 1);
                CanbusFactory.sendParam(65, (status2 >> 4) & 1);
                CanbusFactory.sendParam(30, (status2 >> 2) & 3);
                CanbusFactory.sendParam(29, status2 & 3);
                // each nibble is a mode code that maps to three on/off flags
                byte lowMode = (byte) (data[pos + 6] & 15);
                int lowFirst = 0;
                int lowSecond = 0;
                int lowThird = 0;
                // Mode 3 sets the third flag, 4 the first and third, 5 the second and third, 6 the
                // second, 7 the first and second, and 10 all three. Any other code clears all
                // three, and the raw code is still sent as parameter 77.
                switch (lowMode) {
                    case 3:
                        lowThird = 1;
                        break;
                    case 4:
                        lowFirst = 1;
                        lowThird = 1;
                        break;
                    case 5:
                        lowSecond = 1;
                        lowThird = 1;
                        break;
                    case 6:
                        lowSecond = 1;
                        break;
                    case 7:
                        lowFirst = 1;
                        lowSecond = 1;
                        break;
                    case 10:
                        lowFirst = 1;
                        lowSecond = 1;
                        lowThird = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(18, lowFirst);
                CanbusFactory.sendParam(19, lowSecond);
                CanbusFactory.sendParam(20, lowThird);
                CanbusFactory.sendParam(77, lowMode);
                byte highMode = (byte) ((data[pos + 6] >> 4) & 15);
                int highFirst = 0;
                int highSecond = 0;
                int highThird = 0;
                // Same mapping for the high nibble, sent as parameters 22 to 24 and 87. For
                // example, byte 0x74 gives high mode 7 (first and second) and low mode 4 (first
                // and third).
                switch (highMode) {
                    case 3:
                        highThird = 1;
                        break;
                    case 4:
                        highFirst = 1;
                        highThird = 1;
                        break;
                    case 5:
                        highSecond = 1;
                        highThird = 1;
                        break;
                    case 6:
                        highSecond = 1;
                        break;
                    case 7:
                        highFirst = 1;
                        highSecond = 1;
                        break;
                    case 10:
                        highFirst = 1;
                        highSecond = 1;
                        highThird = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(22, highFirst);
                CanbusFactory.sendParam(23, highSecond);
                CanbusFactory.sendParam(24, highThird);
                CanbusFactory.sendParam(87, highMode);
                int speed = data[pos + 7] & 255;
                // Byte 7 is capped at 7.
                CanbusFactory.sendParam(21, speed > 7 ? 7 : speed);
                // Only a 0-to-1 change of byte 5 acts. lastStatus follows every change, so a value
                // held at 1 acts once.
                if (this.lastStatus != status3) {
                    if (this.lastStatus == 0 && status3 == 1) {
                        int type = CanBusState.lockState;
                        // States 46 and 112 use the second air activity, and all other states the
                        // first. If the target is already on top, key 6 down and up is sent
                        // instead.
                        if (type != 46 && type != 112) {
                            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.honda.ActivityAirControl")) {
                                launchAirControl();
                            } else {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        } else if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                            launchPradoAir();
                        } else {
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                        }
                    }
                    this.lastStatus = status3;
                }
                // When this boolean system property is true, bytes 8 and 9 swap between parameters
                // 27 and 28. Raw -2 and -1 (0xFE and 0xFF) are sent as -2 and -3, and any other
                // value is multiplied by 5, so 44 becomes 220.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    switch (data[pos + 9]) {
                        case -2:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case -1:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(27, (data[pos + 9] & 255) * 5);
                            break;
                    }
                    switch (data[pos + 8]) {
                        case -2:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        case -1:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(28, (data[pos + 8] & 255) * 5);
                            break;
                    }
                } else {
                    switch (data[pos + 8]) {
                        case -2:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case -1:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(27, (data[pos + 8] & 255) * 5);
                            break;
                    }
                    switch (data[pos + 9]) {
                        case -2:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        case -1:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(28, (data[pos + 9] & 255) * 5);
                            break;
                    }
                }
                CanbusFactory.sendParam(44, data[pos + 10] & 255);
                // Byte 11 equal to 1 sets only 47, 2 sets 48 and 46, 3 sets all three, and any
                // other value clears them.
                switch (data[pos + 11]) {
                    case 1:
                        CanbusFactory.sendParam(48, 0);
                        CanbusFactory.sendParam(46, 0);
                        CanbusFactory.sendParam(47, 1);
                        break;
                    case 2:
                        CanbusFactory.sendParam(48, 1);
                        CanbusFactory.sendParam(46, 1);
                        CanbusFactory.sendParam(47, 0);
                        break;
                    case 3:
                        CanbusFactory.sendParam(48, 1);
                        CanbusFactory.sendParam(46, 1);
                        CanbusFactory.sendParam(47, 1);
                        break;
                    default:
                        CanbusFactory.sendParam(48, 0);
                        CanbusFactory.sendParam(46, 0);
                        CanbusFactory.sendParam(47, 0);
                        break;
                }
                // Byte 12 uses the same rule: -2 and -1 become -2 and -3, and other values are
                // multiplied by 5.
                switch (data[pos + 12]) {
                    case -2:
                        CanbusFactory.sendParam(40, -2);
                        break;
                    case -1:
                        CanbusFactory.sendParam(40, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(40, (data[pos + 12] & 255) * 5);
                        break;
                }
                break;
            }
            case 50: {
                // Big-endian value from bytes 4 and 5, sent under both 145 and 1032. Parameter 144
                // comes from bytes 6 (high) and 7 (low).
                int value = ((data[pos + 4] << 8) & 65280) | (data[pos + 5] & 255);
                CanbusFactory.sendParams(145, new int[]{value});
                CanbusFactory.sendParam(1032, ((data[pos + 4] << 8) & 65280) | (data[pos + 5] & 255));
                CanbusFactory.sendParams(144, new int[]{(data[pos + 7] & 255) | ((data[pos + 6] << 8) & 65280)});
                break;
            }
            case 100:
                CanbusFactory.sendParams(188, new int[]{(data[pos + 2] >> 6) & 1});
                CanbusFactory.sendParam(170, (data[pos + 2] >> 5) & 1);
                CanbusFactory.sendParam(171, (data[pos + 2] >> 4) & 1);
                CanbusFactory.sendParam(172, (data[pos + 2] >> 0) & 15);
                CanbusFactory.sendParams(189, new int[]{(data[pos + 3] >> 2) & 1});
                CanbusFactory.sendParam(190, (data[pos + 3] >> 1) & 1);
                CanbusFactory.sendParam(191, (data[pos + 3] >> 0) & 1);
                CanbusFactory.sendParams(159, new int[]{(data[pos + 4] >> 1) & 1});
                CanbusFactory.sendParam(160, (data[pos + 4] >> 0) & 1);
                CanbusFactory.sendParams(192, new int[]{(data[pos + 5] >> 7) & 1});
                CanbusFactory.sendParam(193, (data[pos + 5] >> 6) & 1);
                CanbusFactory.sendParam(194, (data[pos + 5] >> 4) & 3);
                CanbusFactory.sendParam(195, (data[pos + 5] >> 2) & 3);
                CanbusFactory.sendParams(196, new int[]{(data[pos + 6] >> 4) & 15});
                CanbusFactory.sendParam(197, (data[pos + 6] >> 3) & 1);
                CanbusFactory.sendParam(213, (data[pos + 6] >> 2) & 1);
                break;
            case 101:
                CanbusFactory.sendParams(184, new int[]{(data[pos + 2] >> 1) & 1});
                CanbusFactory.sendParam(185, (data[pos + 2] >> 0) & 1);
                CanbusFactory.sendParams(147, new int[]{(data[pos + 3] >> 6) & 3});
                CanbusFactory.sendParam(148, (data[pos + 3] >> 4) & 3);
                CanbusFactory.sendParam(129, (data[pos + 3] >> 3) & 1);
                CanbusFactory.sendParam(130, (data[pos + 3] >> 1) & 3);
                CanbusFactory.sendParam(131, (data[pos + 3] >> 0) & 1);
                break;
            case 102:
                CanbusFactory.sendParams(183, new int[]{(data[pos + 3] >> 4) & 1});
                CanbusFactory.sendParam(125, (data[pos + 3] >> 3) & 1);
                CanbusFactory.sendParam(126, (data[pos + 3] >> 2) & 1);
                CanbusFactory.sendParam(127, (data[pos + 3] >> 1) & 1);
                CanbusFactory.sendParam(128, (data[pos + 3] >> 0) & 1);
                break;
            case 103:
                CanbusFactory.sendParams(120, new int[]{(data[pos + 2] >> 3) & 1});
                CanbusFactory.sendParam(121, data[pos + 2] & 7);
                CanbusFactory.sendParams(182, new int[]{(data[pos + 3] >> 7) & 1});
                CanbusFactory.sendParam(122, 7 & (data[pos + 3] >> 4));
                CanbusFactory.sendParam(123, (data[pos + 3] >> 2) & 3);
                CanbusFactory.sendParam(124, data[pos + 3] & 3);
                break;
            case 104:
                CanbusFactory.sendParams(158, new int[]{(data[pos + 3] >> 6) & 3});
                CanbusFactory.sendParam(132, (data[pos + 3] >> 4) & 3);
                CanbusFactory.sendParam(133, (data[pos + 3] >> 3) & 1);
                CanbusFactory.sendParam(134, (data[pos + 3] >> 2) & 1);
                CanbusFactory.sendParam(135, (data[pos + 3] >> 0) & 3);
                CanbusFactory.sendParams(186, new int[]{(data[pos + 2] >> 5) & 1});
                CanbusFactory.sendParam(187, (data[pos + 2] >> 4) & 1);
                CanbusFactory.sendParam(162, 7 & (data[pos + 2] >> 1));
                CanbusFactory.sendParam(157, (data[pos + 2] >> 0) & 1);
                break;
            case 105:
                CanbusFactory.sendParams(161, new int[]{(data[pos + 2] >> 7) & 1});
                CanbusFactory.sendParam(149, (data[pos + 2] >> 6) & 1);
                CanbusFactory.sendParam(136, (data[pos + 2] >> 5) & 1);
                CanbusFactory.sendParam(137, (data[pos + 2] >> 4) & 1);
                CanbusFactory.sendParam(138, (data[pos + 2] >> 3) & 1);
                CanbusFactory.sendParam(139, (data[pos + 2] >> 2) & 1);
                CanbusFactory.sendParam(140, (data[pos + 2] >> 0) & 3);
                CanbusFactory.sendParams(163, new int[]{(data[pos + 3] >> 7) & 1});
                CanbusFactory.sendParam(141, (data[pos + 3] >> 5) & 3);
                CanbusFactory.sendParam(142, (data[pos + 3] >> 3) & 3);
                CanbusFactory.sendParam(143, (data[pos + 3] >> 0) & 7);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a 35-int frame: 227, 32, type, up to 30 UTF-8 bytes, then 0. For example, "Hi" gives
     * 227, 32, type, 72, 105, 0, with the rest left 0. Bytes are copied signed, so values above
     * 127 go in as negative ints. Null text sends nothing.
     */
    public final void writeUtf8Text(byte type, String text) throws UnsupportedEncodingException {
        int maxLen;
        if (text == null) {
            return;
        }
        byte[] src = text.getBytes("UTF-8");
        int[] tmp = new int[35];
        tmp[0] = 227;
        tmp[1] = 32;
        tmp[2] = type;
        if (src.length > 30) {
            maxLen = 30;
        } else {
            maxLen = src.length;
        }
        for (int j = 0; j < maxLen; j++) {
            tmp[j + 3] = src[j];
        }
        tmp[maxLen + 3] = 0;
        ToolkitDev.writeMcu(tmp);
    }

    /**
     * Same frame as writeUtf8Text, but GBK-encoded. getBytes throws UnsupportedEncodingException
     * if the platform lacks that charset, and updateTask catches it.
     */
    public final void writeGbkText(byte type, String text) throws UnsupportedEncodingException {
        int maxLen;
        if (text == null) {
            return;
        }
        byte[] src = text.getBytes("GBK");
        int[] tmp = new int[35];
        tmp[0] = 227;
        tmp[1] = 32;
        tmp[2] = type;
        if (src.length > 30) {
            maxLen = 30;
        } else {
            maxLen = src.length;
        }
        for (int j = 0; j < maxLen; j++) {
            tmp[j + 3] = src[j];
        }
        tmp[maxLen + 3] = 0;
        ToolkitDev.writeMcu(tmp);
    }

    /**
     * Null text becomes empty, which sends only the header followed by zeros. Each character
     * becomes the high byte then the low byte of its code point, so "AB" gives 0, 65, 0, 66. No
     * terminator is written; unused slots stay 0.
     */
    public final void writeWideText(byte type, String text) {
        if (text == null) {
            text = "";
        }
        int[] tmp = new int[35];
        // The encoded byte length serves only as an upper cap on the character count.
        byte[] src = text.getBytes();
        tmp[0] = 227;
        tmp[1] = 32;
        tmp[2] = type;
        int maxLen = src.length > 32 ? 32 : src.length;
        // two bytes per character: stay inside the string and the frame
        maxLen = Math.min(maxLen, Math.min(text.length(), (tmp.length - 3) / 2));
        for (int j = 0; j < maxLen; j++) {
            int ch = text.codePointAt(j);
            tmp[(j * 2) + 3] = (ch >> 8) & 255;
            tmp[(j * 2) + 4] = ch & 255;
        }
        ToolkitDev.writeMcu(tmp);
    }

    /**
     * Records the level in level7 and writes it as the selector with -1 as the value. It saves to
     * preference key 1 only when the stored value differs, so repeated sends from pollTask do not
     * rewrite it.
     */
    public final void setLevel(int level) {
        level7 = level;
        ToolkitDev.writeMcu(227, 2, -14, (byte) level, -1);
        int useLev = this.prefs.get(1, 0);
        if (useLev != level7) {
            this.prefs.putDelay(1, level7);
        }
    }

    /**
     * Sends the code as value 1 and then value 0, first as two direct frames and then as two MCU
     * writes. onSwitchCommand calls it only when the current state differs from the wanted one.
     */
    public final void sendCommand(int status) {
        byte code = (byte) status;
        sendFrame(new byte[]{90, -91, 2, 61, code, 1, 0});
        sendFrame(new byte[]{90, -91, 2, 61, code, 0, 0});
        ToolkitDev.writeMcu(227, 2, 61, status, 1);
        ToolkitDev.writeMcu(227, 2, 61, status, 0);
    }

    /**
     * Fills the last byte with the byte-wise sum of every element, including the header and the
     * last slot itself, so that slot must hold 0 on entry. For {90, -91, 2, 61, 1, 1, 0} the sum
     * is 64. Arrays of two bytes or fewer are ignored.
     */
    public static void sendFrame(byte[] cmd) {
        if (cmd == null || cmd.length <= 2) {
            return;
        }
        int index = cmd.length - 1;
        byte sum = cmd[0];
        for (int i = 1; i <= index; i++) {
            sum = (byte) (sum + cmd[i]);
        }
        cmd[index] = (byte) (sum & 255);
        ToolkitDev.writeCanbusDirect(cmd);
    }

    /**
     * Maps a heading in degrees to a 45-degree sector code: about 0 or 360 gives 7, 45 gives 8, 90
     * gives 1, 135 gives 2, 180 gives 3, 225 gives 4, 270 gives 5 and 315 gives 6. The boundaries
     * 67.5, 112.5, 157.5, 202.5, 247.5 and 292.5 fall in the sectors for 90, 180 and 270 degrees.
     */
    public final int angleToDirection(int angle) {
        if (angle > 360) {
            angle %= 360;
        }
        // Negative angles wrap forward; for example, -90 becomes 270, which gives 5.
        if (angle < 0) {
            angle = 360 - Math.abs(angle % 360);
        }
        double angle2 = angle;
        if (angle2 <= 22.5d && angle >= 0) {
            return 7;
        }
        if (angle2 >= 337.5d && angle <= 360) {
            return 7;
        }
        if (angle2 > 22.5d && angle2 < 67.5d) {
            return 8;
        }
        if (angle2 >= 67.5d && angle2 <= 112.5d) {
            return 1;
        }
        if (angle2 > 112.5d && angle2 < 157.5d) {
            return 2;
        }
        if (angle2 >= 157.5d && angle2 <= 202.5d) {
            return 3;
        }
        if (angle2 > 202.5d && angle2 < 247.5d) {
            return 4;
        }
        if (angle2 >= 247.5d && angle2 <= 292.5d) {
            return 5;
        }
        // Angles strictly between 292.5 and 337.5 skip this test and get 6.
        if (angle2 <= 292.5d || angle2 >= 337.5d) {
            return 15;
        }
        return 6;
    }

    /**
     * Builds a 22-int guidance frame from the snapshot fields: both guidance flags, and the
     * segment and route distances each multiplied by 10 and split into four big-endian bytes. It
     * also carries the progress, the direction sector, the total time as hours and minutes, and
     * the icon. Called from onInit, NaviReceiver and refreshTask.
     */
    public final void sendNavInfo() {
        int navIncon = 9;
        int[] iArr = iconMap;
        int i = this.naviIcon;
        if (i >= 0 && i < iArr.length) {
            navIncon = iArr[i];
        }
        // Example: segRemainDis 1234 becomes 12340, sent as 0, 0, 48, 52.
        int remaindis = this.segRemainDis * 10;
        int allremaindis = this.routeRemainDis * 10;
        int[] buffer = new int[22];
        buffer[0] = 227;
        buffer[1] = 19;
        buffer[2] = 148;
        buffer[3] = this.guideOn;
        buffer[4] = this.guideFlag;
        buffer[5] = (remaindis >> 24) & 255;
        buffer[6] = (remaindis >> 16) & 255;
        buffer[7] = (remaindis >> 8) & 255;
        buffer[8] = remaindis & 255;
        buffer[9] = this.routeProgress;
        buffer[10] = (allremaindis >> 24) & 255;
        buffer[11] = (allremaindis >> 16) & 255;
        buffer[12] = (allremaindis >> 8) & 255;
        buffer[13] = allremaindis & 255;
        buffer[14] = angleToDirection(this.carDirection);
        buffer[15] = 0;
        buffer[16] = 0;
        // Seconds are split into whole hours and leftover minutes, dropping the remaining seconds;
        // 5400 gives 1 and 30.
        buffer[17] = this.routeAllTime / 3600;
        buffer[18] = (this.routeAllTime % 3600) / 60;
        buffer[19] = navIncon;
        buffer[20] = 0;
        buffer[21] = 0;
        ToolkitDev.writeMcu(buffer);
    }

    /**
     * Starts the first air-control activity unless the system property read here is true or the
     * activity is already on top. Flag 268435456 is FLAG_ACTIVITY_NEW_TASK, which a start from the
     * application context requires. Any exception is printed.
     */
    public final void launchAirControl() {
        try {
            if (!SystemProperties.getBoolean("persist.fyt.showduduair", false)
                    && !CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.honda.ActivityAirControl")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.honda.ActivityAirControl");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as launchAirControl, but for the second air activity class used by states 46 and 112.
     */
    public final void launchPradoAir() {
        try {
            if (!SystemProperties.getBoolean("persist.fyt.showduduair", false)
                    && !CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // No file of the tree holds this; written from its callers (byte 6 of frame 0xE8 on change; its
    // target is not shown).
    private static void setPanelMode(int mode) {
    }
}
