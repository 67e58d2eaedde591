/*
 * Turns raw CAN frames into key events and numbered parameter updates, and turns UI requests into
 * MCU packets. parseFrame switches on the first byte of each frame. Type 32 maps key codes through
 * commandTable to CanbusKeys press and release calls. The other types unpack bytes and bits into
 * CanbusFactory.sendParam/sendParamValues or MainControl setters. sendValues maps request types to
 * sendMcuData calls, and sendClockStatus builds a status packet from DataState and TimeState.
 * onInit registers the runnables on event sources and queues, and onRelease unregisters the same
 * set; the left and right settings are persisted in syncHelper slots 1 and 2.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.SystemServices;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.CanSender;
import radio.AudioSettings;
import app.radio2.TimeState;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;

/**
 * CANbus key and settings processor.
 */
public class CanbusController26 extends BaseModule {

    /**
     * Static, so it is shared by every instance; it holds the last value passed to setLeft.
     * rightSetting does the same for setRight.
     */
    public static int leftSetting;
    public static int rightSetting;

    /**
     * Unsigned key code from byte 2 of the most recent type-32 frame, whether or not it appears in
     * commandTable.
     */
    public int lastCommand = 0;
    /**
     * commandTable row of the last matched nonzero key code. It is reset to 255 after a release is
     * sent, so a later release frame with an unmatched code sends nothing. It starts at 0 until
     * the first match.
     */
    public int lastIndex;
    /**
     * Column 0 is the incoming key code and column 1 the value passed to CanbusKeys.sendKey.
     * parseFrame scans the rows in order, so the first row with a matching code wins; column 1
     * values, including -1, are forwarded unchanged.
     */
    public int[][] commandTable = {
        {1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 13}, {7, 2},
        {8, 18}, {9, 26}, {10, 1}, {11, 12}, {12, -1},
        {13, 63}, {14, 3}, {15, 28}, {16, 66}, {17, 4},
        {18, 27}, {19, 65}, {20, 63}, {21, 7}, {22, 8},
        {23, 0}, {24, 31}, {25, 30}, {26, 29}, {27, -1},
        {28, -1}, {29, 74}, {30, 75}, {31, -1}, {32, 54},
        {33, 21}, {34, 22}, {35, 53}, {36, 40}, {37, 41},
        {38, 42}, {39, 43}, {40, 44}, {41, 45}, {42, 64},
        {43, 6}, {44, 9}, {45, 18}, {46, 25}, {47, 58},
        {48, 49}, {49, 40}, {50, 41}, {51, 42}, {52, 43},
        {53, 44}, {54, 45}, {55, 46}, {56, 47}, {57, 48},
        {58, 50}, {59, 51}, {60, -1}, {61, 31}, {62, 30},
        {63, 38}, {64, 11}, {65, 56}, {66, 56}, {67, 55},
        {68, 34}, {69, 35}, {70, 32}, {71, 33}, {72, 25},
        {73, 62}, {74, 1}, {75, 72}, {76, 71}, {77, -1},
        {78, 1}, {79, 1}, {80, 1},
    };

    public final int ENABLED = 1;
    public final int MODE = 2;

    /**
     * Registered on ChannelTable.EventBus in onInit. Each run adds countdownTask to the CanbusKeys
     * callbacks and rearms countdown to 5.
     */
    public Runnable delayedStartTask;

    /**
     * Decremented before it is tested, so from 5 countdownTask does work on four runs (4, 3, 2, 1)
     * and removes itself on the fifth.
     */
    public int countdown;
    public Runnable countdownTask;
    /**
     * Slot 1 stores the left setting and slot 2 the right; reads use 0 as the default.
     */
    public PrefIntStringCache syncHelper;

    /**
     * Rebuilds and sends the clock status packet. onInit registers it on the volume, mode and
     * channel event sources and on the CanbusFactory queue.
     */
    public Runnable timeTickTask;

    public Runnable clockTask;

    public CanbusController26() {
        this.countdown = 0;
        this.delayedStartTask = new Runnable() {
            @Override
            public void run() {
                // Registration happens before the count is set, so each delayed start begins a
                // fresh five-step cycle even if a previous one was still running.
                CanbusKeys.addCallback(CanbusController26.this.countdownTask);
                CanbusController26.this.countdown = 5;
            }
        };
        this.countdownTask = new Runnable() {
            @Override
            public void run() {
                if (--CanbusController26.this.countdown > 0) {
                    // Sends the current accOn value on every remaining step. Only while accOn is 1
                    // are the stored left and right values re-applied, which also re-sends their
                    // parameters.
                    CanSender.sendMcuData(227, 129, 1, DataState.accOn);
                    if (DataState.accOn == 1) {
                        CanbusController26.applyLeftSetting(CanbusController26.this, CanbusController26.getSyncHelper(CanbusController26.this).loadInt(1, 0));
                        CanbusController26.applyRightSetting(CanbusController26.this, CanbusController26.getSyncHelper(CanbusController26.this).loadInt(2, 0));
                    }
                } else {
                    // Once the count reaches 0 the task unhooks itself and rearms to 5, so the
                    // next delayedStartTask run starts from the same count.
                    CanbusKeys.removeCallback(CanbusController26.this.countdownTask);
                    CanbusController26.this.countdown = 5;
                }
            }
        };
        this.syncHelper = new PrefIntStringCache(getClass().getSimpleName(), 32);
        this.timeTickTask = new Runnable() {
            @Override
            public void run() {
                sendClockStatus();
            }
        };
        this.clockTask = new Runnable() {
            @Override
            public void run() {
                // Uses the device's current timezone, so the hour and minute sent are local time.
                // hour is 0–23, and both go out as the two data bytes of a length-2 packet.
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                CanSender.sendMcuData(227, -121, 2, time.hour, time.minute);
            }
        };
    }

    /**
     * Static so timeTickTask can call it without an instance. payload[0..1] are fixed, payload[2]
     * is chosen by DataState.currentAppId, and payload[3..6] are filled only for some apps. The
     * array is then prefixed with 227 into an 8-int packet.
     */
    public static void sendClockStatus() {
        int[] payload = new int[7];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = 0;
        }
        payload[0] = 203;
        payload[1] = 5;
        boolean skipSend = false;
        switch (DataState.currentAppId) {
            case 1:
                payload[2] = 1;
                // In the modes 65536–65538 payload[3] is 1, in modes 0 and 1 it is 16, and any
                // other mode leaves it 0.
                if (TimeState.timeMode == 65536 || TimeState.timeMode == 65537 || TimeState.timeMode == 65538) {
                    payload[3] = 1;
                } else if (TimeState.timeMode == 0 || TimeState.timeMode == 1) {
                    payload[3] = 16;
                }
                // timeValue is split big-endian into two bytes. For example 2620 (0x0A3C) gives
                // payload[4]=10 and payload[5]=60; bits above 16 are dropped.
                if (TimeState.timeMode == 65536 || TimeState.timeMode == 65537 || TimeState.timeMode == 65538) {
                    payload[4] = (TimeState.timeValue >> 8) & 255;
                    payload[5] = TimeState.timeValue & 255;
                } else {
                    payload[4] = (TimeState.timeValue >> 8) & 255;
                    payload[5] = TimeState.timeValue & 255;
                }
                // Keeps the count in 0–6, with nonzero multiples of 6 reported as 6 rather than 0.
                // Counts 0, 7 and 12 give 0, 1 and 6.
                if (TimeState.timeCount % 6 != 0 || TimeState.timeCount == 0) {
                    payload[6] = TimeState.timeCount % 6;
                } else {
                    payload[6] = 6;
                }
                // The packet is suppressed when the value is out of range for the mode. In modes
                // 65536–65538, 1999 is dropped and 2000 is sent; in modes 0 and 1, 2001 is dropped
                // and 2000 is sent.
                if (TimeState.timeMode == 65536 || TimeState.timeMode == 65537 || TimeState.timeMode == 65538) {
                    if (TimeState.timeValue < 2000) {
                        skipSend = true;
                    }
                } else if ((TimeState.timeMode == 0 || TimeState.timeMode == 1) && TimeState.timeValue > 2000) {
                    skipSend = true;
                }
                break;
            case 5:
                payload[2] = 4;
                break;
            case 8:
            case 9:
            case 10:
                payload[2] = 3;
                payload[3] = DataState.extraValue;
                break;
            default:
                payload[2] = 4;
                break;
        }
        // Applied after the switch, so with accOn at 0 payload[2] becomes 0 but the other fields
        // and the skipSend decision still come from the switch.
        if (DataState.accOn == 0) {
            payload[2] = 0;
        }
        int[] sendData = new int[8];
        sendData[0] = 227;
        for (int i2 = 0; i2 < payload.length; i2++) {
            sendData[i2 + 1] = payload[i2];
        }
        if (!skipSend) {
            CanSender.sendMcuData(sendData);
        }
    }

    /**
     * Static accessor used from countdownTask's anonymous class.
     */
    public static PrefIntStringCache getSyncHelper(CanbusController26 controller) {
        return controller.syncHelper;
    }

    /**
     * Same effect as calling setLeft directly, including the MCU packet and the cache write.
     * applyRightSetting does the same for setRight.
     */
    public static void applyLeftSetting(CanbusController26 controller, int value) {
        controller.setLeft(value);
    }

    public static void applyRightSetting(CanbusController26 controller, int value) {
        controller.setRight(value);
    }

    @Override
    public void onInit() {
        // syncHelper is registered before any runnable is hooked up, so countdownTask's loadInt
        // calls run against a registered cache.
        this.syncHelper.register();
        ChannelTable.EventBus.register(this.delayedStartTask, 1);
        // Defaults are set first, then two overrides apply: lastSource 4653511 sets layoutMode to
        // 2, and portrait orientation (Configuration.ORIENTATION_PORTRAIT is 1) hides the module
        // when the screen is narrower than 1080.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.launchMode = 1;
        this.settings.displayMode = 1;
        this.settings.windowMode = 0;
        this.settings.layoutMode = 0;
        this.settings.overlayMode = 0;
        this.settings.visible = 1;
        if (CanBusState.lastSource == 4653511) {
            this.settings.layoutMode = 2;
        }
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            if (SystemServices.getWidth() >= 1080) {
                this.settings.visible = 1;
            } else {
                this.settings.visible = 0;
            }
        }
        // Both tasks are queued here and removed in onRelease. timeTickTask is also registered on
        // four event sources, and onRelease removes each of them.
        CanbusFactory.addToQueueJ(clockTask);
        CanbusFactory.addToQueueJ(timeTickTask);
        AudioSettings.volumeEvents.register(this.timeTickTask, 1);
        AudioSettings.modeEvents.register(this.timeTickTask, 1);
        ChannelTable.channelS.register(this.timeTickTask, 1);
        ChannelTable.channelA.register(this.timeTickTask, 1);
    }

    @Override
    public void sendValues(int type, int[] ints, float[] floats, String[] strings) {
        switch (type) {
            case 0:
                CanSender.sendMcuData(227, 144, 2, ints[0], ints[1]);
                break;
            case 1:
                // A first value of 255 routes to setLeft with ints[1], which sends and persists
                // it, and ints[2] is not read. Any other value sends the three ints unchanged.
                if (ints[0] == 255) {
                    setLeft(ints[1]);
                    break;
                } else {
                    CanSender.sendMcuData(227, 198, 3, ints[0], ints[1], ints[2]);
                    break;
                }
            case 2:
                CanSender.sendMcuData(227, 197, 2, ints[0], ints[1]);
                break;
            case 1003:
                CanSender.sendMcuData(227, 198, 3, 32, 0, 0);
                break;
            case 1029:
                // Screen coordinates are scaled to an 800x480 space with truncating integer
                // division. On a 1024x600 screen, point (512, 300) gives x=400 and y=240, sent as
                // bytes 1, 144, 0, 240. The last byte is 1 for ints[0]==0 and 0 for ints[0]==1;
                // other values send nothing. Width and height must be nonzero.
                int x = (ints[1] * 800) / SystemServices.getWidth();
                int y = (ints[2] * 480) / SystemServices.getHeight();
                if (ints[0] == 0) {
                    CanSender.sendMcuData(227, 199, 5, x >> 8, x & 255, y >> 8, y & 255, 1);
                    break;
                } else if (ints[0] == 1) {
                    CanSender.sendMcuData(227, 199, 5, x >> 8, x & 255, y >> 8, y & 255, 0);
                    break;
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int len) {
        if (!hasBytes(data, start, len, 1)) {
            return;
        }
        switch (data[start]) {
            case 32:
                // Key frame: byte 2 is the key code, byte 3 the repeat count or press state
                if (!hasBytes(data, start, len, 4)) {
                    break;
                }
                // The key code is masked to 0–255 so that codes above 127 do not go negative when
                // read from the signed byte.
                this.lastCommand = data[start + 2] & 255;
                int len2 = this.commandTable.length;
                int i = 0;
                // Linear search through the table; i equal to len2 afterwards means no row
                // matched.
                while (i < len2 && this.lastCommand != this.commandTable[i][0]) {
                    i++;
                }
                // An unmatched or zero code leaves lastIndex as it was, so a following release
                // still refers to the last matched press.
                if (i < len2 && this.lastCommand != 0) {
                    this.lastIndex = i;
                }
                switch (this.lastCommand) {
                    case 21:
                        // Byte 3 is a repeat count here: it sends that many presses (state 0) and
                        // then one state-1 event. A count of 2 for code 21 sends sendKey(7,0)
                        // twice and then sendKey(7,1); a count of 0 sends only the state-1 event.
                        for (int a = 0; a < (data[start + 3] & 255); a++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    case 22:
                        for (int a = 0; a < (data[start + 3] & 255); a++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    case 24:
                    // Codes 24 and 61 both map to key 31, and codes 25 and 62 to key 30, bypassing
                    // the table lookup.
                    case 61:
                        for (int a = 0; a < (data[start + 3] & 255); a++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    case 25:
                    case 62:
                        for (int a = 0; a < (data[start + 3] & 255); a++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    default:
                        // For other codes, a nonzero byte 3 presses the mapped key only when the
                        // code was found. A zero byte 3 releases the key at lastIndex and then
                        // clears it to 255. Code 9 with state 1 sends sendKey(26,0), and code 9
                        // with state 0 sends sendKey(26,1).
                        if ((data[start + 3] & 255) != 0) {
                            if (i < len2) {
                                CanbusKeys.sendKey(this.commandTable[i][1], 0);
                            }
                        } else {
                            if (this.lastIndex < len2 && this.lastIndex != 255) {
                                CanbusKeys.sendKey(this.commandTable[this.lastIndex][1], 1);
                            }
                            this.lastIndex = 255;
                        }
                        break;
                }
                break;
            case 34:
                if (!hasBytes(data, start, len, 6)) {
                    break;
                }
                // Each of bytes 2–5 is passed through encodeTurbo before it is stored.
                MainControl.setValueA(CommandPackets.encodeTurbo(data[start + 2] & 255));
                MainControl.setValueB(CommandPackets.encodeTurbo(data[start + 3] & 255));
                MainControl.setValueC(CommandPackets.encodeTurbo(data[start + 4] & 255));
                MainControl.setValueD(CommandPackets.encodeTurbo(data[start + 5] & 255));
                break;
            case 35:
                if (!hasBytes(data, start, len, 6)) {
                    break;
                }
                // An all-zero frame clears the flag. A change from the stored levels while
                // DataState.busy is 0 sets the flag and starts CommandPackets' countdown at 4. The
                // stored levels are overwritten either way, so repeating an identical frame does
                // not restart the countdown.
                int paramA = data[start + 2] & 255;
                int paramB = data[start + 3] & 255;
                int paramC = data[start + 4] & 255;
                int paramD = data[start + 5] & 255;
                if (paramA == 0 && paramB == 0 && paramC == 0 && paramD == 0) {
                    MainControl.setFlagEnabled(0);
                } else if ((CommandPackets.defaultLevelG != paramA
                        || CommandPackets.defaultLevelH != paramB
                        || CommandPackets.defaultLevelI != paramC
                        || CommandPackets.defaultLevelJ != paramD)
                        && DataState.busy == 0) {
                    MainControl.setFlagEnabled(1);
                    CommandPackets.countdownK = 4;
                    CanbusKeys.addCallback(CommandPackets.countdownTask);
                }
                CommandPackets.defaultLevelG = paramA;
                CommandPackets.defaultLevelH = paramB;
                CommandPackets.defaultLevelI = paramC;
                CommandPackets.defaultLevelJ = paramD;
                MainControl.setValueE(CommandPackets.encodeTurbo(data[start + 2] & 255));
                MainControl.setValueF(CommandPackets.encodeTurbo(data[start + 3] & 255));
                MainControl.setValueG(CommandPackets.encodeTurbo(data[start + 4] & 255));
                MainControl.setValueH(CommandPackets.encodeTurbo(data[start + 5] & 255));
                break;
            case 36:
                if (!hasBytes(data, start, len, 4)) {
                    break;
                }
                int b1 = data[start + 2] & 255;
                // reverseFlag swaps which bit feeds params 1 and 2. For b1=0x80 with reverseFlag
                // 0, param 1 gets 0 and param 2 gets 1; otherwise param 1 gets 1 and param 2 gets
                // 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (b1 >> 6) & 1);
                    CanbusFactory.sendParam(2, (b1 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b1 >> 7) & 1);
                    CanbusFactory.sendParam(2, (b1 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (b1 >> 4) & 1);
                CanbusFactory.sendParam(4, (b1 >> 5) & 1);
                CanbusFactory.sendParam(5, (b1 >> 3) & 1);
                CanbusFactory.sendParam(0, (b1 >> 2) & 1);
                int b2 = data[start + 3] & 255;
                // Bit 6 of byte 3 drives setArmBackCar.
                if (((b2 >> 6) & 1) == 1) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }
                // The system property, defaulting to 0, picks the updateLightTimers or the
                // applyLightStates path. Both receive bits 5 and 4 of byte 3; the masks keep sign
                // extension of the signed byte out of the result.
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CommandPackets.updateLightTimers((data[start + 3] >> 5) & 1, (data[start + 3] >> 4) & 1, 0);
                    break;
                } else {
                    CommandPackets.applyLightStates((data[start + 3] >> 5) & 1, (data[start + 3] >> 4) & 1, 0);
                    break;
                }
            case 39:
                if (!hasBytes(data, start, len, 9)) {
                    break;
                }
                // Reads up to byte 8, hence the 9-byte check. Byte 2 bits 6, 5, 2, 1 and 0 and
                // byte 3 bits 7–3 each become one-bit parameters.
                int b12 = data[start + 2] & 255;
                CanbusFactory.sendParam(11, (b12 >> 6) & 1);
                CanbusFactory.sendParam(12, (b12 >> 5) & 1);
                CanbusFactory.sendParam(14, (b12 >> 2) & 1);
                CanbusFactory.sendParam(38, (b12 >> 1) & 1);
                CanbusFactory.sendParam(72, (b12 >> 0) & 1);
                int b22 = data[start + 3] & 255;
                CanbusFactory.sendParam(18, (b22 >> 7) & 1);
                CanbusFactory.sendParam(19, (b22 >> 6) & 1);
                CanbusFactory.sendParam(20, (b22 >> 5) & 1);
                CanbusFactory.sendParam(46, (b22 >> 4) & 1);
                CanbusFactory.sendParam(47, (b22 >> 3) & 1);
                // Bits 2, 1 and 0 of byte 3 are sent as single-element arrays and kept as b3, b4
                // and b33 for the branch below.
                int b3 = ((b22 >> 2) & 1) & 255;
                CanbusFactory.sendParamValues(43, new int[]{b3});
                int b4 = ((b22 >> 1) & 1) & 255;
                CanbusFactory.sendParamValues(42, new int[]{b4});
                int b33 = ((b22 >> 0) & 1) & 255;
                CanbusFactory.sendParamValues(67, new int[]{b33});
                // After the signed shift the mask still isolates one bit. (>>1)&7 yields the
                // three-bit field from bits 1–3 of byte 6, a value from 0 to 7.
                int b5 = (data[start + 6] >> 7) & 1;
                CanbusFactory.sendParamValues(65, new int[]{b5});
                CanbusFactory.sendParam(16, (data[start + 6] >> 6) & 1);
                CanbusFactory.sendParam(44, (data[start + 6] >> 1) & 7);
                CanbusFactory.sendParam(37, (data[start + 6] >> 0) & 1);
                int b6 = data[start + 7] & 255;
                // Byte 7 goes to param 40 with three special values: 0 becomes -2, 32 becomes -3
                // and 255 becomes -1. Any other value is sent raw. Params 27 and 28 below use the
                // same mapping.
                switch (b6) {
                    case 0:
                        CanbusFactory.sendParam(40, -2);
                        break;
                    case 32:
                        CanbusFactory.sendParam(40, -3);
                        break;
                    case 255:
                        CanbusFactory.sendParam(40, -1);
                        break;
                    default:
                        CanbusFactory.sendParam(40, data[start + 7] & 255);
                        break;
                }
                // Bit 0 of byte 3 selects the source of params 10, 13, 21, 27 and 28. When it is 1
                // they come from byte 3 bits 1 and 2, byte 6 bits 1–3, and byte 7 for both 27 and
                // 28, whatever the property says.
                if (b33 == 1) {
                    CanbusFactory.sendParam(10, b4);
                    CanbusFactory.sendParam(13, b3);
                    CanbusFactory.sendParam(21, (data[start + 6] >> 1) & 7);
                    int value27 = data[start + 7] & 255;
                    int value28 = data[start + 7] & 255;
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        value27 = data[start + 7] & 255;
                        value28 = data[start + 7] & 255;
                    }
                    switch (value27) {
                        case 0:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case 32:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        case 255:
                            CanbusFactory.sendParam(27, -1);
                            break;
                        default:
                            CanbusFactory.sendParam(27, value27);
                            break;
                    }
                    switch (value28) {
                        case 0:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        case 32:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        case 255:
                            CanbusFactory.sendParam(28, -1);
                            break;
                        default:
                            CanbusFactory.sendParam(28, value28);
                            break;
                    }
                } else {
                    // When bit 0 of byte 3 is 0, params 10 and 13 come from byte 2 bits 7 and 3,
                    // and param 21 from byte 8. Params 27 and 28 come from bytes 4 and 5, swapped
                    // when persist.fyt.reversetemp is true.
                    CanbusFactory.sendParam(10, (b12 >> 7) & 1);
                    CanbusFactory.sendParam(13, (b12 >> 3) & 1);
                    CanbusFactory.sendParam(21, data[start + 8] & 255);
                    int value272 = data[start + 4] & 255;
                    int value282 = data[start + 5] & 255;
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        value272 = data[start + 5] & 255;
                        value282 = data[start + 4] & 255;
                    }
                    switch (value272) {
                        case 0:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case 32:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        case 255:
                            CanbusFactory.sendParam(27, -1);
                            break;
                        default:
                            CanbusFactory.sendParam(27, value272);
                            break;
                    }
                    switch (value282) {
                        case 0:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        case 32:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        case 255:
                            CanbusFactory.sendParam(28, -1);
                            break;
                        default:
                            CanbusFactory.sendParam(28, value282);
                            break;
                    }
                }
                break;
            case 41:
                if (!hasBytes(data, start, len, 4)) {
                    break;
                }
                int b7 = data[start + 2] & 255;
                int b8 = data[start + 3] & 255;
                // Bytes 2 and 3 are passed unsigned, together with the fixed arguments true and
                // 4608.
                CanbusFactory.sendSteerAngleSigned16(b7, b8, true, 4608);
                break;
            case 48:
                // Passing len as the count requires the array to hold len bytes from start. The
                // name is bytes start+2 to start+len-1, decoded with the platform default charset;
                // len 2 gives an empty string.
                if (len < 2 || !hasBytes(data, start, len, len)) {
                    break;
                }
                String device1 = new String(data, start + 2, len - 2);
                CanbusFactory.setDisplayName(device1);
                break;
            case 51:
                if (!hasBytes(data, start, len, 5)) {
                    break;
                }
                // Bytes 2–4 are sent unsigned and unchanged as params 102–104.
                int b9 = data[start + 2] & 255;
                CanbusFactory.sendParam(102, b9);
                int b10 = data[start + 3] & 255;
                CanbusFactory.sendParam(103, b10);
                int b11 = data[start + 4] & 255;
                CanbusFactory.sendParam(104, b11);
                break;
            case 53:
                if (!hasBytes(data, start, len, 12)) {
                    break;
                }
                // Param 105 is the big-endian 16-bit value of bytes 4–5, and param 133 the 24-bit
                // value of bytes 9–11. The masks remove the sign extension of the signed bytes:
                // byte 4 = (byte)0x81 shifts to 0xFFFF8100 and masks to 0x8100. Bytes 4 and 5 of
                // 0x01 and 0xF4 give 500.
                int d1 = data[start + 4] << 8;
                int d2 = d1 & 65280;
                int d3 = d2 | (data[start + 5] & 255);
                CanbusFactory.sendParam(105, d3);
                int d4 = data[start + 9] << 16;
                int d5 = d4 & 16711680;
                int d6 = data[start + 10] << 8;
                int d7 = d6 & 65280;
                int d42 = d5 | d7 | (data[start + 11] & 255);
                CanbusFactory.sendParamValues(133, new int[]{d42});
                break;
            case 54:
                if (!hasBytes(data, start, len, 7)) {
                    break;
                }
                int b13 = data[start + 2] & 255;
                // Each of bytes 2–5 gains two flag bits from byte 6 as bits 9 and 8. Byte 2 takes
                // bits 7 and 3, byte 3 bits 6 and 2, byte 4 bits 5 and 1, and byte 5 bits 4 and 0.
                // Byte 2 of 10 with byte 6 of 0x88 gives 10|512|256 = 778.
                int flag = ((data[start + 6] >> 7) & 1) << 9;
                int flag2 = (((data[start + 6] >> 3) & 1) << 8) & 256;
                int b22N = b13 | flag | flag2;
                CanbusFactory.sendParamValues(106, new int[]{b22N});
                int b31 = data[start + 3] & 255;
                int flag3 = ((data[start + 6] >> 6) & 1) << 9;
                int flag4 = (((data[start + 6] >> 2) & 1) << 8) & 256;
                int b32 = b31 | flag3 | flag4;
                CanbusFactory.sendParam(107, b32);
                int b41 = data[start + 4] & 255;
                int flag5 = ((data[start + 6] >> 5) & 1) << 9;
                int flag6 = (((data[start + 6] >> 1) & 1) << 8) & 256;
                int b42 = b41 | flag5 | flag6;
                CanbusFactory.sendParam(108, b42);
                int b5N = data[start + 5] & 255;
                int flag7 = ((data[start + 6] >> 4) & 1) << 9;
                int flag8 = (((data[start + 6] >> 0) & 1) << 8) & 256;
                int b52 = b5N | flag7 | flag8;
                CanbusFactory.sendParamValues(109, new int[]{b52});
                break;
            case 55:
                if (!hasBytes(data, start, len, 11)) {
                    break;
                }
                // These are big-endian unsigned fields: 16-bit from bytes 2–3 and 4–5, 24-bit from
                // bytes 6–8, and 16-bit from bytes 9–10. Bytes 4–5 of 0x0B and 0xB8 give 3000.
                int speed = (((data[start + 2] & 255) << 8) & 65280) | (data[start + 3] & 255);
                CanbusFactory.sendParam(98, speed);
                int rpm = (((data[start + 4] & 255) << 8) & 65280) | (data[start + 5] & 255);
                CanbusFactory.sendParam(99, rpm);
                int odometer = ((((data[start + 6] & 255) << 16) & 16711680) | (((data[start + 7] & 255) << 8) & 65280)) | (data[start + 8] & 255);
                CanbusFactory.sendParam(100, odometer);
                int fuel = (((data[start + 9] & 255) << 8) & 65280) | (data[start + 10] & 255);
                CanbusFactory.sendParamValues(101, new int[]{fuel});
                break;
            case 56:
                if (!hasBytes(data, start, len, 16)) {
                    break;
                }
                // Bytes 2, 3, 4, 8, 9 and 10 are sent raw. Byte 13 bits 7–1 become params 114–120.
                // Byte 14's two-bit fields at bits 7–6, 3–2 and 1–0 become params 121–123. Byte 15
                // bits 7 and 6 become params 131 and 132. Bytes 5–7, 11 and 12 are not read.
                int b14 = data[start + 2] & 255;
                CanbusFactory.sendParam(129, b14);
                int b23 = data[start + 3] & 255;
                CanbusFactory.sendParam(130, b23);
                int b34 = data[start + 4] & 255;
                CanbusFactory.sendParam(110, b34);
                int b43 = data[start + 8] & 255;
                CanbusFactory.sendParam(111, b43);
                int b53 = data[start + 9] & 255;
                CanbusFactory.sendParam(112, b53);
                int b62 = data[start + 10] & 255;
                CanbusFactory.sendParam(113, b62);
                int b7N = (data[start + 13] >> 7) & 1;
                CanbusFactory.sendParamValues(114, new int[]{b7N});
                int b15 = (data[start + 13] >> 6) & 1;
                CanbusFactory.sendParam(115, b15);
                int b24 = (data[start + 13] >> 5) & 1;
                CanbusFactory.sendParam(116, b24);
                int b35 = (data[start + 13] >> 4) & 1;
                CanbusFactory.sendParam(117, b35);
                int b44 = (data[start + 13] >> 3) & 1;
                CanbusFactory.sendParam(118, b44);
                int b54 = (data[start + 13] >> 2) & 1;
                CanbusFactory.sendParam(119, b54);
                int b63 = (data[start + 13] >> 1) & 1;
                CanbusFactory.sendParam(120, b63);
                int b8N = (data[start + 14] >> 6) & 3;
                CanbusFactory.sendParamValues(121, new int[]{b8N});
                int b27 = (data[start + 14] >> 2) & 3;
                CanbusFactory.sendParam(122, b27);
                int b25 = (data[start + 14] >> 0) & 3;
                CanbusFactory.sendParam(123, b25);
                int b36 = (data[start + 15] >> 7) & 1;
                CanbusFactory.sendParamValues(131, new int[]{b36});
                int b45 = (data[start + 15] >> 6) & 1;
                CanbusFactory.sendParam(132, b45);
                break;
            case 58:
                if (!hasBytes(data, start, len, 4)) {
                    break;
                }
                // The low four bits of byte 2 give a value from 0 to 15, and bit 7 is sent
                // separately as param 125.
                int b9N = (data[start + 2] >> 0) & 15;
                CanbusFactory.sendParamValues(124, new int[]{b9N});
                int b26 = (data[start + 2] >> 7) & 1;
                CanbusFactory.sendParam(125, b26);
                int b37 = data[start + 3] & 255;
                CanbusFactory.sendParam(126, b37);
                break;
        }
    }

    /**
     * True when count bytes starting at start fit both within the frame length and within the
     * array. Writing the test as start <= data.length - count avoids overflowing start + count.
     * For an array of 10, start 4 and len 6, count 6 passes and count 7 fails.
     */
    private static boolean hasBytes(byte[] data, int start, int len, int count) {
        return data != null && start >= 0 && count >= 0 && len >= count && start <= data.length - count;
    }

    @Override
    public void onRelease() {
        this.syncHelper.release();
        CanbusKeys.removeCallback(this.countdownTask);
        ChannelTable.EventBus.unregister(this.delayedStartTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
        CanbusFactory.removeFromQueueJ(this.timeTickTask);
        AudioSettings.volumeEvents.unregister(this.timeTickTask);
        AudioSettings.modeEvents.unregister(this.timeTickTask);
        ChannelTable.channelS.unregister(this.timeTickTask);
        ChannelTable.channelA.unregister(this.timeTickTask);
    }

    /**
     * Sends param 127 and a three-byte command 24, value, 0, then updates the static field. The
     * cache is written only when the value differs from what is stored, with 0 as the default, so
     * setting 0 before anything is stored writes nothing.
     */
    public final void setLeft(int value) {
        CanbusFactory.sendParam(127, value);
        CanSender.sendMcuData(227, 198, 3, 24, value, 0);
        leftSetting = value;
        if (this.syncHelper.loadInt(1, 0) != leftSetting) {
            this.syncHelper.setCachedInt(1, leftSetting);
        }
    }

    /**
     * Unlike setLeft, this sends only param 128 and no MCU packet; the cache update rule is the
     * same, using slot 2.
     */
    public final void setRight(int value) {
        CanbusFactory.sendParam(128, value);
        rightSetting = value;
        if (this.syncHelper.loadInt(2, 0) != rightSetting) {
            this.syncHelper.setCachedInt(2, rightSetting);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int arg1, int arg2) {
        // Index bounds match a slotValues of 134 entries, and an out-of-range arg1 sends nothing.
        // arg2 is not read.
        if (arg1 >= 0 && arg1 < 134) {
            ModuleCallbackList.sendInts(request, arg1, CanBusState.slotValues[arg1]);
        }
    }

    @Override
    public ModuleData queryState(int arg1, int[] arg2, float[] floats, String[] strings) {
        return null;
    }
}
