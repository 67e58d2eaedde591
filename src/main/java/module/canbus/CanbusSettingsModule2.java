/*
 * Adapts one CAN bus vehicle-interface module to the platform's BaseModule hooks. Incoming frames
 * reach onHandle, which decodes them by their first byte into CanbusFactory parameters, key
 * events, radar readings, the outside reading and the display name. Outgoing traffic goes to the
 * MCU through ToolkitDev.writeMcu: a media-source status frame, a clock frame, a language frame,
 * button commands from cmdAirToCanbus, and volume and balance levels. A poll task steps the shared
 * static volume and level values toward their targets and hands them to two DelayedSender
 * instances in senderMap, which coalesce bursts into one post. in() must run before the poll task
 * is registered, because it shifts CanBusState.lockState and fills senderMap; out() removes what
 * in() registered.
 */
package module.canbus;

import module.sound.DataSound;

import app.canbus.BaseModule;

import android.content.res.Configuration;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.dvd.DataDvd;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ConcurrentSparseArray;

import java.util.Calendar;
import java.util.TimeZone;

public class CanbusSettingsModule2 extends BaseModule {
    /**
     * Index into codeTable of the last key reported as pressed by a 0x20 frame; 255 means no key
     * is held. onHandle sets it when a code matches and clears it once the release has been sent.
     */
    public int matchIndex = 255;
    /**
     * Senders keyed by schedule id, filled by init(): id 1 carries the left and right level frame
     * and id 2 the single volume byte. sendSender and sendSingle do nothing while their id is
     * absent.
     */
    public static final ConcurrentSparseArray<DelayedSender> senderMap = new ConcurrentSparseArray<>();
    /**
     * Last button code read from a 0x20 frame; it selects both the codeTable lookup and the
     * special key cases in onHandle.
     */
    public int sourceCode = 0;
    /**
     * Sends the status frame; in() queues it once and also attaches it to radio band and frequency
     * change events, so the frame is rebuilt each time the tuner changes.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            sendStatus();
        }
    };
    /**
     * Header bytes that cmd alternates between on successive calls, chosen by toggle modulo 2.
     */
    public int[] header = {0x22, 0xcc};
    /**
     * Pairs of button code from a 0x20 frame and key code for CanbusKeys.sendKey. onHandle stops
     * at the first row that matches, so if a code appeared twice only the earlier row would be
     * used; the special cases in onHandle take priority over the second column for their codes.
     */
    public int[][] codeTable = new int[][] {
            {0x01, 7},
            {0x02, 8},
            {0x03, 3},
            {0x04, 4},
            {0x05, 18},
            {0x06, 12},
            {0x07, 2},
            {0x08, 13},
            {0x09, 25},
            {0x0a, 56},
            {0x0b, 56},
            {0x0c, 6},
            {0x0d, 35},
            {0x0e, 34},
            {0x0f, 25},
            {0x10, 26},
            {0x12, 13},
            {0x30, 25},
            {0x31, 1},
            {0x32, 38},
            {0x33, 24},
            {0x34, 55},
            {0x35, 24},
            {0x36, 21},
            {0x37, 54},
            {0x38, 18},
            {0x39, 3},
            {0x3a, 4},
            {0x3b, 25},
            {0x40, 25},
            {0x41, 3},
            {0x42, 4},
            {0x83, 4},
            {0x84, 3},
            {0x85, 67},
            {0x86, 68},
            {0x87, 25},
            {0x88, 2},
            {0x89, 12},
            {0x3c, 7},
            {0x3d, 8},
            {0x3e, 81},
            {0x3f, 80},
            {0x81, 7},
            {0x82, 8},
            {0x8a, 7},
            {0x8b, 8}
    };
    /**
     * Counts cmd calls and picks header[toggle % 2]: call one uses 0x22, call two 0xcc, call three
     * 0x22 again.
     */
    public int toggle = 0;
    /**
     * Sends the language frame built from DataMain.sLanguage; in() attaches it to the language
     * change event.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            mapModeTask(DataMain.sLanguage);
        }
    };
    /**
     * Builds the MCU clock frame from the current local time and the system 12 or 24 hour setting.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            boolean hour12 = !DateFormat.is24HourFormat(App.getInstance());
            // Time fields are cast to byte; hour, minute and second always fit, so no value is
            // lost here.
            byte hour = (byte) t.hour;
            byte minute = (byte) t.minute;
            byte second = (byte) t.second;
            // In 12 hour mode afternoon hours are folded, for example 15 becomes 3; hours 0 to 12
            // pass through unchanged.
            if (hour12) {
                if (hour > 12) {
                    hour = (byte) (hour - 12);
                }
            }
            // The AM or PM flag comes from Calendar rather than Time; it ends up in bit 7 of the
            // last byte, with 0x40 always set beside it.
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            byte hour12Type = (byte) (calendar.get(Calendar.AM_PM) == Calendar.AM ? 0 : 1);
            // Year is sent as an offset from 2000 and month one-based, since Time months start at
            // 0. Bit 7 of the hour byte marks 12 hour mode, so 3 PM in that mode is sent as 0x83.
            ToolkitDev.writeMcu(227, 198, 8, 1, (byte)(t.year-2000), (byte)(t.month+1), (byte) t.monthDay, (byte) (0xff & ((hour12 ? (1 << 7) : 0) | hour)), (byte) (0xff & minute), (byte) (0xff & second), (byte) (0xff & ((hour12Type << 7) | 0x40)));
        }
    };

    /**
     * Last mute state seen by pollTask; stepTemp sets bit 7 of the sent byte while it is 1, and a
     * change alone is enough to trigger a resend.
     */
    public static int tempFlag = 0;
    /**
     * Passed to sendSender as arg1 by sendLevels; zero becomes flag 1 and any other value flag 0.
     */
    public static int airFlow = 0;
    /**
     * Lookup from clamped source volume 0 to 36 to the stepped value; it has 37 entries and the
     * last two are both 35, so volumes 35 and 36 map to the same output.
     */
    public static final int[] tempValues = new int[] {
            0,
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
            10,
            11,
            12,
            13,
            14,
            15,
            16,
            17,
            18,
            19,
            20,
            21,
            22,
            23,
            24,
            25,
            26,
            27,
            28,
            29,
            30,
            31,
            32,
            33,
            34,
            35,
            35
    };
    /**
     * Value last stepped toward targetTemp and sent through sender 2; it moves by at most one per
     * stepTemp call.
     */
    public static int curTemp = 0;
    /**
     * Goal for curTemp, set by pollTask and vol2Ic from tempValues.
     */
    public static int targetTemp = 0;
    /**
     * Poll thinning divisor in hundreds; at the default of 100 no polls are skipped.
     */
    public int pollLimit = 100;
    /**
     * Registered by in() with CanbusKeys as a repeating poll; each run may force a resend,
     * recompute targets and step volume and levels one notch.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            // Every tenth call forces a resend of both values via stepAll. stepTemp resets
            // pollCount whenever it moves curTemp, so this forced resend only happens after ten
            // polls in a row without a step.
            pollCount++;
            if (pollCount == 10) {
                pollCount = 0;
                stepAll();
            }
            // With pollLimit above 100, every (pollLimit / 100)-th call returns early; for 300 one
            // call in three does nothing further.
            if (pollLimit > 100) {
                tickCount++;
                if (tickCount == pollLimit / 100) {
                    tickCount = 0;
                    return;
                }
            }
            int accState = DataMain.sAccOn;
            int mcuState = DataMain.sMcuOn;
            int eqLoop = DataSound.sMuteSrc;
            // With ACC off, MCU off or the source muted the target drops to tempValues[0], which
            // is 0; otherwise volume is clamped first, so 50 reads tempValues[36] = 35.
            if (accState == 0 || mcuState == 0 || eqLoop == 1) {
                targetTemp = tempValues[0];
            } else {
                targetTemp = tempValues[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
            }
            if (settings.volumeEnabled == 1) {
                // A step is taken when the value still differs from its target or the mute state
                // has changed, so toggling mute resends the same value with bit 7 changed.
                if (!(curTemp == targetTemp && tempFlag == eqLoop)) {
                    tempFlag = eqLoop;
                    stepTemp();
                }
            }
            // field2Ic refreshes the level targets from fade and balance; levels then jump
            // straight to target in one send instead of stepping.
            if (settings.balanceEnabled == 1) {
                field2Ic(null);
                if (!(leftLevel == leftLevelTarget && rightLevel == rightLevelTarget)) {
                    leftLevel = leftLevelTarget;
                    rightLevel = rightLevelTarget;
                    sendLevels();
                }
            }
        }
    };
    /**
     * Counts polls since the last step or forced resend; see stepTemp.
     */
    public int pollCount;
    public int tickCount = 0;
    /**
     * Current and target level bytes from levelSteps; leftLevel is derived from fade and
     * rightLevel from balance, and sendLevels sends the current pair.
     */
    public static int leftLevel;
    public static int rightLevel;
    public static int leftLevelTarget;
    public static int rightLevelTarget;
        /**
         * Lookup from clamped fade or balance 0 to 16 to the level byte sent; for example 14 gives
         * 17 and 16 gives 20.
         */
        public static final int[] levelSteps  = {
            0,
            1,
            3,
            5,
            6,
            7,
            8,
            9,
            10,
            11,
            12,
            13,
            14,
            15,
            17,
            19,
            20};

        /**
         * Sets the destination volume scale after in() has reduced lockState: types 2 and 5 use 36
         * steps, all others 18.
         */
        @Override
        public void calcVolDst() {
            int canType = CanBusState.lockState;
            if (canType == 2 || canType == 5) {
                DataSound.sVolDst = 36;
            } else {
                DataSound.sVolDst = 18;
            }
        }

        /**
         * Turns a UI request, data[0] the switch id and data[1] the requested value, into a button
         * command sent through cmd. Null or shorter than two items is ignored.
         */
        @Override
        public void cmdAirToCanbus(final int[] data) {
            if (data == null || data.length < 2) {} else {
                int flag;
                switch (data[0]) {
                    // Id 39 is a two-way step: -1 sends command 20 and any other value 21.
                    case 39:
                        if (data[1] == -1) {
                            flag = 20;
                        } else {
                            flag = 21;
                        }
                        sendCommand(flag);
                        break;
                    // Ids 41 and 42 send one command for non-zero and another for zero, with no
                    // state check.
                    case 41:
                        if (data[1] != 0) {
                            flag = 9;
                        } else {
                            flag = 10;
                        }
                        sendCommand(flag);
                        break;
                    case 42:
                        if (data[1] != 0) {
                            flag = 11;
                        } else {
                            flag = 12;
                        }
                        sendCommand(flag);
                        break;
                    // Ids 33 to 37 each send one command for both on and off, so it acts as a
                    // toggle: it is sent only when the matching CanBusState.states entry disagrees
                    // with the request. For example asking for on when states[10] is 0 sends 1,
                    // while asking when it is already 1 sends nothing. A stored value other than 0
                    // or 1 never triggers a send.
                    case 33:
                        flag = 1;
                        if (data[1] != 0) {
                            if (CanBusState.states[10] == 0) {
                                sendCommand(flag);
                            }
                        } else if (CanBusState.states[10] == 1) {
                            sendCommand(flag);
                        }
                        break;
                    case 34:
                        flag = 16;
                        if (data[1] != 0) {
                            if (CanBusState.states[11] == 0) {
                                sendCommand(flag);
                            }
                        } else if (CanBusState.states[11] == 1) {
                            sendCommand(flag);
                        }
                        break;
                    case 35:
                        flag = 2;
                        if (data[1] != 0) {
                            if (CanBusState.states[13] == 0) {
                                sendCommand(flag);
                            }
                        } else if (CanBusState.states[13] == 1) {
                            sendCommand(flag);
                        }
                        break;
                    case 36:
                        flag = 38;
                        if (data[1] != 0) {
                            if (CanBusState.states[65] == 0) {
                                sendCommand(flag);
                            }
                        } else if (CanBusState.states[65] == 1) {
                            sendCommand(flag);
                        }
                        break;
                    case 37:
                        flag = 4;
                        if (data[1] != 0) {
                            if (CanBusState.states[16] == 0) {
                                sendCommand(flag);
                            }
                        } else if (CanBusState.states[16] == 1) {
                            sendCommand(flag);
                        }
                        break;
                    // Id 38 compares against two states: value 1 sends 35 unless states[12] is 1,
                    // value 0 sends it unless states[12] is 2, and other values send nothing.
                    case 38:
                        flag = 35;
                        if (data[1] == 1) {
                            if (CanBusState.states[12] != 1) {
                                sendCommand(flag);
                            }
                        } else if (data[1] == 0) {
                            if (CanBusState.states[12] != 2) {
                                sendCommand(flag);
                            }
                        }
                        break;
                }
            }
        }

        /**
         * Ignores its argument and recomputes level targets from DataSound fade and balance,
         * clamped to the 17 entries of levelSteps.
         */
        @Override
        public void field2Ic(final int[] data) {
            if (CanBusState.isEnabled()) {
                if (settings.balanceEnabled == 1) {
                    int fl = ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16);
                    int fr = ToolkitMath.clamp(DataSound.sBalSrc, 0, 16);
                    leftLevelTarget = levelSteps[fl];
                    rightLevelTarget = levelSteps[fr];
                }
            }
        }

        /**
         * Starts the module. Status and radio hooks are registered before lockState is shifted,
         * then settings are chosen by the shifted type.
         */
        @Override
        public void in() {
            if (CanBusState.isEnabled()) {
                CanbusFactory.addToQueueJ(statusTask);
                EventRadio.NE_RADIO_BAND.addNotify(statusTask, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(statusTask, 1);
                EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
            }
            // Keeps only the upper 16 bits in place, so 0x50000 becomes 5; calcVolDst, cmd and
            // onHandle all read this reduced value afterward, and each further call shifts it
            // again.
            CanBusState.lockState >>= 16;
            int canType = CanBusState.lockState;
            if (canType == 2 || canType == 5) {
                settings.airEnabled = 0;
                settings.doorEnabled = 1;
                settings.radarEnabled = 1;
                settings.volumeEnabled = 1;
                settings.balanceEnabled = 1;
                settings.soundEnabled = 1;
                // init() must fill senderMap before the poll task starts, otherwise sendSingle and
                // sendSender find no sender and drop every value.
                if (CanBusState.isEnabled()) {
                    init();
                    CanbusKeys.addPollTask(pollTask);
                }
            } else {
                settings.airEnabled = 0;
                settings.doorEnabled = 1;
                settings.radarEnabled = 1;
            }
            // Types 3 to 5 get a package list only in portrait; in landscape it is cleared. Other
            // types leave the list untouched.
            if (canType == 3 || canType == 4 || canType == 5) {
                if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    settings.packageNames = new String[] {
                            "com.valdetra.canbus"
                    };
                } else {
                    settings.packageNames = null;
                }
            }
            // The clock and language hooks are registered whether or not the bus is enabled.
            CanbusFactory.addToQueueJ(clockTask);
            EventMain.NE_LANGUAGE.addNotify(modeTask, 1);
            // The ids listed here are exactly the switch ids cmdAirToCanbus acts on.
            settings.switchIds = new int[] {
                    33,
                    34,
                    35,
                    36,
                    37,
                    38,
                    39,
                    41,
                    42
            };
        }

        /**
         * Pushes the current stored state for ids 0 to 97 to the caller right away; other ids are
         * ignored.
         */
        @Override
        public void register(final IModuleCallback request, final int what, final int s) {
            if (what < 0) return;
            if (what < 98) {
                ModuleCallbackList.update(request, what, CanBusState.states[what]);
            }
        }

        @Override
        public ModuleObject get(final int type, final int[] ints, final float[] floats, final String[] strings) {
            return null;
        }

        /**
         * Only type 0 does anything: ints[0] is the button command and must be present. Mode byte
         * is 40 by default, 41 for type 4 and 48 for type 5.
         */
        @Override
        public void cmd(final int type, final int[] ints, final float[] floats, final String[] strings) {
            if (type == 0) {
                int mode = 40;
                if (CanBusState.lockState == 4) {
                    mode = 41;
                }
                if (CanBusState.lockState == 5) {
                    mode = 48;
                }
                // The same frame is written three times in a row, all with one header byte,
                // because toggle only advances afterward.
                ToolkitDev.writeMcu(227, 51, 5, ints[0], header[toggle%2], 37, mode, 170);
                ToolkitDev.writeMcu(227, 51, 5, ints[0], header[toggle%2], 37, mode, 170);
                ToolkitDev.writeMcu(227, 51, 5, ints[0], header[toggle%2], 37, mode, 170);
                toggle = (toggle + 1) % header.length;
            }
        }

        /**
         * Decodes one incoming frame whose type sits at buf[start] and payload starts at buf[start
         * + 2]; unknown types are ignored.
         */
        @Override
        public void onHandle(final byte[] buf, final int start, final int size) {
            switch (buf[start]) {
                default:
                    break;
                // Types below 3 report switch states in the first payload byte, one bit per
                // parameter, and fan speed in the low nibble of the second, capped at 8 so 0x0c
                // reports 8.
                case 0x21:
                    if (CanBusState.lockState < 3) {
                        byte airFlags = buf[start + 2];
                        CanbusFactory.sendParam(10, airFlags >> 7 & 0x1);
                        CanbusFactory.sendParam(11, airFlags >> 6 & 0x1);
                        CanbusFactory.sendParam(12, (airFlags & 0x20) == 0 ? 0 : 1);
                        CanbusFactory.sendParam(13, airFlags >> 3 & 0x1);
                        CanbusFactory.sendParam(14, airFlags >> 2 & 0x1);
                        CanbusFactory.sendParam(65, airFlags >> 0 & 0x1);
                        byte windFlags = buf[start + 3];
                        CanbusFactory.sendParam(18, windFlags >> 7 & 0x1);
                        CanbusFactory.sendParam(19, windFlags >> 6 & 0x1);
                        CanbusFactory.sendParam(20, windFlags >> 5 & 0x1);
                        int wind = windFlags & 0xf;
                        CanbusFactory.sendParam(21, wind <= 8 ? wind : 8);
                        int leftTemp = buf[start + 4] & 0xff;
                        int rightTemp = buf[start + 5] & 0xff;
                        // The system property swaps which byte is reported as left and which as
                        // right.
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            leftTemp = buf[start + 5] & 0xff;
                            rightTemp = buf[start + 4] & 0xff;
                        }
                        // Raw 0 is reported as -2 and 30 as -3, 1 to 29 pass through, and anything
                        // above 30 sends no update, leaving the last value.
                        if (leftTemp == 0) {
                            CanbusFactory.sendParam(27, -2);
                        } else if (leftTemp == 30) {
                            CanbusFactory.sendParam(27, -3);
                        } else if (leftTemp > 0 && leftTemp < 30) {
                            CanbusFactory.sendParam(27, leftTemp);
                        }
                        if (rightTemp == 0) {
                            CanbusFactory.sendParam(28, -2);
                        } else if (rightTemp == 30) {
                            CanbusFactory.sendParam(28, -3);
                        } else if (rightTemp > 0 && rightTemp < 30) {
                            CanbusFactory.sendParam(28, rightTemp);
                        }
                    }
                    break;
                // Button frame: the first payload byte is the code and the second a counter, 0
                // meaning released.
                case 0x20:
                    if (CanBusState.isEnabled()) {
                        int cmd = buf[start + 2] & 0xff;
                        int counter = buf[start + 3] & 0xff;
                        sourceCode = cmd;
                        int i;
                        // When no row matches, i ends equal to codeTable.length, which the default
                        // branch below tests.
                        for (i = 0; i < codeTable.length; i++) {
                            if (sourceCode == codeTable[i][0]) {
                                if (sourceCode != 0) {
                                    matchIndex = i;
                                }
                                break;
                            }
                        }
                        // These codes bypass codeTable: each sends counter press events for a
                        // fixed key and then one release, so counter 0 still sends the release.
                        // matchIndex is not cleared on these paths.
                        switch (sourceCode) {
                            case 60:
                                for (i = 0; i < counter; i++) {
                                    CanbusKeys.sendKey(7, 0);
                                }
                                CanbusKeys.sendKey(7, 1);
                                break;
                            case 62:
                                for (i = 0; i < counter; i++) {
                                    CanbusKeys.sendKey(31, 0);
                                }
                                CanbusKeys.sendKey(31, 1);
                                break;
                            case 63:
                                for (i = 0; i < counter; i++) {
                                    CanbusKeys.sendKey(30, 0);
                                }
                                CanbusKeys.sendKey(30, 1);
                                break;
                            case 129:
                            case 138:
                                for (i = 0; i < counter; i++) {
                                    CanbusKeys.sendKey(7, 0);
                                }
                                CanbusKeys.sendKey(7, 1);
                                break;
                            case 50:
                            case 59:
                            case 61:
                            case 130:
                                for (i = 0; i < counter; i++) {
                                    CanbusKeys.sendKey(8, 0);
                                }
                                CanbusKeys.sendKey(8, 1);
                                break;
                            // Other codes use the table. Press 0x05 with counter 1 matches row 4
                            // and sends key 18 pressed; a later frame with counter 0 sends key 18
                            // released from matchIndex, whatever code that frame carries, then
                            // clears it.
                            default:
                                if (counter != 0) {
                                    if (i < codeTable.length) {
                                        CanbusKeys.sendKey(codeTable[i][1], 0);
                                    }
                                } else {
                                    if (matchIndex < codeTable.length) {
                                        if (matchIndex != 255) {
                                            CanbusKeys.sendKey(codeTable[matchIndex][1], 1);
                                        }
                                    }
                                    matchIndex = 255;
                                }
                                break;
                        }
                    }
                    break;
                // Types 3 and above report the same parameters in a different layout; 0x10 is
                // reported as -2 and 0x50 as -3, other raw values as is.
                case 0x55:
                    if (CanBusState.lockState >= 3) {
                        final int oil = buf[start + 2] & 0xff;
                        int oilType = buf[start + 3] & 0xff;
                        int tempDef = buf[start + 4] & 0xff;
                        int backTint = buf[start + 6] & 0xff;
                        int frontTint = buf[start + 7] & 0xff;
                        if (oil != 0x10) {
                            if (oil != 0x50) {
                                CanbusFactory.sendParam(27, oil);
                            } else {
                                CanbusFactory.sendParam(27, -3);
                            }
                        } else {
                            CanbusFactory.sendParam(27, -2);
                        }
                        if (oilType != 0x10) {
                            if (oilType != 0x50) {
                                CanbusFactory.sendParam(28, oilType);
                            } else {
                                CanbusFactory.sendParam(28, -3);
                            }
                        } else {
                            CanbusFactory.sendParam(28, -2);
                        }
                        // Low nibble is fan speed with no cap here; the high nibble picks three
                        // flags.
                        CanbusFactory.sendParam(21, 0xf & tempDef);
                        tempDef = tempDef >> 4 & 0xf;
                        int ai = 0;
                        int bi = 0;
                        int ci = 0;
                        // The high nibble spreads over params 19, 20 and 18; for example 4 sets 20
                        // and 18, 7 sets all three, and 0 or 8 to 15 set none. The nibble itself
                        // is also sent as param 77.
                        switch (tempDef) {
                            case 1:
                                ai = 1;
                                break;
                            case 2:
                                ai = 1;
                                bi = 1;
                                break;
                            case 3:
                                bi = 1;
                                break;
                            case 4:
                                bi = 1;
                                ci = 1;
                                break;
                            case 5:
                                ai = 1;
                                ci = 1;
                                break;
                            case 6:
                                ci = 1;
                                break;
                            case 7:
                                ai = 1;
                                bi = 1;
                                ci = 1;
                                break;
                        }
                        CanbusFactory.sendParam(19, ai);
                        CanbusFactory.sendParam(20, bi);
                        CanbusFactory.sendParam(18, ci);
                        CanbusFactory.sendParam(77, tempDef);
                        CanbusFactory.sendParam(13, 0x1 & backTint);
                        CanbusFactory.sendParam(11, backTint >> 1 & 0x1);
                        // Param 14 is reported inverted: bit 2 set sends 0.
                        CanbusFactory.sendParam(14, (backTint >> 2 & 0x1) == 1 ? 0 : 1);
                        CanbusFactory.sendParam(65, backTint >> 5 & 0x1);
                        CanbusFactory.sendParam(16, backTint >> 6 & 0x1);
                        CanbusFactory.sendParam(15, backTint >> 7 & 0x1);
                        // Param 12 takes two bits, so it ranges 0 to 3.
                        CanbusFactory.sendParam(12, frontTint >> 0 & 0x3);
                    }
                    break;
                case 0x29:
                    if (CanBusState.isEnabled()) {
                        final int type = buf[start + 2];
                    }
                    break;
                case 0x30:
                    // Display name is read from the payload, size - 2 bytes, with the platform
                    // default charset.
                    CanbusFactory.setDisplayName(new String(buf, start + 2, size - 2));
                    break;
                // Signed reading with offset 1000 and steps of 10: raw 25 gives 1250, and raw
                // 0xFE, with bit 7 set, gives 1000 - (256 - 254) * 10 = 980.
                case 0x27:
                    if (CanBusState.isEnabled()) {
                        int temp;
                        int raw = buf[start + 2] & 0xff;
                        if ((buf[start + 2] & 0x80) != 0) {
                            temp = 1000 - (255 - (raw - 1)) * 10;
                        } else {
                            temp = raw * 10 + 1000;
                        }
                        HandlerMain.tempOut(temp);
                    }
                    break;
                case 0x24:
                    // Bits 0 and 1 swap between params 1 and 2 when reverseFlag is non-zero; bits
                    // 2 to 4 always go to params 3 to 5.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, 1 & buf[start + 2] >> 0);
                        CanbusFactory.sendParam(2, 1 & buf[start + 2] >> 1);
                    } else {
                        CanbusFactory.sendParam(1, 1 & buf[start + 2] >> 1);
                        CanbusFactory.sendParam(2, 1 & buf[start + 2] >> 0);
                    }
                    CanbusFactory.sendParam(3, 1 & buf[start + 2] >> 2);
                    CanbusFactory.sendParam(4, 1 & buf[start + 2] >> 3);
                    CanbusFactory.sendParam(5, 1 & buf[start + 2] >> 4);
                    break;
                case 0x26:
                    CanbusFactory.sendSteerAngleSigned16(buf[start+2], buf[start + 3], true, 0x1200);
                    break;
                // Rear radar: four bytes, each mapped through mapFanCode.
                case 0x22:
                    if (CanBusState.isEnabled()) {
                        HandlerMain.radarRl(mapFanCode(buf[start + 2] & 0xff));
                        HandlerMain.radarRml(mapFanCode(buf[start + 3] & 0xff));
                        HandlerMain.radarRmr(mapFanCode(buf[start + 4] & 0xff));
                        HandlerMain.radarRr(mapFanCode(buf[start + 5] & 0xff));
                    }
                    break;
                // Front radar: all four zero hides the radar view. Any change from the stored
                // readings shows it, unless the host is reversing, and restarts the countdown with
                // radarnum 4.
                case 0x23:
                    if (CanBusState.isEnabled()) {
                        int wType = buf[start + 2] & 0xff;
                        int farefType = buf[start + 3] & 0xff;
                        int backType = buf[start + 4] & 0xff;
                        int dType = buf[start + 5] & 0xff;
                        boolean isReset = wType == 0x00 && farefType == 0x00 && backType == 0x00 && dType == 0x00;
                        if (isReset) {
                            HandlerMain.radar(0);
                        } else if (CommandPackets.RadarFl != wType
                                || CommandPackets.RadarFml != farefType
                                || CommandPackets.RadarFmr != backType
                                || CommandPackets.RadarFr != dType
                                ) {
                            // Changed readings pop up the radar view unless reversing
                            if (DataMain.sHostBackcar == 0) {
                                HandlerMain.radar(1);
                                CommandPackets.radarnum = 4;
                                CanbusKeys.runTask(CommandPackets.countdownTask);
                            }
                        }
                        // Stored after the comparison so the next frame is checked against this
                        // one; identical frames neither show nor hide the view.
                        CommandPackets.RadarFl = wType;
                        CommandPackets.RadarFml = farefType;
                        CommandPackets.RadarFmr = backType;
                        CommandPackets.RadarFr = dType;
                        HandlerMain.radarFl(mapFanCode(buf[start + 2] & 0xff));
                        HandlerMain.radarFml(mapFanCode(buf[start + 3] & 0xff));
                        HandlerMain.radarFmr(mapFanCode(buf[start + 4] & 0xff));
                        HandlerMain.radarFr(mapFanCode(buf[start + 5] & 0xff));
                    }
                    break;
            }
        }

        /**
         * Undoes in(); repeatTask is removed as well even though in() did not add it.
         */
        @Override
        public void out() {
            CanbusFactory.removeFromQueueJ(statusTask);
            EventRadio.NE_RADIO_BAND.removeNotify(statusTask);
            EventRadio.NE_RADIO_FREQ.removeNotify(statusTask);
            EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
            CanbusFactory.removeFromQueueJ(clockTask);
            EventMain.NE_LANGUAGE.removeNotify(modeTask);
            CanbusKeys.removePollTask(pollTask);
            CanbusKeys.removeTask(CommandPackets.repeatTask);
        }

        /**
         * Sets the target only; pollTask recomputes targetTemp from DataSound on its next run and
         * does the stepping.
         */
        @Override
        public void vol2Ic(final int value) {
            if (CanBusState.isEnabled()) {
                if (settings.volumeEnabled == 1) {
                    targetTemp = tempValues[ToolkitMath.clamp(value, 0, 36)];
                }
            }
        }

        /**
         * Builds the 10 byte status frame for the current app source and writes it with a 0xe3
         * prefix, 11 bytes in all. Bytes 2 and 3 come from fillStatusHeader.
         */
        public final void sendStatus() {
            int size = 10;
            int data[] = new int[size];
            data[0] = 0xc0; // byte 0
            data[1] = 0x08; // byte 1 : size

            int s1 = 0;
            int s2 = 0;
            fillStatusHeader(data);
            switch (DataMain.sAppId) {
                case 1:
                    // header : 0x1 0x1
                    s1 = DataRadio.sFreq;
                    s2 = DataRadio.sChannel&0xff;

                    // Radio band codes: 65536 to 65538 become 1 to 3, and 0 and 1 become 0x11 and
                    // 0x12; other bands leave byte 4 at 0.
                    if (DataRadio.sBand == 65536) {
                        data[4] = 1;
                    } else if (DataRadio.sBand == 65537) {
                        data[4] = 2;
                    } else if (DataRadio.sBand == 65538) {
                        data[4] = 3;
                    } else if (DataRadio.sBand == 0) {
                        data[4] = 0x11;
                    } else if (DataRadio.sBand == 1) {
                        data[4] = 0x12;
                    }
                    // Frequency is sent low byte first.
                    data[5] = 0xff & s1;
                    data[6] = 0xff & (s1 >> 8);
                    // Channel is folded into 1 to 6 with multiples of 6 sent as 6: channel 7 gives
                    // 1, 12 gives 6, and 0 stays 0.
                    if (s2 % 6 == 0 && s2 != 0) {
                        data[7] = 6;
                    } else {
                        data[7] = s2 % 6;
                    }
                    data[8] = 0;
                    data[9] = 0;
                    break;
                case 2:
                case 5:
                case 6:
                case 7:
                    data[4] = data[5] = data[6] = data[7] = data[8] = data[9] = 0;
                    break;
                case 4:
                    // DVD track number is sent high byte first, then play time as hours, minutes
                    // and seconds: 3725 seconds gives 1, 2, 5.
                    s1 = DataDvd.sPlayTrack;
                    data[4] = 0xff & (s1 >> 8);
                    data[5] = 0xff & s1;
                    data[6] = 0;
                    data[7] = DataDvd.sPlayTime / 3600;
                    data[8] = DataDvd.sPlayTime % 3600 / 60;
                    data[9] = DataDvd.sPlayTime % 60;
                    break;
                case 8:
                    // .. fall through
                case 9:
                    s1 = DataMain.sTrackCnt;
                    data[4] = 0xff & (s1 >> 8);
                    data[5] = 0xff & s1;
                    data[6] = 0;

                    data[7] = DataMain.sPlayTime / 3600;
                    data[8] = DataMain.sPlayTime % 3600 / 60;
                    data[9] = DataMain.sPlayTime % 60;
                    break;
                // Unknown apps keep bytes 4 to 9 at 0 from array creation; the header bytes still
                // come from fillStatusHeader.
                default:
                    break;
            }
            // Frame is copied behind the 0xe3 prefix so writeMcu gets the full 11 bytes.
            int[] data1 = new int[11];
            data1[0] = 0xe3;
            for (int i = 0; i < size; i++) {
                data1[i+1] = data[i];
            }
            ToolkitDev.writeMcu(data1);
        }

        /**
         * Writes the two source bytes, data[2] and data[3], for DataMain.sAppId; apps 9 and up
         * fall to the default pair 0x0c, 0x30.
         */
        public final void fillStatusHeader(int data[]) {
            if (data == null || data.length < 3) return;

            switch (DataMain.sAppId) {
                case 1: {
                    data[2] = 0x01;
                    data[3] = 0x01;
                    break;
                }
                case 2: {
                    data[2] = 0x0b;
                    data[3] = 0x00;
                    break;
                }
                case 4: {
                    // DVD device types other than 1 to 3 leave both bytes unchanged.
                    if (DataDvd.sDeviceType == 1) {
                        data[2] = 0x02;
                        data[3] = 0x13;
                    } else if (DataDvd.sDeviceType == 2) {
                        data[2] = 0x08;
                        data[3] = 0x13;
                    } else if (DataDvd.sDeviceType == 3) {
                        data[2] = 0x08;
                        data[3] = 0x13;
                    }
                    break;
                }
                case 5: {
                    data[2] = 0x07;
                    data[3] = 0x30;
                    break;
                }
                case 6: {
                    data[2] = 0x0c;
                    data[3] = 0x22;
                    break;
                }
                case 7: {
                    data[2] = 0x06;
                    data[3] = 0x12;
                    break;
                }
                case 8:
                case 10: {
                    data[2] = 0x08;
                    data[3] = 0x13;
                    break;
                }
                default:
                case 0: {
                    data[2] = 0x0c;
                    data[3] = 0x30;
                    break;
                }
            }
        }

        /**
         * Sends one button command through cmd type 0, which writes it three times.
         */
        public final void sendCommand(final int command) {
            cmd(0, new int[] {command},null,null);
        }

        /**
         * Creates senders 1 and 2 with a 100 ms delay; calling it again replaces them.
         */
        public final void init() {
            senderMap.put(1, new DelayedSender(1, 100));
            senderMap.put(2, new DelayedSender(2, 100));
        }

        /**
         * Forwards to the sender for schedule, turning arg1 zero into flag 1 and anything else
         * into 0. arg2 lands in valueB and arg3 in valueA, so run writes arg2 first. No sender for
         * the id drops the call.
         */
        public static void sendSender(final int schedule, final int arg1, final int arg2, final int arg3, final int arg4, final int arg5, final int arg6) {
            // The sender collects the values and posts them as one delayed frame.
            DelayedSender s = senderMap.get(schedule);
            if (s != null) {
                s.scheduleSend(arg1 == 0 ? 1 : 0, arg2, arg3, arg4, arg5, arg6);
            }
        }

        /**
         * Hands value to the sender for schedule; calls within one delay window overwrite each
         * other, so only the last value is written.
         */
        public static void sendSingle(final int schedule, final int value) {
            DelayedSender s = senderMap.get(schedule);
            if (s != null) {
                s.scheduleSingle(value);
            }
        }

        /**
         * Delayed, coalescing sender posted on HandlerNotRemove. At most one post is pending per
         * instance, and all fields are guarded by the instance lock.
         */
        public static class DelayedSender implements Runnable {
            /**
             * Delay in ms
             */
            public final int delayMs;
            /**
             * Sender id; 2 sends the single pending value, any other id the level frame.
             */
            public final int scheduleValue;
            /**
             * True if a packet was scheduled.
             */
            public boolean queued = false;
            /**
             * valueB and valueA are the two level bytes run writes, in that order.
             */
            public int flagA, valueA, valueB, paramH, paramI, extra;
            /**
             * Value written by sender 2, replaced by each scheduleSingle until the post runs.
             */
            public int pendingValue;

            public DelayedSender(final int schedule, final int delay) {
                this.scheduleValue = schedule;
                this.delayMs = delay;
            }

            /**
             * Stores the value and posts once; later calls before run only update pendingValue.
             */
            public synchronized void scheduleSingle(int value) {
                this.pendingValue = value;
                if (!this.queued) {
                    this.queued = true;
                    HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
                }
            }

            /**
             * Same coalescing as scheduleSingle: fields are overwritten, and only the first call
             * after a run posts.
             */
            public synchronized void scheduleSend(final int flag, final int valueBTemp, final int valueATemp, final int paramHTemp, final int paramITemp, final int extraTemp) {
                this.flagA = flag;
                this.valueA = valueATemp;
                this.valueB = valueBTemp;
                this.paramH = paramHTemp;
                this.paramI = paramITemp;
                this.extra = extraTemp;

                if (!this.queued) {
                    this.queued = true;
                    HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
                }
            }

            /**
             * Writes the latest stored values and clears queued so the next schedule call posts
             * again.
             */
            @Override
            public synchronized void run() {
                if (this.scheduleValue == 2) {
                    ToolkitDev.writeMcu(0xe3, 0xc4, 0x01, pendingValue);
                    this.queued = false;
                } else {
                ToolkitDev.writeMcu(227, 199, 6, 0x00, this.valueB, this.valueA, 10, 10, 10);
                this.queued = false;
                }
            }
        }

        /**
         * Forces one resend of both the volume byte and the level pair, even when nothing changed.
         */
        public final void stepAll() {
            stepTemp();
            sendLevels();
        }

        /**
         * Moves curTemp one step toward targetTemp and sends it: from 10 toward 14 takes four
         * calls. Moving resets pollCount, which delays the next forced resend.
         */
        public final synchronized void stepTemp() {
            if (settings.volumeEnabled == 0) {
                return;
            }
            int cur = curTemp;
            int target = targetTemp;
            if (cur < target) {
                curTemp = cur + 1;
                pollCount = 0;
            } else if (cur > target) {
                curTemp = cur - 1;
                pollCount = 0;
            } else {
                curTemp = target;
            }
            // Bit 7 carries the mute state: curTemp 12 while muted is sent as 140, otherwise as
            // 12.
            if (tempFlag == 1) {
                sendSingle(2, curTemp | 128);
            } else {
                sendSingle(2, curTemp & 127);
            }
        }

        public final synchronized void sendLevels() {
            if (settings.balanceEnabled == 0) {
                return;
            }
            // Left and right levels with constant 10 for the remaining arguments; only the levels
            // reach the frame.
            sendSender(1, airFlow, leftLevel, rightLevel, 10, 10, 10);
        }

    /**
     * Maps a radar byte to a display step: 1 to 4 give 0, 3, 6 and 9, and 0 or any other value
     * gives 15.
     */
    public final int mapFanCode(final int a) {
        switch(a) {
            default:
            case 0:
                return 15;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
        }
    }

    /**
     * Maps the language value to the fifth byte of the frame; 1 and 2 share code 1, and any value
     * not listed sends 2.
     */
    public final void mapModeTask(int mode) {
        switch (mode) {
            case 1:
            case 2:
                ToolkitDev.writeMcu(227, 198, 8, 2, 1, 0, 0, 0, 0, 0, 0);
                break;
            case 3:
                ToolkitDev.writeMcu(227, 198, 8, 2, 5, 0, 0, 0, 0, 0, 0);
                break;
            case 5:
                ToolkitDev.writeMcu(227, 198, 8, 2, 6, 0, 0, 0, 0, 0, 0);
                break;
            case 6:
                ToolkitDev.writeMcu(227, 198, 8, 2, 7, 0, 0, 0, 0, 0, 0);
                break;
            case 7:
                ToolkitDev.writeMcu(227, 198, 8, 2, 8, 0, 0, 0, 0, 0, 0);
                break;
            case 9:
                ToolkitDev.writeMcu(227, 198, 8, 2, 3, 0, 0, 0, 0, 0, 0);
                break;
            case 11:
                ToolkitDev.writeMcu(227, 198, 8, 2, 4, 0, 0, 0, 0, 0, 0);
                break;
            default:
                ToolkitDev.writeMcu(227, 198, 8, 2, 2, 0, 0, 0, 0, 0, 0);
                break;
        }
    }
}
