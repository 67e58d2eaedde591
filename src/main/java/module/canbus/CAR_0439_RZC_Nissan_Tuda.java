/*
 * Bridges the head unit and a CAN adapter in both directions. parseFrame splits incoming frames by
 * their type byte and turns them into params, key press and release events, radar levels, steering
 * angles and a value for HandlerMain.tempOut, while the send methods build int arrays for
 * ToolkitDev.writeMcu. onInit fills the settings and attaches Runnables to events and the
 * CanbusFactory queue, and onRelease removes each one again, so the two lists must change
 * together. Bass, treble and mute live in stateTracker and in static fields, and pollTask
 * reapplies them for a few rounds after each NE_ACC_ON event. UI requests arrive through
 * onSwitchCommand and cmd.
 */
package module.canbus;

import app.canbus2.CommandPackets;
import app.canbus2.CanbusState;
import module.sound.DataSound;
import module.sound.EventSound;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.dvd.DataDvd;
import module.bt.DataBt;
import module.bt.EventBt;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus.*;

import dev.ToolkitDev;
import app.ToolkitApp;
import util.ModuleCallbackList;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import android.os.SystemProperties;
import util.SharedPreferencesHelper;

/**
 * Overrides the BaseModule hooks. The Runnable fields below are the units that events and the
 * CanbusFactory queue run, and each one calls back into this instance.
 */
public class CAR_0439_RZC_Nissan_Tuda extends BaseModule {

    /**
     * These are static, so the levels and mute are shared by every instance.
     */
    public static int trebleLevel = 3;
    /**
     * Holds 0 or 1 after any setMute call, because that method clamps before assigning. pollTask
     * restores it from key 1 of stateTracker.
     */
    public static int mute;
    /**
     * The start value 3 equals the default that stateTracker.get uses for bass, so an empty store
     * and a fresh class agree.
     */
    public static int bassLevel = 3;

    /**
     * This holds the row of the last pressed KeyCanKeyTable key, or 255 when no release is pending. It
     * starts at 255.
     */
    public int TemCanKey = 255;
    /**
     * Plays the role of TemCanKey for frame type 47 and KeyCanKeyTable2, with 255 again meaning no
     * release is pending. The two markers are tracked separately, so a press on each table can be
     * open at the same time.
     */
    public int TemCanKey2 = 255;
    /**
     * Overwritten on every type 32 frame with the unsigned key code. For example, raw byte -121
     * becomes 0x87. Only the lookup in parseFrame reads it.
     */
    public int CanKey = 0x00;
    /**
     * firstKey, secondKey and thirdKey are the codes 1, 2 and 3 used in the first column of
     * KeyCanKeyTable, and firstKey also in KeyCanKeyTable2.
     */
    public final int firstKey = 1;
    public final int secondKey = 2;
    public final int thirdKey = 3;

    // Incoming key code -> key sent on the bus
    public int[][] KeyCanKeyTable = new int[][]{
            {firstKey, 0x07},
            {secondKey, 0x08},
            {thirdKey, 0x04},
            {4, 0x03},
            {7, 0x02},
            {9, 0x12},
            {10, 0x1A},
            {0x15, 0x06},
            {0x16, 0x1D},
            {0x87, 0x00}
    };

    /**
     * The unsigned key code of the last type 47 frame, read only by the lookup over
     * KeyCanKeyTable2.
     */
    public int CanKey2 = 0x00;

    /**
     * This uses the same press/release lookup as KeyCanKeyTable, for frame type 47.
     */
    public int[][] KeyCanKeyTable2 = new int[][]{
            {firstKey, 75},
            {2, 74},
            {3, 74},
            {4, 22},
            {5, 54},
            {6, 54},
            {7, 76},
            {8, 53},
            {9, 74},
            {10, 54},
            {11, -1},
            {12, -1},
            {13, -1},
            {14, -1},
            {15, -1},
            {16, 5},
            {17, 18},
            {18, 26}
    };

    /**
     * An instance field that starts false, so type 41 frames steer until the first type 125 frame
     * with sub-type 8 arrives, and a newly built instance starts over.
     */
    public boolean hasReceivedMode = false;
    /**
     * Shared by delayedStartTask and pollTask. If pollTask runs while this is still 0, the
     * pre-decrement gives -1, so that run only removes the task and sets 5.
     */
    public int retryCounter = 0;

    /**
     * Registered on NE_ACC_ON in onInit. It is the only code here that posts pollTask, so stored
     * levels are reapplied only after that event.
     */
    public Runnable delayedStartTask = new Runnable() {

        @Override
        public void run() {
            CanCommands.BusSender.postTask(pollTask);
            // 5 is also the value restored when polling stops, so each mode event starts a full
            // round of four polls.
            retryCounter = 5;
        }
    };

    /**
     * Each of its four active runs reports sAccOn to the MCU. With accOn 1 it also pushes the
     * stored mute, bass and treble back through the setters, which republish params 142, 177 and
     * 178.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // This is a pre-decrement. After delayedStartTask sets 5, the body runs on four calls,
            // and the fifth call removes the task and puts the counter back to 5.
            if (--retryCounter > 0) {
                // The accOn value is sent even when it is 0, so the MCU sees the off state on
                // every round while nothing is restored.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // Stored values are reapplied only while accOn is 1, and mute also needs lockState
                // 10. The defaults are 1 for mute and 3 for bass and treble.
                if (DataMain.sAccOn == 1) {
                    if (CanBusState.lockState == 10) {
                        // Restoring goes through setMute, whose comparison with stateTracker finds
                        // no change, so no new write is made.
                        setMute(stateTracker.get(1, 1));
                    }
                    setBass(stateTracker.get(2, 3));
                    setTreble(stateTracker.get(3, 3));
                }
            } else {
                // Removing the task ends the round, and resetting to 5 leaves the counter ready
                // for the next round.
                CanCommands.BusSender.removeTask(pollTask);
                retryCounter = 5;
            }
        }
    };
    /**
     * Sends one byte chosen by CanBusState.lastSource as read when the task runs, so a later
     * change of lastSource changes what the next run sends. It is queued once in onInit.
     */
    public Runnable keyCodeTask = new Runnable() {
        @Override
        public void run() {
            // Read once so that both switches test the same value.
            int sourceNum = CanBusState.lastSource;
            // Each listed lastSource sends one fixed byte, and several sources share a byte. A
            // source not listed sends nothing. The nested switch behaves as one flat lookup.
            switch (sourceNum) {
                // For example, 5439927 sends 1, and 9241030 sends 5, the same byte as 5702071.
                case 5439927:
                    ToolkitDev.writeMcu(227, -30, 1, 1);
                    return;
                case 5505463:
                    ToolkitDev.writeMcu(227, -30, 1, 2);
                    return;
                case 5570999:
                    ToolkitDev.writeMcu(227, -30, 1, 3);
                    return;
                case 5636535:
                    ToolkitDev.writeMcu(227, -30, 1, 4);
                    return;
                case 5702071:
                    ToolkitDev.writeMcu(227, -30, 1, 5);
                    return;
                case 5767607:
                    ToolkitDev.writeMcu(227, -30, 1, 6);
                    return;
                case 5833143:
                    ToolkitDev.writeMcu(227, -30, 1, 7);
                    return;
                case 5898679:
                    ToolkitDev.writeMcu(227, -30, 1, 8);
                    return;
                case 5964215:
                    ToolkitDev.writeMcu(227, -30, 1, 9);
                    return;
                case 9241030:
                    ToolkitDev.writeMcu(227, -30, 1, 5);
                    return;
                case 9306566:
                    ToolkitDev.writeMcu(227, -30, 1, 9);
                    return;
                case 9372102:
                    ToolkitDev.writeMcu(227, -30, 1, 4);
                    return;
                case 9437638:
                    ToolkitDev.writeMcu(227, -30, 1, 8);
                    return;
                default:
                    // Reached for every value the outer switch lacks. Here 262599 sends 9, 328135
                    // sends 8, 5374391 sends 0, and anything else, for example 0, sends nothing.
                    switch (sourceNum) {
                        case 262599:
                            ToolkitDev.writeMcu(227, -30, 1, 9);
                            return;
                        case 328135:
                            ToolkitDev.writeMcu(227, -30, 1, 8);
                            return;
                        case 5374391:
                            ToolkitDev.writeMcu(227, -30, 1, 0);
                            return;
                        default:
                            return;
                    }
            }
        }
    };

    /**
     * Runs sendStatus from the CanbusFactory queue and on each radio frequency or band event, so
     * the status frame follows radio changes.
     */
    public Runnable sendStatusTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_RZC_Nissan_Tuda.this.sendStatus();
        }
    };
    /**
     * Bound to both the volume and the mute event, because sendVolumeCap reads sVolDst and
     * sMuteSrc together.
     */
    public Runnable sendVolumeCapTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_RZC_Nissan_Tuda.this.sendVolumeCap();
        }
    };
    /**
     * Fires on NE_ID3_TITLE. A null title sends nothing, because sendTextCommand returns before
     * building a frame.
     */
    public Runnable sendSlotOneTask = new Runnable() {
        @Override
        public void run() {
            // Slot 0x70 carries deviceNameA and slot 0x71 carries deviceNameB.
            CAR_0439_RZC_Nissan_Tuda.this.sendTextCommand((byte) 0x70, DataMain.sId3Title);
        }
    };
    public Runnable sendSlotTwoTask = new Runnable() {
        @Override
        public void run() {
            // Sends DataMain.sId3Artist on NE_ID3_ARTIST. A null artist returns early in the same
            // way.
            CAR_0439_RZC_Nissan_Tuda.this.sendTextCommand((byte) 0x71, DataMain.sId3Artist);
        }
    };
    /**
     * Runs on both the phone state and the phone number event. It calls sendSourceName only when
     * the derived mode or the number differs from what it last recorded, so repeated events with
     * the same values send nothing.
     */
    public Runnable checkStateTask = new Runnable() {
        @Override
        public void run() {
            boolean modeChanged;
            boolean timeModeActive;
            int sourceKey;
            // inputMode 1, 2 and 6 map to 2, 3..5 map to 1, and all others map to 0.
            switch (DataBt.sPhoneState) {
                case 1:
                case 2:
                case 6:
                    sourceKey = 2;
                    break;
                case 3:
                case 4:
                case 5:
                    sourceKey = 1;
                    break;
                default:
                    sourceKey = 0;
                    break;
            }
            // timeModeActive feeds lightActive below. A flip between states 3..5 and the other
            // states is what triggers the extra resend.
            int i = DataBt.sPhoneState;
            // These are exactly the inputModes that give sourceKey 1.
            if (i == 5 || i == 3 || i == 4) {
                timeModeActive = true;
            } else {
                timeModeActive = false;
            }
            // currentMode starts at -1, so the first call always sends the source name.
            if (currentMode != sourceKey) {
                currentMode = sourceKey;
                modeChanged = true;
            } else {
                modeChanged = false;
            }

            // currentSource.equals(null) is false, so a null name is replaced with "" on every
            // call without forcing a send. A new non-null name does force one.
            if (!currentSource.equals(DataBt.sPhoneNumber)) {
                currentSource = DataBt.sPhoneNumber;
                if (currentSource == null) {
                    currentSource = "";
                } else {
                    modeChanged = true;
                }
            }
            if (modeChanged) {
                // The mode and the number are sent together, so a change of either one resends
                // both.
                sendSourceName(currentMode, currentSource);
                // Resetting currentMode to 0 after the send makes the next call resend, unless
                // sourceKey is 0 by then.
                if (lightActive != timeModeActive) {
                    // Example: on the first event after start, state 3 with number 123 sends (1,
                    // 123), then sets lightActive to true and currentMode to 0. The next event
                    // with the same values sends (1, 123) once more, and later ones send nothing.
                    lightActive = timeModeActive;
                    currentMode = 0;
                }
            }
        }
    };

    /**
     * Last mode handed to sendSourceName, or -1 before the first send. checkStateTask sets it to 0
     * to force the next resend.
     */
    public int currentMode = -1;
    /**
     * Records timeModeActive as of the last send. It changes only inside the send branch of
     * checkStateTask.
     */
    public boolean lightActive = false;
    /**
     * Never null, because checkStateTask replaces a null number with an empty string before
     * storing it.
     */
    public String currentSource = "";

    /**
     * Keys 1, 2 and 3 hold mute, bass and treble.
     */
    public SharedPreferencesHelper stateTracker = new SharedPreferencesHelper(getClass().getSimpleName(), 32);


    /**
     * Every accepted branch ends in sendKeyPress, which sleeps 100 ms on the calling thread, so
     * each handled request blocks its caller that long. Unlisted codes, and code 39 with a value
     * other than -2 or -1, return at once.
     */
    @Override
    public void onSwitchCommand(int[] ints) {
        if (ints != null && ints.length >= 2) {

            // ints[0] selects the switch and ints[1] is the requested state. Arrays shorter than 2
            // are ignored.
            switch (ints[0]) {
                case 33:
                    // The same key turns the feature both on and off. It is sent only when
                    // slotValues shows the opposite state, so a request matching the current state
                    // sends nothing.
                    if (ints[1] != 0) {
                        // A slot value other than 0 or 1, for example 2, matches neither check, so
                        // both on and off requests send nothing.
                        if (CanbusState.slotValues[10] == 0) {
                            sendKeyPress(1);
                        }
                    } else {
                        if (CanbusState.slotValues[10] == 1) {
                            sendKeyPress(1);
                        }
                    }
                    return;
                // The same toggle pattern as 33 follows: slot 11 and key 23 here, slot 13 and key
                // 21 for 35, slot 65 and key 19 for 36, and slot 16 and key 20 for 37.
                case 34:
                    if (ints[1] != 0) {
                        if (CanbusState.slotValues[11] == 0) {
                            sendKeyPress(23);
                        }
                    } else {
                        if (CanbusState.slotValues[11] == 1) {
                            sendKeyPress(23);
                        }
                    }
                    return;
                case 35:
                    if (ints[1] != 0) {
                        if (CanbusState.slotValues[13] == 0) {
                            sendKeyPress(21);
                        }
                    } else {
                        if (CanbusState.slotValues[13] == 1) {
                            sendKeyPress(21);
                        }
                    }
                    return;
                case 36:
                    if (ints[1] != 0) {
                        if (CanbusState.slotValues[65] == 0) {
                            sendKeyPress(19);
                        }
                    } else {
                        if (CanbusState.slotValues[65] == 1) {
                            sendKeyPress(19);
                        }
                    }
                    return;
                case 37:
                    if (ints[1] != 0) {
                        if (CanbusState.slotValues[16] == 0) {
                            sendKeyPress(20);
                        }
                    } else {
                        if (CanbusState.slotValues[16] == 1) {
                            sendKeyPress(20);
                        }
                    }
                    return;
                case 38:
                    if (ints[1] != 0) {
                        // Unlike the other toggles, on sends key 34 and off sends key 35.
                        if (CanbusState.slotValues[12] == 0) {
                            sendKeyPress(34);
                        }
                    } else {
                        if (CanbusState.slotValues[12] == 1) {
                            sendKeyPress(35);
                        }
                    }
                    return;
                case 39:
                    // Only -2 and -1 send a key, and every other value is ignored.
                    switch (ints[1]) {
                        case -2:
                            sendKeyPress(9);
                            return;
                        case -1:
                            sendKeyPress(10);
                            return;
                        default:
                            return;
                    }
                // Java matches cases regardless of their order, so placing default here still lets
                // 41 and 42 reach their own branches.
                default:
                    return;
                case 41:
                    // This is sent on every call without checking the current state: on sends 3
                    // and off sends 2.
                    if (ints[1] != 0) {
                        sendKeyPress(3);
                    } else {
                        sendKeyPress(2);
                    }
                    return;
                // The same unconditional pattern as 41, with 5 for on and 4 for off.
                case 42:
                    if (ints[1] != 0) {
                        sendKeyPress(5);
                    } else {
                        sendKeyPress(4);
                    }
                    return;
            }
        }
    }

    /**
     * Settings are filled before any listener is added, and keyCodes is set last. Every addNotify
     * or addToQueue here needs a matching removal in onRelease.
     */
    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        // All flags are cleared before the lastSource switch, so only that switch can set flagI or
        // flagQ to 1.
        this.settings.flagF = 1;
        this.settings.flagG = 0;
        this.settings.flagI = 0;
        this.settings.flagB = 0;
        this.settings.flagC = 0;
        this.settings.flagD = 0;
        this.settings.flagO = 0;
        this.settings.flagH = 0;
        this.settings.flagQ = 0;
        // flagI and flagQ are never both set, because the nested switch is reached only for
        // sources the outer one does not list.
        switch (CanBusState.lastSource) {
            // For example, lastSource 8585655 sets flagI and leaves flagQ at 0, while 5374391 sets
            // flagQ. Other values leave both at 0.
            case 8585655:
            case 8651191:
                this.settings.flagI = 1;
                break;
            default:
                switch (CanBusState.lastSource) {
                    case 5374391:
                    case 5439927:
                    case 5767607:
                    case 5833143:
                        this.settings.flagQ = 1;
                        break;
                }
        }
        // Both tasks enter the factory queue here, besides being triggered by later events, and
        // onRelease takes them out with removeFromQueue.
        CanbusFactory.addToQueue(this.keyCodeTask);
        CanbusFactory.addToQueue(this.sendStatusTask);
        EventMain.NE_ACC_ON.addNotify(delayedStartTask, 1);
        EventSound.NE_VOL_SRC.addNotify(this.sendVolumeCapTask, 1);
        EventSound.NE_MUTE_SRC.addNotify(this.sendVolumeCapTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.sendStatusTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.sendStatusTask, 1);
        EventMain.NE_ID3_TITLE.addNotify(this.sendSlotOneTask, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.sendSlotTwoTask, 1);
        // Both phone events share checkStateTask, which compares against its own saved mode and
        // number. A second trigger with unchanged values sends nothing, apart from the resend
        // after a lightActive flip.
        EventBt.NE_PHONE_STATE.addNotify(this.checkStateTask, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(this.checkStateTask, 1);
        // These match the codes onSwitchCommand handles: 33..39, 41 and 42.
        this.settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
    }


    /**
     * Dispatches value requests by updateCode and returns no result. Codes other than 0, 2, 3 and
     * 1003 do nothing.
     */
    @Override
    public void cmd(int updateCode, int[] ints, float[] floats, String[] strings) {
        switch (updateCode) {
            case 0:
                // Forwards ints[0] and ints[1] in the same frame shape that sendKeyPress uses, but
                // as a single frame with no release frame and no delay.
                ToolkitDev.writeMcu(227, -32, 2, ints[0], ints[1]);
                return;
            case 2:
                if (ints != null && ints.length > 1) {
                    // Null or shorter arrays fall through to the return below and send nothing.
                    ToolkitDev.writeMcu(227, -125, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 3:
                // Codes 34 and 35 go through the setters, so the level is also published and
                // stored. Other codes pass straight to the bus.
                if (ints[0] == 34) {
                    setTreble(ints[1]);
                    return;
                } else if (ints[0] == 35) {
                    setBass(ints[1]);
                    return;
                } else {
                    // For example, ints {20, 5} writes 227, -112, 2, 20, 5.
                    ToolkitDev.writeMcu(227, -112, 2, ints[0], ints[1]);
                    return;
                }
            case 1003:
                // Only a non-empty array is required, and the contents of ints are not read.
                if (ints != null && ints.length > 0) {
                    // This is the same frame a press of key 22 sends from frame type 32.
                    ToolkitDev.writeMcu(227, -57, 1, 1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Byte 0 is the frame type and the payload starts at offset + 2. Byte 1 is never read
        // here.
        if (!hasFrameBytes(data, offset, length, 1)) {
            return;
        }
        // The type byte is signed, but every case label lies between 32 and 125, so it matches
        // without masking.
        switch (data[offset]) {
            case 32:
                if (!hasFrameBytes(data, offset, length, 4)) {
                    return;
                }
                int keyValue = data[offset + 2];
                int keyState = data[offset + 3];
                this.CanKey = keyValue & 255;
                int index = 0;
                // Searches linearly for the first row whose code equals CanKey. When nothing
                // matches, index ends equal to the table length, and the press branch then sends
                // nothing.
                while (true) {
                    if (index >= this.KeyCanKeyTable.length) {
                        break;
                    } else if (this.CanKey != this.KeyCanKeyTable[index][0]) {
                        index++;
                    } else {
                        if (this.CanKey != 0) {
                            // Only a match replaces the saved row, so a release frame carrying
                            // code 0 leaves the row saved at the press in place.
                            this.TemCanKey = index;
                        }
                        break;
                    }
                }
                // Key 22 has no row in KeyCanKeyTable, so it skips the press/release pairing. It acts only
                // on state 1 and sends the same frame as sendValues code 1003.
                if (this.CanKey != 22) {
                    if ((keyState & 255) != 0) {
                        // A press sends level 0 for the row matched in this frame. An unknown key
                        // sends nothing and leaves the row saved earlier.
                        if (index < this.KeyCanKeyTable.length) {
                            // Example: code 0x15 matches row 7, so a press sends sendKey(0x06, 0)
                            // and saves row 7. The next release frame sends sendKey(0x06, 1) and
                            // clears the row.
                            CanCommands.BusSender.sendKey(this.KeyCanKeyTable[index][1], 0);
                            return;
                        }
                        return;
                    } else if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                        CanCommands.BusSender.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                        this.TemCanKey = 255;
                        return;
                    } else {
                        // A release with nothing pending, or a second release, only resets the
                        // marker.
                        this.TemCanKey = 255;
                        return;
                    }
                } else if ((keyState & 255) == 1) {
                    ToolkitDev.writeMcu(227, -57, 1, 1);
                    return;
                } else {
                    return;
                }
            case 33:
                if (!hasFrameBytes(data, offset, length, 8)) {
                    return;
                }
                // All six bytes are masked to 0..255 before any shift, so the bit reads below
                // never see sign extension.
                int doorLeftFront = data[offset + 2] & 255;
                int data3Value = data[offset + 3] & 255;
                int data4Value = data[offset + 4] & 255;
                int data5Value = data[offset + 5] & 255;
                int data6Value = data[offset + 6] & 255;
                int data7Value = data[offset + 7] & 255;
                // Bits 7..1 go to params 10, 11, 12, 16, 13, 14 and 15; bit 0 is not used.
                CanbusFactory.sendParam(10, (doorLeftFront >> 7) & 1);
                CanbusFactory.sendParam(11, (doorLeftFront >> 6) & 1);
                CanbusFactory.sendParam(12, (doorLeftFront >> 5) & 1);
                CanbusFactory.sendParam(16, (doorLeftFront >> 4) & 1);
                CanbusFactory.sendParam(13, (doorLeftFront >> 3) & 1);
                CanbusFactory.sendParam(14, (doorLeftFront >> 2) & 1);
                CanbusFactory.sendParam(15, (doorLeftFront >> 1) & 1);

                // Bits 7, 6 and 5 of byte 3 become params 18, 19 and 20. Bit 4 is read neither by
                // this step nor by the nibble below.
                CanbusFactory.sendParam(18, (data3Value >> 7) & 1);
                CanbusFactory.sendParam(19, (data3Value >> 6) & 1);
                CanbusFactory.sendParam(0x14, (data3Value >> 5) & 1);

                // The low nibble of byte 3 is sent as a value 0..15, alongside the three flag bits
                // above.
                CanbusFactory.sendParam(0x15, data3Value & 0x0f);

                // With the property set, bytes 4 and 5 swap before mapping, so byte 5 feeds param
                // 27 and byte 4 feeds param 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    data4Value = data[offset + 5] & 255;
                    data5Value = data[offset + 4] & 255;
                }
                // A raw 0 maps to -2 and 127 maps to -3. Values 31..64 pass through unchanged, and
                // every other value becomes -1.
                if (data4Value == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (data4Value == 127) {
                    CanbusFactory.sendParam(27, -3);
                } else if (data4Value >= 31 && data4Value <= 64) {
                    CanbusFactory.sendParam(27, data4Value);
                } else {
                    CanbusFactory.sendParam(27, -1);
                }
                if (data5Value == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (data5Value == 127) {
                    CanbusFactory.sendParam(28, -3);
                } else if (data5Value >= 31 && data5Value <= 64) {
                    CanbusFactory.sendParam(28, data5Value);
                } else {
                    CanbusFactory.sendParam(28, -1);
                }

                // Only bits 4, 2 and 6 of byte 6 are read.
                CanbusFactory.sendParam(65, (data6Value >> 4) & 1);
                CanbusFactory.sendParam(53, (data6Value >> 2) & 1);
                CanbusFactory.sendParam(37, (data6Value >> 6) & 1);
                if ((data7Value & 128) != 0) {
                    // When the top bit is set the byte counts down from 256 in 10 ms steps. For
                    // example, 0xF6 (246) gives 1000 - 10*10 = 900 ms. Without the top bit the
                    // byte is ignored and 1000 ms is used.
                    HandlerMain.tempOut(1000 - ((256 - data7Value) * 10));
                    return;
                } else {
                    HandlerMain.tempOut(1000);
                    return;
                }
            case 34:
                if (!hasFrameBytes(data, offset, length, 6)) {
                    return;
                }
                // Rear levels are written straight from bytes 2..5 through toLevelValue. Unlike
                // type 35, they never touch the radar icon or the stored CommandPackets values.
                HandlerMain.radarRl(CommandPackets.toLevelValue(data[offset + 2] & 255));
                HandlerMain.radarRml(CommandPackets.toLevelValue(data[offset + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.toLevelValue(data[offset + 4] & 255));
                HandlerMain.radarRr(CommandPackets.toLevelValue(data[offset + 5] & 255));
                return;
            case 35:
                if (!hasFrameBytes(data, offset, length, 6)) {
                    return;
                }
                int byteLeftA = data[offset + 2] & 255;
                int byteLeftB = data[offset + 3] & 255;
                int byteRightA = data[offset + 4] & 255;
                int byteRightB = data[offset + 5] & 255;
                // When all four bytes are zero the icon goes off, and the stored values are still
                // overwritten with zeros.
                if (byteLeftA == 0 && byteLeftB == 0 && byteRightA == 0 && byteRightB == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != byteLeftA || CommandPackets.RadarFml != byteLeftB || CommandPackets.RadarFmr != byteRightA || CommandPackets.RadarFr != byteRightB) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanCommands.BusSender.postTask(CommandPackets.countdownTask);
                }
                CommandPackets.RadarFl = byteLeftA;
                CommandPackets.RadarFml = byteLeftB;
                CommandPackets.RadarFmr = byteRightA;
                CommandPackets.RadarFr = byteRightB;
                // The levels are taken from the raw bytes again, which hold the same values as the
                // four locals.
                HandlerMain.radarFl(CommandPackets.toLevelValue(data[offset + 2] & 255));
                HandlerMain.radarFml(CommandPackets.toLevelValue(data[offset + 3] & 255));
                HandlerMain.radarFmr(CommandPackets.toLevelValue(data[offset + 4] & 255));
                HandlerMain.radarFr(CommandPackets.toLevelValue(data[offset + 5] & 255));
                return;
            case 36:
                if (!hasFrameBytes(data, offset, length, 3)) {
                    return;
                }
                // The byte keeps its sign here, but each shift is masked to one bit, so sign
                // extension never reaches the result.
                int key = data[offset + 2];
                // reverseFlag swaps only bits 7 and 6 between params 2 and 1. Bits 5..2 always go
                // to the same params.
                if (CanBusState.reverseFlag == 0) {
                    // Example: byte 0x80 reads as -128. (key >> 7) & 1 is 1 and the other bits are
                    // 0, so with reverseFlag 0 param 2 gets 1 and param 1 gets 0. Bits 1 and 0 are
                    // not read.
                    CanbusFactory.sendParam(2, (key >> 7) & 1);
                    CanbusFactory.sendParam(1, (key >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (key >> 6) & 1);
                    CanbusFactory.sendParam(1, (key >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (key >> 5) & 1);
                CanbusFactory.sendParam(3, (key >> 4) & 1);
                CanbusFactory.sendParam(5, (key >> 3) & 1);
                CanbusFactory.sendParam(0, (key >> 2) & 1);
                return;
            case 41:
                if (!hasFrameBytes(data, offset, length, 4)) {
                    return;
                }
                // Bytes 2 and 3 stay signed and are passed unchanged to sendSteerAngleSigned16 as
                // a pair, with the flag true.
                byte leftLow = data[offset + 2];
                byte leftRight = data[offset + 3];
                // Ignored once a steering frame of type 125/8 has been received
                if (!hasReceivedMode) {
                    // The last argument is 6362 for these two lastSource values and 5696 for all
                    // others. Type 125/8 frames use 540.
                    if (CanBusState.lastSource == 4915639 || CanBusState.lastSource == 11207095) {
                        CanbusFactory.sendSteerAngleSigned16(leftLow, leftRight, true, 6362);
                        return;
                    } else {
                        CanbusFactory.sendSteerAngleSigned16(leftLow, leftRight, true, 5696);
                        return;
                    }
                }
                return;
            case 47:
                if (!hasFrameBytes(data, offset, length, 4)) {
                    return;
                }
                // Uses the same press and release pairing as type 32, but over KeyCanKeyTable2 and
                // TemCanKey2, and no code is handled outside the table.
                int key1 = data[offset + 2];
                int keyStateNext = data[offset + 3];
                this.CanKey2 = key1 & 255;
                int index1 = 0;
                while (true) {
                    if (index1 >= this.KeyCanKeyTable2.length) {
                        break;
                    } else if (this.CanKey2 != this.KeyCanKeyTable2[index1][0]) {
                        index1++;
                    } else {
                        if (this.CanKey2 != 0) {
                            this.TemCanKey2 = index1;
                        }
                        break;
                    }
                }

                // Example: code 16 is row 15, so a press sends sendKey(5, 0) and saves 15. A
                // release frame with code 0 matches no row and sends sendKey(5, 1). Codes 11..15
                // send -1 in the same way.
                if ((keyStateNext & 255) != 0) {
                    if (index1 < this.KeyCanKeyTable2.length) {
                        CanCommands.BusSender.sendKey(this.KeyCanKeyTable2[index1][1], 0);
                        return;
                    }
                    return;
                } else if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 255) {
                    CanCommands.BusSender.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                    this.TemCanKey2 = 255;
                    return;
                } else {
                    this.TemCanKey2 = 255;
                    return;
                }
            case 48:
                // Two bytes are enough here. With length 2 the name below is an empty string.
                if (!hasFrameBytes(data, offset, length, 2)) {
                    return;
                }
                // Everything after the two header bytes is the name, decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
            // Listed after default, which Java allows. Types 112, 113 and 125 still match their
            // own cases.
            case 112:
                if (!hasFrameBytes(data, offset, length, 12)) {
                    return;
                }
                // Byte 2 holds eight flags read from bit 7 down. Byte 11 contributes only its top
                // four bits.
                CanbusFactory.sendParam(103, (data[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(99, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(111, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(107, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(104, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(100, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(112, (data[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(108, (data[offset + 2] >> 0) & 1);
                // These are little-endian 16-bit pairs, and the 65280 mask drops the high byte's
                // sign extension. For example, bytes 0x34, 0x12 give 0x1234 = 4660, and bytes
                // 0x00, 0xFF give 65280.
                CanbusFactory.sendParam(102, (data[offset + 4] << 8) & 65280 | (data[offset + 3] & 255));
                CanbusFactory.sendParam(98, (data[offset + 6] << 8) & 65280 | (data[offset + 5] & 255));
                CanbusFactory.sendParam(110, (data[offset + 8] << 8) & 65280 | (data[offset + 7] & 255));
                CanbusFactory.sendParam(106, (data[offset + 10] << 8) & 65280 | (data[offset + 9] & 255));
                CanbusFactory.sendParam(105, (data[offset + 11] >> 7) & 1);
                CanbusFactory.sendParam(101, (data[offset + 11] >> 6) & 1);
                CanbusFactory.sendParam(113, (data[offset + 11] >> 5) & 1);
                CanbusFactory.sendParam(109, (data[offset + 11] >> 4) & 1);
                return;
            case 113:
                if (!hasFrameBytes(data, offset, length, 9)) {
                    return;
                }
                // Bytes 2..3 and 4..5 are little-endian 16-bit values. For example, 0xE8, 0x03
                // gives 1000.
                CanbusFactory.sendParam(115, (data[offset + 3] << 8) & 65280 | (data[offset + 2] & 255));
                CanbusFactory.sendParam(116, (data[offset + 5] << 8) & 65280 | (data[offset + 4] & 255));
                // This is a little-endian 24-bit value over bytes 6..8. For example, 0x10, 0x27,
                // 0x00 give 10000.
                CanbusFactory.sendParam(117, (data[offset + 8] << 16) & 16711680 | (data[offset + 7] << 8) & 65280 | (data[offset + 6] & 255));
                return;
            case 125:
                if (!hasFrameBytes(data, offset, length, 3)) {
                    return;
                }
                int pseudoDataA = data[offset + 2] & 255;
                // Sub-types other than 1, 3 and 8 are ignored. Each sub-type checks its own extra
                // length before reading byte 3 or 4.
                if (pseudoDataA == 1) {
                    if (!hasFrameBytes(data, offset, length, 4)) {
                        return;
                    }
                    // The property picks which SignalState call receives bits 3 and 4 of byte 3.
                    // Both calls get 0 as the third argument.
                    int left = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
                    if (left == 0) {
                        // Bits 3 and 4 of byte 3 are taken in that order as the first two
                        // arguments. For example, 0x18 gives 1 and 1, and 0x08 gives 1 and 0.
                        CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        return;
                    } else {
                        CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        return;
                    }
                } else if (pseudoDataA == 3) {
                    if (!hasFrameBytes(data, offset, length, 5)) {
                        return;
                    }
                    // The same little-endian 16-bit read as in type 112.
                    int rpmValue = ((data[offset + 4] << 8) & 65280) | (data[offset + 3] & 255);
                    // Integer division truncates. Bytes 0x10, 0x27 give 10000 and then 100, while
                    // 199 gives 1.
                    int speed = rpmValue / 100;
                    CanbusFactory.sendParam(1031, speed);
                    // The same speed goes out twice: as param 1031, and as code 1049 with {1,
                    // speed} to CanbusState.widgetSlots.
                    ModuleCallbackList.update(CanbusState.widgetSlots, 1049, new int[]{1, speed}, null, null);
                    return;
                } else if (pseudoDataA == 8) {
                    if (!hasFrameBytes(data, offset, length, 5)) {
                        return;
                    }
                    // In this sub-type the angle comes from bytes 3 and 4, not bytes 2 and 3 as in
                    // type 41.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                    // Once this flag is set, type 41 frames are ignored, and nothing in this class
                    // clears it.
                    hasReceivedMode = true;
                    return;
                } else {
                    return;
                }
        }
    }

    /**
     * count is measured from offset and includes the type byte. A case that reads data[offset + k]
     * therefore needs count of at least k + 1.
     */
    private static boolean hasFrameBytes(byte[] data, int offset, int length, int count) {
        // Example: offset 5 and count 4 need a data.length of at least 9 and a length of at least
        // 4. Null data or a negative offset fail at once.
        return data != null && offset >= 0 && length >= count && offset + count <= data.length;
    }

    @Override
    public void onRelease() {
        // This mirrors every registration in onInit. It also removes pollTask in case a poll round
        // is still pending.
        EventMain.NE_ACC_ON.removeNotify(delayedStartTask);
        CanCommands.BusSender.removeTask(this.pollTask);
        // Each removal passes the same Runnable field that onInit registered, so the registration
        // and the removal refer to one instance.
        CanbusFactory.removeFromQueue(this.keyCodeTask);
        CanbusFactory.removeFromQueue(this.sendStatusTask);
        EventSound.NE_VOL_SRC.removeNotify(this.sendVolumeCapTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.sendVolumeCapTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.sendStatusTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.sendStatusTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendSlotOneTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sendSlotTwoTask);
        EventBt.NE_PHONE_STATE.removeNotify(this.checkStateTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.checkStateTask);
    }

    // Press and release of a key on the bus
    public final void sendKeyPress(int key) {
        // The key is held for 100 ms between the down frame (1) and the up frame (0).
        ToolkitDev.writeMcu(227, -32, 2, key, 1);
        // The sleep blocks whichever thread called, so onSwitchCommand holds its caller for 100 ms
        // per key sent.
        ToolkitApp.threadSleep(100L);
        ToolkitDev.writeMcu(227, -32, 2, key, 0);
    }

    // Sends the current source and its playback info
    public final void sendStatus() {
        // Bytes 4..9 stay 0 for sources other than 1, 4, 8 and 9. For source 1, payload[4] stays 0
        // when secMode is not one of the listed values.
        int[] payload = new int[10];
        // payload[1] is 8, the number of payload bytes after it, and payload[0] is fixed at 192
        // for this frame.
        payload[0] = 192;
        payload[1] = 8;
        // Fills bytes 2 and 3, and the switch below fills bytes 4..9. Both key on the same
        // DataMain.sAppId.
        fillModeBytes(payload);
        // With sAppId 0, fillModeBytes writes 0 and 0 and no case here matches, so the frame is
        // 227, 192, 8 followed by eight zeros.
        switch (DataMain.sAppId) {
            case 1:
                // positionSec is sFreq split little-endian into bytes 5 and 6. For example, 9810
                // (0x2652) gives 82 and 38.
                int positionSec = DataRadio.sFreq;
                int durationSec = DataRadio.sChannel & 0xFF;
                int secMode = DataRadio.sBand;
                if (secMode == 65536) {
                    payload[4] = 1;
                } else if (secMode == 65537) {
                    payload[4] = 2;
                } else if (secMode == 65538) {
                    payload[4] = 0;
                } else if (secMode == 0) {
                    payload[4] = 17;
                } else if (secMode == 1) {
                    payload[4] = 18;
                }
                payload[5] = positionSec & 0xFF;
                payload[6] = (positionSec >> 8) & 0xFF;
                // Only the low byte of slot is used, mapped to 1..6. For example, slot 7 gives 2.
                payload[7] = (durationSec % 6) + 1;
                payload[8] = 0;
                payload[9] = 0;
                break;
            case 4:
                // Device type 1 sends the current track before the total in single bytes, followed
                // by hours, minutes and seconds. Other types send the total before the current
                // track in 16-bit pairs, followed by minutes and seconds.
                if (DataDvd.sDeviceType == 1) {
                    payload[4] = 0;
                    payload[5] = DataDvd.sPlayTrack & 0xFF;
                    payload[6] = DataDvd.sTotalTrack & 0xFF;
                    int m = DataDvd.sPlayTime;
                    // This sends hours, minutes and seconds; 3725 s gives 1, 2, 5. The hour byte
                    // is not wrapped.
                    payload[7] = m / 3600;
                    payload[8] = (m % 3600) / 60;
                    payload[9] = m % 60;
                } else {
                    // Current and total tracks are sent as 16-bit little-endian. Minutes are not
                    // capped, so 4000 s gives 66 and 40.
                    payload[4] = DataDvd.sTotalTrack & 0xFF;
                    payload[5] = (DataDvd.sTotalTrack >> 8) & 0xFF;
                    payload[6] = DataDvd.sPlayTrack & 0xFF;
                    payload[7] = (DataDvd.sPlayTrack >> 8) & 0xFF;
                    int m = DataDvd.sPlayTime;
                    payload[8] = m / 60;
                    payload[9] = m % 60;
                }
                break;
            case 8:
            case 9:
                // Track and count go out as 16-bit little-endian values in bytes 4..7. For
                // example, track 300 gives 44 and 1.
                payload[4] = DataMain.sTrack & 0xFF;
                payload[5] = (DataMain.sTrack >> 8) & 0xFF;
                payload[6] = DataMain.sTrackCnt & 0xFF;
                payload[7] = (DataMain.sTrackCnt >> 8) & 0xFF;
                int minutes = DataMain.sPlayTime;
                // This sends hours and minutes; 135 gives 2 and 15.
                payload[8] = minutes / 60;
                payload[9] = minutes % 60;
                break;
        }
        int[] values = new int[payload.length + 1];
        values[0] = 227;
        // The 227 prefix goes first and the ten payload bytes follow, so the frame has 11 ints.
        for (int idx = 0; idx < payload.length; idx++) {
            values[idx + 1] = payload[idx];
        }
        ToolkitDev.writeMcu(values);
    }

    /**
     * Writes the two mode bytes at indexes 2 and 3 for the current sAppId. sendStatus calls it on
     * a fresh array, so any case that returns without writing leaves zeros.
     */
    public final void fillModeBytes(int[] payload) {
        if (payload == null || payload.length < 3) {
            return;
        }
        switch (DataMain.sAppId) {
            case 1:
                payload[2] = 1;
                payload[3] = 1;
                return;
            case 2:
                payload[2] = 11;
                payload[3] = 0;
                return;
            case 3:
                payload[2] = 11;
                payload[3] = 16;
                return;
            case 4:
                // playMode 2 and 3 share the same bytes. Any other playMode leaves bytes 2 and 3
                // as they were.
                int mode = DataDvd.sDeviceType;
                if (mode == 1) {
                    payload[2] = 2;
                    payload[3] = 16;
                    return;
                } else if (mode == 2) {
                    payload[2] = 9;
                    payload[3] = 16;
                    return;
                } else if (mode == 3) {
                    payload[2] = 9;
                    payload[3] = 16;
                    return;
                } else {
                    return;
                }
            case 5:
                payload[2] = 7;
                payload[3] = 48;
                return;
            case 6:
                payload[2] = 3;
                payload[3] = 48;
                return;
            case 7:
                payload[2] = 6;
                payload[3] = 18;
                return;
            case 8:
            case 9:
            case 10:
                payload[2] = 8;
                payload[3] = 16;
                return;
            // Covers id 0 and any unlisted id, such as 11, and clears both bytes.
            default:
                payload[2] = 0;
                payload[3] = 0;
                return;
        }
    }

    /**
     * Called from sendVolumeCapTask on volume and mute events. The frame is 227, 196, 1 and one
     * value byte.
     */
    public final void sendVolumeCap() {
        int[] payload = new int[3];
        payload[0] = 196;
        payload[1] = 1;
        payload[2] = DataSound.sVolDst;
        // 128 replaces the value when muted or when the value is zero. The check for values above
        // 36 runs after that and clamps to 36.
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            payload[2] = 128;
        }
        // Example: volume 40 while muted first becomes 128 and then 36, so a muted volume above 36
        // is sent as 36. Volume 20 without mute is sent as 20.
        if (DataSound.sVolDst > 36) {
            payload[2] = 36;
        }
        int[] frame = new int[payload.length + 1];
        frame[0] = 227;
        for (int idx = 0; idx < payload.length; idx++) {
            frame[idx + 1] = payload[idx];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * For example, fid 10 sends slotValues[10], while fid 185 or -1 sends nothing.
     */
    @Override
    public void register(IModuleCallback callback, int fid, int mask) {
        // slotValues is read only for fid 0..184, and other fids send nothing.
        if (fid >= 0 && fid < 185) {
            ModuleCallbackList.update(callback, fid, CanbusState.slotValues[fid]);
        }
    }

    /**
     * Every code returns null, so this module answers no query.
     */
    @Override
    public ModuleObject get(int updateCode, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    // Each code point is sent as a high byte followed by a low byte
    public final void sendTextCommand(byte header, String text) {
        String text2 = text;
        if (text2 == null) {
            return;
        }
        // Each char takes two bytes. For example, é (0xE9) gives 0x00 and 0xE9.
        int textLen = text2.length();
        int byteLen = textLen << 1;
        byte[] textBytes = new byte[byteLen];
        int codePoint = 0;
        int charIndex = 0;
        while (charIndex < textLen) {
            codePoint = text2.codePointAt(charIndex);
            int byteIndex = charIndex << 1;
            textBytes[byteIndex] = (byte) ((codePoint >> 8) & 0xFF);
            textBytes[byteIndex + 1] = (byte) (codePoint & 0xFF);
            charIndex++;
        }
        // The frame is four header ints, byteLen text bytes and one trailing 0. The length field
        // is byteLen + 1 narrowed to a byte. For "AB" the frame is -29, header, 5, 17, 0, 65, 0,
        // 66, 0.
        int[] cmdPayload = new int[byteLen + 5];
        cmdPayload[0] = -29;
        cmdPayload[1] = header;
        // For 200 chars, byteLen is 400, and 401 narrowed to a byte is -111.
        cmdPayload[2] = (byte) (byteLen + 1);
        cmdPayload[3] = 17;
        for (int idx = 0; idx < byteLen; idx++) {
            cmdPayload[idx + 4] = textBytes[idx];
        }
        ToolkitDev.writeMcu(cmdPayload);
    }

    public final void setBass(int level) {
        // Assigns the static bassLevel, so every instance sees the newest value. There is no
        // clamp, so cmd code 3 with {35, 7} sends and stores 7.
        bassLevel = level;
        // Sub-code 35 here and 34 in setTreble are the codes that sendValues code 3 routes to
        // these setters.
        ToolkitDev.writeMcu(227, -112, 2, 35, bassLevel);
        CanbusFactory.sendParam(177, bassLevel);
        // The stored copy is written only when it differs, and the comparison reads 3 as the
        // default, the same as the restore path.
        if (this.stateTracker.get(2, 3) != bassLevel) {
            this.stateTracker.putDelay(2, bassLevel);
        }
    }

    /**
     * Mirrors setBass, using bus sub-code 34, param 178 and stateTracker key 3, again with no
     * clamp.
     */
    public final void setTreble(int level) {
        trebleLevel = level;
        ToolkitDev.writeMcu(227, -112, 2, 34, trebleLevel);
        CanbusFactory.sendParam(178, trebleLevel);
        if (this.stateTracker.get(3, 3) != trebleLevel) {
            this.stateTracker.putDelay(3, trebleLevel);
        }
    }

    /**
     * The state is clamped to 0..1. Unlike bass and treble, no bus frame is sent here, only param
     * 142 and the stored copy.
     */
    public final void setMute(int state) {
        // For example, -5 becomes 0 and 7 becomes 1.
        if (state < 0) {
            state = 0;
        } else if (state > 1) {
            state = 1;
        }
        mute = state;
        CanbusFactory.sendParam(142, mute);
        // With nothing stored, get returns 1, so setMute(1) writes nothing and setMute(0) stores
        // 0.
        if (this.stateTracker.get(1, 1) != mute) {
            this.stateTracker.putDelay(1, mute);
        }
    }

    /**
     * Called from checkStateTask with currentMode and currentSource, and a null name sends
     * nothing.
     */
    public final void sendSourceName(int mode, String name) {
        if (name == null) {
            return;
        }
        char[] charArray = name.toCharArray();
        // The frame is five header ints followed by one int per char. Each char is narrowed to a
        // byte, keeping only its low 8 bits. For "FM" the frame is -29, -59, 4, mode, 1, 70, 77.
        int[] frame = new int[charArray.length + 5];
        frame[0] = -29;
        frame[1] = -59;
        // For 130 chars the value 132 narrows to -124.
        frame[2] = (byte) (charArray.length + 2);
        frame[3] = (byte) mode;
        frame[4] = 1;
        for (int idx = 0; idx < name.length(); idx++) {
            // For example, é (233) becomes -23, and a char of 256 or more keeps only its low byte,
            // so 0x0100 becomes 0.
            frame[idx + 5] = (byte) charArray[idx];
        }
        ToolkitDev.writeMcu(frame);
    }
}
