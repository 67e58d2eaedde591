/*
 * Turns frames passed to parseFrame into params, radar distances and key presses, choosing the
 * decoder from the type byte at offset + 1 and, for some types, from a subcode or the byte at
 * offset. onInit hooks the tasks to notifiers and queues, and onRelease detaches the same set and
 * stops the countdown. Phone-state changes drive modeTask and statusTask, which both write MCU
 * frames; clockTask and sensorTask are queued, and resetTask follows the EqChannels timers. An ACC
 * notice starts countdownTask through sendTask, which reads the levels back from settingStore and
 * passes them to the apply methods, which keep the static fields, the MCU, the params and the
 * store in step.
 */
package module.canbus;

import app.canbus.*;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.sound.EqChannels;
import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import module.canbus.analysis.TypeTemperture;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.radio.EventRadio;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import util.SharedPreferencesHelper;
import module.main.HandlerMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import module.canbus.analysis.TypeRzcData;
import module.main.EventMain;

/**
 * Decodes CAN frames into params and key events, forwards phone state and the clock to the MCU,
 * and resends the stored levels after ACC changes.
 */
public class CAR_0393_RZC_16_QiYaKX5 extends BaseModule {
    /**
     * These levels are static, so every instance shares them; their defaults match the loadInt
     * defaults used when restoring.
     */
    public static int rearLevel = 10;
    /**
     * Seat levels for the left and right side; applySeatLevels keeps them in slots 6 and 7 and
     * publishes them as params 101 and 102.
     */
    public static int leftSeatLevel = 7;
    public static int rightSeatLevel = 7;
    /**
     * Restored from slot 8 and published as param 111 by applyLampLevel; cmd code 8 also sets it.
     */
    public static int lampLevel = 0;
    /**
     * Set by applyBrightness, which keeps it in slot 9 and publishes param 112; cmd code 5 is the
     * other caller.
     */
    public static int brightnessLevel = 10;
    /**
     * frontLevel, midLevel and rearLevel go to the MCU together and live in slots 3, 4 and 5,
     * published as params 98, 99 and 100.
     */
    public static int frontLevel = 10;
    public static int midLevel = 10;
    /**
     * Separate from CanBusState.reverseFlag, which parseFrame reads; this one records whether
     * statusTask last saw an active phone state (3, 4 or 5), and false means none has been seen
     * yet.
     */
    public boolean reverseFlag = false;
    /**
     * Holds millis / 10000 of the last clock frame sent, a 10-second period rather than a minute;
     * -1 forces a send on the first run.
     */
    public long lastMinute = -1L;
    /**
     * Key code from the last type 2 frame, read unsigned so it ranges from 0 to 255; the key
     * switches in parseFrame test it.
     */
    public int lastCode = 0;
    /**
     * Row of KeyCanKeyTable found for the last matched key, or 255 when no key is pending; a code
     * 5 key frame or a count 0 release resets it to 255.
     */
    public int cachedIndex = 255;
    public final int codeThree = 3;
    public final int codeFour = 4;
    /**
     * parseFrame compares codeFive and codeSix with data[offset] to choose between the
     * single-press and the counted handling of type 2 key frames.
     */
    public final int codeFive = 5;
    public final int codeSix = 6;
    public final int codeSeven = 7;
    public final int codeEight = 8;
    public final int codeNine = 9;
    // Incoming key code -> key code sent on the bus
    public int[][] KeyCanKeyTable = {
            {16, 12},
            {17, 2},
            {18, 3},
            {19, 4},
            {20, 7},
            {21, 8},
            {22, 18},
            {23, 26},
            {24, 0},
            {25, 7},
            {26, 8},
            {27, 21},
            {28, 54},
            {29, 18},
            {30, 38},
            {31, 3},
            {32, 4},
            {33, 1},
            {34, 16},
            {35, 64},
            {36, 5},
            {37, 29},
            {38, 19},
            {39, 20},
            {40, 38},
            {41, 5},
            {42, 74},
            {43, 75},
            {44, 55},
            {45, 9},
            {46, 6},
            {47, 34},
            {49, 1},
            {50, 58},
            {51, 18},
            {52, 35},
            {53, 18},
            {54, 53},
            {55, 22},
            {56, 66},
            {57, 65},
            {58, 78},
            {59, 64},
            {60, 16},
            {48, 13},
            {132, 7},
            {133, 8}};
    /**
     * Gate for mapped keys in code 5 frames: 0 lets the next key through, and any other value
     * blocks it until timeoutTask or a code 0 frame clears it.
     */
    public byte sendCount = 0;
    /**
     * Started with startRepeating right after a mapped key is sent, and stopped either from inside
     * itself or by a code 0 frame.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Runs only after a mapped key was sent, which leaves sendCount at 1; five ticks bring
            // it to 6, which stops the timer and resets it to 0 so the next key can be sent.
            sendCount++;
            if (sendCount > 5) {
                BusSender.stopRepeating(timeoutTask);
                sendCount = 0;
            }
        }
    };
    /**
     * Queued in onInit and also run on each radio frequency notice; it calls
     * TypeRzcData.CarDisNormal3 and reads no frame data.
     */
    public Runnable sensorTask = new Runnable() {
        @Override
        public void run() {
            TypeRzcData.CarDisNormal3();
        }
    };
    /**
     * Runs on the EqChannels timerD and timerE notices and calls TypeRzcData.CarDisVolume3.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            TypeRzcData.CarDisVolume3();
        }
    };
    /**
     * Ticks left in the resend countdown; sendTask sets it to 7, and countdownTask sets it back to
     * 7 when it stops.
     */
    public int tickCounter = 0;
    /**
     * Notified on EventMain.NE_ACC_ON; it resends nothing itself and leaves all writes to
     * countdownTask's ticks.
     */
    public Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            BusSender.startTimer(countdownTask);
            // tickCounter returns to 7 on every ACC change, so a countdown already running starts
            // over.
            tickCounter = 7;
        }
    };
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The decrement comes before the test, so one run resends the stored settings six
            // times (7 down to 1) and stops on the seventh tick, leaving tickCounter at 7 for the
            // next start.
            tickCounter--;
            if (tickCounter > 0) {
                // An sAccOn of 1 resends the settings, 0 sends the single off frame, and any other
                // value writes nothing on that tick, though the tick still counts.
                int accOn = DataMain.sAccOn;
                if (accOn == 1) {
                    ToolkitDev.writeMcu(227, 5, 4, 0);
                    ToolkitDev.writeMcu(227, 5, 255, 127);
                    // The level comes from slot 8 itself, so applyLampLevel finds it equal and
                    // skips the store write; only the MCU frame and param 111 go out.
                    applyLampLevel(settingStore.get(8, 0));
                    // Only lockState 2 restores the three levels, seats and brightness; the lamp
                    // level is restored for any lock state.
                    if (CanBusState.lockState == 2) {
                        // Arguments are slots 3, 4 and 5 in front, mid, rear order, each with the
                        // default of 10 that the static fields start with.
                        applyThreeLevels(settingStore.get(3, 10), settingStore.get(4, 10), settingStore.get(5, 10));
                        applySeatLevels(settingStore.get(6, 7), settingStore.get(7, 7));
                        applyBrightness(settingStore.get(9, 10));
                    }
                } else if (accOn == 0) {
                    ToolkitDev.writeMcu(227, 5, 4, 1);
                }
            } else {
                BusSender.stopTimer(countdownTask);
                tickCounter = 7;
            }
        }
    };
    /**
     * Holds slots 3 to 9 for the apply methods; every read gives the slot's default, and those
     * defaults equal the static fields' starting values, so a fresh store restores the same
     * levels.
     */
    public SharedPreferencesHelper settingStore;

    /**
     * getClass().getSimpleName() names the store after the runtime class, so a subclass would read
     * and write a store under its own name.
     */
    public CAR_0393_RZC_16_QiYaKX5() {
        this.settingStore = new SharedPreferencesHelper(
                getClass().getSimpleName(), 32);
    }

    /**
     * Every registration here has a matching removal in onRelease; a new notifier or queued task
     * must be added to both so that nothing fires after release.
     */
    @Override
    public void onInit() {
        // Paired with removeTick in onRelease.
        this.settingStore.addTick();
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.autoStart = 1;
        this.settings.keepAlive = 1;
        this.settings.priority = 0;
        CanbusFactory.addToQueueJ(this.sensorTask);
        EqChannels.timerD.addNotify(this.resetTask, 1);
        EqChannels.timerE.addNotify(this.resetTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.sensorTask, 1);
        // Both phone-state tasks listen to the same notifier; modeTask always writes the 6/9
        // frame, while statusTask picks its frame by CanBusState.lastSource.
        BtNotifiers.phoneStateNotifier.addNotify(this.modeTask, 1);
        BtNotifiers.phoneStateNotifier.addNotify(this.statusTask, 0);
        CanbusFactory.addToQueueJ(this.clockTask);
        EventMain.NE_ACC_ON.addNotify(this.sendTask, 1);
    }

    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            int code = 0;
            int state = DataBt.sPhoneState;
            // States above 4 use mode 7 and the rest use 14; state 1 and states above 5 send code
            // 0.
            byte mode = state > 4 ? (byte) 7 : (byte) 14;
            // Example: state 2 gives mode 14 and code 4, state 5 gives mode 7 and code 2, and a
            // negative state gives mode 14 and code 0.
            switch (state) {
                case 0:
                    code = 5;
                    break;
                case 2:
                    code = 4;
                    break;
                case 3:
                    code = 3;
                    break;
                case 4:
                    code = 1;
                    break;
                case 5:
                    code = 2;
                    break;
            }
            // Unlike statusTask, this write does not depend on CanBusState.lastSource.
            ToolkitDev.writeMcu(227, 6, 9, mode, code);
        }
    };
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Only the 10-second period test uses the milliseconds; the frame carries the minute
            // and hour fields of this local time.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long millis = time.toMillis(false);
            long period = millis / 10000;
            DateFormat.is24HourFormat(App.getInstance());
            // Send the clock at most once per 10 second period
            if (lastMinute != period) {
                lastMinute = period;
                // The minute goes before the hour, so at 14:05 the frame carries 5, 14 and then 1.
                ToolkitDev
                        .writeMcu(227, 7, 6, (byte) time.minute, (byte) time.hour, 1);
            }
        }
    };
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            int state = DataBt.sPhoneState;
            boolean active;
            // Only states 3, 4 and 5 count as active; they select mode 7, and all other states
            // select 11.
            if (state != 5 && state != 3 && state != 4) {
                active = false;
            } else {
                active = true;
            }
            int mode = active ? 7 : 11;
            // States outside 0 to 6 fall to the default code 0.
            int code;
            switch (state) {
                case 0:
                    code = 5;
                    break;
                case 1:
                case 2:
                case 6:
                    if (active != reverseFlag) {
                        code = 6;
                        break;
                    }
                    code = 4;
                    break;
                case 3:
                    code = 3;
                    break;
                case 4:
                    code = 1;
                    break;
                case 5:
                    code = 2;
                    break;
                default:
                    code = 0;
                    break;
            }
            // Any change between active (states 3, 4, 5) and inactive forces code 0 for this frame
            // and stores the new state in reverseFlag; the state's own code goes out on the next
            // call.
            if (reverseFlag != active) {
                reverseFlag = active;
                code = 0;
            }
            // Source 262537 gets the 6/9 frame, which carries the mode; any other source gets the
            // -59/1 frame with the code only.
            if (CanBusState.lastSource == 262537) {
                ToolkitDev
                        .writeMcu(227, 6, 9, (byte) mode, (byte) code);
            } else {
                ToolkitDev.writeMcu(227, -59, 1, code);
            }
        }
    };

    /**
     * data[offset + 1] selects the frame type; types 1, 2 and 4 do nothing unless
     * DataCanbus.isAnalysisByServer() is true, and unknown types are ignored. Bytes are read at
     * fixed positions with no length check, so the caller must pass a frame long enough for its
     * type.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset + 1]) {
            case 1:
                if (DataCanbus.isAnalysisByServer()) {
                    // The raw signed byte is passed on without masking.
                    TypeTemperture.temperture1(data[offset + 2]);
                }
                return;
            case 2:
                if (DataCanbus.isAnalysisByServer()) {
                    // Masking turns a byte such as -124 into 132, which is how codes 132 and 133
                    // in the table can match.
                    lastCode = data[offset + 2] & 255;
                    // index outlives the loop: the count 1 branches of code 6 frames use it to
                    // press the key for this frame's code. Example: lastCode 17 stops at index 1,
                    // whose row maps to key 2.
                    int index = 0;
                    while (true) {
                        // When lastCode has no row, index ends equal to KeyCanKeyTable.length; every
                        // later read of KeyCanKeyTable[index] checks for this first.
                        if (index >= KeyCanKeyTable.length) {
                            break;
                        } else if (lastCode == KeyCanKeyTable[index][0]) {
                            // cachedIndex changes only on a match; for an unmatched code it keeps
                            // its last value, which is 255 once a key has been handled.
                            if (lastCode != 0) {
                                cachedIndex = index;
                            }
                            break;
                        } else {
                            index++;
                        }
                    }
                    // The byte at offset selects the handling: 5 sends a press and release per
                    // frame, 6 carries a repeat count in data[offset+3], and any other value is
                    // ignored.
                    if (data[offset] == codeFive) {
                        // Code 5 frames act only for source 131465; from any other source they
                        // send nothing.
                        if (CanBusState.lastSource == 131465) {
                            switch (lastCode) {
                                // Codes 27, 28, 30 and 41 bypass the table and the sendCount gate,
                                // so each repeated frame sends them again.
                                case 27:
                                    BusSender.sendKey(54, 0);
                                    BusSender.sendKey(54, 1);
                                    return;
                                case 28:
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                    return;
                                case 30:
                                    BusSender.sendKey(13, 0);
                                    BusSender.sendKey(13, 1);
                                    return;
                                case 41:
                                    BusSender.sendKey(21, 0);
                                    BusSender.sendKey(21, 1);
                                    return;
                                default:
                                    if (lastCode != 0) {
                                        // A mapped key goes out only while sendCount is 0, so
                                        // repeated frames for a held key are ignored until
                                        // timeoutTask has stopped itself or a code 0 frame
                                        // arrives.
                                        if (cachedIndex < KeyCanKeyTable.length && cachedIndex != 255 && sendCount == 0) {
                                            // Press (0) then release (1) in the same frame, as the
                                            // fixed cases do, but only once each time the gate
                                            // opens.
                                            BusSender.sendKey(KeyCanKeyTable[cachedIndex][1], 0);
                                            BusSender.sendKey(KeyCanKeyTable[cachedIndex][1], 1);
                                            sendCount++;
                                            BusSender.startRepeating(timeoutTask);
                                        }
                                        // 255 means no pending key; it cannot be a real row
                                        // because the table is much shorter.
                                        cachedIndex = 255;
                                        return;
                                    }
                                    // Code 0 ends the press: the repeat timer stops and sendCount
                                    // is cleared, so the next key is sent at once.
                                    BusSender.stopRepeating(timeoutTask);
                                    sendCount = 0;
                                    return;
                            }
                        }
                        return;
                    } else if (data[offset] != codeSix) {
                        return;
                    } else {
                        // Repeat count from data[offset + 3], read unsigned so it ranges from 0 to
                        // 255; the loops below send that many presses.
                        int count = data[offset + 3] & 255;
                        if (CanBusState.lastSource == 131465) {
                            // For this source, 38, 39, 25/132 and 26/133 repeat the press count
                            // times, while 27, 28, 30 and 41 send one press and release whatever
                            // the count.
                            switch (lastCode) {
                                case 27:
                                    BusSender.sendKey(54, 0);
                                    BusSender.sendKey(54, 1);
                                    return;
                                case 28:
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                    return;
                                case 30:
                                    BusSender.sendKey(13, 0);
                                    BusSender.sendKey(13, 1);
                                    return;
                                // Codes 38 and 39 send keys 31 and 30 here, not their table keys
                                // 19 and 20.
                                case 38:
                                    // The press goes out count times and then one release, so a
                                    // count of 0 sends only the release.
                                    for (int j = 0; j < (count & 255); j++) {
                                        BusSender.sendKey(31, 0);
                                    }
                                    BusSender.sendKey(31, 1);
                                    return;
                                case 39:
                                    for (int j = 0; j < (count & 255); j++) {
                                        BusSender.sendKey(30, 0);
                                    }
                                    BusSender.sendKey(30, 1);
                                    return;
                                case 41:
                                    BusSender.sendKey(21, 0);
                                    BusSender.sendKey(21, 1);
                                    return;
                                // Codes 25 and 132 both send key 7 and codes 26 and 133 both send
                                // key 8, matching their table rows.
                                case 25:
                                case 132:
                                    for (int j = 0; j < (255 & count); j++) {
                                        BusSender.sendKey(7, 0);
                                    }
                                    BusSender.sendKey(7, 1);
                                    return;
                                case 26:
                                case 133:
                                    for (int j = 0; j < (255 & count); j++) {
                                        BusSender.sendKey(8, 0);
                                    }
                                    BusSender.sendKey(8, 1);
                                    return;
                                default:
                                    // Count 1 presses (0) the key for the current code; count 0
                                    // releases (1) the key remembered in cachedIndex and clears
                                    // it; other counts are ignored.
                                    if ((count & 255) == 1) {
                                        // Example: count 1 with lastCode 17 presses key 2; an
                                        // unmatched code leaves index at the table length and
                                        // sends nothing.
                                        if (index < KeyCanKeyTable.length) {
                                            BusSender.sendKey(KeyCanKeyTable[index][1], 0);
                                            return;
                                        }
                                        return;
                                    } else if ((count & 255) != 0) {
                                        return;
                                    } else {
                                        // The release uses cachedIndex rather than index, so a
                                        // count 0 frame whose code has no row still releases the
                                        // last matched key. Example: after code 17 is pressed, a
                                        // count 0 frame with an unmatched code releases key 2.
                                        if (cachedIndex < KeyCanKeyTable.length && cachedIndex != 255) {
                                            BusSender.sendKey(KeyCanKeyTable[cachedIndex][1], 1);
                                        }
                                        cachedIndex = 255;
                                        return;
                                    }
                            }
                        }
                        // Outside source 131465, codes 27, 28, 30 and 41 have no special case and
                        // are mapped through KeyCanKeyTable like other codes.
                        switch (lastCode) {
                            // Same repeat handling as for source 131465, with 38 and 39 again
                            // sending keys 31 and 30.
                            case 25:
                            case 132:
                                for (int j = 0; j < (255 & count); j++) {
                                    BusSender.sendKey(7, 0);
                                }
                                BusSender.sendKey(7, 1);
                                return;
                            case 38:
                                for (int j = 0; j < (255 & count); j++) {
                                    BusSender.sendKey(31, 0);
                                }
                                BusSender.sendKey(31, 1);
                                return;
                            case 39:
                                for (int j = 0; j < (count & 255); j++) {
                                    BusSender.sendKey(30, 0);
                                }
                                BusSender.sendKey(30, 1);
                                return;
                            case 26:
                            case 133:
                                // Leaves the switch for the shared key 8 loop below.
                                break;
                            default:
                                // Same press and release rule as the default case for source
                                // 131465.
                                if ((count & 255) == 1) {
                                    if (index < KeyCanKeyTable.length) {
                                        BusSender.sendKey(KeyCanKeyTable[index][1], 0);
                                        return;
                                    }
                                    return;
                                } else if ((count & 255) != 0) {
                                    return;
                                } else {
                                    if (cachedIndex < KeyCanKeyTable.length && cachedIndex != 255) {
                                        BusSender.sendKey(KeyCanKeyTable[cachedIndex][1], 1);
                                    }
                                    cachedIndex = 255;
                                    return;
                                }
                        }
                        for (int j = 0; j < (255 & count); j++) {
                            BusSender.sendKey(8, 0);
                        }
                        BusSender.sendKey(8, 1);
                        return;
                    }
                } else {
                    return;
                }
            case 3:
                // Unlike types 1, 2 and 4, this type is handled without checking isReady.
                int leftPos = offset + 2;
                // Masking with Byte.MAX_VALUE keeps the low 7 bits, so both temperatures range
                // from 0 to 127.
                int leftTemp = data[leftPos] & Byte.MAX_VALUE;
                int rightPos = offset + 3;
                int rightTemp = data[rightPos] & Byte.MAX_VALUE;
                // Sent unsigned as param 21.
                int level = data[offset + 4] & 255;
                // Bits 7 down to 0 of this byte go to params 12, 65, 16, 20, 19, 13, 62 and 11.
                // Example: 0x81 sets params 12 and 11 to 1 and the other six to 0.
                int flags = 255 & data[offset + 5];
                // The swap happens before anything is sent, so params 27 and 37 always get the
                // value placed on the left here.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[rightPos] & Byte.MAX_VALUE;
                    rightTemp = data[leftPos] & Byte.MAX_VALUE;
                }
                // Param 37 is 1 only for a left temperature from 50 to 100 inclusive; the right
                // side has no such flag.
                CanbusFactory.sendParam(37, (leftTemp < 50 || leftTemp > 100) ? 0 : 1);
                // Raw values 0/39, 30/40 and 127 are sent as the markers -2, -3 and -1
                if (leftTemp != 0) {
                    if (leftTemp == 127) {
                        CanbusFactory.sendParam(27, -1);
                    } else if (leftTemp == 39) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (leftTemp == 40) {
                        CanbusFactory.sendParam(27, -3);
                    } else if (leftTemp != 30) {
                        // Any other raw value from 1 to 126 passes through unchanged, so 44 is
                        // sent as 44.
                        CanbusFactory.sendParam(27, leftTemp);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                // The right side follows the same marker rules, on param 28.
                if (rightTemp != 0) {
                    if (rightTemp == 127) {
                        CanbusFactory.sendParam(28, -1);
                    } else if (rightTemp == 39) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (rightTemp == 40) {
                        CanbusFactory.sendParam(28, -3);
                    } else if (rightTemp != 30) {
                        CanbusFactory.sendParam(28, rightTemp);
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
                CanbusFactory.sendParam(21, level & 255);
                CanbusFactory.sendParam(12, ((flags >> 7) & 1) == 1 ? 1 : 0);
                CanbusFactory.sendParam(65, (flags >> 6) & 1);
                CanbusFactory.sendParam(16, (flags >> 5) & 1);
                CanbusFactory.sendParam(20, (flags >> 4) & 1);
                CanbusFactory.sendParam(19, (flags >> 3) & 1);
                // Param 18 takes bit 0 of data[offset + 8], not of the flags byte, so this frame
                // needs at least nine bytes after offset.
                CanbusFactory.sendParam(18, (data[offset + 8] >> 0) & 1);
                CanbusFactory.sendParam(13, (flags >> 2) & 1);
                CanbusFactory.sendParam(62, (flags >> 1) & 1);
                CanbusFactory.sendParam(11, (flags >> 0) & 1);
                return;
            case 4:
                if (DataCanbus.isAnalysisByServer()) {
                    // Each byte packs three fields: bits 7-6, bits 3-2 (shared by air flow and
                    // rear level) and bits 1-0; bits 5-4 are not read. Example: 0xC6 gives 3, 1
                    // and 2. second feeds the main setters and first the Other ones.
                    int first = data[offset + 2];
                    int second = data[offset + 3];
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(
                            (255 & ((second & 192) >> 6)), 1));
                    int secondMid = 255 & ((second & 12) >> 2);
                    // Both rear middle sensors get the same distance because they share one field;
                    // the front pair below does the same.
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(secondMid, 2));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(secondMid, 2));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance((second & 3) & 255, 1));
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(
                            (255 & ((first & 192) >> 6)), 1));
                    int firstMid = 255 & ((first & 12) >> 2);
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(firstMid, 2));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(firstMid, 2));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance((first & 3) & 255, 1));
                    return;
                }
                return;
            // Example: with CanBusState.reverseFlag 0, a byte of 0x21 sets params 1 and 0 to 1 and
            // params 2 to 5 to 0.
            case 5:
                byte bits = data[offset + 2];
                // reverseFlag swaps which of bits 0 and 1 goes to params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (bits >> 0) & 1);
                    CanbusFactory.sendParam(2, (bits >> 1) & 1);
                } else {
                    CanbusFactory.sendParam(1, (bits >> 1) & 1);
                    CanbusFactory.sendParam(2, (bits >> 0) & 1);
                }
                CanbusFactory.sendParam(4, (bits >> 3) & 1);
                CanbusFactory.sendParam(3, (bits >> 2) & 1);
                CanbusFactory.sendParam(5, (bits >> 4) & 1);
                CanbusFactory.sendParam(0, (bits >> 5) & 1);
                return;
            case 6:
                // Only bit 0 of the third byte is published, as param 103.
                CanbusFactory.sendParam(103, data[offset + 2] & 1);
                return;
            case 82:
                // Param 104 is sent only when the byte at offset + 2 is 1; its value is read
                // unsigned from offset + 3.
                if (data[offset + 2] == 1) {
                    CanbusFactory.sendParam(104, data[offset + 3] & 255);
                }
                return;
            case 125:
                // Subcodes 1, 3, 5, 8 and 10 are decoded; all others are ignored.
                int subCode = data[offset + 2] & 255;
                if (subCode == 1) {
                    // Property value 0, the default, routes bits 3 and 4 to updateLightTimers; any
                    // other value routes them to applyLightStates.
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        int pos = offset + 3;
                        // Both branches pass bit 3 first, bit 4 second and 0 as the third
                        // argument.
                        CanbusState.updateLightTimers((data[pos] >> 3) & 1,
                                (data[pos] >> 4) & 1, 0);
                        return;
                    }
                    int pos = offset + 3;
                    CanbusState
                            .applyLightStates((data[pos] >> 3) & 1,
                                    (data[pos] >> 4) & 1, 0);
                    return;
                } else if (subCode == 3) {
                    // Little-endian 16-bit value with the low byte at offset + 3; the 65280 mask
                    // drops the sign bits the shifted byte carries. Example: 0x30, 0x75 gives
                    // 30000, sent as 300 after integer division by 100.
                    int raw = ((data[offset + 4] << 8) & 65280) | (data[offset + 3] & 255);
                    int value = raw / 100;
                    CanbusFactory.sendParam(1031, value);
                    // The same scaled value also goes to the widget slots under 1049, preceded by
                    // 1 in the array.
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                    return;
                } else if (subCode == 5) {
                    // Same params 0 to 5 as type 5, but taken from bits 7 down to 2; reverseFlag
                    // swaps bits 6 and 7.
                    byte doorBits = data[offset + 3];
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                        CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                    } else {
                        CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                        CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                    }
                    CanbusFactory.sendParam(4, (doorBits >> 5) & 1);
                    CanbusFactory.sendParam(3, (doorBits >> 4) & 1);
                    CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                    CanbusFactory.sendParam(0, (doorBits >> 2) & 1);
                    return;
                } else if (subCode == 8) {
                    // The two raw bytes are passed signed, with true and 540 as fixed arguments.
                    CanbusFactory.sendAngle(data[offset + 3], data[offset + 4], true, 540);
                    return;
                } else if (subCode != 10) {
                    return;
                } else {
                    // Same 16-bit layout as subcode 3, but sent without scaling.
                    int value = ((data[offset + 4] << 8) & 65280) | (data[offset + 3] & 255);
                    CanbusFactory.sendParam(1032, value);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Updates the static levels, sends them to the MCU, publishes params 101 and 102, and writes
     * slots 6 and 7 only when they differ from the stored value, whose default is 7.
     */
    public final void applySeatLevels(int left, int right) {
        leftSeatLevel = left;
        rightSeatLevel = right;
        // The MCU gets both sides in one frame before any param or store work.
        ToolkitDev.writeMcu(227, 6, 7, left, right);
        CanbusFactory.sendParam(102, rightSeatLevel);
        // countdownTask passes the stored values themselves, so on that path these checks find no
        // change and nothing is rewritten.
        if (settingStore.get(7, 7) != rightSeatLevel) {
            settingStore.putDelay(7, rightSeatLevel);
        }
        CanbusFactory.sendParam(101, leftSeatLevel);
        if (settingStore.get(6, 7) != leftSeatLevel) {
            settingStore.putDelay(6, leftSeatLevel);
        }
    }

    /**
     * Slots 3 to 5 (default 10) and params 98 to 100 follow the same publish-then-store rule as
     * the seat levels.
     */
    public final void applyThreeLevels(int front, int mid, int rear) {
        frontLevel = front;
        midLevel = mid;
        rearLevel = rear;
        // One frame carries all three levels in front, mid, rear order.
        ToolkitDev.writeMcu(227, 7, 8, front, mid, rear);
        CanbusFactory.sendParam(98, frontLevel);
        if (settingStore.get(3, 10) != frontLevel) {
            settingStore.putDelay(3, frontLevel);
        }
        CanbusFactory.sendParam(99, midLevel);
        if (settingStore.get(4, 10) != midLevel) {
            settingStore.putDelay(4, midLevel);
        }
        CanbusFactory.sendParam(100, rearLevel);
        if (settingStore.get(5, 10) != rearLevel) {
            settingStore.putDelay(5, rearLevel);
        }
    }

    /**
     * Slot 9 (default 10) is rewritten only when the level changes; param 112 is published on
     * every call.
     */
    public final void applyBrightness(int level) {
        brightnessLevel = level;
        // From cmd code 5 the level comes from the caller and slot 9 is rewritten when it differs;
        // from countdownTask it is the stored value and nothing is written.
        ToolkitDev.writeMcu(227, 5, 5, level);
        CanbusFactory.sendParam(112, brightnessLevel);
        if (settingStore.get(9, 10) != brightnessLevel) {
            settingStore.putDelay(9, brightnessLevel);
        }
    }

    /**
     * Slot 8 (default 0) is rewritten only when the level changes; param 111 is published on every
     * call.
     */
    public final void applyLampLevel(int level) {
        lampLevel = level;
        // The frame puts a fixed 1 ahead of the level.
        ToolkitDev.writeMcu(227, 6, 3, 1, level);
        CanbusFactory.sendParam(111, lampLevel);
        if (settingStore.get(8, 0) != lampLevel) {
            settingStore.putDelay(8, lampLevel);
        }
    }

    @Override
    public void onRelease() {
        // Removals mirror onInit: resetTask leaves both EqChannels timers, and sensorTask leaves
        // both the queue and the radio notifier.
        this.settingStore.removeTick();
        CanbusFactory.removeFromQueueJ(this.sensorTask);
        EqChannels.timerD.removeNotify(resetTask);
        EqChannels.timerE.removeNotify(resetTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(sensorTask);
        BtNotifiers.phoneStateNotifier.removeNotify(modeTask);
        BtNotifiers.phoneStateNotifier.removeNotify(statusTask);
        CanbusFactory.removeFromQueueJ(clockTask);
        EventMain.NE_ACC_ON.removeNotify(sendTask);
        // Stops a countdown still running from an ACC change, so it cannot fire after release.
        BusSender.stopTimer(countdownTask);
    }

    /**
     * Codes 1, 5 and 8 are handled; floats and strings are never read, and other codes do nothing.
     */
    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        switch (code) {
            case 1:
                // Code 1 needs two ints and is dropped otherwise.
                if (CanbusFactory.hasMinLength(ints, 2)) {
                    // Both ints are passed on as given after 131, without range checks.
                    ToolkitDev.writeMcu(227, 6, 131, ints[0], ints[1]);
                    return;
                }
                return;
            case 5:
                // ints must hold at least one value; only null is checked here.
                if (ints != null) {
                    applyBrightness(ints[0]);
                    return;
                }
                return;
            case 8:
                // Same rule as code 5, feeding applyLampLevel and so slot 8 and param 111.
                if (ints != null) {
                    applyLampLevel(ints[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback canProtocol, int code, int mask) {
        // Codes 0 to 112 index slotValues directly, so it must have at least 113 entries; other
        // codes get no reply.
        if (code >= 0 && code < 113) {
            // Replies to canProtocol with slotValues[code]; the mask argument plays no part.
            ModuleCallbackList.update(canProtocol, code, CanBusState.slotValues[code]);
        }
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        // Returns null for every code, so callers get no object from this module.
        return null;
    }
}
