/*
 * Bridges a vehicle CAN module and the head unit in both directions. parseFrame decodes incoming
 * frames by their first byte into key presses, vehicle parameters, turn lights, speed, steering
 * and parking-radar state, and all outgoing data goes to the MCU through
 * CanSender.SerialDeviceSetup.sendMcuData. onInit registers periodic tasks, change listeners and a
 * navigation broadcast receiver, and onRelease removes each of them, so the two must be kept in
 * step. Navigation broadcasts update the route fields and, when something relevant changed, push
 * distance and turn icon through sendRouteProgress. Audio, Bluetooth and app changes run
 * sourceInfoTask, which reports the current source through sendSourceInfo.
 */
package app.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.AppState;
import app.canbus2.ControlHub;
import app.ipc.CanbusMessages;
import app.radio2.AudioSettings;
import app.settings.AppContext2;
import app.util.AudioControl;
import logging.LogManager;
import protocol.CanSender;

import util.log.LogType;

public class NaviCanbusController2 extends BaseModule {

    /**
     * Created and registered in onInit; onRelease unregisters it and sets it to null.
     */
    public NaviReceiver naviReceiver;
    /**
     * Key code taken from byte 2 of the most recent 0x21 frame.
     */
    public int cmdValue = 0;
    // key code of frame 0x21 -> key id
    public int[][] codeMap = {
            {1, 7}, {2, 8}, {6, 12}, {7, 2}, {9, 18}, {10, 26}, {11, 3}, {12, 4}, {13, 13},
            {14, 18}, {15, 26},{32, 0}, {33, 7}, {34, 8}, {35, 29}, {36, 31}, {37, 30},
            {38, 24}, {39, -1}, {40, 54}, {41, 18}, {42, 25}, {43, 63}, {44, 9}, {45, 5},
            {46, 3}, {47, 4}, {48, 1}, {49, 6}, {50, 64}
    };
    /**
     * Last raw values of the four 0x22 radar bytes. Each new 0x22 frame is compared against them
     * to decide whether to show the radar view, and each 0x23 frame reads them to decide whether
     * everything is zero.
     */
    public int radarA1 = 0;
    public int radarA2 = 0;
    public int radarA3 = 0;
    public int radarA4 = 0;
    public String primaryText = "";
    public String secondaryText = "";
    /**
     * Remaining route distance from the navigation broadcast; sendRouteProgress sends only its low
     * three bytes.
     */
    public int routeRemainDis = 0;
    public int segRemainDis = 0;
    public int carDirection = 0;
    public int routeAllTime = 0;
    public int routeProgress = 0;
    /**
     * Index into iconIndexMap; sendRouteProgress sends nothing while it is 0 or not below the map
     * length.
     */
    public int turnIcon = 0;
    /**
     * guideActive and guideFlag are always set together by the receiver, and when both are 0 the
     * icon byte sent is 0.
     */
    public int guideActive = 0;
    public int guideFlag = 0;
    public int brightness = 255;
    /**
     * Row of codeMap for the key whose release is still pending; 0xff means no key is pending.
     */
    public int dataIndex;
    /**
     * Set back to 11 on every broadcast the receiver accepts.
     */
    public int resetCode = 11;
    // navigation turn icon -> icon index sent to the panel
    public static int[] iconIndexMap = {9, 9, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};

    /**
     * Registered on five change notifiers in onInit, so a change on any of them re-sends the
     * source report.
     */
    public Runnable sourceInfoTask = new Runnable() {

        @Override
        public void run() {
            NaviCanbusController2.refreshSourceInfo(NaviCanbusController2.this);
        }
    };

    /**
     * Queued through CanbusFactory.addToQueueJ in onInit; sends the current local time to the MCU.
     */
    public Runnable timeSyncTask = new Runnable() {

        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Set to 1 when the device uses 12-hour format, 0 for 24-hour format.
            int ampmxs = 0;
            if (!DateFormat.is24HourFormat(App.getInstance())) {
                ampmxs = 1;
            }
            int year = time.year;
            // Time.month is zero-based, so 1 is added to get the calendar month.
            int mon = time.month + 1;
            int da = time.monthDay;
            int hou = time.hour;
            int mine = time.minute;
            int sec = time.second;
            // Order on the wire is hour, minute, second, year, month, day, each through toBcd,
            // then the 12/24-hour flag; the year is cut to its last two digits by % 100.
            CanSender.SerialDeviceSetup.sendMcuData(227, 200, 7, ControlHub.CommandPackets.toBcd(hou), ControlHub.CommandPackets.toBcd(mine), ControlHub.CommandPackets.toBcd(sec), ControlHub.CommandPackets.toBcd(year % 100), ControlHub.CommandPackets.toBcd(mon), ControlHub.CommandPackets.toBcd(da), ampmxs);
        }
    };

    /**
     * Maps CanBusState.lockState to a last byte of 2, 3 or 1; any other lock state sends nothing.
     */
    public Runnable lockStateTask = new Runnable() {

        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 0x1A:
                    CanSender.SerialDeviceSetup.sendMcuData(227, 238, 2, 0x17, 2);
                    break;
                case 0x8A:
                    CanSender.SerialDeviceSetup.sendMcuData(227, 238, 2, 0x17, 3);
                    break;
                case 0x8B:
                    CanSender.SerialDeviceSetup.sendMcuData(227, 238, 2, 0x17, 1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * ints[0] is the command code and ints[1] its value; null input or fewer than two ints is
     * ignored. Codes 33–37 send a 0/1 switch on their own sub-code, while 38 accepts only exactly
     * 0 or 1.
     */
    @Override
    public void onSwitchCommand(int[] ints) {
        if (ints == null || ints.length < 2) {
            return;
        }
        LogManager.getInstance().log(LogType.CANBUS, "Air codeCmd = " + ints[0] + "      value = " + ints[1]);
        switch (ints[0]) {
            case 33:
                // Any nonzero value counts as on, so for example a value of 5 sends 1.
                if (ints[1] != 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 0, 1);
                } else {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 0, 0);
                }
                break;
            case 34:
                if (ints[1] != 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 1, 1);
                } else {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 1, 0);
                }
                break;
            case 35:
                if (ints[1] != 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 2, 1);
                } else {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 2, 0);
                }
                break;
            case 36:
                if (ints[1] != 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 6, 1);
                } else {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 6, 0);
                }
                break;
            case 37:
                if (ints[1] != 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 5, 1);
                } else {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 5, 0);
                }
                break;
            case 38:
                // Unlike 33–37, a value such as 2 sends nothing here.
                if (ints[1] == 1) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 4, 1);
                } else if (ints[1] == 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 4, 0);
                }
                break;
            case 39:
                // Zero or negative values are dropped; anything else is forwarded unchanged on
                // sub-code 8.
                if (ints[1] >= 1) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 8, ints[1]);
                }
                break;
            case 51:
                // Codes 51–54 forward only nonzero values, so none of them can send a 0.
                if (ints[1] != 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 11, ints[1]);
                }
                break;
            case 52:
                if (ints[1] != 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 12, ints[1]);
                }
                break;
            case 53:
                if (ints[1] != 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 14, ints[1]);
                }
                break;
            case 54:
                if (ints[1] != 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 13, ints[1]);
                }
                break;
            case 55:
                // Maps the value into 0–31: values up to 18 give 0, 19–31 give (v-18)*2, and 32 or
                // more give 31. For example, 25 gives 14 and 31 gives 26.
                if (ints[1] <= 18) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 9, 0);
                } else if (ints[1] > 18 && ints[1] < 32) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 9, (ints[1] - 18) * 2);
                } else if (ints[1] >= 32) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 9, 31);
                }
                break;
            case 56:
                // Same mapping as code 55 but on sub-code 10.
                if (ints[1] <= 18) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 10, 0);
                } else if (ints[1] > 18 && ints[1] < 32) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 10, (ints[1] - 18) * 2);
                } else if (ints[1] >= 32) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, -90, 2, 10, 31);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Registers everything that onRelease later removes, in this order: module settings,
     * repeatStartTask, the lock and time queue tasks, five source notifiers, the supported command
     * list and the navigation receiver. It then sends an initial route update.
     */
    @Override
    public void onInit() {

        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enableFlag = 0x01;
        this.settings.activeFlag = 0x01;
        this.settings.modeFlag = 0x00;

        AppContext2.ChannelTable.EventBus.addNotify(ControlHub.CommandPackets.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(lockStateTask);
        CanbusFactory.addToQueueJ(timeSyncTask);
        // The same sourceInfoTask is attached to every source, so removing it in onRelease needs
        // one removeNotify per notifier.
        AppContext2.ChannelTable.channelA.addNotify(sourceInfoTask, 1);
        AudioSettings.EventBus.channelA.addNotify(sourceInfoTask, 1);
        AudioSettings.EventBus.channelE.addNotify(sourceInfoTask, 1);
        AppContext2.ChannelTable.channelO.addNotify(sourceInfoTask, 1);
        AppState.BtNotifiers.deviceNotifier.addNotify(sourceInfoTask, 1);
        // Command codes this module reports; onSwitchCommand acts only on those that have a case
        // there.
        this.settings.supportedCommands = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 55, 56, 51, 52, 53, 54};

        // Registered on the application context to receive only the single navigation action added
        // below.
        naviReceiver = new NaviReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        App.getInstance().registerReceiver(naviReceiver, filter);
        // Sends only if turnIcon already holds a valid index; while turnIcon is still 0 this sends
        // nothing.
        sendRouteProgress();
    }

    /**
     * Acts only on id 0 with at least two ints, forwarding the first two as the last bytes of the
     * packet.
     */
    @Override
    public void sendValues(int id, int[] ints, float[] fs, String[] ss) {
        if (id != 0 || ints == null || ints.length < 2) {
            return;
        }
        CanSender.SerialDeviceSetup.sendMcuData(227, -125, 2, ints[0], ints[1]);
    }

    /**
     * Always returns null for every id.
     */
    @Override
    public CanbusMessages.ModuleData queryState(int id, int[] ints, float[] fs, String[] ss) {
        return null;
    }

    /**
     * Replies with the stored CanBusState.slotValues entry for types 0 to 14; other types are
     * ignored and mask is not consulted.
     */
    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int type, int mask) {
        if (type >= 0 && type < 0x0F) {
            AudioControl.ModuleCallbackList.sendInts(request, type, CanBusState.slotValues[type]);
        }
    }

    @Override
    public void parseFrame(byte[] datas, int st, int len) {
        // datas[st] is the frame id and is read as a signed byte. Every case here is 0x7F or
        // lower, so ids above 0x7F become negative and reach the default branch.
        int byte1 = datas[st];
        switch (byte1) {
            case 0x21:
                cmdValue = datas[st + 2] & 0xff;
                int length;
                // Linear search of column 0. When the loop ends, length holds the matched row, or
                // codeMap.length if nothing matched. For example, code 45 stops at row 24, so
                // dataIndex becomes 24.
                for (length = 0; length < codeMap.length; length++) {
                    if (cmdValue == codeMap[length][0]) {
                        if (cmdValue != 0) {
                            dataIndex = length;
                        }
                        break;
                    }
                }
                // A few codes get dedicated handling; every other code falls to the default
                // branch, which uses codeMap.
                switch (cmdValue) {
                    // Reacts only when byte 3 is 1. It sends key 18 while phoneState is 3, 4 or 5,
                    // and key 13 otherwise, as a press (0) then release (1) pair. This matches the
                    // default branch, where 0 is sent on press and 1 on release.
                    case 0x0E:
                        int phoneStage = AppState.BtState.phoneState;
                        if ((datas[st + 3] & 0xFF) == 1) {
                            if (phoneStage == 3 || phoneStage == 4 || phoneStage == 5) {
                                ControlHub.CanbusKeys.sendKey(18, 0);
                                ControlHub.CanbusKeys.sendKey(18, 1);
                            } else {
                                ControlHub.CanbusKeys.sendKey(13, 0);
                                ControlHub.CanbusKeys.sendKey(13, 1);
                            }
                        }
                        break;
                    // Same pattern as 0x0E, with key 26 during the phone states 3–5 and key 12
                    // otherwise.
                    case 0x0F:
                        int currentPhoneState = AppState.BtState.phoneState;
                        if ((datas[st + 3] & 0xFF) == 1) {
                            if (currentPhoneState == 3 || currentPhoneState == 4 || currentPhoneState == 5) {
                                ControlHub.CanbusKeys.sendKey(26, 0);
                                ControlHub.CanbusKeys.sendKey(26, 1);
                            } else {
                                ControlHub.CanbusKeys.sendKey(12, 0);
                                ControlHub.CanbusKeys.sendKey(12, 1);
                            }
                        }
                        break;
                    // Byte 3 is a repeat count: that many presses are sent, followed by one
                    // release. A count of 3 gives three presses of key 7 and one release, and a
                    // count of 0 gives only the release.
                    case 0x21:
                        for (int i = 0; i < (datas[st + 3] & 0xff); i++) {
                            ControlHub.CanbusKeys.sendKey(7, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(7, 1);
                        break;
                    // Same repeat-count scheme as 0x21, with key 8; 0x24 and 0x25 below use keys
                    // 31 and 30.
                    case 0x22:
                        for (int i = 0; i < (datas[st + 3] & 0xff); i++) {
                            ControlHub.CanbusKeys.sendKey(8, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(8, 1);
                        break;
                    case 0x24:
                        for (int i = 0; i < (datas[st + 3] & 0xff); i++) {
                            ControlHub.CanbusKeys.sendKey(31, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(31, 1);
                        break;
                    case 0x25:
                        for (int i = 0; i < (datas[st + 3] & 0xff); i++) {
                            ControlHub.CanbusKeys.sendKey(30, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(30, 1);
                        break;
                    case 0x27:
                        // On byte 3 equal to 1, the package is launched only when it is not
                        // already the top package.
                        if ((datas[st + 3] & 0xFF) == 1) {
                            if (!AudioControl.AppLauncher.isTopPackage("com.valdetra.carlink")) {
                                AudioControl.AppLauncher.launchPackage("com.valdetra.carlink");
                            }
                        }
                        break;
                    // Byte 3 of 0 is a release: it releases the key stored in dataIndex and then
                    // marks none pending with 0xff. Any other value is a press of the matched row.
                    // For example, pressing 45 sends key 5 with 0, and the following release sends
                    // key 5 with 1. An unmatched code sends no press, but its release still
                    // releases whatever key was pending.
                    default:
                        if ((datas[st + 3] & 0xff) == 0) {
                            if (dataIndex < codeMap.length && dataIndex != 0xff) {
                                ControlHub.CanbusKeys.sendKey(codeMap[dataIndex][1], 1);
                            }
                            dataIndex = 0xff;
                        } else {
                            if (length < codeMap.length) {
                                ControlHub.CanbusKeys.sendKey(codeMap[length][1], 0);
                            }
                        }
                        break;
                }
                break;
            case 0x52:
                // Sub-ids 1 to 8 in byte 2 become parameters 7 to 14 (sub-id + 6), carrying byte
                // 3; other sub-ids are ignored.
                if ((datas[st + 2] & 0xff) == 1) {
                    CanbusFactory.sendParam(7, datas[st + 3] & 0xff);
                } else if ((datas[st + 2] & 0xff) == 2) {
                    CanbusFactory.sendParam(8, datas[st + 3] & 0xff);
                } else if ((datas[st + 2] & 0xff) == 3) {
                    CanbusFactory.sendParam(9, datas[st + 3] & 0xff);
                } else if ((datas[st + 2] & 0xff) == 4) {
                    CanbusFactory.sendParam(10, datas[st + 3] & 0xff);
                } else if ((datas[st + 2] & 0xff) == 5) {
                    CanbusFactory.sendParam(11, datas[st + 3] & 0xff);
                } else if ((datas[st + 2] & 0xff) == 6) {
                    CanbusFactory.sendParam(12, datas[st + 3] & 0xff);
                } else if ((datas[st + 2] & 0xff) == 7) {
                    CanbusFactory.sendParam(13, datas[st + 3] & 0xff);
                } else if ((datas[st + 2] & 0xff) == 8) {
                    CanbusFactory.sendParam(14, datas[st + 3] & 0xff);
                }
                break;
            case 0x7F:
                // Takes every byte from offset 2 to the end of the frame as the display name,
                // decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(datas, st + 2, len - 2));
                break;
            case 0x7D:
                // Sub-type in byte 2; only 1, 3, 5 and 8 are handled.
                int typeSend99 = datas[st + 2] & 0xff;
                switch (typeSend99) {
                    case 1:
                        // A system property selects which of two turn-light senders is used. Both
                        // receive bits 3 and 4 of byte 3.
                        int turnShang = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
                        if (turnShang == 0) {
                            ControlHub.CommandPackets.sendTurnLights((datas[st + 3] >> 3) & 0x1, (datas[st + 3] >> 4) & 0x1, 0);
                        } else {
                            ControlHub.CommandPackets.sendTurnLightsAlt((datas[st + 3] >> 3) & 0x1,(datas[st + 3]  >> 4) & 0x1, 0);
                        }
                        break;
                    case 3:
                        // Bytes 3 (low) and 4 (high) form a 16-bit value that is divided by 100.
                        // For example, 0x10 and 0x27 give 10000, which becomes 100. The result
                        // goes to parameter 1031 and to widget slot dispatch 1049.
                        int allSpeed = (((datas[st + 4] << 8) & 0xFF00) | (datas[st + 3] & 0xFF)) / 100;
                        CanbusFactory.sendParam(1031, allSpeed);
                        AudioControl.ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049,  new int[]{1, allSpeed}, null, null);
                        break;
                    case 8:
                        // Raw bytes 3 and 4 are passed with the flag true and the value 540.
                        CanbusFactory.sendSteerAngleSigned16(datas[st + 3], datas[st + 4], true, 540);
                        break;
                    case 5:
                        // Bits 7 to 2 of byte 3 each become one parameter, and reverseFlag swaps
                        // which of bits 7 and 6 feeds parameters 2 and 1. For example, with
                        // reverseFlag 0, byte 0xC4 sets parameters 2, 1 and 0 to 1 and parameters
                        // 4, 3 and 5 to 0.
                        int byte5_net = datas[st + 3] & 0xff;
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(2, (byte5_net >> 7) & 0x01);
                            CanbusFactory.sendParam(1, (byte5_net >> 6) & 0x01);
                        } else {
                            CanbusFactory.sendParam(2, (byte5_net >> 6) & 0x01);
                            CanbusFactory.sendParam(1, (byte5_net >> 7) & 0x01);
                        }
                        CanbusFactory.sendParam(4, (byte5_net >> 5) & 0x01);
                        CanbusFactory.sendParam(3, (byte5_net >> 4) & 0x01);
                        CanbusFactory.sendParam(5, (byte5_net >> 3) & 0x01);
                        CanbusFactory.sendParam(0, (byte5_net >> 2) & 0x01);
                        break;
                }
                break;
            case 0x22:
                // Front group of four radar bytes. The radar view is hidden only when these and
                // the stored B group are all zero.
                int a110 = datas[st + 2] & 0xFF;
                int a111 = datas[st + 3] & 0xFF;
                int a112 = datas[st + 4] & 0xFF;
                int a113 = datas[st + 5] & 0xFF;
                if (a110 == 0 && a111 == 0 && a112 == 0 && a113 == 0 && ControlHub.CommandPackets.radarB1 == 0
                        && ControlHub.CommandPackets.radarB2 == 0 && ControlHub.CommandPackets.radarB3 == 0
                        && ControlHub.CommandPackets.radarB4 == 0) {
                    AppContext2.MainControl.setRadarVisible(0);
                } else {
                    // The view is shown and the countdown restarted at 4 only when some value
                    // differs from the last frame and radar is not blocked. Repeated identical
                    // frames leave visibility and the countdown untouched.
                    if (((radarA1 != a110) || (radarA2 != a111) || (radarA3 != a112) || (radarA4 != a113)) && AppContext2.DataState.radarBlocked == 0) {
                        AppContext2.MainControl.setRadarVisible(1);
                        ControlHub.CommandPackets.countdownK = 4;
                        ControlHub.CanbusKeys.postTask(ControlHub.CommandPackets.countdownTask);
                    }
                }
                // Stored after the comparison so that the next frame compares against this one.
                radarA1 = a110;
                radarA2 = a111;
                radarA3 = a112;
                radarA4 = a113;
                AppContext2.MainControl.setRadarA1(ControlHub.CommandPackets.toRadarLevel(datas[st + 2] & 0xFF));
                AppContext2.MainControl.setRadarA2(ControlHub.CommandPackets.toRadarLevel(datas[st + 3] & 0xFF));
                AppContext2.MainControl.setRadarA3(ControlHub.CommandPackets.toRadarLevel(datas[st + 4] & 0xFF));
                AppContext2.MainControl.setRadarA4(ControlHub.CommandPackets.toRadarLevel(datas[st + 5] & 0xFF));
                break;
            case 0x23:
                // Mirror of 0x22 for the B group, whose last values live on
                // ControlHub.CommandPackets so both handlers can read both groups.
                int a10 = datas[st + 2] & 0xFF;
                int a11 = datas[st + 3] & 0xFF;
                int a12 = datas[st + 4] & 0xFF;
                int a13 = datas[st + 5] & 0xFF;
                if (a10 == 0 && a11 == 0 && a12 == 0 && a13 == 0 && radarA1 == 0 && radarA2 == 0 && radarA3 == 0 && radarA4 == 0) {
                    AppContext2.MainControl.setRadarVisible(0);
                } else {
                    if (((ControlHub.CommandPackets.radarB1 != a10) || (ControlHub.CommandPackets.radarB2 != a11)
                            || (ControlHub.CommandPackets.radarB3 != a12) || (ControlHub.CommandPackets.radarB4 != a13))
                            && AppContext2.DataState.radarBlocked == 0) {
                        AppContext2.MainControl.setRadarVisible(1);
                        ControlHub.CommandPackets.countdownK = 4;
                        ControlHub.CanbusKeys.postTask(ControlHub.CommandPackets.countdownTask);
                    }
                }
                ControlHub.CommandPackets.radarB1 = a10;
                ControlHub.CommandPackets.radarB2 = a11;
                ControlHub.CommandPackets.radarB3 = a12;
                ControlHub.CommandPackets.radarB4 = a13;
                AppContext2.MainControl.setRadarB1(ControlHub.CommandPackets.toRadarLevel(datas[st + 2] & 0xFF));
                AppContext2.MainControl.setRadarB2(ControlHub.CommandPackets.toRadarLevel(datas[st + 3] & 0xFF));
                AppContext2.MainControl.setRadarB3(ControlHub.CommandPackets.toRadarLevel(datas[st + 4] & 0xFF));
                AppContext2.MainControl.setRadarB4(ControlHub.CommandPackets.toRadarLevel(datas[st + 5] & 0xFF));
                break;

            default:
                break;
        }
    }

    /**
     * Reverses onInit, and additionally removes repeatTask from the key handler's queue.
     */
    @Override
    public void onRelease() {
        AppContext2.ChannelTable.EventBus.removeNotify(ControlHub.CommandPackets.repeatStartTask);
        ControlHub.CanbusKeys.removeTask(ControlHub.CommandPackets.repeatTask);
        CanbusFactory.removeFromQueueJ(lockStateTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        AppContext2.ChannelTable.channelA.removeNotify(sourceInfoTask);
        AudioSettings.EventBus.channelA.removeNotify(sourceInfoTask);
        AudioSettings.EventBus.channelE.removeNotify(sourceInfoTask);
        AppContext2.ChannelTable.channelO.removeNotify(sourceInfoTask);
        AppState.BtNotifiers.deviceNotifier.removeNotify(sourceInfoTask);
        // The null check lets onRelease run more than once without unregistering twice.
        if (naviReceiver != null) {
            App.getInstance().unregisterReceiver(naviReceiver);
            naviReceiver = null;
        }
    }

    public final void sendSourceInfo() {
        // Chooses the report by currentAppId: 1 sends radio band and frequency, 2, 3, 8 and 10
        // send text, and 5 sends a fixed packet. Any other app sends a packet ending in 0 only
        // while accOn is 0, and otherwise nothing.
        switch (AppContext2.DataState.currentAppId) {
            case 1:
                // code[2] is the count of bytes after it, indices 3 to 7, which is 5.
                int [] code = new int[]{227, 192, 5, 1, 1, 0, 0, 0};
                // Bands 65536 to 65538 write 0 and bands 0 and 1 write 16; any other band keeps
                // the 0 from the template.
                if (AudioSettings.TimeState.band == 65536) {
                    code[5] = 0;
                } else if (AudioSettings.TimeState.band == 65537) {
                    code[5] = 0;
                } else if (AudioSettings.TimeState.band == 65538) {
                    code[5] = 0;
                } else if (AudioSettings.TimeState.band == 0) {
                    code[5] = 16;
                } else if (AudioSettings.TimeState.band == 1) {
                    code[5] = 16;
                }
                // Frequency is sent low byte first. For example, 10170 (0x27BA) becomes 0xBA,
                // 0x27.
                code[6] = AudioSettings.TimeState.frequency & 0xff;
                code[7] = (AudioSettings.TimeState.frequency >> 8) & 0xff;

                CanSender.SerialDeviceSetup.sendMcuData(code);
                break;
            case 2:
                sendTextSegment(11, AppContext2.DataState.currentTitle);
                break;
            case 3:
                sendTextSegment(5, AppState.BtState.phoneNumber);
                break;
            case 5:
                CanSender.SerialDeviceSetup.sendMcuData(227, 192, 1, 7);
                break;
            case 8:
            case 10:
                sendTextSegment(8, AppContext2.DataState.currentTitle);
                break;

            default:
                if (AppContext2.DataState.accOn == 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, 192, 1, 0);
                }
                break;
        }
    }

    /**
     * Encodes the text as GB2312 and truncates it to 31 bytes. The count byte ins[2] is len + 4
     * because it covers indices 3 onward; for example, "ABC" gives an array of 10 with ins[2] = 7.
     * Bytes are copied as signed Java bytes, so values above 0x7F appear negative in the array.
     */
    public final void sendTextSegment(int type, String string) {
        try {
            if (string == null) {
                string = "Unkown";
            }
            // If encoding throws, the stack trace is printed and nothing is sent.
            byte[] bs = string.getBytes("GB2312");
            int len = bs.length > 31 ? 31 : bs.length;
            int[] ins = new int[len + 7];
            ins[0] = 227;
            ins[1] = 192;
            ins[2] = len + 4;
            ins[3] = type;
            ins[4] = 2;
            ins[5] = 1;
            ins[6] = len;
            for (int i = 0; i < len; i++) {
                ins[i + 7] = bs[i];
            }
            CanSender.SerialDeviceSetup.sendMcuData(ins);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static helper through which sourceInfoTask reaches the instance method.
     */
    public static void refreshSourceInfo(NaviCanbusController2 nc) {
        nc.sendSourceInfo();
    }

    /**
     * Static helper through which NaviReceiver triggers a route push.
     */
    public static void pushRouteInfo(NaviCanbusController2 nc) {
        nc.sendRouteProgress();
    }

    public final void sendRouteProgress() {
        // Only turnIcon values from 1 to 28 are sent. For example, routeRemainDis 70000 (0x011170)
        // goes out as 0x70, 0x11, 0x01, and turnIcon 2 maps to iconIndexMap[2] = 2.
        if (turnIcon > 0 && turnIcon < iconIndexMap.length) {
            int remain = routeRemainDis;
            CanSender.SerialDeviceSetup.sendMcuData(227, 242, 4, (remain & 0xff), ((remain >> 8) & 0xff), ((remain >> 16) & 0xff), (guideFlag == 0 && guideActive == 0) ? 0 : iconIndexMap[turnIcon]);
        }
    }

    /**
     * Inner receiver that writes the enclosing controller's route fields directly and pushes them
     * when they change.
     */
    public class NaviReceiver extends BroadcastReceiver {

        public NaviReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            int needUpdate = 0;
            // Ignores other actions and intents without extras.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bundle != null) {
                try {
                    int event = bundle.getInt("KEY_TYPE");
                    // Event 10019 carries guidance state: states 8 and 10 set both guide fields to
                    // 1, states 2, 9, 11, 12 and 39 clear them, and any other state changes
                    // nothing.
                    if (event == 10019) {
                        int type = bundle.getInt("EXTRA_STATE");
                        switch (type) {
                            case 8:
                            case 10:
                                guideFlag = 1;
                                needUpdate = 1;
                                guideActive = 1;
                                break;
                            case 9:
                            case 11:
                            case 12:
                            case 2:
                            case 39:
                                guideFlag = 0;
                                needUpdate = 1;
                                guideActive = 0;
                                break;
                        }
                    }
                    // Event 10001 carries route details, and each field is written only when it
                    // differs. The segment distance is stored without requesting a push.
                    if (bundle.getInt("KEY_TYPE") == 10001) {
                        if (segRemainDis != bundle.getInt("SEG_REMAIN_DIS")) {
                            segRemainDis = bundle.getInt("SEG_REMAIN_DIS");
                        }
                        if (routeRemainDis != bundle.getInt("ROUTE_REMAIN_DIS")) {
                            routeRemainDis = bundle.getInt("ROUTE_REMAIN_DIS");
                            // Progress percentage is recomputed only when the remaining distance
                            // changes. For example, a total of 20000 with 5000 remaining gives 75.
                            routeProgress = (bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100 / bundle.getInt("ROUTE_ALL_DIS");
                            needUpdate = 1;
                        }
                        if (carDirection != bundle.getInt("CAR_DIRECTION")) {
                            carDirection = bundle.getInt("CAR_DIRECTION");
                            needUpdate = 1;
                        }
                        if (routeAllTime != bundle.getInt("ROUTE_ALL_TIME")) {
                            routeAllTime = bundle.getInt("ROUTE_ALL_TIME");
                            needUpdate = 1;
                        }
                        if (turnIcon != bundle.getInt("ICON") && bundle.getInt("KEY_TYPE") == 10001) {
                            turnIcon = bundle.getInt("ICON");
                            needUpdate = 1;
                        }
                    }
                    resetCode = 11;
                    // Pushes only when a relevant field changed. An exception thrown by a bundle
                    // read or the arithmetic is caught and printed, leaving the fields written so
                    // far in place.
                    if (needUpdate == 1) {
                        pushRouteInfo(NaviCanbusController2.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }
    }

}
