/*
 * Turns incoming CAN frames into steering-wheel key events, front and rear radar levels, door
 * flags, steering angle, trip readouts and turn-signal states, and pushes a time packet and a
 * stored mode value to the MCU. onInit restores the mode, queues timeSyncTask and attaches the
 * notify callbacks, and onRelease detaches the same set, so the two lists must be kept in step.
 * parseFrame dispatches on the first byte of each frame. setMode, pollTask and cmd share the mode
 * persisted in mSph under key channel. Key handling carries press state from one frame to the next
 * in currentState, lastLevelIndex and retryCount, so the result of a release frame depends on the
 * press frame before it.
 */
package app.canbus;

import module.sound.EventSound;

import module.canbus.analysis.HandlerAnalysis;

import module.canbus.DataCanbus;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.radio.EventRadio;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

/**
 * CAN bus handler for steering wheel keys, trip data, radar levels, turn signals,
 * steering angle and time synchronisation.
 */
public class CanbusClimateControl extends BaseModule {

    /**
     * Key under which the selected mode is stored in mSph and read back in onInit,
     * pollTask and setMode.
     */
    public final int channel = 1;
    /**
     * Countdown read by countdownTask, which sends the time packet once it is 0. Nothing in this
     * class raises it, so from its initial 0 every run of countdownTask sends the packet.
     */
    public int pendingCount = 0;
    /**
     * Persists the mode value. onInit calls addTick and onRelease calls removeTick, so the store's
     * lifecycle follows the module's.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Static, so every instance shares it. setMode writes it first, then reports it as parameter
     * 1013 and compares it with the stored value.
     */
    public static int lastMode;

    /**
     * Indexed by the clamped delay byte of trip frames (0..11), and the entry is reported as
     * parameter 109. For example, raw 3 gives 200, and raw 20 clamps to 11, giving 1000. Index 0
     * and index 7 both give 600.
     */
    public final int[] delayTable = new int[]{
        600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000
    };

    /**
     * Key code from the latest steering-wheel frame, as an unsigned value from 0 to 255.
     */
    public int currentState = 0;
    // Pairs of {CAN key code, system key code}
    public int[][] thresholdTable = new int[][]{
        {1, 7},
        {2, 8},
        {3, 4},
        {4, 3},
        {7, 2},
        {8, 13},
        {9, 18},
        {10, 26},
        {23, 5},
        {48, 12}
    };

    /**
     * Row of thresholdTable for the key being handled. 255 means no key is recorded, and it is
     * reset to 255 after each release frame.
     */
    public int lastLevelIndex = 255;

    /**
     * Also serves as a press-in-progress flag: a new press is forwarded only while it is 0, and
     * both retryTask and a release reset it.
     */
    public byte retryCount = 0;

    /**
     * Runs repeatedly through CanbusKeys.startRepeat after a press. A press sets the counter to 1,
     * and the runs raise it to 2 through 6. On the run that reaches 6 the repeat stops and the
     * counter returns to 0, which allows presses again even if no release frame arrived.
     */
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            retryCount++;
            if (retryCount > 5) {
                CanbusKeys.stopRepeat(this);
                retryCount = 0;
            }
        }
    };

    /**
     * Attached to radio frequency, band, app id, track and play-time notifications. Each of these
     * events decrements the countdown toward sending a fresh time packet.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (pendingCount > 0) {
                pendingCount--;
            }
            if (pendingCount == 0) {
                CommandPackets.sendTimeInfo();
            }
        }
    };

    /**
     * Attached to volume and mute source notifications, so each change resends the volume level.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendVolumeLevel();
        }
    };
    /**
     * Set once a frame of type 125 with sub-type 8 arrives. From then on, type 41 angle frames are
     * ignored. No code in this class clears it.
     */
    public boolean hasLightsOverride = false;
    public int pollCounter = 0;
    /**
     * Attached to ACC-on notifications. It puts pollTask on the 100 ms tick and arms pollCounter
     * at 5.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add100msTick(pollTask);
            pollCounter = 5;
        }
    };
    /**
     * Pre-decrements pollCounter. Starting from 5, it writes on four ticks (counter 4, 3, 2, 1),
     * and on the fifth tick (counter 0) it detaches itself and re-arms the counter to 5 for the
     * next ACC-on. Each writing pass sends the ACC state, two fixed MCU writes, and the stored
     * mode again.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (--pollCounter > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                ToolkitDev.writeMcu(227, 144, 2, 51, 1);
                ToolkitDev.writeMcu(227, 144, 2, 51, 2);
                setMode(mSph.get(channel, 0));
            } else {
                HandlerAnalysis.remove100msTick(pollTask);
                pollCounter = 5;
            }
        }
    };
    /**
     * Builds a 7-byte time packet: the year minus 2000, the month moved from Time's 0-based range
     * to 1..12, then day, hour, minute, second, and a flag that is 1 when the system is not in
     * 24-hour format. For example, a 0-based month of 11 is sent as 12.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            boolean is12Hour = !DateFormat.is24HourFormat(App.getInstance());
            ToolkitDev.writeMcu(227, -124, 7,
                    (byte) (time.year - 2000),
                    (byte) (time.month + 1),
                    (byte) time.monthDay,
                    (byte) time.hour,
                    (byte) time.minute,
                    (byte) time.second,
                    is12Hour ? 1 : 0);
        }
    };

    @Override
    public void onInit() {
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.initMode = 1;
        mSph.addTick();
        // Restores the persisted mode, defaulting to 0, so the MCU receives it on every init.
        setMode(mSph.get(channel, 0));
        // The same task is removed from the queue in onRelease.
        CanbusFactory.addToQueue(timeSyncTask);

        // Notify callbacks are attached only if CAN bus state is enabled at init. onRelease
        // removes them without checking.
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.addNotify(refreshTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(refreshTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(countdownTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(countdownTask, 1);
            EventMain.NE_APP_ID.addNotify(countdownTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(countdownTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(countdownTask, 1);
            EventMain.NE_ACC_ON.addNotify(startTask, 1);
        }
    }

    @Override
    public void onRelease() {
        mSph.removeTick();
        CanbusFactory.removeFromQueue(timeSyncTask);
        EventSound.NE_VOL_SRC.removeNotify(refreshTask);
        EventSound.NE_MUTE_SRC.removeNotify(refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(countdownTask);
        EventRadio.NE_RADIO_BAND.removeNotify(countdownTask);
        EventMain.NE_APP_ID.removeNotify(countdownTask);
        EventMain.NE_PLAY_TRACK.removeNotify(countdownTask);
        EventMain.NE_PLAY_TIME.removeNotify(countdownTask);
        EventMain.NE_ACC_ON.removeNotify(startTask);
        // Detaches pollTask in case release happens while a poll cycle is still running, so the
        // tick no longer calls setMode on this module.
        HandlerAnalysis.remove100msTick(pollTask);
    }

    /**
     * Parses an incoming CAN bus frame.
     *
     * @param data   Raw frame bytes
     * @param offset Start index of this frame
     * @param length Total length of this frame
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Signed first byte selects the frame type, which is why a type appears below as -47.
        int id = data[offset];

        switch (id) {

            // Camera button
            case -47: {
                // Bit 6 of byte 3 is the camera button. It is acted on only while sHostBackcar is
                // 0.
                boolean b = (((data[offset + 3] >> 6) & 1) == 1);
                if (DataMain.sHostBackcar == 0 && b) {
                    // If the right-camera app is already on top it is refreshed, otherwise it is
                    // enabled.
                    if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.refreshRightCamera();
                    } else if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.enableRightCamera();
                    }
                }
                return;
            }

            // Steering wheel keys
            case 32: {
                byte b2 = data[offset + 2];
                byte keyState = data[offset + 3];
                // Key 24 pressed toggles the canbus app between front and back. This happens
                // before, and independently of, the enabled check and the table handling below.
                if (b2 == 24 && keyState == 1) {
                    // Toggle the canbus app
                    String topAppName = JumpPage.topApp();
                    if (topAppName.equals("com.valdetra.canbus")) {
                        JumpPage.bringFrontToBack();
                    } else {
                        JumpPage.canbus();
                    }
                }
                if (CanBusState.isEnabled()) {
                    // Unsigned key code. If the code is not listed, the linear search leaves i
                    // equal to thresholdTable.length.
                    this.currentState = data[offset + 2] & 255;
                    int i = 0;
                    while (i < this.thresholdTable.length) {
                        if (this.currentState == this.thresholdTable[i][0]) {
                            if (this.currentState != 0) {
                                this.lastLevelIndex = i;
                            }
                            break;
                        }
                        i++;
                    }
                    // Key 10 is handled separately below as one press-and-release pair chosen by
                    // phone state. Every other key follows the press, repeat and release path.
                    if (this.currentState != 10) {
                        // A nonzero state byte means pressed. The mapped key-down is sent and the
                        // repeat started only when the code is listed and retryCount is 0, so
                        // later press frames during the same hold send nothing.
                        if ((data[offset + 3] & 255) != 0) {
                            if (i < this.thresholdTable.length && this.retryCount == 0) {
                                byte b = this.retryCount;
                                this.retryCount = (byte) (b + 1);
                                CanbusKeys.sendKey(this.thresholdTable[i][1], 0);
                                CanbusKeys.startRepeat(this.retryTask);
                            }
                            return;
                        }
                        // Release path. lastLevelIndex holds the row matched in this frame, or the
                        // row kept from an earlier frame if this code is not listed. The mapped
                        // key-up is sent, the repeat stopped and the counter cleared; with 255
                        // nothing is sent.
                        if (this.lastLevelIndex < this.thresholdTable.length && this.lastLevelIndex != 255) {
                            CanbusKeys.sendKey(this.thresholdTable[this.lastLevelIndex][1], 1);
                            CanbusKeys.stopRepeat(this.retryTask);
                            this.retryCount = 0;
                        }
                        this.lastLevelIndex = 255;
                        return;
                    }
                    // Key 10 with state 1 sends system key 26 down and up during phone states 3, 4
                    // or 5, and system key 6 down and up otherwise. For example, phoneState 4
                    // gives key 26. Other state values of key 10 are ignored.
                    if ((data[offset + 3] & 255) == 1) {
                        if (BtState.phoneState == 3 || BtState.phoneState == 4 || BtState.phoneState == 5) {
                            CanbusKeys.sendKey(26, 0);
                            CanbusKeys.sendKey(26, 1);
                            return;
                        }
                        CanbusKeys.sendKey(6, 0);
                        CanbusKeys.sendKey(6, 1);
                    }
                }
                return;
            }

            // Rear radar
            case 34:
                if (CanBusState.isEnabled()) {
                    // Each sensor byte is read unsigned and converted by mapLevel; for example,
                    // raw 2 becomes 3.
                    HandlerMain.radarRl(mapLevel(data[offset + 2] & 0xff));
                    HandlerMain.radarRml(mapLevel(data[offset + 3] & 0xff));
                    HandlerMain.radarRmr(mapLevel(data[offset + 4] & 0xff));
                    HandlerMain.radarRr(mapLevel(data[offset + 5] & 0xff));
                }
                return;

            // Front radar
            case 35:
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarFl(mapLevel(data[offset + 2] & 0xff));
                    HandlerMain.radarFml(mapLevel(data[offset + 3] & 0xff));
                    HandlerMain.radarFmr(mapLevel(data[offset + 4] & 0xff));
                    HandlerMain.radarFr(mapLevel(data[offset + 5] & 0xff));
                }
                return;

            // Door states
            case 36: {
                // Bits 6 and 7 swap between parameters 1 and 2 when sDriverOnRight is nonzero.
                // Bits 4, 5, 3 and 2 always feed parameters 3, 4, 5 and 0.
                byte doors = data[offset + 2];
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, doors >> 6 & 1);
                    CanbusFactory.sendParam(2, doors >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, doors >> 7 & 1);
                    CanbusFactory.sendParam(2, doors >> 6 & 1);
                }
                CanbusFactory.sendParam(3, doors >> 4 & 1);
                CanbusFactory.sendParam(4, doors >> 5 & 1);
                CanbusFactory.sendParam(5, doors >> 3 & 1);
                CanbusFactory.sendParam(0, doors >> 2 & 1);
                return;
            }

            // Steering angle
            case 41:
                if (!this.hasLightsOverride) {
                    // Bytes 2 and 3 are passed as a signed 16-bit angle. The flag and 4608 are
                    // passed as given.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 4608);
                }
                return;

            // Trip data
            case 51:
                // Byte 2 selects the layout. Sub-type 1 ends with its flags byte at 15 and its
                // delay byte at 16. Sub-type 2 ends with its flags byte at 18 and its delay byte
                // at 19. Other sub-types are ignored.
                switch (data[offset + 2]) {
                    case 1: {
                        CanbusFactory.sendParam(98, data[offset + 3] & 255);
                        // Big-endian 16-bit assembly. The mask after the shift drops
                        // sign-extension bits, so bytes 0x01 and 0xF4 give 256 + 244 = 500.
                        CanbusFactory.sendParam(99, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                        CanbusFactory.sendParam(100, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                        CanbusFactory.sendParam(101, ((data[offset + 8] << 8) & 65280) | (data[offset + 9] & 255));
                        // 24-bit variant of the same assembly. For example, bytes 0x01, 0x00, 0x00
                        // give 65536.
                        CanbusFactory.sendParam(102, ((data[offset + 10] << 16) & 16711680) | ((data[offset + 11] << 8) & 65280) | (data[offset + 12] & 255));
                        CanbusFactory.sendParam(103, ((data[offset + 13] << 8) & 65280) | (data[offset + 14] & 255));

                        // Packed flags: bits 0-1, 2-3 and 4-5 are two-bit fields for parameters
                        // 104 to 106, and bits 6 and 7 are single flags for 107 and 108. The byte
                        // is sign-extended, but every field is masked.
                        int d1val = data[offset + 15];
                        CanbusFactory.sendParam(104, d1val & 3);
                        CanbusFactory.sendParam(105, (d1val >> 2) & 3);
                        CanbusFactory.sendParam(106, (d1val >> 4) & 3);
                        CanbusFactory.sendParam(107, (d1val >> 6) & 1);
                        CanbusFactory.sendParam(108, (d1val >> 7) & 1);

                        // Clamped to the 0..11 range of delayTable. Any value above 11 uses the
                        // last entry, 1000.
                        int delay = data[offset + 16] & 255;
                        if (delay < 0) {
                            delay = 0;
                        } else if (delay > 11) {
                            delay = 11;
                        }
                        CanbusFactory.sendParam(109, this.delayTable[delay]);
                        return;
                    }
                    case 2: {
                        // Uses the same flag and delay layout as sub-type 1, shifted three bytes
                        // later, and reuses parameters 104 to 109.
                        CanbusFactory.sendParam(110, ((data[offset + 3] << 16) & 16711680) | ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                        CanbusFactory.sendParam(111, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                        CanbusFactory.sendParam(112, ((data[offset + 8] << 16) & 16711680) | ((data[offset + 9] << 8) & 65280) | (data[offset + 10] & 255));
                        CanbusFactory.sendParam(113, ((data[offset + 11] << 8) & 65280) | (data[offset + 12] & 255));
                        CanbusFactory.sendParam(114, ((data[offset + 13] << 16) & 16711680) | ((data[offset + 14] << 8) & 65280) | (data[offset + 15] & 255));
                        CanbusFactory.sendParam(115, ((data[offset + 16] << 8) & 65280) | (data[offset + 17] & 255));

                        int d2val = data[offset + 18];
                        CanbusFactory.sendParam(104, d2val & 3);
                        CanbusFactory.sendParam(105, (d2val >> 2) & 3);
                        CanbusFactory.sendParam(106, (d2val >> 4) & 3);
                        CanbusFactory.sendParam(107, (d2val >> 6) & 1);
                        CanbusFactory.sendParam(108, (d2val >> 7) & 1);

                        int delay2 = data[offset + 19] & 255;
                        if (delay2 < 0) {
                            delay2 = 0;
                        } else if (delay2 > 11) {
                            delay2 = 11;
                        }
                        CanbusFactory.sendParam(109, this.delayTable[delay2]);
                        return;
                    }
                    default:
                        return;
                }

            // Turn signals, sensor value and alternative steering angle
            case 125:
                // Sub-type is read unsigned from byte 2.
                switch (data[offset + 2] & 255) {
                    case 1:
                        // Bits 3 and 4 of byte 3 are the two signal states. The system property,
                        // default 0, picks updateLightTimers, and any other value picks
                        // applyLightStates.
                        if (0 == SystemProperties.getInt("persist.fyt.leftrightlighttype", 0)) {
                            CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        } else {
                            CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        }
                        return;
                    case 3: {
                        // Little-endian 16-bit value (byte 4 high, byte 3 low) divided by 100 with
                        // truncation: bytes 0xD2, 0x04 give 1234, then 12. The result is also
                        // pushed to widget slot 1049 as {1, value}.
                        int angle = ((data[offset + 4] << 8) & 65280 | (data[offset + 3] & 255)) / 100;
                        CanbusFactory.sendParam(1031, angle);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, angle}, null, null);
                        return;
                    }
                    case 8:
                        // Alternative angle source, passed with scale 540. Setting the flag makes
                        // type 41 frames ignored from now on.
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                        this.hasLightsOverride = true;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Handles output values to be sent to the vehicle via CANBus.
     */
    @Override
    public void cmd(int protocol, int[] intData, float[] floatData, String[] strData) {
        // Protocol 1005 sets the mode once hasLength confirms at least one int. Protocol 100
        // writes the first int, truncated to a byte, to the MCU. Every other protocol does
        // nothing.
        switch (protocol) {

            case 1005:
                if (hasLength(intData, 1)) {
                    setMode(intData[0]);
                }
                return;
            case 100:
                if (intData != null && intData.length > 0) {
                    ToolkitDev.writeMcu(227, -112, 2, 51, (byte) intData[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Maps raw radar zones 1 to 4 to 0, 3, 6 and 9. Zero and every other value give 15; for
     * example, raw 3 gives 6.
     */
    public final int mapLevel(int raw) {
        switch (raw) {
            case 0: return 15;
            case 1: return 0;
            case 2: return 3;
            case 3: return 6;
            case 4: return 9;
            default: return 15;
        }
    }

    /**
     * Only modes 0, 1 and 2 reach the MCU, with 0 sent as 1 and 1 sent as 0. Any mode is still
     * reported as parameter 1013 and persisted. The store is written, through putDelay, only when
     * the stored value differs.
     */
    public final void setMode(int mode) {
        lastMode = mode;
        if (mode == 0){
            ToolkitDev.writeMcu(227, 198, 2, 64, 1);
        } else if (mode == 1) {
            ToolkitDev.writeMcu(227, 198, 2, 64, 0);
        } else if (mode == 2) {
            ToolkitDev.writeMcu(227, 198, 2, 64, 2);
        }
        CanbusFactory.sendParam(1013, lastMode);
        if (mSph.get(channel, 0) != lastMode) {
            mSph.putDelay(channel, lastMode);
        }
    }

    @Override
    public void register(IModuleCallback callback, int index, int eventMask) {
        // Indices outside 0..117 are dropped, so slotValues is never read out of range. A valid
        // registration immediately receives the current slot value.
        if (index < 0 || index >= 118) {
            return;
        }
        ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }
}
