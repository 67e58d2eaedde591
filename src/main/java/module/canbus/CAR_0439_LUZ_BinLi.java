/*
 * Translates between the vehicle bus and the head unit: parseFrame decodes incoming frames by type
 * byte into key events, HandlerMain radar calls, CanbusFactory parameters and the display name,
 * and every outgoing frame goes to ToolkitDev.writeMcu with 227 first. Ten lighting settings and a
 * status value live in static fields, persist in settingsStore and are sent through
 * applyAllSettings and setStatusValue, which cmd and pendingTask both use. onInit registers the
 * runnables with events and queues, and onRelease removes the same set. An ACC notification runs
 * pollTask, which posts pendingTask until retryCounter runs out or frame 48 clears it.
 */
package module.canbus;

import module.canbus.analysis.TypeWC2_Data;
import app.canbus2.BusSender;
import app.canbus.*;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.dvd.DataDvd;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import module.canbus.analysis.HandlerAnalysis;
import app.canbus2.CanbusState;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.radio.DataRadio;

/**
 * The lighting values are static, so every instance shares them. The key-release index, the retry
 * count and the settings store belong to each instance.
 */
public class CAR_0439_LUZ_BinLi extends BaseModule {
    /**
     * The ten fields from here to autoMode are written together only by applyAllSettings, in this
     * order. That is also the order of its parameters and of cmd type 4's ints[0] to ints[9].
     */
    public static int primaryLevel = 16;
    public static int ambientLevel = 7;
    public static int dashLevel = 7;
    public static int panelLevel = 7;
    public static int buttonLevel = 7;
    public static int cupLevel = 7;
    /**
     * Only the low 4 bits reach the 201 frame, where they are shifted into the high nibble of byte
     * 7.
     */
    public static int tempCompensation = 0;
    /**
     * Goes into the low nibble of byte 7 of the 201 frame, so a value of 17 is sent as 1.
     */
    public static int lightSpeed = 3;
    /**
     * Sent as bit 7 of the last byte of the 201 frame, so only bit 0 of the value counts: 2 goes
     * out as 0.
     */
    public static int dayNightMode = 1;
    public static int autoMode = 1;
    /**
     * Despite the name, this holds the last app id that colorModeWatcher saw. It is compared with
     * DataMain.sAppId on each app-id notification.
     */
    public static int lightMaskValue = 255;
    /**
     * Static copy of the last value passed to setStatusValue. It is written there before the store
     * comparison reads it.
     */
    public static int statusValue = 0;
    /**
     * Row of commandTable for the last matched command in frame 32, or 255 when no release is
     * pending. The table has 20 rows, so 255 never names a real row.
     */
    public int lastMatchIndex = 255;
    public final int slotOne = 1;
    public final int slotTwo = 2;
    public final int slotThree = 3;
    public final int slotFour = 4;
    public final int slotFive = 5;
    public final int slotSix = 6;
    public final int slotSeven = 7;
    public final int slotEight = 8;
    public final int slotNine = 9;
    public final int slotTen = 10;
    public final int slotEleven = 11;
    /**
     * Holds the command byte of the latest frame 32, masked to 0 to 255. It is read back only
     * within the same parseFrame call.
     */
    public int currentCommand = 0;
    /**
     * Rows map an incoming command code (column 0) to an outgoing key code (column 1). The search
     * is linear, and the first row with a matching code wins.
     */
    public int[][] commandTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 2}, new int[]{6, 18}, new int[]{7, 13}, new int[]{8, 26}, new int[]{9, 0}, new int[]{10, 1}, new int[]{11, 6}, new int[]{12, 21}, new int[]{13, 12}, new int[]{14, 7}, new int[]{15, 8}, new int[]{16, 30}, new int[]{17, 31}, new int[]{18, 80}, new int[]{19, 81}, new int[]{20, 82}};
    /**
     * Slot 1 holds the status value and slots 2 to 11 hold the ten lighting settings. Their load
     * defaults match the static field initializers.
     */
    public SharedPreferencesHelper settingsStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Queued on BusSender in onInit and removed in onRelease. Each run checks both conditions
     * again.
     */
    public Runnable fourCameraCheck = new Runnable() {
        @Override
        public void run() {
            // The frame is sent only when the camera app is in front or the property forces it.
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 2, 41, 0);
            }
        }
    };
    /**
     * Countdown for pendingTask. Each run decrements it, and the run that brings it to 0 or below
     * cancels the task instead of sending the query. Frame 48 sets it to 0, so the next run ends
     * the cycle.
     */
    public byte retryCounter = 5;
    /**
     * Registered for NE_ACC_ON in onInit, so each ACC notification starts a new round of
     * pendingTask.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Restarts the retry cycle: the task is queued again with a full count of 5.
            BusSender.post(CAR_0439_LUZ_BinLi.this.pendingTask);
            CAR_0439_LUZ_BinLi.this.retryCounter = (byte) 5;
        }
    };
    /**
     * Posted by pollTask and cancelled either by itself when the count runs out or by onRelease.
     */
    public Runnable pendingTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_LUZ_BinLi lightingSync = CAR_0439_LUZ_BinLi.this;
            // Decremented before anything else, so starting from 5 the fifth run cancels and only
            // the first four send the query.
            lightingSync.retryCounter -= 1;
            if (DataMain.sAccOn == 1) {
                // While ACC is on, every run pushes the saved status and the ten lighting settings
                // back to the device from the store.
                lightingSync.setStatusValue(lightingSync.settingsStore.get(1, 0));
                // applyAllSettings writes only the slots whose stored value differs, so restoring
                // the stored values writes nothing back. Every run while ACC is on still sends the
                // 201 frame and parameters 153 to 162.
                lightingSync.applyAllSettings(lightingSync.settingsStore.get(2, 16), lightingSync.settingsStore.get(3, 7), lightingSync.settingsStore.get(4, 7), lightingSync.settingsStore.get(5, 7), lightingSync.settingsStore.get(6, 7), lightingSync.settingsStore.get(7, 7), lightingSync.settingsStore.get(8, 0), lightingSync.settingsStore.get(9, 3), lightingSync.settingsStore.get(10, 1), lightingSync.settingsStore.get(11, 1));
                // Two source ids send 1, two send 0, and any other id sends nothing.
                switch (CanBusState.lastSource) {
                    case 1442244:
                    case 7602631:
                        ToolkitDev.writeMcu(227, 198, 2, 19, 1);
                        break;
                    case 7537095:
                    case 9241015:
                        ToolkitDev.writeMcu(227, 198, 2, 19, 0);
                        break;
                }
            }
            // Once the count is used up, the task is dequeued and the counter is reset for the
            // next poll.
            if (CAR_0439_LUZ_BinLi.this.retryCounter <= 0) {
                BusSender.cancel(CAR_0439_LUZ_BinLi.this.pendingTask);
                CAR_0439_LUZ_BinLi.this.retryCounter = (byte) 5;
            } else {
                // The 129 frame carries the current DataMain.sAccOn. It is sent on every run that
                // still has count left, whether ACC is on or off.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            }
        }
    };
    /**
     * Registered for NE_APP_ID in onInit, so it runs on app id notifications and keeps
     * lightMaskValue in step with DataMain.sAppId.
     */
    public Runnable colorModeWatcher = new Runnable() {
        @Override
        public void run() {
            // Acts only when the app id changes. The frame goes out only on entering app 13 from
            // another id. The initial 255 makes the first observed id count as a change.
            if (CAR_0439_LUZ_BinLi.lightMaskValue != DataMain.sAppId) {
                if (DataMain.sAppId == 13 && CAR_0439_LUZ_BinLi.lightMaskValue != 13) {
                    // This is the same frame that sendLightingState builds for app 13: 192, length
                    // 5, mode 12 and four zero bytes.
                    ToolkitDev.writeMcu(227, 192, 5, 12, 0, 0, 0, 0);
                }
                // Stored after the check, so the test above still sees the previous id. Moving
                // this earlier would make the "not already 13" test always fail.
                CAR_0439_LUZ_BinLi.lightMaskValue = DataMain.sAppId;
            }
        }
    };
    /**
     * Added to the CanbusFactory J queue in onInit. Each run reads the local time and sends it as
     * one 198 frame with length 6.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Uses the device's current time zone, so the hour and minute sent are local time.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long currentMillis = time.toMillis(false) / 10000;
            // Reads the system 12/24-hour preference through the application context.
            byte hourFormat = DateFormat.is24HourFormat(App.getInstance()) ? (byte) 1 : (byte) 0;
            // The year is sent as a one-byte offset from 2000. Time.month is 0-based, so 1 is
            // added to give 1 to 12. The last byte is 1 for 24-hour format and 0 for 12-hour.
            ToolkitDev.writeMcu(227, 198, 6, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour, (byte) time.minute, hourFormat);
        }
    };
    /**
     * Shares the J queue with timeSyncTask, so the current source state is resent each time that
     * queue runs it.
     */
    public Runnable lightRefreshTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_LUZ_BinLi.sendLightingState();
        }
    };

    /**
     * Builds an 8-byte frame: 227, then 192, then 5 (the count of the bytes that follow), then a
     * mode byte and three data bytes. The last byte is always 0.
     */
    public static void sendLightingState() {
        // payload is the seven bytes after 227. The zeroing means data bytes that a case does not
        // set go out as 0: app 13 sends mode 12 followed by three zeros.
        int[] payload = new int[7];
        for (int i = 0; i < 7; i++) {
            payload[i] = 0;
        }
        payload[0] = 192;
        payload[1] = 5;
        // The mode byte follows the app id. App 1 gives mode 1 with band and frequency, 4 and 7
        // give 2 with the play state, 8 and 10 give 8 with the source detail, 13 gives 12, and any
        // other id gives 7 with no data.
        switch (DataMain.sAppId) {
            case 1:
                payload[2] = 1;
                // Modes 65536 to 65538 send 0 and modes 0 and 1 send 16. Any other mode leaves the
                // byte at 0.
                if (DataRadio.sBand == 65536) {
                    payload[3] = 0;
                } else if (DataRadio.sBand == 65537) {
                    payload[3] = 0;
                } else if (DataRadio.sBand == 65538) {
                    payload[3] = 0;
                } else if (DataRadio.sBand == 0 || DataRadio.sBand == 1) {
                    payload[3] = 16;
                }
                // Split big-endian into two bytes, so 1000 is sent as 3 and 232.
                payload[4] = (DataRadio.sFreq >> 8) & 255;
                payload[5] = DataRadio.sFreq & 255;
                break;
            case 4:
            case 7:
                payload[2] = 2;
                payload[3] = DataDvd.sPlayState;
                break;
            case 8:
            case 10:
                payload[2] = 8;
                payload[3] = DataMain.sourceDetail;
                break;
            case 13:
                payload[2] = 12;
                break;
            default:
                payload[2] = 7;
                break;
        }
        // Prepends the 227 header, which starts every frame this class writes through writeMcu.
        int[] frame = new int[8];
        frame[0] = 227;
        for (int i = 0; i < 7; i++) {
            frame[i + 1] = payload[i];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Sets up the store tick, the event listeners and the queued tasks, resets retryCounter, fills
     * the dispatch settings and chooses orientationMode from the current configuration.
     */
    @Override
    public void onInit() {
        this.settingsStore.addTick();
        // Each registration here is undone in onRelease.
        EventMain.NE_ACC_ON.addNotify(this.pollTask, 1);
        EventMain.NE_APP_ID.addNotify(this.colorModeWatcher, 1);
        // These two tasks go on the CanbusFactory J queue, while fourCameraCheck goes on
        // BusSender.
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        CanbusFactory.addToQueueJ(this.lightRefreshTask);
        // The reset makes the first pendingTask round start with a full count, even if an earlier
        // round left it lower.
        this.retryCounter = (byte) 5;
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.dispatchMode = 1;
        this.settings.dispatchFlag = 1;
        this.settings.dispatchLevel = 1;
        this.settings.delayMs = 0;
        this.settings.retryLimit = 0;
        // Orientation 1 is portrait and maps to mode 0. Landscape or an undefined orientation maps
        // to 1.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.orientationMode = 0;
        } else {
            this.settings.orientationMode = 1;
        }
        BusSender.addToQueue(this.fourCameraCheck);
    }

    /**
     * Dispatches on the type byte. Each case reads fixed positions from offset + 2 onward and
     * hands the decoded values to HandlerAnalysis, HandlerMain, CanbusState or CanbusFactory.
     * Unknown types are ignored.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data[offset] is the frame type and values start at offset + 2. The indexes read are not
        // checked against length.
        switch (data[offset]) {
            case 32:
                // Masked to 0 to 255 for the table lookup. repeat stays signed, and each use masks
                // it where needed.
                this.currentCommand = data[offset + 2] & 255;
                byte repeat = data[offset + 3];
                // index of the first table entry for this command, or the table length if none
                int index = 0;
                // For example, command 5 stops at index 4 and maps to key 2, while command 25 runs
                // on to index 20, the table length.
                while (index < this.commandTable.length && this.currentCommand != this.commandTable[index][0]) {
                    index++;
                }
                // Command 0 and unmatched commands leave lastMatchIndex unchanged, so a later
                // release still refers to the previous match.
                if (index < this.commandTable.length && this.currentCommand != 0) {
                    this.lastMatchIndex = index;
                }
                // Commands 14 to 19 use the fixed codes here, not the table. They send value 0
                // `repeat` times, then one 1. For example, repeat 3 sends three 0s and then a 1.
                switch (this.currentCommand) {
                    // Commands 14 and 15 send keys 7 and 8, the same codes as their table rows.
                    // Commands 16 to 19 send 31, 30, 81 and 80, while their rows hold 30, 31, 80
                    // and 81. lastMatchIndex was already set for these commands, so a later
                    // release frame that reaches the default case sends the row code, for example
                    // 30 after command 16.
                    case 14:
                        // Masking makes a byte of 0xFF mean 255 presses. As a signed -1 it would
                        // send none.
                        for (int i = 0; i < (repeat & 255); i++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        return;
                    case 15:
                        for (int i = 0; i < (repeat & 255); i++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        return;
                    case 16:
                        for (int i = 0; i < (repeat & 255); i++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        return;
                    case 17:
                        for (int i = 0; i < (repeat & 255); i++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        return;
                    case 18:
                        for (int i = 0; i < (repeat & 255); i++) {
                            HandlerAnalysis.keyEvent(81, 0);
                        }
                        HandlerAnalysis.keyEvent(81, 1);
                        return;
                    case 19:
                        for (int i = 0; i < (repeat & 255); i++) {
                            HandlerAnalysis.keyEvent(80, 0);
                        }
                        HandlerAnalysis.keyEvent(80, 1);
                        return;
                    default:
                        // A repeat of 1 is a press (value 0) using the table code. A repeat of 0
                        // is a release (value 1) for the last matched entry. Any other repeat is
                        // ignored.
                        if ((repeat & 255) == 1) {
                            // Command 0 can never match, because no row has code 0, so a press
                            // with command 0 sends nothing.
                            if (index < this.commandTable.length) {
                                HandlerAnalysis.keyEvent(this.commandTable[index][1], 0);
                                return;
                            }
                            return;
                        } else if (repeat == 0) {
                            if (this.lastMatchIndex < this.commandTable.length && this.lastMatchIndex != 255) {
                                // The release uses the stored row, not the current command, so a
                                // release frame can carry any command byte, including 0.
                                HandlerAnalysis.keyEvent(this.commandTable[this.lastMatchIndex][1], 1);
                            }
                            // Setting 255 marks the release as done, so a second release frame
                            // sends nothing until a new command matches.
                            this.lastMatchIndex = 255;
                            return;
                        } else {
                            return;
                        }
                }
            // Every path of case 32 returns, so control never falls into this case.
            case 34:
                // Each of the four bytes passes through CanbusState.encodeHumidity before reaching
                // radarRl to radarRr. Frame 35 does the same for the Fl to Fr calls.
                HandlerMain.radarRl(CanbusState.encodeHumidity(data[offset + 2] & 255));
                HandlerMain.radarRml(CanbusState.encodeHumidity(data[offset + 3] & 255));
                HandlerMain.radarRmr(CanbusState.encodeHumidity(data[offset + 4] & 255));
                HandlerMain.radarRr(CanbusState.encodeHumidity(data[offset + 5] & 255));
                break;
            case 35:
                HandlerMain.radarFl(CanbusState.encodeHumidity(data[offset + 2] & 255));
                HandlerMain.radarFml(CanbusState.encodeHumidity(data[offset + 3] & 255));
                HandlerMain.radarFmr(CanbusState.encodeHumidity(data[offset + 4] & 255));
                HandlerMain.radarFr(CanbusState.encodeHumidity(data[offset + 5] & 255));
                break;
            case 36:
                int bits = data[offset + 2] & 255;
                // Bit 0 of byte 2 gates the whole frame. When it is clear, no parameter is sent.
                if ((data[offset + 2] & 1) == 1) {
                    // reverseFlag swaps which of bits 7 and 6 goes to parameter 2 and which to
                    // parameter 1.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(2, (bits >> 7) & 1);
                        CanbusFactory.sendParam(1, (bits >> 6) & 1);
                    } else {
                        CanbusFactory.sendParam(2, (bits >> 6) & 1);
                        CanbusFactory.sendParam(1, (bits >> 7) & 1);
                    }
                    // Bits 5, 4, 3 and 2 go to parameters 4, 3, 5 and 0, and bit 1 is not
                    // forwarded. For example, with reverseFlag 0, byte 0xA1 sends 1 to parameters
                    // 2 and 4 and 0 to parameters 1, 3, 5 and 0.
                    CanbusFactory.sendParam(4, (bits >> 5) & 1);
                    CanbusFactory.sendParam(3, (bits >> 4) & 1);
                    CanbusFactory.sendParam(5, (bits >> 3) & 1);
                    CanbusFactory.sendParam(0, (bits >> 2) & 1);
                    break;
                }
                break;
            case 48:
                // Takes length - 2 bytes after the two header bytes, decoded with the platform
                // default charset. Clearing retryCounter stops the polling on the next pendingTask
                // run.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                // Setting the counter to 0 leaves the cancel to pendingTask. Its next run
                // decrements to -1, still restores the settings if ACC is on, then cancels and
                // resets to 5 without sending the 129 query.
                this.retryCounter = (byte) 0;
                break;
            case 41:
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 10880);
                break;
            case 53:
                // The property only chooses which CanbusState call receives bits 5 and 4 of byte 2
                // and a 0. Both calls get the same arguments. This frame reads up to offset + 13.
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CanbusState.updateLightTimers((data[offset + 2] >> 5) & 1, (data[offset + 2] >> 4) & 1, 0);
                } else {
                    CanbusState.applyLightStates((data[offset + 2] >> 5) & 1, (data[offset + 2] >> 4) & 1, 0);
                }
                // Bytes 2 and 3 are also published whole as 116 and 117, so the bits used above
                // are sent a second time inside them.
                CanbusFactory.sendParam(116, data[offset + 2] & 255);
                CanbusFactory.sendParam(117, data[offset + 3] & 255);
                // Bytes sign-extend when shifted, so both halves are masked before joining: bytes
                // 0x01 and 0xF4 give 500, while an unmasked 0xF4 would read as -12 and set every
                // high bit.
                CanbusFactory.sendParam(118, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                CanbusFactory.sendParam(119, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                // A 24-bit big-endian value from bytes 9 to 11. Byte 8 is skipped here because it
                // goes to the temperature display below.
                CanbusFactory.sendParam(120, ((data[offset + 9] << 16) & 16711680) | ((data[offset + 10] << 8) & 65280) | (data[offset + 11] & 255));
                CanbusFactory.sendParam(121, data[offset + 12] & 255);
                // Parameter 122 is sent as a one-element int array and 123 as a plain int. Several
                // frames here send their first value in array form, and each parameter keeps the
                // form it has.
                CanbusFactory.sendParam(122, new int[]{(data[offset + 13] >> 7) & 1});
                CanbusFactory.sendParam(123, (data[offset + 13] >> 6) & 1);
                TypeWC2_Data.CarTemperature(data[offset + 8] & 255);
                break;
            case 39:
                int status1 = data[offset + 2] & 255;
                int status2 = data[offset + 3] & 255;
                // Kept as signed bytes so that 0xFF can be recognised as -1 below.
                int leftTemp = data[offset + 4];
                int rightTemp = data[offset + 5];
                byte status3 = data[offset + 6];
                // Each bit of status1 goes to its own parameter, starting with bit 7. For example,
                // 0x81 sets parameters 10 and 16 to 1 and the other six to 0.
                CanbusFactory.sendParam(10, (status1 >> 7) & 1);
                CanbusFactory.sendParam(11, (status1 >> 6) & 1);
                CanbusFactory.sendParam(12, (status1 >> 5) & 1);
                CanbusFactory.sendParam(13, (status1 >> 4) & 1);
                CanbusFactory.sendParam(26, (status1 >> 3) & 1);
                CanbusFactory.sendParam(14, (status1 >> 2) & 1);
                CanbusFactory.sendParam(65, (status1 >> 1) & 1);
                CanbusFactory.sendParam(16, (status1 >> 0) & 1);
                CanbusFactory.sendParam(18, (status2 >> 7) & 1);
                CanbusFactory.sendParam(19, (status2 >> 6) & 1);
                // Bit 5 of status2 is published alone as 20 and also as part of the 3-bit field of
                // bits 5 to 7 as 77. For example, 0xE0 gives 1 for 20 and 7 for 77.
                CanbusFactory.sendParam(20, new int[]{(status2 >> 5) & 1});
                CanbusFactory.sendParam(77, (status2 >> 5) & 7);
                // The low nibble, 0 to 15.
                CanbusFactory.sendParam(21, status2 & 15);
                // When the property is set, the left and right bytes swap, and both stay signed.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[offset + 5];
                    rightTemp = data[offset + 4];
                }
                // A raw 0 is reported as -2 and a signed -1 (byte 0xFF) as -3. Any other value is
                // sent as 0 to 255.
                if ((leftTemp & 255) == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == -1) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    // For example, byte 0x80 is -128 when signed but is sent as 128.
                    CanbusFactory.sendParam(27, leftTemp & 255);
                }
                if ((rightTemp & 255) == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == -1) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, rightTemp & 255);
                }
                // status3 is signed, and the & 1 after each shift removes the sign-extended bits.
                // Bit 4 is not forwarded.
                CanbusFactory.sendParam(22, (status3 >> 7) & 1);
                CanbusFactory.sendParam(23, (status3 >> 6) & 1);
                CanbusFactory.sendParam(24, (status3 >> 5) & 1);
                CanbusFactory.sendParam(67, (status3 >> 3) & 1);
                CanbusFactory.sendParam(54, (status3 >> 2) & 1);
                CanbusFactory.sendParam(52, (status3 >> 1) & 1);
                CanbusFactory.sendParam(37, (status3 >> 0) & 1);
                break;
            case 55:
                // Bit 4 and the low nibble are published separately, so 0x1A gives 1 and 10.
                CanbusFactory.sendParam(99, new int[]{(data[offset + 2] >> 4) & 1});
                CanbusFactory.sendParam(100, (data[offset + 2] >> 0) & 15);
                break;
            case 56:
                // Byte 2 splits into fields of 1, 2, 2, 2 and 1 bits, starting from bit 0. For
                // 0xB5 they come out as 1, 2, 2, 1 and 1, and the masks drop the sign-extended
                // bits.
                CanbusFactory.sendParam(101, new int[]{(data[offset + 2] >> 0) & 1});
                CanbusFactory.sendParam(102, (data[offset + 2] >> 1) & 3);
                CanbusFactory.sendParam(103, (data[offset + 2] >> 3) & 3);
                CanbusFactory.sendParam(104, (data[offset + 2] >> 5) & 3);
                CanbusFactory.sendParam(105, (data[offset + 2] >> 7) & 1);
                // Bytes 3 to 6 are sent whole, as 0 to 255.
                CanbusFactory.sendParam(106, data[offset + 3] & 255);
                CanbusFactory.sendParam(107, data[offset + 4] & 255);
                CanbusFactory.sendParam(108, data[offset + 5] & 255);
                CanbusFactory.sendParam(109, data[offset + 6] & 255);
                CanbusFactory.sendParam(110, new int[]{(data[offset + 7] >> 7) & 1});
                CanbusFactory.sendParam(111, (data[offset + 7] >> 6) & 1);
                CanbusFactory.sendParam(112, (data[offset + 7] >> 5) & 1);
                // Bits 5 to 7 of byte 8 form a value from 0 to 7. Masking with 7 removes the sign
                // bits that the shift of a negative byte brings in.
                CanbusFactory.sendParam(149, new int[]{(data[offset + 8] >> 5) & 7});
                CanbusFactory.sendParam(150, (data[offset + 8] >> 4) & 1);
                CanbusFactory.sendParam(151, (data[offset + 8] >> 3) & 1);
                break;
            case 57:
                // Reads bit 0, bits 5 and 6 as a field from 0 to 3, and bit 4. Bits 1 to 3 and bit
                // 7 are not read.
                CanbusFactory.sendParam(113, new int[]{(data[offset + 2] >> 0) & 1});
                CanbusFactory.sendParam(114, (data[offset + 2] >> 5) & 3);
                CanbusFactory.sendParam(115, (data[offset + 2] >> 4) & 1);
                break;
            case 58:
                // Bits 0 to 5 of byte 2 go to parameters 135 to 140 in order. Byte 3 splits into a
                // high nibble for 141, a 2-bit field for 142 and two single bits for 143 and 144.
                CanbusFactory.sendParam(135, new int[]{(data[offset + 2] >> 0) & 1});
                CanbusFactory.sendParam(136, (data[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(137, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(138, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(139, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(140, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(141, new int[]{(data[offset + 3] >> 4) & 15});
                CanbusFactory.sendParam(142, (data[offset + 3] >> 2) & 3);
                CanbusFactory.sendParam(143, (data[offset + 3] >> 1) & 1);
                CanbusFactory.sendParam(144, (data[offset + 3] >> 0) & 1);
                // Bytes 4 to 7 are sent whole, as 0 to 255.
                CanbusFactory.sendParam(145, data[offset + 4] & 255);
                CanbusFactory.sendParam(146, data[offset + 5] & 255);
                CanbusFactory.sendParam(147, data[offset + 6] & 255);
                CanbusFactory.sendParam(148, data[offset + 7] & 255);
                break;
            case 59:
                // These are two big-endian 16-bit values from bytes 2 and 3 and from bytes 4 and
                // 5. For example, 0x12 and 0x34 give 4660.
                CanbusFactory.sendParam(124, ((data[offset + 2] << 8) & 65280) | (data[offset + 3] & 255));
                CanbusFactory.sendParam(125, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                CanbusFactory.sendParam(126, data[offset + 6] & 255);
                CanbusFactory.sendParam(127, data[offset + 7] & 255);
                break;
            case 60:
                // The bytes are not taken in order: byte 8 goes to 131 and byte 11 to 132, and
                // bytes 9 and 10 are joined into the 16-bit value for 133.
                CanbusFactory.sendParam(128, ((data[offset + 2] << 8) & 65280) | (data[offset + 3] & 255));
                CanbusFactory.sendParam(129, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                CanbusFactory.sendParam(130, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                CanbusFactory.sendParam(131, data[offset + 8] & 255);
                CanbusFactory.sendParam(132, data[offset + 11] & 255);
                CanbusFactory.sendParam(133, new int[]{((data[offset + 9] << 8) & 65280) | (data[offset + 10] & 255)});
                break;
        }
    }

    /**
     * Mirrors onInit one registration at a time. It also cancels pendingTask, which only pollTask
     * posts.
     */
    @Override
    public void onRelease() {
        this.settingsStore.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.pollTask);
        // Removing the ACC listener does not touch a round already posted, so pendingTask is
        // cancelled on BusSender here.
        BusSender.cancel(this.pendingTask);
        EventMain.NE_APP_ID.removeNotify(this.colorModeWatcher);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        CanbusFactory.removeFromQueueJ(this.lightRefreshTask);
        BusSender.removeFromQueue(this.fourCameraCheck);
    }

    /**
     * Type 0 sends key 8 of the 198 frame, type 1 sends any 198 key, types 2 and 3 send two-value
     * 200 and 144 frames, and type 4 applies all ten lighting settings. Other types do nothing.
     * ints must hold as many values as the type reads, up to ten for type 4.
     */
    @Override
    public void cmd(int type, int[] ints, float[] floats, String[] strings) {
        switch (type) {
            case 0:
                // Produces the same frame as type 1 with ints[0] set to 8, except that the value
                // comes from ints[0].
                ToolkitDev.writeMcu(227, 198, 2, 8, ints[0]);
                break;
            case 1:
                // Key 20 is the status value. It goes through setStatusValue so that it is also
                // published and persisted.
                if (ints[0] != 20) {
                    ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                    break;
                } else {
                    setStatusValue(ints[1]);
                    break;
                }
            case 2:
                ToolkitDev.writeMcu(227, 200, 2, ints[0], ints[1]);
                break;
            case 3:
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                break;
            case 4:
                applyAllSettings(ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6], ints[7], ints[8], ints[9]);
                break;
        }
    }

    /**
     * Updates the static copies, sends one combined frame, publishes parameters 153 to 162, and
     * then persists whatever changed.
     */
    public final void applyAllSettings(int primary, int ambient, int dash, int panel, int button, int cup, int compensation, int speed, int dayNight, int auto) {
        primaryLevel = primary;
        ambientLevel = ambient;
        dashLevel = dash;
        panelLevel = panel;
        buttonLevel = button;
        cupLevel = cup;
        tempCompensation = compensation;
        lightSpeed = speed;
        dayNightMode = dayNight;
        autoMode = auto;
        // Byte 7 packs compensation into the high nibble and speed into the low nibble:
        // compensation 2 and speed 3 give 0x23 (35). Byte 8 holds dayNight in bit 7 and auto in
        // bit 6, so both at 1 give 192. Higher bits of each value are dropped.
        ToolkitDev.writeMcu(227, 201, 8, primaryLevel, ambientLevel, dashLevel, panelLevel, buttonLevel, cupLevel, ((tempCompensation << 4) & 240) | (lightSpeed & 15), ((dayNightMode << 7) & 128) | ((autoMode << 6) & 64));
        // Each setting is published before its store check, so listeners get the value even when
        // nothing is written.
        CanbusFactory.sendParam(153, primaryLevel);
        // The store is written only when the value differs, which avoids rewriting unchanged
        // settings on every restore.
        if (this.settingsStore.get(2, 16) != primaryLevel) {
            this.settingsStore.putDelay(2, primaryLevel);
        }
        CanbusFactory.sendParam(154, ambientLevel);
        if (this.settingsStore.get(3, 7) != ambientLevel) {
            this.settingsStore.putDelay(3, ambientLevel);
        }
        CanbusFactory.sendParam(155, dashLevel);
        if (this.settingsStore.get(4, 7) != dashLevel) {
            this.settingsStore.putDelay(4, dashLevel);
        }
        CanbusFactory.sendParam(156, panelLevel);
        if (this.settingsStore.get(5, 7) != panelLevel) {
            this.settingsStore.putDelay(5, panelLevel);
        }
        CanbusFactory.sendParam(157, buttonLevel);
        if (this.settingsStore.get(6, 7) != buttonLevel) {
            this.settingsStore.putDelay(6, buttonLevel);
        }
        CanbusFactory.sendParam(158, cupLevel);
        if (this.settingsStore.get(7, 7) != cupLevel) {
            this.settingsStore.putDelay(7, cupLevel);
        }
        CanbusFactory.sendParam(159, tempCompensation);
        if (this.settingsStore.get(8, 0) != tempCompensation) {
            this.settingsStore.putDelay(8, tempCompensation);
        }
        CanbusFactory.sendParam(160, lightSpeed);
        if (this.settingsStore.get(9, 3) != lightSpeed) {
            this.settingsStore.putDelay(9, lightSpeed);
        }
        CanbusFactory.sendParam(161, dayNightMode);
        if (this.settingsStore.get(10, 1) != dayNightMode) {
            this.settingsStore.putDelay(10, dayNightMode);
        }
        CanbusFactory.sendParam(162, autoMode);
        if (this.settingsStore.get(11, 1) != autoMode) {
            this.settingsStore.putDelay(11, autoMode);
        }
    }

    /**
     * Sends the status as key 20 of the 198 frame, publishes it as parameter 152, and stores it
     * only when it has changed.
     */
    public final void setStatusValue(int n) {
        CanbusFactory.sendParam(152, n);
        ToolkitDev.writeMcu(227, 198, 2, 20, n);
        statusValue = n;
        // For example, when slot 1 already holds 3, setStatusValue(3) still sends and publishes
        // the value but writes nothing.
        if (this.settingsStore.get(1, 0) != statusValue) {
            this.settingsStore.putDelay(1, statusValue);
        }
    }

    /**
     * Always returns null, so callers get no values through get.
     */
    @Override
    public ModuleObject get(int n, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * A callback registering for an index from 0 to 162 immediately receives the current value of
     * CanBusState.slotValues at that index.
     */
    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Only indexes 0 to 162 are answered, which covers parameters up to 162. Other indexes get
        // no reply.
        if (index >= 0 && index < 163) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }
}
