/*
 * Links the head unit to a CAN box. Outgoing frames are written with ToolkitDev.writeMcu, and
 * incoming frames reach parseFrame, which turns them into key codes, param updates, radar readings
 * and camera switching. onInit hooks timed and event-driven tasks and, for some lastSource values,
 * a NaviReceiver; its navigation broadcasts update the route fields that sendRouteIcon encodes.
 * onRelease removes the same hooks through the same task instances. onSwitchCommand, cmd and
 * register let the rest of the app read and toggle features, often checking CanBusState.slotValues
 * before sending. Key handling keeps state across frames in matchIndex, mode and suspended, so
 * frames must be parsed in the order they arrive.
 */
package module.canbus;

import module.radio.DataRadio;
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
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.canbus.analysis.Type1Xp1Data;
import app.DataApp;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import util.JumpPage;
import util.HandlerHelper;
import util.HandlerRemove;

/**
 * Module that links navigation broadcasts, steering and key frames, and climate and status frames
 * between the app and the CAN box. Every outgoing frame here starts with 227.
 */
public class CAR_0439_RZC_SWM extends BaseModule {
    // Codes sent to the CAN box for each navigation icon id
    public static int[] iconCodes = {0, 0, 2, 3, 4, 5, 0, 0, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 1};
    /**
     * Created and registered only for the five sources in the first onInit group. Otherwise it
     * stays null.
     */
    public NaviReceiver receiver;
    /**
     * Unsigned value of byte start + 2 of the latest frame 32. It is rewritten on every such frame
     * before the table search, and the key switch in parseFrame branches on it.
     */
    public int lastCommand = 0;
    // Pairs of {CAN key command, local key code}
    public int[][] commandTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 12}, new int[]{12, 24}, new int[]{129, 8}, new int[]{130, 7}, new int[]{131, 30}, new int[]{132, 31}, new int[]{133, 6}, new int[]{134, 5}, new int[]{135, 0}, new int[]{136, 34}, new int[]{137, 35}, new int[]{138, 32}, new int[]{139, 33}};
    /**
     * Index into commandTable of the last pressed key. It is set to 255 after a release, so a
     * second release sends nothing.
     */
    public int matchIndex = 255;
    /**
     * Set when frame 135 reports 2, so the next 0 only clears it and sends no key.
     */
    public boolean suspended = false;
    /**
     * Last raw signed mode byte from frame 135. A repeated equal value is ignored.
     */
    public int mode = 0;
    public int guideState = 0;
    /**
     * Written by frame 66. It picks the +8 or +4 offset for sendValues flag 1005.
     */
    public int guideType = 0;
    /**
     * Once a 125/8 frame has sent the steering angle, frame 41 angles are ignored. Nothing in this
     * class sets this back to false.
     */
    public boolean alertSent = false;
    /**
     * Notified from EventMain.configChannel after onInit. Each run passes the current
     * DataMain.navTrigger to sendModeCommand, so the CAN box gets 0 or 1 after every config
     * change.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_RZC_SWM.this.sendModeCommand(DataMain.navTrigger);
        }
    };
    public String roadName = "";
    public String guideText = "";
    /**
     * Updated from ROUTE_REMAIN_DIS. A change here also recomputes routePercent and always marks
     * the broadcast for sending.
     */
    public int routeRemainDis = 0;
    /**
     * Feeds the three distance bytes of sendRouteIcon. It starts at 0, so the first icon frames
     * carry zero distance until a guidance broadcast arrives.
     */
    public int segRemainDis = 0;
    public int carDirection = 0;
    public int routeAllTime = 0;
    public int routePercent = 0;
    /**
     * Index into iconCodes. At 0, its start value, sendRouteIcon stays silent until a broadcast
     * sets a value from 1 to 20.
     */
    public int iconId = 0;
    /**
     * navActive and navState are always written together and to the same value: 1 for states 8 and
     * 10, otherwise 0.
     */
    public int navActive = 0;
    public int navState = 0;
    public int maxValue = 255;
    /**
     * Final, so the same instance can be cancelled and posted again from the receiver.
     */
    public final Runnable routeIconTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_RZC_SWM.this.sendRouteIcon();
        }
    };
    /**
     * Notified on NE_APP_ID, so the 165 status frame is rebuilt and sent whenever the current app
     * id changes.
     */
    public Runnable canbusInfoTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_RZC_SWM.this.sendCanbusInfo();
        }
    };
    /**
     * Queued through CanbusUtil.addToQueueJ in onInit and removed in onRelease. Each run sends
     * clock frame 166 and, for two sources, one 238 frame.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // A new Time is read on every run, so each frame carries the device clock in the local
            // time zone at the moment of sending.
            Time mTime = new Time(Time.getCurrentTimezone());
            mTime.setToNow();
            // Read from the App context on each run, so a change of the 24-hour setting shows up
            // in the next clock frame.
            byte tick = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // The year goes out as an offset from 2000, so year 2000+n is sent as n. Time months
            // are 0-based, hence +1. The last byte is 1 for 24-hour format.
            ToolkitDev.writeMcu(227, 166, 7, (byte) (mTime.year - 2000), (byte) (mTime.month + 1), (byte) mTime.monthDay, (byte) mTime.hour, (byte) mTime.minute, (byte) mTime.second, tick);
            // Only these two sources get the extra 238 frame, each with its own value. Other
            // sources get the time frame only.
            switch (CanBusState.lastSource) {
                case 4784581:
                    ToolkitDev.writeMcu(227, 238, 1, 2);
                    return;
                case 15729079:
                    ToolkitDev.writeMcu(227, 238, 1, 1);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Only KEY_TYPE 10019 (state) and 10001 (guidance data) are read. Other types never trigger a
     * send.
     */
    public class NaviReceiver extends BroadcastReceiver {
        public NaviReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Records whether any handled value changed in this broadcast. Only a true value leads
            // to sendRouteIcon and the rescheduled resend.
            boolean status = false;
            String action = intent.getAction();
            Bundle infoBundle = intent.getExtras();
            // Other actions, and intents with no extras, are ignored before any field is touched.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && infoBundle != null) {
                // An exception while reading the bundle is printed and swallowed. Fields updated
                // before it keep their new values, but nothing is sent for that broadcast.
                try {
                    // States 8 and 10 mark navigation active. States 2, 39, 9, 11 and 12 mark it
                    // inactive. Any other state changes nothing and sends nothing.
                    if (infoBundle.getInt("KEY_TYPE") == 10019) {
                        // Bundle.getInt returns 0 for a missing key, so a broadcast without
                        // EXTRA_STATE matches no case and leaves both fields as they were.
                        switch (infoBundle.getInt("EXTRA_STATE")) {
                            case 2:
                            case 39:
                                CAR_0439_RZC_SWM.this.navState = 0;
                                CAR_0439_RZC_SWM.this.navActive = 0;
                                status = true;
                                break;
                            case 8:
                            case 10:
                                CAR_0439_RZC_SWM.this.navState = 1;
                                CAR_0439_RZC_SWM.this.navActive = 1;
                                status = true;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                CAR_0439_RZC_SWM.this.navState = 0;
                                CAR_0439_RZC_SWM.this.navActive = 0;
                                status = true;
                                break;
                        }
                    }
                    // A bundle has one KEY_TYPE, so at most one of the two blocks does any work
                    // for a given broadcast.
                    if (infoBundle.getInt("KEY_TYPE") == 10001) {
                        // A change in SEG_REMAIN_DIS alone does not set status. A distance-only
                        // update is sent with the next other change, or when routeIconTask runs
                        // again.
                        if (CAR_0439_RZC_SWM.this.segRemainDis != infoBundle.getInt("SEG_REMAIN_DIS")) {
                            CAR_0439_RZC_SWM.this.segRemainDis = infoBundle.getInt("SEG_REMAIN_DIS");
                        }
                        if (CAR_0439_RZC_SWM.this.routeRemainDis != infoBundle.getInt("ROUTE_REMAIN_DIS")) {
                            // For example, a stored 5000 and an incoming 4000 store 4000 and set
                            // status. This happens even when ROUTE_ALL_DIS is 0, in which case
                            // routePercent keeps its old value.
                            CAR_0439_RZC_SWM.this.routeRemainDis = infoBundle.getInt("ROUTE_REMAIN_DIS");
                            // Integer percent of the route already driven. For example, all 10000
                            // with 2500 remaining gives 75. Division truncates.
                            if (infoBundle.getInt("ROUTE_ALL_DIS") != 0) {
                                CAR_0439_RZC_SWM.this.routePercent = ((infoBundle.getInt("ROUTE_ALL_DIS") - infoBundle.getInt("ROUTE_REMAIN_DIS")) * 100) / infoBundle.getInt("ROUTE_ALL_DIS");
                            }
                            status = true;
                        }
                        // Any change of direction or total time alone is enough to trigger a send,
                        // although neither value goes into the icon frame.
                        if (CAR_0439_RZC_SWM.this.carDirection != infoBundle.getInt("CAR_DIRECTION")) {
                            CAR_0439_RZC_SWM.this.carDirection = infoBundle.getInt("CAR_DIRECTION");
                            status = true;
                        }
                        if (CAR_0439_RZC_SWM.this.routeAllTime != infoBundle.getInt("ROUTE_ALL_TIME")) {
                            CAR_0439_RZC_SWM.this.routeAllTime = infoBundle.getInt("ROUTE_ALL_TIME");
                            status = true;
                        }
                        if (CAR_0439_RZC_SWM.this.iconId != infoBundle.getInt("ICON") && infoBundle.getInt("KEY_TYPE") == 10001) {
                            // A new icon id is the main trigger. The frame that follows uses
                            // iconCodes for this id together with the current segRemainDis.
                            CAR_0439_RZC_SWM.this.iconId = infoBundle.getInt("ICON");
                            status = true;
                        }
                    }
                    // The icon is sent at once, then routeIconTask is posted again with a 20000 ms
                    // delay. The task does not repost itself, so each update gives at most one
                    // delayed resend.
                    if (status) {
                        // Sends the values just stored, so the CAN box sees the new icon code and
                        // distance at once, not 20 seconds later.
                        CAR_0439_RZC_SWM.this.sendRouteIcon();
                        // Removing first keeps at most one resend pending. Without it, every
                        // changing broadcast would queue one more run of routeIconTask.
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), CAR_0439_RZC_SWM.this.routeIconTask);
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), CAR_0439_RZC_SWM.this.routeIconTask, 20000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Registers the callbacks and timer task that onRelease removes again.
     */
    @Override
    public void onInit() {
        // repeatStartTask runs on each ACC-on notification. onRelease removes it and also cancels
        // CommandPackets.repeatTask.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        // Queues the clock task in the CanbusUtil J queue. The same instance is taken out in
        // onRelease.
        CanbusUtil.addToQueueJ(this.timeSyncTask);
        // Each app id notification runs sendCanbusInfo through canbusInfoTask.
        EventMain.NE_APP_ID.addNotify(this.canbusInfoTask, 1);
        // Each configChannel notification runs sendModeCommand through statusTask.
        EventMain.configChannel.addNotify(this.statusTask, 1);
        // IModuleCallback codes offered to the settings. 41 and 42 have no case in onSwitchCommand and
        // fall to default.
        this.settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};
        // Defaults for every source, set before the source checks below change some of them. modeA
        // to modeF all start at 0.
        this.settings.enabledFlag = 1;
        this.settings.modeA = 0;
        this.settings.modeB = 0;
        this.settings.modeC = 0;
        this.settings.modeD = 0;
        this.settings.modeE = 0;
        this.settings.modeF = 0;
        // This source keeps enabledFlag at 0 but still gets the receiver below.
        if (CanBusState.lastSource == 5964229) {
            this.settings.enabledFlag = 0;
        }
        // Five sources get the navigation receiver. 15794615 gets no package names and no
        // receiver. Any other source keeps only the settings set above.
        switch (CanBusState.lastSource) {
            case 4784581:
            case 5964229:
            case 11338180:
            case 13894071:
            case 15729079:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 0;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                // Kept in a field so onRelease unregisters this same instance and the other
                // sources can be told apart by a null receiver.
                this.receiver = new NaviReceiver();
                IntentFilter mF = new IntentFilter();
                mF.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                // Registered on the App instance with a filter for the single action that
                // onReceive accepts.
                App.getInstance().registerReceiver(this.receiver, mF);
                // Sends at once only if iconId already holds 1 to 20. With its start value 0,
                // nothing goes out here.
                sendRouteIcon();
                break;
            case 15794615:
                // This source clears packageNames and swaps the values of flagE and flagG against
                // the group above, while flagF stays 1.
                this.settings.packageNames = null;
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 0;
                break;
            default:
                break;
        }
    }

    /**
     * data[0] is the request code and data[1] the value. Arrays shorter than two are ignored.
     */
    @Override
    public void onSwitchCommand(int[] data) {
        if (data != null && data.length >= 2) {
            // The request codes here are the ones listed in settings.keyCodes in onInit.
            int requestCode = data[0];
            switch (requestCode) {
                // A toggle is sent only when slotValues shows the opposite state, so asking for
                // the current state sends nothing.
                case 33:
                    // A non-zero data[1] asks for on and zero asks for off. For example, {33, 1}
                    // with slotValues[10] at 0 sends state 1. With slotValues[10] already at 1,
                    // nothing is sent.
                    if (data[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            sendSwitchState(1);
                            break;
                        }
                    } else if (CanBusState.slotValues[10] == 1) {
                        sendSwitchState(0);
                        break;
                    }
                    break;
                // Uses slot 11, with state 2 for on and 3 for off.
                case 34:
                    if (data[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            sendSwitchState(2);
                            break;
                        }
                    } else if (CanBusState.slotValues[11] == 1) {
                        sendSwitchState(3);
                        break;
                    }
                    break;
                // Uses slot 13. Off sends state 0, the same frame as off for code 33.
                case 35:
                    if (data[1] != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            sendSwitchState(4);
                            break;
                        }
                    } else if (CanBusState.slotValues[13] == 1) {
                        sendSwitchState(0);
                        break;
                    }
                    break;
                // The slots checked in these cases (10, 11, 13, 65, 16 and 12) are the same ids
                // that frame 33 sends from airPower bits.
                case 36:
                    if (data[1] != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            sendSwitchState(11);
                            break;
                        }
                    } else if (CanBusState.slotValues[65] == 1) {
                        sendSwitchState(12);
                        break;
                    }
                    break;
                // Uses slot 16, with state 13 for on and 15 for off.
                case 37:
                    if (data[1] != 0) {
                        if (CanBusState.slotValues[16] == 0) {
                            sendSwitchState(13);
                            break;
                        }
                    } else if (CanBusState.slotValues[16] == 1) {
                        sendSwitchState(15);
                        break;
                    }
                    break;
                // Uses slot 12, with state 5 for on and 6 for off.
                case 38:
                    if (data[1] != 0) {
                        if (CanBusState.slotValues[12] == 0) {
                            sendSwitchState(5);
                            break;
                        }
                    } else if (CanBusState.slotValues[12] == 1) {
                        sendSwitchState(6);
                        break;
                    }
                    break;
                case 39:
                    // Only -2 and -1 send anything, as states 79 and 78.
                    switch (data[1]) {
                        case -2:
                            sendSwitchState(79);
                            return;
                        case -1:
                            sendSwitchState(78);
                            return;
                        default:
                            return;
                    }
                // Unlike sendSwitchState, which always uses sub-command 1, these branches write
                // the 168 frame with sub-command 3 or 4.
                case 68:
                    // Values 9/10 map to sub-command 4 with 0/1. Values 1 to 4 map to sub-command
                    // 3 with 2 to 5, and 11/12 map to sub-command 3 with 0/1. -88 is the signed
                    // byte form of 168.
                    if (data[1] == 10) {
                        ToolkitDev.writeMcu(227, -88, 2, 4, 1);
                        return;
                    } else if (data[1] == 9) {
                        ToolkitDev.writeMcu(227, -88, 2, 4, 0);
                        return;
                    } else if (data[1] == 1) {
                        ToolkitDev.writeMcu(227, -88, 2, 3, 2);
                        return;
                    } else if (data[1] == 2) {
                        ToolkitDev.writeMcu(227, -88, 2, 3, 3);
                        return;
                    } else if (data[1] == 3) {
                        ToolkitDev.writeMcu(227, -88, 2, 3, 4);
                        return;
                    } else if (data[1] == 4) {
                        ToolkitDev.writeMcu(227, -88, 2, 3, 5);
                        return;
                    } else if (data[1] == 11) {
                        ToolkitDev.writeMcu(227, -88, 2, 3, 0);
                        return;
                    } else if (data[1] == 12) {
                        ToolkitDev.writeMcu(227, -88, 2, 3, 1);
                        return;
                    } else {
                        return;
                    }
                // Codes 41 and 42 and every unknown code end here without sending.
                default:
                    return;
            }
        }
    }

    /**
     * Undoes the onInit registrations, then sends the final code for repeatTask.
     */
    @Override
    public void onRelease() {
        // Each removal pairs with one onInit registration and uses the same task field, which is
        // why the tasks are held in fields.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusUtil.removeFromQueueJ(this.timeSyncTask);
        EventMain.configChannel.removeNotify(this.statusTask);
        EventMain.NE_APP_ID.removeNotify(this.canbusInfoTask);
        // Only the five sources of the first onInit group have a receiver. For all others the
        // field is null and this step is skipped.
        if (this.receiver != null) {
            App.getInstance().unregisterReceiver(this.receiver);
            // Clearing the field means a second onRelease skips unregisterReceiver.
            this.receiver = null;
        }
        // Without this, a resend posted by onReceive could still run sendRouteIcon up to 20
        // seconds after release.
        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this.routeIconTask);
        CanbusKeys.cancel(CommandPackets.repeatTask);
    }

    /**
     * Flag 0 reads ints[0..5] and flag 1 reads ints[0..1], so callers must pass that many values.
     */
    @Override
    public void cmd(int flags, int[] ints, float[] floats, String[] strings) {
        // Flag 0 is handled in the final else. Non-zero flags go through this switch.
        if (flags != 0) {
            switch (flags) {
                case 1:
                    // Each flag checks the number of values it reads. A null or shorter ints sends
                    // nothing.
                    if (ints != null && ints.length > 1) {
                        // For example, ints {3, 1} sends 227, 198, 2, 3, 1.
                        ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                        return;
                    }
                    return;
                case 2:
                    if (ints != null && ints.length > 0) {
                        // Only ints[0] is sent. For example, {6} gives 227, 167, 1, 6.
                        ToolkitDev.writeMcu(227, 167, 1, ints[0]);
                        return;
                    }
                    return;
                default:
                    // Flags other than 1 and 2 reach this inner switch, and only 1003 and 1005
                    // send anything.
                    switch (flags) {
                        case 1003:
                            if (ints != null && ints.length > 0) {
                                // The value is inverted: 1 sends 0, and anything else sends 1.
                                if (ints[0] == 1) {
                                    // -89 is the signed byte form of 167, the same frame id that
                                    // flag 2 sends.
                                    ToolkitDev.writeMcu(227, -89, 1, 0);
                                    return;
                                } else {
                                    ToolkitDev.writeMcu(227, -89, 1, 1);
                                    return;
                                }
                            }
                            return;
                        case 1005:
                            if (ints != null && ints.length > 0) {
                                // For example, ints[0] = 2 sends 10 when guideType is 1, else 6.
                                if (this.guideType == 1) {
                                    ToolkitDev.writeMcu(227, -89, 1, ints[0] + 8);
                                    return;
                                } else {
                                    ToolkitDev.writeMcu(227, -89, 1, ints[0] + 4);
                                    return;
                                }
                            }
                            return;
                        default:
                            return;
                    }
            }
        } else if (ints != null && ints.length > 5) {
            // For example, {1, 2, 3, 4, 5, 6} sends 227, 199, 6, 1, 2, 3, 4, 5, 6. Values after
            // index 5 are ignored.
            ToolkitDev.writeMcu(227, 199, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
        }
    }

    /**
     * data[start] is the frame type and the payload starts at start + 2. Bytes are signed, so "&
     * 255" gives 0 to 255.
     */
    @Override
    public void parseFrame(byte[] data, int start, int length) {
        // data[start] is a signed byte, so every case label here is below 128.
        switch (data[start]) {
            case 32:
                // index is declared in the switch block, so case 35 can reuse it for its fourth
                // radar byte.
                int index;
                byte layout = data[start + 2];
                // Raw signed byte. Most commands use it as a press or release value, and 129 to
                // 132 use it as a repeat count.
                byte typeOrValue = data[start + 3];
                this.lastCommand = layout & 255;
                // When no entry matches, index ends at commandTable.length. The default branch
                // uses that to skip the press.
                for (index = 0; index < this.commandTable.length; index++) {
                    // Commands in column 0 are unique, so the first match is the only one. Its
                    // position stays in index for the press branch below.
                    if (this.lastCommand == this.commandTable[index][0]) {
                        // matchIndex changes only on a match. A command missing from the table
                        // leaves the earlier key in matchIndex for the next release.
                        if (this.lastCommand != 0) {
                            this.matchIndex = index;
                        }
                        break;
                    }
                }
                switch (this.lastCommand) {
                    // Value 1 sends key 26 during phone states 3 to 5, otherwise key 12, each as a
                    // press (0) and then a release (1).
                    case 10:
                        if ((typeOrValue & 255) == 1) {
                            // DataBt.sPhoneState is read at the moment the frame arrives, so the
                            // same key frame sends 26 or 12 depending on the phone state.
                            switch (DataBt.sPhoneState) {
                                case 3:
                                case 4:
                                case 5:
                                    CanbusKeys.sendKeyCode(26, 0);
                                    CanbusKeys.sendKeyCode(26, 1);
                                    return;
                                default:
                                    CanbusKeys.sendKeyCode(12, 0);
                                    CanbusKeys.sendKeyCode(12, 1);
                                    return;
                            }
                        }
                        return;
                    case 129:
                        // The value is a repeat count. For example, 3 sends three presses and one
                        // release, and 0 sends only the release.
                        for (index = 0; index < (typeOrValue & 255); index++) {
                            CanbusKeys.sendKeyCode(8, 0);
                        }
                        CanbusKeys.sendKeyCode(8, 1);
                        return;
                    case 130:
                        for (index = 0; index < (typeOrValue & 255); index++) {
                            CanbusKeys.sendKeyCode(7, 0);
                        }
                        CanbusKeys.sendKeyCode(7, 1);
                        return;
                    case 131:
                        // In app 1 the steps go to HandlerMain instead, and no key release is
                        // sent.
                        if (DataMain.sAppId == 1) {
                            // Each step calls mcuKeyDown once, so a count of 0 calls nothing.
                            for (index = 0; index < (typeOrValue & 255); index++) {
                                HandlerMain.mcuKeyDown();
                            }
                            return;
                        }
                        for (index = 0; index < (typeOrValue & 255); index++) {
                            CanbusKeys.sendKeyCode(30, 0);
                        }
                        CanbusKeys.sendKeyCode(30, 1);
                        return;
                    case 132:
                        if (DataMain.sAppId == 1) {
                            for (index = 0; index < (typeOrValue & 255); index++) {
                                HandlerMain.mcuKeyUp();
                            }
                            return;
                        }
                        for (index = 0; index < (typeOrValue & 255); index++) {
                            CanbusKeys.sendKeyCode(31, 0);
                        }
                        CanbusKeys.sendKeyCode(31, 1);
                        return;
                    // App 1 gets key 67 (68 for command 137). Other apps get 34 (35).
                    case 136:
                        // Only value 1 sends. Any other value sends nothing, although the table
                        // search above has already set matchIndex to this command's entry.
                        if ((typeOrValue & 255) == 1) {
                            if (DataMain.sAppId == 1) {
                                CanbusKeys.sendKeyCode(67, 0);
                                CanbusKeys.sendKeyCode(67, 1);
                                return;
                            }
                            CanbusKeys.sendKeyCode(34, 0);
                            CanbusKeys.sendKeyCode(34, 1);
                            return;
                        }
                        return;
                    case 137:
                        if ((typeOrValue & 255) == 1) {
                            if (DataMain.sAppId == 1) {
                                CanbusKeys.sendKeyCode(68, 0);
                                CanbusKeys.sendKeyCode(68, 1);
                                return;
                            }
                            CanbusKeys.sendKeyCode(35, 0);
                            CanbusKeys.sendKeyCode(35, 1);
                            return;
                        }
                        return;
                    // Compared as a signed byte. 2 sends key 25 and marks suspended, and 1 only
                    // clears it. A later 0 just clears suspended if it was set. Otherwise 0 sends
                    // key 25 when sBlackScreen is 1, else key 29.
                    case 135:
                        // mode holds the signed byte, so a frame repeating the stored value
                        // returns at once, before the suspended logic runs.
                        if (this.mode != typeOrValue) {
                            this.mode = typeOrValue;
                            if (typeOrValue == 1) {
                                this.suspended = false;
                                return;
                            } else if (typeOrValue == 2) {
                                this.suspended = true;
                                CanbusKeys.sendKeyCode(25, 0);
                                CanbusKeys.sendKeyCode(25, 1);
                                return;
                            } else if (typeOrValue == 0) {
                                if (this.suspended) {
                                    this.suspended = false;
                                    return;
                                } else if (DataMain.sBlackScreen == 1) {
                                    CanbusKeys.sendKeyCode(25, 0);
                                    CanbusKeys.sendKeyCode(25, 1);
                                    return;
                                } else {
                                    CanbusKeys.sendKeyCode(29, 0);
                                    CanbusKeys.sendKeyCode(29, 1);
                                    return;
                                }
                            } else {
                                return;
                            }
                        }
                        return;
                    default:
                        // Commands not handled above: a zero value is a release and a non-zero
                        // value a press. A press of a command missing from the table sends
                        // nothing.
                        if ((typeOrValue & 255) == 0) {
                            // Key released: send the release for the last pressed key
                            if (this.matchIndex < this.commandTable.length && this.matchIndex != 255) {
                                CanbusKeys.sendKeyCode(this.commandTable[this.matchIndex][1], 1);
                            }
                            this.matchIndex = 255;
                            return;
                        } else if (index < this.commandTable.length) {
                            // Only the down event is sent. The up event waits for a later frame
                            // with value 0.
                            CanbusKeys.sendKeyCode(this.commandTable[index][1], 0);
                            return;
                        } else {
                            return;
                        }
                }
            // Every branch of the case 32 key switch returns, so case 32 never falls through into
            // this case.
            case 33:
                // The climate frame reads bytes start + 2 to start + 7, each made unsigned with &
                // 255.
                int bandCode = data[start + 2] & 255;
                int tempLeft = data[start + 3] & 255;
                int tempRight = data[start + 4] & 255;
                int aircon = data[start + 5] & 255;
                int airPower = data[start + 6] & 255;
                int ecoState = data[start + 7] & 255;
                // bandCode goes out as param 21 without change, before any temperature handling.
                CanbusUtil.sendParam(21, bandCode);
                // This property swaps the bytes read for left and right.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempLeft = data[start + 4] & 255;
                    tempRight = data[start + 3] & 255;
                }
                // This source uses raw 36 and 50 as the two special values. Other sources use 1
                // and 255. Both are sent as -2 and -3.
                if (CanBusState.lastSource == 11338180) {
                    if (tempLeft != 36) {
                        if (tempLeft == 50) {
                            CanbusUtil.sendParam(27, -3);
                        } else {
                            // Any other raw value passes through, so 40 is sent as 40.
                            CanbusUtil.sendParam(27, tempLeft);
                        }
                    } else {
                        CanbusUtil.sendParam(27, -2);
                    }
                    if (tempRight != 36) {
                        if (tempRight == 50) {
                            CanbusUtil.sendParam(28, -3);
                        } else {
                            CanbusUtil.sendParam(28, tempRight);
                        }
                    } else {
                        CanbusUtil.sendParam(28, -2);
                    }
                } else {
                    if (tempLeft != 1) {
                        if (tempLeft == 255) {
                            CanbusUtil.sendParam(27, -3);
                        } else {
                            CanbusUtil.sendParam(27, tempLeft);
                        }
                    } else {
                        CanbusUtil.sendParam(27, -2);
                    }
                    if (tempRight != 1) {
                        if (tempRight == 255) {
                            CanbusUtil.sendParam(28, -3);
                        } else {
                            CanbusUtil.sendParam(28, tempRight);
                        }
                    } else {
                        CanbusUtil.sendParam(28, -2);
                    }
                }
                // aircon 1 sets E, 2 sets E and B, 3 sets B, 4 sets FRZ and B, and 5 sets FRZ.
                // Other values clear all three. The raw value also goes out as param 77.
                int FRZ = 0;
                int B = 0;
                int E = 0;
                if (aircon == 1) {
                    E = 1;
                } else if (aircon == 2) {
                    E = 1;
                    B = 1;
                } else if (aircon == 3) {
                    B = 1;
                } else if (aircon == 4) {
                    FRZ = 1;
                    B = 1;
                } else if (aircon == 5) {
                    FRZ = 1;
                }
                CanbusUtil.sendParam(18, FRZ);
                CanbusUtil.sendParam(19, E);
                CanbusUtil.sendParam(20, B);
                CanbusUtil.sendParam(77, aircon);
                // Bits 7, 6, 5, 3, 1 and 0 of airPower are used. Bits 4 and 2 are not read.
                CanbusUtil.sendParam(10, (airPower >> 7) & 1);
                CanbusUtil.sendParam(11, (airPower >> 6) & 1);
                CanbusUtil.sendParam(12, (airPower >> 5) & 1);
                CanbusUtil.sendParam(13, (airPower >> 3) & 1);
                CanbusUtil.sendParam(16, (airPower >> 1) & 1);
                CanbusUtil.sendParam(65, (airPower >> 0) & 1);
                // Two 2-bit fields, at bits 4-5 and bits 6-7.
                CanbusUtil.sendParam(29, (ecoState >> 4) & 3);
                CanbusUtil.sendParam(31, (ecoState >> 6) & 3);
                return;
            case 34:
                // Byte 3 is one shared ratio passed with each of the four readings.
                byte ratio = data[start + 3];
                // Bytes start + 4 to start + 7 go, in order, to radarRl, radarRml, radarRmr and
                // radarRr.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance61(data[start + 4] & 255, ratio));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance61(data[start + 5] & 255, ratio));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance61(data[start + 6] & 255, ratio));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance61(data[start + 7] & 255, ratio));
                return;
            case 35:
                // The four front readings are compared with the values that CommandPackets stored
                // from the previous frame 35.
                int speedA = data[start + 4] & 255;
                int speedB = data[start + 5] & 255;
                int speedC = data[start + 6] & 255;
                index = data[start + 7] & 255;
                // All four levels at zero clear the sync state. Any change from the stored levels
                // sets it and starts a countdown of 4, unless navLock is set. The new levels are
                // stored in both cases.
                if (speedA == 0 && speedB == 0 && speedC == 0 && index == 0) {
                    HandlerMain.radar(0);
                } else if (CommandPackets.RadarFl != speedA || CommandPackets.RadarFml != speedB || CommandPackets.RadarFmr != speedC || CommandPackets.RadarFr != index) {
                    // The change branch acts only when DataMain.sHostBackcar is 0. Otherwise the
                    // new levels are stored without showing radar.
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.schedule(CommandPackets.countdownTask);
                    }
                }
                // Stored after the comparison, so an exact repeat of the same frame does not start
                // the countdown again.
                CommandPackets.RadarFl = speedA;
                CommandPackets.RadarFml = speedB;
                CommandPackets.RadarFmr = speedC;
                CommandPackets.RadarFr = index;
                // typeOrValue is reused for the ratio byte of this frame.
                typeOrValue = data[start + 3];
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance61(data[start + 4] & 255, typeOrValue));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance61(data[start + 5] & 255, typeOrValue));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance61(data[start + 6] & 255, typeOrValue));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance61(data[start + 7] & 255, typeOrValue));
                return;
            case 37:
                // Signed byte. Each shift is masked with & 1, so sign extension never reaches the
                // sent value.
                byte setting = data[start + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2. Frame 125/5 uses
                // the same layout.
                if (CanBusState.reverseFlag == 0) {
                    CanbusUtil.sendParam(2, (setting >> 7) & 1);
                    CanbusUtil.sendParam(1, (setting >> 6) & 1);
                } else {
                    CanbusUtil.sendParam(2, (setting >> 6) & 1);
                    CanbusUtil.sendParam(1, (setting >> 7) & 1);
                }
                CanbusUtil.sendParam(4, (setting >> 5) & 1);
                CanbusUtil.sendParam(3, (setting >> 4) & 1);
                CanbusUtil.sendParam(5, (setting >> 3) & 1);
                CanbusUtil.sendParam(0, (setting >> 2) & 1);
                // For example, setting 1 gives right 1 and left 0, and setting 2 gives right 0 and
                // left 1.
                int right = (setting >> 0) & 1;
                int left = (setting >> 1) & 1;
                // With navLock set, camera switching is skipped. A right bit of 1 enables the
                // right camera unless its package is on top, and 0 refreshes it while on top. A
                // left bit of 1 starts the alternate package unless the left one is on top, and 0
                // returns to the previous app while it is on top.
                if (DataMain.sHostBackcar == 0) {
                    // Each camera check reads the top app again, so the left check sees any change
                    // made by the right branch.
                    if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix) || right != 1) {
                        if (right == 0 && JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusUtil.refreshRightCamera();
                        }
                    } else {
                        CanbusUtil.enableRightCamera();
                    }
                    if (JumpPage.isAppTopByPrefix(DataApp.sAppLeftCameraPrefix) || left != 1) {
                        if (left == 0 && JumpPage.isAppTopByPrefix(DataApp.sAppLeftCameraPrefix)) {
                            JumpPage.bringFrontToBack();
                            return;
                        }
                        return;
                    }
                    JumpPage.activityByIntentName(DataApp.sActionLeftCamera);
                    return;
                }
                return;
            case 39:
                // Testing bit 7 after & 255 restores the signed value. For example, 251 becomes -5
                // before scaling.
                int scale = data[start + 2] & 255;
                // A signed step scaled by 10 around 1000. For example, 5 gives 1050 and 251 (-5)
                // gives 950.
                HandlerMain.tempOut((scale & 128) != 0 ? ((scale - 256) * 10) + 1000 : ((scale * 10) + 1000));
                return;
            case 41:
                if (!this.alertSent) {
                    // Bytes start + 2 and start + 3 are passed signed, along with true and 540.
                    // This is skipped after a 125/8 frame sets alertSent.
                    CanbusUtil.sendSteerAngleSigned16(data[start + 2], data[start + 3], true, 540);
                    return;
                }
                return;
            case 48:
                // Decodes length - 2 bytes from start + 2 with the default charset, so length must
                // be at least 2.
                CanbusUtil.setDisplayName(new String(data, start + 2, length - 2));
                return;
            case 65:
                // Byte 2: bits 5 to 7 give 0 to 7 for param 99, bits 4, 3 and 2 are single flags,
                // and bits 0 and 1 give 0 to 3 for param 103. Params 99, 104 and 110 are sent as
                // one-element int arrays.
                CanbusUtil.sendParam(99, new int[]{(data[start + 2] >> 5) & 7});
                CanbusUtil.sendParam(100, (data[start + 2] >> 4) & 1);
                CanbusUtil.sendParam(101, (data[start + 2] >> 3) & 1);
                CanbusUtil.sendParam(102, (data[start + 2] >> 2) & 1);
                CanbusUtil.sendParam(103, (data[start + 2] >> 0) & 3);
                CanbusUtil.sendParam(104, new int[]{(data[start + 3] >> 7) & 1});
                // Byte 3 has two 2-bit fields, at bits 5 and 6 and at bits 3 and 4, each 0 to 3.
                CanbusUtil.sendParam(105, (data[start + 3] >> 5) & 3);
                CanbusUtil.sendParam(106, (data[start + 3] >> 3) & 3);
                CanbusUtil.sendParam(107, (data[start + 3] >> 2) & 1);
                CanbusUtil.sendParam(108, (data[start + 3] >> 1) & 1);
                CanbusUtil.sendParam(109, (data[start + 3] >> 0) & 1);
                CanbusUtil.sendParam(110, new int[]{(data[start + 4] >> 7) & 1});
                // Byte 4 sends bits 7 to 3 and bits 1 and 0 as single flags. Bit 2 is not read.
                CanbusUtil.sendParam(111, (data[start + 4] >> 6) & 1);
                CanbusUtil.sendParam(112, (data[start + 4] >> 5) & 1);
                CanbusUtil.sendParam(113, (data[start + 4] >> 4) & 1);
                CanbusUtil.sendParam(114, (data[start + 4] >> 3) & 1);
                CanbusUtil.sendParam(115, (data[start + 4] >> 1) & 1);
                CanbusUtil.sendParam(116, (data[start + 4] >> 0) & 1);
                return;
            case 66:
                // Kept for sendValues flag 1005. Only 1 arms the back-car state.
                this.guideType = data[start + 2] & 255;
                if (this.guideType == 1) {
                    CanbusUtil.setArmBackCar(1);
                    return;
                } else {
                    CanbusUtil.setArmBackCar(0);
                    return;
                }
            case 125:
                // The sub-command is at start + 2, and its data starts at start + 3.
                switch (data[start + 2] & 255) {
                    case 1:
                        // The property picks which light handler gets bits 3 and 4 of byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            // Both handlers get the same two bits and a third argument of 0.
                            CommandPackets.updateLightTimers((data[start + 3] >> 3) & 1, (data[start + 3] >> 4) & 1, 0);
                            return;
                        } else {
                            CommandPackets.applyLightStates((data[start + 3] >> 3) & 1, (data[start + 3] >> 4) & 1, 0);
                            return;
                        }
                    case 3:
                        // Little-endian 16 bits. For example, bytes 16, 39 give 10000, which is
                        // sent as 100. Division truncates.
                        int reading = ((data[start + 4] << 8) & 65280) | (data[start + 3] & 255);
                        CanbusUtil.sendParam(1031, reading / 100);
                        // The value sent as param 1031 is also pushed to widgetSlots under code
                        // 1049, as {1, value}.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, reading / 100}, null, null);
                        return;
                    case 5:
                        // Same bit layout as frame 37 without the camera bits, and it follows
                        // reverseFlag the same way.
                        int value2 = data[start + 3] & 255;
                        if (CanBusState.reverseFlag == 0) {
                            CanbusUtil.sendParam(2, (value2 >> 7) & 1);
                            CanbusUtil.sendParam(1, (value2 >> 6) & 1);
                        } else {
                            CanbusUtil.sendParam(2, (value2 >> 6) & 1);
                            CanbusUtil.sendParam(1, (value2 >> 7) & 1);
                        }
                        CanbusUtil.sendParam(4, (value2 >> 5) & 1);
                        CanbusUtil.sendParam(3, (value2 >> 4) & 1);
                        CanbusUtil.sendParam(5, (value2 >> 3) & 1);
                        CanbusUtil.sendParam(0, (value2 >> 2) & 1);
                        return;
                    case 8:
                        // From now on frame 41 angles are ignored.
                        CanbusUtil.sendSteerAngleSigned16(data[start + 3], data[start + 4], true, 540);
                        this.alertSent = true;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Sub-command 1 of the 168 switch frame, carrying the requested state.
     */
    public final void sendSwitchState(int state) {
        // -88 is the signed byte form of 168. For example, state 4 sends 227, -88, 2, 1, 4.
        ToolkitDev.writeMcu(227, -88, 2, 1, state);
    }

    /**
     * Builds 165, 3, source, low, high after 227. In app 1, time modes 65536 to 65538 send 1 and
     * modes 0 and 1 send 2, with timeValue split low byte first; for example, 1000 gives 232, 3.
     * Other modes leave 0.
     */
    public final void sendCanbusInfo() {
        // statusData[2] starts at 0, so in app 1 an sBand value not listed below sends 0 as the
        // source byte.
        int[] statusData = new int[]{165, 3, 0, 0, 0};
        switch (DataMain.sAppId) {
            case 1:
                // In app 1 the low and high bytes come from DataRadio.sFreq, and the source byte
                // depends on DataRadio.sBand.
                int timeKey = DataRadio.sFreq;
                int timeMode = DataRadio.sBand;
                if (timeMode == 65536) {
                    statusData[2] = 1;
                } else if (timeMode == 65537) {
                    statusData[2] = 1;
                } else if (timeMode == 65538) {
                    statusData[2] = 1;
                } else if (timeMode == 0) {
                    statusData[2] = 2;
                } else if (timeMode == 1) {
                    statusData[2] = 2;
                }
                // For example, sFreq 1000 with sBand 0 gives source 2 followed by 232 and 3.
                statusData[3] = timeKey & 255;
                statusData[4] = (timeKey >> 8) & 255;
                break;
            case 2:
                // Phone states 3, 4 and 5 send 32, 34 and 33. Every other phone state sends 35.
                switch (DataBt.sPhoneState) {
                    case 3:
                        statusData[2] = 32;
                        break;
                    case 4:
                        statusData[2] = 34;
                        break;
                    case 5:
                        statusData[2] = 33;
                        break;
                    default:
                        statusData[2] = 35;
                        break;
                }
                break;
            case 3:
                statusData[2] = 5;
                break;
            case 4:
                statusData[2] = 3;
                break;
            case 5:
                statusData[2] = 8;
                break;
            case 8:
            case 9:
            case 10:
                statusData[2] = 4;
                break;
            // App 5 and any app not listed send 8.
            default:
                statusData[2] = 8;
                break;
        }
        // ACC off forces the source byte to 0 but keeps the other bytes.
        if (DataMain.sAccOn == 0) {
            statusData[2] = 0;
        }
        // The 227 header is put in front by copying into a six-value array. For example, app 3
        // with ACC on sends 227, 165, 3, 5, 0, 0.
        int[] totalData = new int[6];
        totalData[0] = 227;
        for (int i = 0; i < 5; i++) {
            totalData[i + 1] = statusData[i];
        }
        ToolkitDev.writeMcu(totalData);
    }

    /**
     * Modes 1 and 2 send 0. Every other mode sends 1.
     */
    public final void sendModeCommand(int mode) {
        // -58 is the signed byte form of 198, the same frame id as cmd flag 1, here with sub-byte
        // 9. For example, mode 3 sends 227, -58, 2, 9, 1.
        if (mode == 1 || mode == 2) {
            ToolkitDev.writeMcu(227, -58, 2, 9, 0);
        } else {
            ToolkitDev.writeMcu(227, -58, 2, 9, 1);
        }
    }

    /**
     * iconId 0 or out of range sends nothing. Distance goes out as 24 bits, high byte first; for
     * example, 70000 gives 1, 17, 112.
     */
    public final void sendRouteIcon() {
        // iconCodes has 21 entries, so ids 1 to 20 send. Ids whose entry is 0, such as 1, still
        // send code 0. For example, iconId 9 with segRemainDis 300 sends 227, 148, 4, 1, 0, 1, 44.
        if (this.iconId > 0 && this.iconId < iconCodes.length) {
            ToolkitDev.writeMcu(227, 148, 4, iconCodes[this.iconId], (this.segRemainDis >> 16) & 255, (this.segRemainDis >> 8) & 255, this.segRemainDis & 255);
        }
    }

    /**
     * Returns null for every command.
     */
    @Override
    public ModuleObject get(int commandId, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * A new callback gets the current slot value at once, so it starts from the latest known
     * state. Codes outside 0 to 116 get nothing here.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int paramB) {
        // The bounds keep updateCode inside slotValues indexes 0 to 116.
        if (updateCode >= 0 && updateCode < 117) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }
}
