/*
 * Bridges the vehicle bus, the MCU and a navigation app. onHandle dispatches incoming frames on
 * their first byte and forwards key events, radar levels, status bits, setting values, outside
 * temperature, steering angle, light states and a display name. Outgoing MCU messages come from
 * queued and timer tasks (clock, mute status, radio display state) and from NavBroadcastReceiver,
 * which tracks guidance state and route data from navigation broadcasts and pushes the road name
 * and segment distance. onInit attaches these tasks and the receiver, and onRelease detaches each
 * of them again.
 */
package app.canbus;

import module.sound.DataSound;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import app.sound.EqChannels;
import module.radio.DataRadio;
import util.ModuleCallbackList;
import dev.ToolkitDev;

public class NaviInfoModule extends BaseModule {
    /**
     * Created and registered only when lockState is 193; it stays null otherwise, which onRelease
     * checks.
     */
    public NavBroadcastReceiver receiver;
    /**
     * Last road name sent; it starts empty, so the first non-empty name always goes out.
     */
    public String roadName = "";
    public String lastRoadName = "";

    public int type = 0;
    public int iconCode = 0;
    public int guideActive = 0;
    public int naviActive = 0;
    public int segmentRemainDis = 0;
    public int routeRemainDis = 0;
    public int carDirection = 0;
    public int routeProgress = 0;
    public int routeAllTime = 0;
    /**
     * Row of the pressed key between a press frame and its release frame; 255 marks none.
     */
    public int currentIndex = 255;
    /**
     * Each row pairs a bus key code with the key id given to CanbusKeys.setKeyState. Several codes
     * share an id, such as 8 and 9 both giving 18, and the search stops at the first matching row.
     */
    public int[][] codeMap = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 12}, {7, 2}, {8, 18}, {9, 18}, {10, 26}, {11, 34}, {12, 35}, {13, 5}, {14, 29}, {15, 13}, {16, 13}, {17, 6}, 
                       {144, 54}, {145, 5}, {146, 34}, {147, 35}, {148, 32}, {149, 33}, {150, 29}, {243, 30}, {244, 31}};

    /**
     * Sends the current local time as six bytes. Each field is shifted into the upper six bits, so
     * only its low six bits survive. Example: 13:45:30 gives hour 52, minute 180 and second 120.
     * Time counts months from 0, hence the +1, and the year is sent as its offset from 2000, so
     * 2024 gives 24 << 2 = 96.
     */
    public Runnable clockTask = new Runnable() {
        @Override public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            ToolkitDev.writeMcu(227, 178, 6, 
                (time.second << 2) & 252, 
                (time.minute << 2) & 252, 
                (time.hour << 2) & 252, 
                (time.monthDay << 2) & 252, 
                ((time.month + 1) << 2) & 252, 
                ((time.year - 2000) << 2) & 252);
        }
    };

    public Runnable segmentTask = new Runnable() {
        @Override public void run() {
            refreshDisplay(NaviInfoModule.this);
        }
    };
    /**
     * Run by timers D and E; it reports 1 when the mute source is 1 or the target volume is 0,
     * else 0.
     */
    public Runnable statusTask = new Runnable() {
        @Override public void run() {
            if(DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
                ToolkitDev.writeMcu(227, 153, 1, 1);
            } else {
                ToolkitDev.writeMcu(227, 153, 1, 0);
            }
        }
    };

    @Override
    public void onInit() {
        // Attached to the ACC-on event here and detached in onRelease.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        // The display-state task is queued for every lock state; everything in the block below
        // happens only when lockState is 193.
        CanbusFactory.addToQueueJ(segmentTask);
        settings.packages = null;
        settings.startMode = 1;
        settings.stopMode = 1;
        settings.priority = 0;
        settings.keepAlive = 0;
        settings.restartOnBoot = 0;
        settings.sleepMode = 0;

        // With lockState 193 the module stays alive for its package, sends the clock, reports mute
        // status on two timers, listens for navigation broadcasts and sends the current segment
        // distance at once.
        if(CanBusState.lockState == 193) {
            String[] array = new String[1];
            array[0] = "com.valdetra.canbus";

            settings.packages = array;
            settings.keepAlive = 1;
            CanbusFactory.addToQueueJ(clockTask);
            EqChannels.timerD.addNotify(statusTask, 1);
            EqChannels.timerE.addNotify(statusTask, 1);

            receiver = new NavBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
            App.getInstance().registerReceiver(receiver, filter);
            sendSegmentDistance();
        }
    }
 
    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        // Besides detaching the start hook, any pending repeat task is cancelled.
        CanbusKeys.cancel(CommandPackets.repeatTask);
        
        CanbusFactory.removeFromQueueJ(segmentTask);
        CanbusFactory.removeFromQueueJ(clockTask);
        EqChannels.timerD.removeNotify(statusTask);
        EqChannels.timerE.removeNotify(statusTask);
        // Android throws when unregistering a receiver that was never registered, so the null
        // check covers lock states other than 193.
        if (receiver != null) {
            App.getInstance().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void register(IModuleCallback request, int key, int type) {
        // Slots 0 to 141 are published, which matches the highest parameter id written by
        // onHandle.
        if(key >= 0 && key < 142) {
            ModuleCallbackList.update(request, key, CanBusState.slotValues[key]);
        }
    }

    @Override
    public ModuleObject get(int query, int[] indices, float[] values, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        // Params 0 to 2 each forward the first two ints values under their own command byte,
        // so ints needs at least two entries. Other params are ignored.
        switch (what) {
            case 0:
                ToolkitDev.writeMcu(227, -32, 2, ints[0], ints[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, -105, 2, ints[0], ints[1]);
                break;
            case 2:
                ToolkitDev.writeMcu(227, -112, 2, ints[0], ints[1]);
                break;
        }
    }

    @Override
    public void onHandle(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 0x20: {
                // Map the CAN key code to a key event
                int value = data[offset + 2];
                int mode = data[offset + 3] & 255;
                // The sign-extended byte is masked to 0..255, so codes 144 to 244 can match their
                // rows.
                type = value & 255;
                int i = 0;
                int[][] keyMap;
                while (true) {
                    keyMap = codeMap;
                    if (i >= keyMap.length) {
                        break;
                    }
                    if (type != keyMap[i][0]) {
                        i++;
                        continue;
                    }
                    // A release frame that carries a listed code also moves currentIndex, so the
                    // release reports that code.
                    if (type != 0) {
                        currentIndex = i;
                    }
                    break;
                }

                // Mode 1 is a press (state 0 for the matched row) and mode 0 is a release (state 1
                // for the remembered row, which is then cleared). Example: code 144 with mode 1
                // matches row 16 and sends key 54 with state 0; the following mode-0 frame sends
                // key 54 with state 1.
                if (mode == 1) {
                    if (i < keyMap.length) {
                        CanbusKeys.setKeyState(keyMap[i][1], 0);
                    }
                } else if (mode == 0) {
                    int index = currentIndex;
                    if (index < keyMap.length && index != 255) {
                        CanbusKeys.setKeyState(keyMap[index][1], 1);
                    }
                    currentIndex = 255;
                }
                return;
            }
            case 0x22:
                // Four consecutive payload bytes, each converted by encodeDirection before
                // reaching HandlerMain.
                HandlerMain.radarRl(CommandPackets.encodeDirection(data[offset + 2] & 255));
                HandlerMain.radarRml(CommandPackets.encodeDirection(data[offset + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeDirection(data[offset + 4] & 255));
                HandlerMain.radarRr(CommandPackets.encodeDirection(data[offset + 5] & 255));
                break;
            case 0x23: {
                // Byte 2 is split into eight flags, most significant bit first: bit 7 goes to
                // parameter 10, and so on down to bit 0, which goes to parameter 65.
                CanbusFactory.sendParam(10, (data[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(11, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(53, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(13, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(68, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(16, (data[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(65, (data[offset + 2] >> 0) & 1);

                // Byte 3 selects which of flags 18, 19 and 20 are set. For example, mode 4 sets 18
                // and 20, and any mode outside 1..5 clears all three.
                int mode = data[offset + 3] & 255;
                int nav = 0;
                int audio = 0;
                int phone = 0;
                switch (mode) {
                    case 1:
                        audio = 1;
                        break;
                    case 2:
                        audio = 1;
                        phone = 1;
                        break;
                    case 3:
                        phone = 1;
                        break;
                    case 4:
                        nav = 1;
                        phone = 1;
                        break;
                    case 5:
                        nav = 1;
                        break;
                }
                CanbusFactory.sendParam(18, nav);
                CanbusFactory.sendParam(19, audio);
                CanbusFactory.sendParam(20, phone);
                CanbusFactory.sendParam(21, (data[offset + 4] >> 0) & 255);
                // Byte 6 passes through unchanged except for 0 and 28, which become -2 and -3.
                int resourceId = data[offset + 6] & 255;
                if (resourceId == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (resourceId == 28) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, data[offset + 6] & 255);
                }
                break;
            }
            case 0x24: {
                int value = data[offset + 2];
                // The value is not masked, but a shift of at most 7 followed by & 1 still reads
                // the right bit of a negative byte. A nonzero reverseFlag swaps which of bits 6
                // and 7 goes to parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, value >> 6 & 1);
                    CanbusFactory.sendParam(2, value >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, value >> 7 & 1);
                    CanbusFactory.sendParam(2, value >> 6 & 1);
                }
                CanbusFactory.sendParam(3, value >> 4 & 1);
                CanbusFactory.sendParam(4, value >> 5 & 1);
                CanbusFactory.sendParam(5, value >> 3 & 1);
                CanbusFactory.sendParam(0, value >> 2 & 1);
                break;
            }
            case 0x27: {
                // Byte 2 picks a group. Group 1 fills 127-128 from bytes 3-4. Group 2 fills
                // 129-139 from bytes 3-13, so the frame needs at least 14 bytes after offset.
                // Group 3 fills 140-141. Other values are ignored.
                switch (data[offset + 2]) {
                    case 1:
                        CanbusFactory.sendParam(127, data[offset + 3] & 255);
                        CanbusFactory.sendParam(128, data[offset + 4] & 255);
                        break;
                    case 2:
                        CanbusFactory.sendParam(129, data[offset + 3] & 255);
                        CanbusFactory.sendParam(130, data[offset + 4] & 255);
                        CanbusFactory.sendParam(131, data[offset + 5] & 255);
                        CanbusFactory.sendParam(132, data[offset + 6] & 255);
                        CanbusFactory.sendParam(133, data[offset + 7] & 255);
                        CanbusFactory.sendParam(134, data[offset + 8] & 255);
                        CanbusFactory.sendParam(135, data[offset + 9] & 255);
                        CanbusFactory.sendParam(136, data[offset + 10] & 255);
                        CanbusFactory.sendParam(137, data[offset + 11] & 255);
                        CanbusFactory.sendParam(138, data[offset + 12] & 255);
                        CanbusFactory.sendParam(139, data[offset + 13] & 255);
                        break;
                    case 3:
                        CanbusFactory.sendParam(140, data[offset + 3] & 255);
                        CanbusFactory.sendParam(141, data[offset + 4] & 255);
                        break;
                }
                break;
            }
            case 0x29:
                // Subtypes 1 to 9 store byte 3 in parameter 117 plus the subtype, giving 118 to
                // 126.
                switch (data[offset + 2]) {
                    case 1:
                        CanbusFactory.sendParam(118, data[offset + 3] & 255);
                        break;
                    case 2:
                        CanbusFactory.sendParam(119, data[offset + 3] & 255);
                        break;
                    case 3:
                        CanbusFactory.sendParam(120, data[offset + 3] & 255);
                        break;
                    case 4:
                        CanbusFactory.sendParam(121, data[offset + 3] & 255);
                        break;
                    case 5:
                        CanbusFactory.sendParam(122, data[offset + 3] & 255);
                        break;
                    case 6:
                        CanbusFactory.sendParam(123, data[offset + 3] & 255);
                        break;
                    case 7:
                        CanbusFactory.sendParam(124, data[offset + 3] & 255);
                        break;
                    case 8:
                        CanbusFactory.sendParam(125, data[offset + 3] & 255);
                        break;
                    case 9:
                        CanbusFactory.sendParam(126, data[offset + 3] & 255);
                        break;
                }
                break;
            case 0x30:
                // Byte 3 is passed as the first argument and byte 2 as the second.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 3] & 255, data[offset + 2] & 255, false, 5135);
                break;
            case 0x36: {
                // Bit 7 of byte 2 is a sign and the low seven bits are a magnitude, scaled by 10
                // around 1000: 0x05 gives 1050 and 0x85 gives 950.
                int value = data[offset + 2] & 127;
                HandlerMain.tempOut((data[offset + 2] & 128) != 0 ? 1000 - value * 10 : value * 10 + 1000);
                break;
            }
            case 0x38:
                // Bytes 2-5 go to parameters 102-105 and bytes 6-9 to 98-101, so parameter order
                // differs from byte order.
                CanbusFactory.sendParam(102, data[offset + 2] & 255);
                CanbusFactory.sendParam(103, data[offset + 3] & 255);
                CanbusFactory.sendParam(104, data[offset + 4] & 255);
                CanbusFactory.sendParam(105, data[offset + 5] & 255);
                CanbusFactory.sendParam(98, data[offset + 6] & 255);
                CanbusFactory.sendParam(99, data[offset + 7] & 255);
                CanbusFactory.sendParam(100, data[offset + 8] & 255);
                CanbusFactory.sendParam(101, data[offset + 9] & 255);
                break;
            case 0x39:
                // Bits 7 down to 2 of byte 2 feed 106-111, and the same bits of byte 3 feed
                // 112-117.
                CanbusFactory.sendParam(106, (data[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(107, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(108, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(109, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(110, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(111, (data[offset + 2] >> 2) & 1);

                CanbusFactory.sendParam(112, (data[offset + 3] >> 7) & 1);
                CanbusFactory.sendParam(113, (data[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(114, (data[offset + 3] >> 5) & 1);
                CanbusFactory.sendParam(115, (data[offset + 3] >> 4) & 1);
                CanbusFactory.sendParam(116, (data[offset + 3] >> 3) & 1);
                CanbusFactory.sendParam(117, (data[offset + 3] >> 2) & 1);
                break;
            case 0x7D:
                // Only subtype 1 is handled. Bits 3 and 4 of byte 3 go to applyLightStates, and
                // the whole byte goes to widget slot 1049 tagged with 11.
                if ((data[offset + 2] & 255) == 1) {
                    CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, data[offset + 3] & 255}, null, null);
                }
                break;
            case 0x7F:
                // The name is every byte after the two header bytes, decoded with the platform
                // default charset; a length below 2 makes the String constructor throw.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
        }
    }

    /**
     * Runs on each broadcast matching the registered filter. It updates the module's navigation
     * fields and, when a tracked value changed, sends the segment distance to the MCU.
     */
    public class NavBroadcastReceiver extends BroadcastReceiver {
        public NavBroadcastReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            int updateFlag = 0;

            // Broadcasts of another action or without extras are ignored; an exception while
            // reading extras is printed and the update is dropped.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bundle != null) {
                try {
                    // Status Changes
                    if (bundle.getInt("KEY_TYPE") == 10019) {
                        // States 8 and 10 mark guidance active, and 9, 11, 12, 2 and 39 mark it
                        // inactive. Each of these requests an update even if the flags already
                        // held that value.
                        switch (bundle.getInt("EXTRA_STATE")) {
                            case 8:
                            case 10:
                                guideActive = 1;
                                naviActive = 1;
                                updateFlag = 1;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                guideActive = 0;
                                naviActive = 0;
                                updateFlag = 1;
                                break;
                            case 2:
                            case 39:
                                guideActive = 0;
                                naviActive = 0;
                                updateFlag = 1;
                                break;
                            default:
                                break;
                        }
                    }

                    // Data Changes
                    if (bundle.getInt("KEY_TYPE") == 10001) {
                        // Road Name
                        if (!roadName.equals(bundle.getString("CUR_ROAD_NAME")) && bundle.getString("CUR_ROAD_NAME") != null) {
                            // String.equals(null) is false, so the null check is what keeps a
                            // missing name out. A new name is sent at once and does not set
                            // updateFlag.
                            roadName = bundle.getString("CUR_ROAD_NAME");
                            setRoadName(NaviInfoModule.this, roadName);
                        }

                        // Remain Distance
                        if (segmentRemainDis != bundle.getInt("SEG_REMAIN_DIS")) {
                            segmentRemainDis = bundle.getInt("SEG_REMAIN_DIS");
                        }

                        if (routeRemainDis != bundle.getInt("ROUTE_REMAIN_DIS")) {
                            routeRemainDis = bundle.getInt("ROUTE_REMAIN_DIS");
                            // Percentage of the route already covered: all 10000 and remaining
                            // 2500 gives 75. An all-distance of 0 keeps the last progress.
                            // Products above Integer.MAX_VALUE wrap.
                            if (bundle.getInt("ROUTE_ALL_DIS") != 0) {
                                routeProgress = ((bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100) / bundle.getInt("ROUTE_ALL_DIS");
                            }
                            updateFlag = 1;
                        }

                        // Car Direction 
                        if (carDirection != bundle.getInt("CAR_DIRECTION")) {
                            carDirection = bundle.getInt("CAR_DIRECTION");
                            updateFlag = 1;
                        }

                        // Route Time 
                        if (routeAllTime != bundle.getInt("ROUTE_ALL_TIME")) {
                            routeAllTime = bundle.getInt("ROUTE_ALL_TIME");
                            updateFlag = 1;
                        }

                        // Navigation Icon 
                        if (iconCode != bundle.getInt("ICON") && bundle.getInt("KEY_TYPE") == 10001) {
                            // Icon, direction, route time and progress changes only request the
                            // update; notifyRouteUpdate itself sends just the segment distance.
                            iconCode = bundle.getInt("ICON");
                            updateFlag = 1;
                        }
                    }

                    if (updateFlag == 1) {
                        notifyRouteUpdate(NaviInfoModule.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports the radio state to the MCU. It sends 0,0 when ACC is off and 255,0 when the app id
     * is not 1. Otherwise it sends a five-byte message ending in the frequency, low byte first.
     * Example: frequency 10110 sends 126 and then 39.
     */
    public final void sendDisplayState() {
        if (DataMain.sAccOn == 0) {
            ToolkitDev.writeMcu(227, -64, 2, 0, 0);
        } else if (DataMain.sAppId != 1) {
            ToolkitDev.writeMcu(227, -64, 2, 255, 0);
        } else {
            int progressFlag = 0;
            int value = DataRadio.sFreq;
            int mode = DataRadio.sBand;

            // Bands 65536 to 65538 give flag 1, bands 0 and 1 give 16, and any other band sends 0.
            if (mode == 65536) {
                progressFlag = 1;
            } else if (mode == 65537) {
                progressFlag = 1;
            } else if (mode == 65538) {
                progressFlag = 1;
            } else if (mode == 0) {
                progressFlag = 16;
            } else if (mode == 1) {
                progressFlag = 16;
            }

            ToolkitDev.writeMcu(new int[]{227, 192, 5, 1, 1, progressFlag, value & 255, (value >> 8) & 255});
        }
    }

    public final void sendSegmentDistance() {
        // The distance is sent as two bytes, high first, so values above 65535 lose their upper
        // bits; 1500 goes out as 5, 220.
        ToolkitDev.writeMcu(227, 176, 5, 1, 5,
            (segmentRemainDis >> 8) & 255,
            segmentRemainDis & 255, 0);
    }

    /**
     * These static helpers let the anonymous task and the receiver reach the module's instance
     * methods.
     */
    public static void refreshDisplay(NaviInfoModule module) {
        module.sendDisplayState();
    }

    public static void notifyRouteUpdate(NaviInfoModule module) {
        module.sendSegmentDistance();
    }

    public static void setRoadName(NaviInfoModule module, String name) {
        module.sendText(name);
    }

    public final void sendText(String text) {
        // A null text is replaced by two spaces.
        if(text == null)
            text = "  ";
        int charCount = text.length();
        int length = charCount << 1;
        byte[] bytes = new byte[length];

        // Each character is sent as two bytes, high byte first
        for(int i = 0; i < charCount; i++) {
            // Each char index yields one two-byte entry; for example, 'A' gives 0, 65.
            int c = text.codePointAt(i);
            bytes[i << 1] = (byte)((c >> 8) & 255);
            bytes[(i << 1) + 1] = (byte)(c & 255);
        }

        // The array holds five header entries plus the text bytes. Because of the & 255, its size
        // equals length + 5 only while length is at most 255, which means texts of up to 127
        // characters. Example: a 7-character name gives length 14, a header length byte of 16 and
        // a 19-entry array.
        int[] data = new int[((length & 255) + 3) + 2];
        data[0] = -29;
        data[1] = -79;
        data[2] = (byte)(length + 2);
        data[3] = 1;
        data[4] = length;
        for(int i = 0; i < length; i++) {
            // Bytes are copied as signed values, so a byte of 128 or more becomes a negative int
            // here.
            data[5 + i] = bytes[i];
        }
        ToolkitDev.writeMcu(data);
    }
}
