/*
 * Translates between the head unit and a vehicle CAN adapter, which it reaches through MCU serial
 * packets. parseFrame dispatches each incoming frame on its first byte. Key frames go through the
 * per-source lookup tables into key press and release calls, while climate, body and trip frames
 * are unpacked bit by bit into numbered parameters through CanbusFactory.sendParam or into
 * AirControl setters. Outgoing packets come from onSwitchCommand and sendValues, whose layout
 * depends on CanBusState.lockState and CanBusState.lastSource, and from Runnables that onInit
 * queues or registers and onRelease removes. The static mode, kept in valueHolder through
 * setFlagValue, gates the back-car countdown, and pressedIndex carries state from a key press
 * frame to its release frame.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import clock.ClockEvents;
import clock.TimeState;
import app.sound.EqState;
import status.AirControl;
import app.settings.ChannelTable;
import app.settings.DataState;

/**
 * Implements the BaseModule hooks. onInit and onRelease bracket the module's life, onSwitchCommand
 * and sendValues push settings to the MCU, parseFrame consumes adapter frames, and
 * registerCallbackWithMask answers reads of CanBusState.slotValues. Every packet built here starts
 * with 0xE3 (written as 227 or -29 in some arrays), then a command byte, then a count equal to the
 * number of values that follow.
 */
public class CanSettingsSender extends BaseModule {
    /**
     * Row index of the last pressed key in whichever key table that press used, or 255 once a 0x21
     * release has been handled. Release frames send the key from this row, so the release matches
     * the earlier press even when the release frame carries code 0 or another code. 255 is larger
     * than any table's row count (the longest, tableB, has 43 rows), so the release checks treat
     * it as no key held.
     */
    public int pressedIndex;
    /**
     * Last received key code. For 0x21 frames it is the raw code byte. For 0x22 frames bit 7 is
     * forced on, so a code byte of 11 becomes 139, which is why the tables hold rows above 128.
     */
    public int lastCommand = 0;
    /**
     * Static, so every instance and the countdown check in parseFrame see one value; setFlagValue
     * keeps it at 0 or 1 and persists it. In lock state 0x05 it must be 1 for 0x41 sub-frame 1 to
     * drive the back-car view.
     */
    public static int mode = 0;

    /**
     * Rows are {received code, key code handed to ControlHub.CanbusKeys.sendKey}. Used for key
     * frames whose CanBusState.lastSource matches none of the listed source groups. Lookup is a
     * linear scan that stops at the first row whose first value equals lastCommand. A value of -1
     * is passed to sendKey unchanged.
     */
    public int[][] tableA = {
            {1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 12},
            {7, 2}, {8, 13}, {9, 18}, {10, 26}, {11, 3},
            {12, 4}, {13, 13}, {15, -1}, {129, 25}, {133, 38},
            {161, 7}, {162, 8}, {169, 32}, {176, 33}, {181, 5},
            {182, 1}, {183, 54}, {184, 75}, {185, 74}, {192, 55},
            {193, 64}, {194, 14}, {195, 19}, {196, 20}, {130, 38},
            {197, 18}, {198, 5}, {199, 1}
    };

    /**
     * Key table for the sixteen sources of the main group (0x200E3 through 0x1800E3) in 0x21
     * frames, and for thirteen of them in 0x22 frames. Rows 129 to 159 can only be hit by 0x22
     * frames, since those carry bit 7 in lastCommand.
     */
    public int[][] tableB = {
            {1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 12},
            {7, 2}, {8, 13}, {9, 18}, {10, 62}, {11, 3},
            {12, 4}, {15, -1}, {129, 25}, {130, 1}, {131, 12},
            {132, 18}, {133, 2}, {134, 5}, {135, 6}, {136, 21},
            {137, 54}, {138, 29}, {139, 3}, {140, 4}, {141, 38},
            {142, 8}, {143, 7}, {144, 55}, {145, 3}, {146, 4},
            {147, 1}, {148, 18}, {149, 18}, {150, 54}, {151, 64},
            {152, 56}, {153, 38}, {154, 16}, {155, 64}, {156, 65},
            {157, 66}, {158, 28}, {159, 27}
    };

    /**
     * Key table used only by 0x22 frames from sources 0x500E3, 0x900E3 and 0xA00E3, with the same
     * {received, sent} row layout as tableA.
     */
    public int[][] tableC = {
            {1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 12},
            {7, 2}, {8, 13}, {9, 18}, {11, 3}, {12, 4},
            {15, -1}, {129, 25}, {130, 1}, {131, 12}, {132, 18},
            {133, 18}, {134, 5}, {135, 6}, {136, 21}, {137, 54},
            {138, 29}, {139, 3}, {140, 4}, {141, 38}, {142, 8},
            {143, 7}, {144, 55}, {145, 3}, {146, 4}, {147, 1},
            {148, 2}, {149, 18}, {150, 54}, {151, 64}, {152, 56},
            {153, 38}, {154, 16}, {155, 64}, {156, 65}, {157, 66},
            {158, 28}, {159, 27}
    };

    /**
     * Key table for 0x21 frames from sources 0x300E3, 0x700E3, 0xC00E3, 0xD00E3 and 0x1300E3. For
     * 0x22 frames these sources fall through to tableA.
     */
    public int[][] tableD = {
            {1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18},
            {6, 26}, {7, 2}, {8, 25}, {9, 12}, {10, 5},
            {11, 1}, {12, 24}, {13, 54}, {14, 3}, {15, 4},
            {16, 6}, {20, 18}, {21, 2}, {22, 13}, {23, 1}
    };

    public boolean flagA = false;
    /**
     * Set by the first 0x41 sub-frame 8. From then on 0x30 and 0x29 frames are skipped, so the
     * steering angle comes from sub-frame 8 alone. Nothing here sets it back to false.
     */
    public boolean suppressed = false;
    /**
     * Runs of countdownTask left before the back-car view is turned off. It is reset to 5 whenever
     * 0x41 sub-frame 1 shows either signal bit.
     */
    public int countdown = 5;
    /**
     * Runs on the one-second tick and lowers the count by one, never below zero. When it reads
     * zero, it leaves the tick and turns the back-car view off.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {

            if (CanSettingsSender.this.countdown > 0) {
                // The zero check below is separate from this decrement, so a run that starts at 0
                // still cancels and turns the view off. Starting from 5, the fifth run after the
                // last signal frame is the one that does it.
                --countdown;
            }

            if (CanSettingsSender.this.countdown <= 0) {
                ControlHub.CanbusKeys.cancelRunnable(CanSettingsSender.this.countdownTask);
                CanbusFactory.setArmBackCar(0);
            }

        }
    };

    /**
     * Queued with addToQueueH in onInit and removed in onRelease. It sends a one-byte E3 90
     * packet: 0x30 for the sixteen sources of the main group and 0x29 for any other source.
     * sendValues code 6 sends the same packet type with a byte chosen by the caller.
     */
    public Runnable fourCameraTask = new Runnable() {
        @Override
        public void run() {
            // Sends only while a four-camera app package is the top package or a boolean system
            // property is set. The check runs on every run of the task, so nothing goes out while
            // both are false.
            if (AudioControl.AppLauncher.isTopPackage("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                switch (CanBusState.lastSource) {
                    case 0x200E3:
                    case 0x600E3:
                    case 0x800E3:
                    case 0x900E3:
                    case 0x500E3:
                    case 0xA00E3:
                    case 0xB00E3:
                    case 0xE00E3:
                    case 0xF00E3:
                    case 0x1000E3:
                    case 0x1100E3:
                    case 0x1200E3:
                    case 0x1400E3:
                    case 0x1600E3:
                    case 0x1700E3:
                    case 0x1800E3:
                        CanSender.SerialDeviceSetup.sendMcuData(0xE3, 0x90, 1, 0x30);
                        break;

                    default:
                        CanSender.SerialDeviceSetup.sendMcuData(0xE3, 0x90, 1, 0x29);
                        break;
                }
            }
        }
    };

    public final int reservedValue;

    /**
     * Only sets reservedValue. The tables, runnables and valueHolder come from field initialisers,
     * and listeners and queued tasks are attached later in onInit.
     */
    public CanSettingsSender() {
        reservedValue = 0;
    }


    /**
     * args[0] is a setting id and args[1] the requested value. CanBusState.lockState picks one of
     * three packet families. States 12 and 21 send E3 8F or E3 8A set commands, states 17 and 18
     * mostly send press and release pairs through sendPulse, and every other state sends E3 C7
     * five-byte frames, each followed by an all-zero C7 frame. Ids without a case in the chosen
     * family send nothing.
     */
    @Override
    public void onSwitchCommand(int[] args) {
        // Null or one-element input is dropped. Past this point args[0] and args[1] can be read,
        // and the slot indexes used below are fixed constants.
        if (args == null || args.length < 2) {
            return;
        }

        switch (CanBusState.lockState) {
            case 12:
            case 21:
                switch (args[0]) {
                    default:
                        break;

                    // A nonzero request sends 1 only while slot 10 reads 0, and a zero request
                    // sends 0 only while it reads 1, so a request matching the current slot sends
                    // nothing. Example: {33, 1} with slotValues[10] == 1 is ignored. Ids 34, 35,
                    // 36 and 38 below follow the same rule with slots 11, 13, 15 and 12 and
                    // sub-ids 5, 8, 9 and 7.
                    case 33:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[10] == 0) {
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 1, 1);
                            }
                        } else if (CanBusState.slotValues[10] == 1) {
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 1, 0);
                        }
                        break;

                    case 34:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[11] == 0) {
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 5, 1);
                            }
                        } else if (CanBusState.slotValues[11] == 1) {
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 5, 0);
                        }
                        break;

                    case 35:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[13] == 0) {
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 8, 1);
                            }
                        } else if (CanBusState.slotValues[13] == 1) {
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 8, 0);
                        }
                        break;

                    case 36:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[15] == 0) {
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 9, 1);
                            }
                        } else if (CanBusState.slotValues[15] == 1) {
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 9, 0);
                        }
                        break;

                    case 38:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[12] == 0) {
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 7, 1);
                            }
                        } else if (CanBusState.slotValues[12] == 1) {
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 7, 0);
                        }
                        break;

                    // Only the values -2 and -1 are handled, sending 0xBB and 0xAA on sub-id 2;
                    // any other value sends nothing.
                    case 39:
                        switch (args[1]) {
                            case -2:
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 2, 0xbb);
                                break;

                            case -1:
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 2, 0xaa);
                                break;
                        }
                        break;

                    // Sends 0xAA for any nonzero value and 0xBB for zero on sub-id 3, without
                    // checking a slot.
                    case 41:
                        if (args[1] != 0) {
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 3, 0xaa);
                        } else {
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8f, 2, 3, 0xbb);
                        }
                        break;

                    // Values 2 to 5 go out as 1 to 4 on an E3 8A packet, one less than the input;
                    // for example, 4 sends 3. Other values send nothing.
                    case 67:
                        switch (args[1]) {
                            default:
                                break;
                            case 2:
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8a, 2, 2, 1);
                                break;
                            case 3:
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8a, 2, 2, 2);
                                break;
                            case 4:
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8a, 2, 2, 3);
                                break;
                            case 5:
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x8a, 2, 2, 4);
                                break;
                        }
                        break;
                }
                break;
            // Uses the same slot checks as above, but makes the change with sendPulse, which sends
            // 1 and then 0 for a pulse id. Both directions send the same pulse id except for id
            // 38, which uses 4 to switch on and 5 to switch off. Each pulse pauses this thread for
            // 300 ms.
            case 17:
            case 18:

                switch (args[0]) {
                    default:
                        break;
                    case 33:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[10] == 0) {
                                this.sendPulse(0);
                            }
                        } else if (CanBusState.slotValues[10] == 1) {
                            this.sendPulse(0);
                        }
                        break;
                    case 34:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[11] == 0) {
                                this.sendPulse(1);
                            }
                        } else if (CanBusState.slotValues[11] == 1) {
                            this.sendPulse(1);
                        }
                        break;
                    case 35:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[13] == 0) {
                                this.sendPulse(2);
                            }
                        } else if (CanBusState.slotValues[13] == 1) {
                            this.sendPulse(2);
                        }
                        break;
                    case 36:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[15] == 0) {
                                this.sendPulse(6);
                            }
                        } else if (CanBusState.slotValues[15] == 1) {
                            this.sendPulse(6);
                        }
                        break;
                    case 37:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[16] == 0) {
                                this.sendPulse(23);
                            }
                        } else if (CanBusState.slotValues[16] == 1) {
                            this.sendPulse(23);
                        }
                        break;
                    case 38:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[12] == 0) {
                                this.sendPulse(4);
                            }
                        } else if (CanBusState.slotValues[12] == 1) {
                            this.sendPulse(5);
                        }
                        break;
                    // -2 and -1 pulse ids 12 and 11. Any other value is written directly as the
                    // value of sub-id 0x12 in an E3 A8 packet, with no pulse.
                    case 39:
                        switch (args[1]) {
                            default:
                                CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                                        0x00E3, 0x00A8, 0x0002, 0x0012, args[1]
                                });
                                break;
                            case -2:
                                this.sendPulse(12);
                                break;
                            case -1:
                                this.sendPulse(11);
                                break;
                        }
                        break;
                    // Ids 41 and 42 pick between two pulse ids by whether the value is nonzero,
                    // with no slot check: 41 uses 13 or 14, and 42 uses 15 or 16.
                    case 41:
                        if (args[1] != 0) {
                            this.sendPulse(13);
                        } else {
                            this.sendPulse(14);
                        }
                        break;
                    case 42:
                        if (args[1] != 0) {
                            this.sendPulse(15);
                        } else {
                            this.sendPulse(16);
                        }
                        break;

                    case 55: {
                        // below 18 sends 0, 32 and above sends 255
                        int level = 255;
                        // The low byte of the value is tested, so negative inputs wrap: -1 reads
                        // as 255 and sends 255. Worked cases: 10 sends 0, 25 sends 25, and 40
                        // sends 255.
                        if ((args[1] & 255) < 18) {
                            level = 0;
                        } else if ((args[1] & 255) < 32) {
                            level = args[1] & 255;
                        }
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                                0x00E3, 0x00A8, 0x0002, 0x0013, level
                        });
                        break;
                    }
                    // Same clamping as id 55, written to sub-id 0x14 instead of 0x13.
                    case 56: {
                        int level = 255;
                        if ((args[1] & 255) < 18) {
                            level = 0;
                        } else if ((args[1] & 255) < 32) {
                            level = args[1] & 255;
                        }
                        CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                                0x00E3, 0x00A8, 0x0002, 0x0014, level
                        });
                        break;
                    }
                }

                break;

            // Any lock state not listed above. Each change writes one byte of an E3 C7 frame and
            // is followed at once by an all-zero frame of the same type. Ids 33, 34 and 38 keep
            // the slot checks used above, while 39 and 41 step a stored level.
            default:
                switch (args[0]) {
                    // Id 33 sets the first data byte to 0x80, id 34 sets it to 2, and id 38 below
                    // sets the third data byte to 1. The bytes sent do not depend on the requested
                    // direction; the direction only decides whether a send happens.
                    case 33:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[10] == 0) {
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0x80, 0, 0, 0, 0);
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 0, 0, 0);
                            }
                        } else if (CanBusState.slotValues[10] == 1) {
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0x80, 0, 0, 0, 0);
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 0, 0, 0);
                        }
                        break;
                    case 34:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[11] == 0) {
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 2, 0, 0, 0, 0);
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 0, 0, 0);
                            }
                        } else if (CanBusState.slotValues[11] == 1) {
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 2, 0, 0, 0, 0);
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 0, 0, 0);
                        }
                        break;

                    case 38:
                        if (args[1] != 0) {
                            if (CanBusState.slotValues[12] == 0) {
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 1, 0, 0);
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 0, 0, 0);
                            }
                        } else if (CanBusState.slotValues[12] == 1) {
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 1, 0, 0);
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 0, 0, 0);
                        }
                        break;

                    case 39:
                        switch (args[1]) {
                            case -2:
                                // level is declared in the scope of the whole switch block, so
                                // case -1 assigns it without declaring it again.
                                int level = CanBusState.slotValues[21];
                                // Steps slot 21 down by one, stopping at 0; case -1 steps it up,
                                // stopping at 15. Example: with slot 21 at 15, -1 sends 15 and -2
                                // sends 14.
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, level > 0 ? level - 1 : level, 0, 0, 0);
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 0, 0, 0);
                                break;

                            case -1:
                                level = CanBusState.slotValues[21];
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, level < 0xf ? level + 1 : level, 0, 0, 0);
                                CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 0, 0, 0);
                                break;
                        }
                        break;

                    // Steps slot 27 in the fifth data byte. A nonzero value raises it by one up to
                    // 9, and zero lowers it by one down to 1. A slot already at 0 is sent as 0
                    // when lowering, since 0 is not above 1.
                    case 41: {
                        int level;
                        if (args[1] != 0) {
                            level = CanBusState.slotValues[27];
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 0, 0, level < 0x9 ? level + 1 : level);
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 0, 0, 0);
                        } else {
                            level = CanBusState.slotValues[27];
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 0, 0, level > 0x1 ? level - 1 : level);
                            CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xc7, 5, 0, 0, 0, 0, 0);
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;

        }
    }

    /**
     * register is called on valueHolder before its first loadInt, and the stored mode is applied
     * through setFlagValue, which also publishes it as parameter 117. The settings fields get
     * defaults, then the lock-state switch overrides some of them and adds the tasks that state
     * needs. Each task or listener added here has a matching removal in onRelease.
     */
    @Override
    public void onInit() {
        this.valueHolder.register();
        this.setFlagValue(this.valueHolder.loadInt(0, 0));
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.keyFlag = 1;
        this.settings.touchFlag = 1;
        this.settings.panelFlag = 1;
        this.settings.extraFlag = 0;
        this.settings.radarFlag = 0;
        this.settings.frontFlag = 0;
        this.settings.rearFlag = 0;
        // Lock states with no case here, such as 3 and 4, take the default branch, which is the
        // only one that also clears overlayFlag.
        switch (CanBusState.lockState) {
            default:
                this.settings.packages = null;
                this.settings.keyFlag = 1;
                this.settings.touchFlag = 1;
                this.settings.panelFlag = 0;
                this.settings.overlayFlag = 0;
                break;
            case 0:
            case 1:
                this.settings.packages = null;
                this.settings.panelFlag = 0;
                break;
            case 0x09:
                this.settings.packages = null;
                this.settings.panelFlag = 0;
                break;
            case 0x02:
            case 0x05:
            case 0x16:
            case 0x17:
            case 0x18:
                break;
            // These states get both the clock packet from sendTimeTask and the status packet from
            // sendStatusTask through the J queue.
            case 0x10:
            case 0x0b:
            case 0x06:
                CanbusFactory.addToQueueJ(this.sendTimeTask);
                CanbusFactory.addToQueueJ(this.sendStatusTask);
                break;
            // These states get the clock packet in its date form (see sendTimeTask) and set
            // extraFlag.
            case 0x13:
            case 0x0c:
            case 0x15:
                CanbusFactory.addToQueueJ(this.sendTimeTask);
                this.settings.extraFlag = 1;
                break;
            // State 0x0d is the only one that wires listeners. Clock events drive refreshTask
            // (sendStatus), channel-table changes drive textTask, and number and phone-state
            // notifiers drive modeTask.
            case 0x0d:
                CanbusFactory.addToQueueJ(this.sendTimeTask);
                this.settings.panelFlag = 0;
                this.settings.extraFlag = 1;
                ClockEvents.listeners.addListener(this.refreshTask, 1);
                ControlHub.CanbusKeys.cancelRunnable(this.refreshTask);
                ChannelTable.notifier.addListener(this.textTask, 1);
                AppState.BtNotifiers.numberNotifier.addListener(this.modeTask, 1);
                AppState.BtNotifiers.phoneStateNotifier.addListener(this.modeTask, 1);
                break;
            case 0x07:
            case 0x14:
                this.settings.extraFlag = 1;
                break;

            // State 0x08 clears packages and, like states 0x10, 0x0b and 0x06, queues both
            // periodic packets.
            case 0x08:
                this.settings.packages = null;
                CanbusFactory.addToQueueJ(this.sendTimeTask);
                CanbusFactory.addToQueueJ(this.sendStatusTask);
                break;
            case 0x0e:
            case 0x0f:
                this.settings.packages = null;
                this.settings.panelFlag = 1;
                break;
            case 0x11:
                this.settings.frontFlag = 1;
                this.settings.rearFlag = 1;
                break;
            case 0x0a:
                this.settings.radarFlag = 1;
                break;
            case 0x12:
                this.settings.frontFlag = 1;
                break;
        }
        // Queued for every lock state. sendModeTask sends only for the states it lists, and
        // fourCameraTask sends only when its app or property check passes.
        CanbusFactory.addToQueueJ(this.sendModeTask);
        CanbusFactory.addToQueueH(this.fourCameraTask);
        // The values are the setting ids onSwitchCommand handles, written in hex: 0x21 is 33, 0x37
        // is 55 and 0x43 is 67.
        this.settings.suppressKeys = new int[]{
                0x21, 0x22, 0x23, 0x24, 0x25,
                0x26, 0x27, 0x27, 0x29, 0x2a,
                0x37, 0x38, 0x43
        };

    }

    /**
     * code chooses the request. 1005 and 1029 are handled first and the small codes 0 to 6 in the
     * switch, while code 1 leaves the switch and reaches the one-byte E3 85 packet at the end. Any
     * other code returns without sending.
     */
    @Override
    public void sendValues(
            final int code,
            final int[] u,
            final float[] f,
            final String[] s
    ) {
        // Only the low byte of u[0] is tested: 254 sends 1 and 255 sends 0 as the first data byte
        // of an E3 83 packet. -125 is the signed form of the byte 0x83. Other values send nothing.
        if (code == 1005) {
            int cmd = (u[0] & 255);
            switch (cmd) {
                default:
                    break;
                case 254:
                    CanSender.SerialDeviceSetup.sendMcuData(0x00e3, -125, 6, 1, 0, 0, 0, 0, 0);
                    break;
                case 0xff:
                    CanSender.SerialDeviceSetup.sendMcuData(0x00e3, -125, 6, 0, 0, 0, 0, 0, 0);
                    break;

            }
            return;
        }

        // u[0] is the touch action and u[1], u[2] the point. In lock states 0x0c, 0x0d and 0x15
        // the point is scaled from the screen size to a 1280 by 720 grid, multiplying before
        // dividing so integer division loses less. On a 1024 by 600 screen, (512, 300) becomes
        // (640, 360). Each coordinate is then split into a high and a low byte.
        if (code == 1029) {
            int screenW = 800;
            int screenH = 480;
            int x0, y0;
            if (CanBusState.lockState == 0x0c || CanBusState.lockState == 0x0d || CanBusState.lockState == 0x15) {
                x0 = u[1] * 1280 / AppContext.SystemServices.getWidth();
                y0 = u[2] * 720 / AppContext.SystemServices.getHeight();
                // The action is inverted on the wire: action 1 is sent as 0 and action 0 as 1. Any
                // other action sends nothing.
                if (u[0] == 1) {
                    CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x98, 5, 0, x0 >> 8, x0 & 0xFF, y0 >> 8, y0 & 0xFF);
                } else if (u[0] == 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x98, 5, 1, x0 >> 8, x0 & 0xFF, y0 >> 8, y0 & 0xFF);
                }
            } else {
                // Scaling by 800/800 and 480/480 leaves the coordinates unchanged; for example,
                // (400, 240) stays (400, 240). They go out on an E3 83 packet after sub-id 3, with
                // the action inverted as above.
                x0 = u[1] * 800 / screenW;
                y0 = u[2] * 480 / screenH;
                if (u[0] == 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(0xe3, -125, 6, 3, 1, x0 >> 8 & 0xFF, x0 & 0xFF, y0 >> 8 & 0xFF, y0 & 0xFF);
                } else if (u[0] == 1) {
                    CanSender.SerialDeviceSetup.sendMcuData(0xe3, -125, 6, 3, 0, x0 >> 8 & 0xFF, x0 & 0xFF, y0 >> 8 & 0xFF, y0 & 0xFF);
                }
                return;
            }
        } else {
            switch (code) {

                default: {
                    return;
                }

                // Code 0 needs two values and forwards them as an E3 80 pair.
                case 0x0: {
                    if (u == null || u.length < 2) {
                        return;
                    }
                    CanSender.SerialDeviceSetup.sendMcuData(0x00e3, 0x0080, 2, u[0], u[1]);
                    return;
                }

                // Code 1 breaks out of the switch and reaches the E3 85 send at the end of the
                // method.
                case 0x1: {
                    break;
                }

                // Code 2 forwards five raw bytes in the same E3 C7 layout that onSwitchCommand's
                // default branch builds.
                case 0x2: {
                    if (u == null || u.length < 5) {
                        return;
                    }
                    CanSender.SerialDeviceSetup.sendMcuData(0x00e3, 0x00c7, 5, u[0], u[1], u[2], u[3], u[4]);
                    return;
                }

                // Code 3 updates the persisted mode; setFlagValue clamps the value to 0 or 1.
                case 0x3: {
                    if (u != null && u.length > 0) {
                        this.setFlagValue(u[0]);
                    }
                    return;
                }

                // Code 4 forwards u[0] to u[2] as an E3 86 triple.
                case 0x4: {
                    if (u == null || u.length <= 0) {
                        return;
                    }
                    CanSender.SerialDeviceSetup.sendMcuData(0x00e3, 0x0086,
                            3, u[0], u[1], u[2]);
                    return;
                }

                // Code 5 forwards a sub-id and a value as E3 A8, the packet type sendPulse also
                // builds.
                case 0x5: {
                    if (u == null || u.length <= 0) {
                        return;
                    }
                    CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0xa8, 2, u[0], u[1]);
                    return;
                }

                // Code 6 sends one caller-chosen byte on the E3 90 packet type that fourCameraTask
                // uses.
                case 0x6: {
                    if (u == null || u.length <= 0) {
                        return;
                    }
                    CanSender.SerialDeviceSetup.sendMcuData(0xe3, 0x90, 1, u[0]);
                    return;
                }
            }
        }

        // Tail send for code 1: the first value goes out as a one-byte E3 85 packet, and empty or
        // null input sends nothing.
        if (u == null || u.length < 1) {
            return;
        }

        CanSender.SerialDeviceSetup.sendMcuData(0x00e3, 0x85, 1, u[0]);
    }

    /**
     * buf[offset] is the frame type and payload fields start at offset + 2; offset + 1 is not
     * read. Bytes are masked with 0xff where their full value matters, because Java bytes are
     * signed. Bit extractions with a small mask skip the 0xff, since the mask already cuts off the
     * shifted sign bits. length is used only by the 0x7D text frame.
     */
    @Override
    public void parseFrame(
            final byte[] buf,
            final int offset,
            final int length
    ) {
        int op = buf[offset] & 255;
        switch (op) {

            // Steering frame. The sixteen sources of the main group use the scaled conversion with
            // the constants 7866 and 5400, and other sources use the signed 16-bit form with 5400.
            // Both pass the byte at offset + 3 before the one at offset + 2.
            case 0x30: {
                if (this.suppressed) {
                    break;
                }
                int source = CanBusState.lastSource;
                if (source == 0x200E3 || source == 0x600E3 || source == 0x800E3 ||
                        source == 0x900E3 || source == 0x500E3 || source == 0xA00E3 ||
                        source == 0xB00E3 || source == 0xE00E3 || source == 0xF00E3
                        || source == 0x1000E3 || source == 0x1100E3 || source == 0x1200E3
                        || source == 0x1400E3 || source == 0x1600E3 || source == 0x1700E3
                        || source == 0x1800E3) {
                    CanbusFactory.sendSteerAngleScaled(buf[offset + 3],
                            buf[offset + 2],
                            7866,
                            false,
                            5400);
                } else {
                    CanbusFactory.sendSteerAngleSigned16(buf[offset + 3],
                            buf[offset + 2],
                            true,
                            5400);
                }

                break;
            }

            // Outside lock states 0x11 and 0x12, a payload byte of exactly 1 turns the back-car
            // view on and any other value turns it off. In those two states the bytes are bit
            // fields: bits 3, 2 and 1-0 of byte +2 go to parameters 139, 140 and 141, and bits 4,
            // 3 and 2-0 of byte +3 go to 142, 143 and 144. Example: byte +2 of 0x0D gives 1, 1 and
            // 1.
            case 0x50: {
                if (CanBusState.lockState != 0x11 && CanBusState.lockState != 0x12) {
                    if ((buf[offset + 2]) == 1) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                } else {
                    CanbusFactory.sendParam(139, (buf[offset + 2] >> 3 & 1));
                    CanbusFactory.sendParam(140, (buf[offset + 2] >> 2 & 1));
                    CanbusFactory.sendParam(141, (buf[offset + 2] >> 0 & 3));

                    CanbusFactory.sendParam(142, (buf[offset + 3] >> 4 & 1));
                    CanbusFactory.sendParam(143, (buf[offset + 3] >> 3 & 1));
                    CanbusFactory.sendParam(144, (buf[offset + 3] >> 0 & 7));
                }
                break;
            }

            case 0x7D: {
                // The rest of the frame, length - 2 bytes from offset + 2, is decoded with the
                // platform default charset and set as the display name.
                CanbusFactory.setDisplayName(new String(buf, offset + 2, length - 2));
                break;
            }

            // In lock state 3, bytes +2 to +4 form one big-endian number for parameter 103 (0x01,
            // 0x02, 0x03 gives 66051), byte +5 is split into nibbles for 104 and 105, and byte +6
            // goes to 106. State 7 ignores the frame. Other states read two-bit and one-bit fields
            // from bytes +2 and +3 into parameters 98 to 101 and 108 to 110.
            case 0x7F: {
                int b0 = buf[offset + 2] & 0xff;
                int b1 = buf[offset + 3] & 0xff;
                int b2 = buf[offset + 4] & 0xff;
                int b3 = buf[offset + 5] & 0xff;
                int x = buf[offset + 6] & 0xff;
                if (CanBusState.lockState == 0x03) {
                    CanbusFactory.sendParam(103, ((b0 & 255) << 16) | ((b1 & 255) << 8) | (b2 & 255));
                    CanbusFactory.sendParam(104, b3 >> 4 & 0xF);
                    CanbusFactory.sendParam(105, b3 & 0xF);
                    CanbusFactory.sendParam(106, x & 255);
                } else if (CanBusState.lockState != 7) {
                    CanbusFactory.sendParam(98, b0 >> 6 & 3);
                    CanbusFactory.sendParam(99, b0 >> 4 & 3);
                    CanbusFactory.sendParam(100, b1 >> 7 & 1);
                    CanbusFactory.sendParam(101, b1 >> 6 & 1);
                    CanbusFactory.sendParam(108, b1 >> 5 & 1);
                    CanbusFactory.sendParam(109, b1 >> 4 & 1);
                    CanbusFactory.sendParam(110, b1 >> 3 & 1);
                }
                break;
            }

            // Fifty 16-bit values are read high byte first from bytes offset + 2 through offset +
            // 101, and each is dispatched separately as {index, value} under id 102. Example:
            // index 1 reads offset + 4 and offset + 5, so the bytes 0x01, 0x2C give 300.
            case 0x40: {
                for (int i = 0; i < 50; i++) {
                    int[] values = new int[2];
                    values[0] = i;
                    int pos = offset + i * 2;
                    values[1] = buf[pos + 3] & 0xff | (buf[pos + 2] << 8 & 0xff00);
                    AudioControl.ModuleCallbackList.dispatchAll(
                            CanBusState.widgetSlots,
                            102,
                            values,
                            null,
                            null
                    );
                }
                break;
            }

            // Sub-frames are chosen by byte +2.
            case 0x41: {
                int sub = buf[offset + 2] & 0xff;
                switch (sub) {
                    case 1: {
                        // While either bit is set, the back-car view stays on and the countdown
                        // restarts at 5. With neither bit set, countdownTask counts down on the
                        // one-second tick.
                        if (CanBusState.lockState == 0x05 && mode == 1) {
                            // The two bits are bits 3 and 4 of byte +3, the same bits handed to
                            // the light calls below.
                            int val = buf[offset + 3] >> 3 & 1;
                            int val4 = buf[offset + 3] >> 4 & 1;
                            if ((val == 1) || (val4 == 1)) {
                                CanbusFactory.setArmBackCar(1);
                                this.countdown = 5;
                                ControlHub.CanbusKeys.cancelRunnable(this.countdownTask);
                            } else
                                ControlHub.CanbusKeys.postRunnable(this.countdownTask);
                        }
                        // A system property chooses which of two light calls receives bits 3 and 4
                        // of byte +3. This runs in every lock state, not only under the countdown
                        // check above.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            ControlHub.CommandPackets.updateLightTimers(buf[offset + 3] >> 3 & 1, buf[offset + 3] >> 4 & 1, 0);
                        } else {
                            ControlHub.CommandPackets.applyLightStates(buf[offset + 3] >> 3 & 1, buf[offset + 3] >> 4 & 1, 0);
                        }
                        break;
                    }

                    // Reads the angle from bytes +3 and +4 with 540 rather than 5400. It then sets
                    // suppressed, so later 0x30 and 0x29 steering frames no longer override it.
                    case 8: {
                        CanbusFactory.sendSteerAngleSigned16(buf[offset + 3], buf[offset + 4], true, 540);
                        this.suppressed = true;
                        break;
                    }

                    // Little-endian 16-bit value for parameter 1032: the bytes 0x34, 0x12 give
                    // 0x1234, or 4660.
                    case 10: {
                        CanbusFactory.sendParam(1032, buf[offset + 3] & 0xFF | (buf[offset + 4] << 8 & 0xFF00));
                        break;
                    }

                    // Little-endian value divided by 100 with truncation: the bytes 0x10, 0x27
                    // give 10000 and send 100, and 10099 also sends 100. The same number goes to
                    // parameter 1031 and to the widgets as {1, speed} under id 1049.
                    case 3: {
                        int speed = (buf[offset + 4] << 8 & 0xFF00) | (buf[offset + 3] & 0xFF);
                        speed /= 100;
                        CanbusFactory.sendParam(1031, speed);
                        AudioControl.ModuleCallbackList.dispatchAll(
                                CanBusState.widgetSlots,
                                1049,
                                new int[]{1, speed},
                                null,
                                null
                        );
                        break;
                    }

                    // Little-endian value from bytes +6 and +7. Parameter 145 gets the raw value
                    // and the widgets get it divided by 10 as {5, rpm}, so 3000 goes out as 300.
                    case 4: {
                        int rpm = (buf[offset + 7] << 8 & 0xFF00) | (buf[offset + 6] & 0xFF);
                        CanbusFactory.sendParam(145, rpm);
                        rpm /= 10;
                        AudioControl.ModuleCallbackList.dispatchAll(
                                CanBusState.widgetSlots,
                                1049,
                                new int[]{5, rpm},
                                null,
                                null
                        );
                        break;
                    }

                    // Bits 7 to 2 of byte +3 go to parameters 2, 1, 4, 3, 5 and 0. A nonzero
                    // CanBusState.reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and
                    // 2. Frame 0x28 uses the same layout.
                    case 5: {
                        int switches = (buf[offset + 3] & 255);
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(2, switches >> 7 & 1);
                            CanbusFactory.sendParam(1, switches >> 6 & 1);
                        } else {
                            CanbusFactory.sendParam(2, switches >> 6 & 1);
                            CanbusFactory.sendParam(1, switches >> 7 & 1);
                        }

                        CanbusFactory.sendParam(4, switches >> 5 & 1);
                        CanbusFactory.sendParam(3, switches >> 4 & 1);
                        CanbusFactory.sendParam(5, switches >> 3 & 1);
                        CanbusFactory.sendParam(0, switches >> 2 & 1);
                        break;
                    }

                    default:
                        break;
                }
                break;
            }

            // Key frame: byte +2 is the code and byte +3 the state, 1 for press and 0 for release.
            // The frame is ignored until CanBusState.isReady(). The source picks the table: the
            // main sixteen sources use tableB with some special phone keys, five other sources use
            // tableD, and all the rest use tableA.
            case 0x21: {
                if (CanBusState.isReady()) {
                    byte code = buf[offset + 2];
                    byte state = buf[offset + 3];
                    this.lastCommand = code & 0xff;
                    int index = 0;
                    switch (CanBusState.lastSource) {
                        case 0x200E3:
                        case 0x500E3:
                        case 0x800E3:
                        case 0x900E3:
                        case 0x600E3:
                        case 0xA00E3:
                        case 0xB00E3:
                        case 0xE00E3:
                        case 0xF00E3:
                        case 0x1000E3:
                        case 0x1100E3:
                        case 0x1200E3:
                        case 0x1400E3:
                        case 0x1600E3:
                        case 0x1700E3:
                        case 0x1800E3: {
                            // find the received key code in the table
                            while (index < this.tableB.length && this.lastCommand != this.tableB[index][0]) {
                                index++;
                            }
                            // A miss leaves index equal to the table length, so a press sends
                            // nothing and pressedIndex keeps its old row. Code 0 also leaves
                            // pressedIndex alone, so a release frame with code 0 still releases
                            // the key pressed before.
                            if (index < this.tableB.length && this.lastCommand != 0) {
                                this.pressedIndex = index;
                            }
                            // Codes 11, 12 and 15 skip the table and act on press only, sending
                            // press and release together. Their key depends on
                            // AppState.BtState.phoneState, with states 3, 4 and 5 grouped: code 11
                            // sends 3, or 18 in that group; code 12 sends 4 or 26. Code 15 sends
                            // 18 for state 4, 26 for states 3 and 5, and 13 otherwise.
                            if (this.lastCommand == 11) {
                                if ((state & 0xff) == 1) {
                                    int phoneState = AppState.BtState.phoneState;
                                    if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                        ControlHub.CanbusKeys.sendKey(3, 0);
                                        ControlHub.CanbusKeys.sendKey(3, 1);
                                    } else {
                                        ControlHub.CanbusKeys.sendKey(18, 0);
                                        ControlHub.CanbusKeys.sendKey(18, 1);
                                    }
                                }
                            } else if (this.lastCommand == 12) {
                                if ((state & 0xff) == 1) {
                                    int phoneState = AppState.BtState.phoneState;
                                    if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                        ControlHub.CanbusKeys.sendKey(4, 0);
                                        ControlHub.CanbusKeys.sendKey(4, 1);
                                    } else {
                                        ControlHub.CanbusKeys.sendKey(26, 0);
                                        ControlHub.CanbusKeys.sendKey(26, 1);
                                    }
                                }
                            } else if (this.lastCommand == 15) {
                                if ((state & 0xff) == 1) {
                                    int phoneState = AppState.BtState.phoneState;
                                    if (phoneState == 4) {
                                        ControlHub.CanbusKeys.sendKey(18, 0);
                                        ControlHub.CanbusKeys.sendKey(18, 1);
                                    } else if (phoneState == 3 || phoneState == 5) {
                                        ControlHub.CanbusKeys.sendKey(26, 0);
                                        ControlHub.CanbusKeys.sendKey(26, 1);
                                    } else {
                                        ControlHub.CanbusKeys.sendKey(13, 0);
                                        ControlHub.CanbusKeys.sendKey(13, 1);
                                    }
                                }
                            } else {
                                // Table path: a press sends the row's key with 0, and a release
                                // sends the key at pressedIndex with 1 and resets pressedIndex to
                                // 255. Example: code 9 finds row 7 ({9, 18}) and calls sendKey(18,
                                // 0); the next release, whatever its code, calls sendKey(18, 1).
                                // Other state values send nothing.
                                int action = state & 0xff;
                                if (action == 1) {
                                    if (index < this.tableB.length) {
                                        ControlHub.CanbusKeys.sendKey(this.tableB[index][1], 0);
                                    }
                                } else if (action == 0) {
                                    if (this.pressedIndex < this.tableB.length && this.pressedIndex != 255) {
                                        ControlHub.CanbusKeys.sendKey(this.tableB[this.pressedIndex][1], 1);
                                    }
                                    this.pressedIndex = 255;
                                }
                            }
                            break;
                        }
                        // Code 6 is special for these sources: on press it sends key 12, or 26
                        // when the phone state is 3, 4 or 5, as a press and release pair. Its
                        // tableD row only sets pressedIndex. All other codes follow the table
                        // press and release rules.
                        case 0x300E3:
                        case 0x700E3:
                        case 0xC00E3:
                        case 0xD00E3:
                        case 0x1300E3: {
                            while (index < this.tableD.length && this.lastCommand != this.tableD[index][0]) {
                                index++;
                            }
                            if (index < this.tableD.length && this.lastCommand != 0) {
                                this.pressedIndex = index;
                            }
                            if (this.lastCommand != 6) {
                                int action = state & 0xff;
                                if (action == 1) {
                                    if (index < this.tableD.length) {
                                        ControlHub.CanbusKeys.sendKey(this.tableD[index][1], 0);
                                    }
                                } else if (action == 0) {
                                    if (this.pressedIndex < this.tableD.length && this.pressedIndex != 255) {
                                        ControlHub.CanbusKeys.sendKey(this.tableD[this.pressedIndex][1], 1);
                                    }
                                    this.pressedIndex = 255;
                                }
                            } else if ((state & 0xff) == 1) {
                                int phoneState = AppState.BtState.phoneState;
                                if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                    ControlHub.CanbusKeys.sendKey(12, 0);
                                    ControlHub.CanbusKeys.sendKey(12, 1);
                                } else {
                                    ControlHub.CanbusKeys.sendKey(26, 0);
                                    ControlHub.CanbusKeys.sendKey(26, 1);
                                }
                            }
                            break;
                        }
                        // Other sources use a plain tableA lookup with no special codes.
                        default: {
                            while (index < this.tableA.length && this.lastCommand != this.tableA[index][0]) {
                                index++;
                            }
                            if (index < this.tableA.length && this.lastCommand != 0) {
                                this.pressedIndex = index;
                            }
                            int action = state & 0xff;
                            if (action == 1) {
                                if (index < this.tableA.length) {
                                    ControlHub.CanbusKeys.sendKey(this.tableA[index][1], 0);
                                }
                            } else if (action == 0) {
                                if (this.pressedIndex < this.tableA.length && this.pressedIndex != 255) {
                                    ControlHub.CanbusKeys.sendKey(this.tableA[this.pressedIndex][1], 1);
                                }
                                this.pressedIndex = 255;
                            }
                            break;
                        }
                    }
                }
                break;
            }

            // Second key frame type: byte +2 is the code, stored with bit 7 set (11 becomes 139),
            // and byte +3 is a count. For stepping codes the count repeats the press: 139 with
            // count 3 calls sendKey(30, 0) three times and then sendKey(30, 1) once, while count 0
            // sends only the release. This frame is also ignored until isReady().
            case 0x22: {
                if (CanBusState.isReady()) {
                    byte code = buf[offset + 2];
                    byte count = buf[offset + 3];
                    this.lastCommand = (code | 0x80) & 0xff;
                    int index = 0;
                    switch (CanBusState.lastSource) {
                        case 0x200E3:
                        case 0x600E3:
                        case 0x800E3:
                        case 0xB00E3:
                        case 0xE00E3:
                        case 0xF00E3:
                        case 0x1000E3:
                        case 0x1100E3:
                        case 0x1200E3:
                        case 0x1400E3:
                        case 0x1600E3:
                        case 0x1700E3:
                        case 0x1800E3: {
                            while (index < this.tableB.length && this.lastCommand != this.tableB[index][0]) {
                                index++;
                            }
                            if (index < this.tableB.length && this.lastCommand != 0) {
                                this.pressedIndex = index;
                            }
                            // The switch cases decide the key for their codes, in place of the
                            // table value. The table scan above still updates pressedIndex for
                            // them.
                            switch (this.lastCommand) {
                                case 139:
                                    for (int i = 0; i < (count & 0xff); i++) {
                                        ControlHub.CanbusKeys.sendKey(30, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(30, 1);
                                    break;
                                case 140:
                                    for (int i = 0; i < (count & 0xff); i++) {
                                        ControlHub.CanbusKeys.sendKey(31, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(31, 1);
                                    break;
                                case 142:
                                    for (int i = 0; i < (count & 0xff); i++) {
                                        ControlHub.CanbusKeys.sendKey(8, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(8, 1);
                                    break;
                                case 143:
                                    for (int i = 0; i < (count & 0xff); i++) {
                                        ControlHub.CanbusKeys.sendKey(7, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(7, 1);
                                    break;
                                // Codes 154 to 159 act only on a count of exactly 1 and choose
                                // their key by DataState.currentAppId, with app ids 1 and 2 taking
                                // the second key. For 154 that second key is 40 instead of 16.
                                case 154:
                                    if ((count & 0xff) == 1) {
                                        int appId = DataState.currentAppId;
                                        if (appId != 1 && appId != 2) {
                                            ControlHub.CanbusKeys.sendKey(16, 0);
                                            ControlHub.CanbusKeys.sendKey(16, 1);
                                        } else {
                                            ControlHub.CanbusKeys.sendKey(40, 0);
                                            ControlHub.CanbusKeys.sendKey(40, 1);
                                        }
                                    }
                                    break;
                                case 155:
                                    if ((count & 0xff) == 1) {
                                        int appId = DataState.currentAppId;
                                        if (appId != 1 && appId != 2) {
                                            ControlHub.CanbusKeys.sendKey(64, 0);
                                            ControlHub.CanbusKeys.sendKey(64, 1);
                                        } else {
                                            ControlHub.CanbusKeys.sendKey(41, 0);
                                            ControlHub.CanbusKeys.sendKey(41, 1);
                                        }
                                    }
                                    break;
                                case 156:
                                    if ((count & 0xff) == 1) {
                                        int appId = DataState.currentAppId;
                                        if (appId != 1 && appId != 2) {
                                            ControlHub.CanbusKeys.sendKey(65, 0);
                                            ControlHub.CanbusKeys.sendKey(65, 1);
                                        } else {
                                            ControlHub.CanbusKeys.sendKey(42, 0);
                                            ControlHub.CanbusKeys.sendKey(42, 1);
                                        }
                                    }
                                    break;
                                case 157:
                                    if ((count & 0xff) == 1) {
                                        int appId = DataState.currentAppId;
                                        if (appId != 1 && appId != 2) {
                                            ControlHub.CanbusKeys.sendKey(66, 0);
                                            ControlHub.CanbusKeys.sendKey(66, 1);
                                        } else {
                                            ControlHub.CanbusKeys.sendKey(43, 0);
                                            ControlHub.CanbusKeys.sendKey(43, 1);
                                        }
                                    }
                                    break;
                                case 158:
                                    if ((count & 0xff) == 1) {
                                        int appId = DataState.currentAppId;
                                        if (appId != 1 && appId != 2) {
                                            ControlHub.CanbusKeys.sendKey(28, 0);
                                            ControlHub.CanbusKeys.sendKey(28, 1);
                                        } else {
                                            ControlHub.CanbusKeys.sendKey(44, 0);
                                            ControlHub.CanbusKeys.sendKey(44, 1);
                                        }
                                    }
                                    break;
                                case 159:
                                    if ((count & 0xff) == 1) {
                                        int appId = DataState.currentAppId;
                                        if (appId != 1 && appId != 2) {
                                            ControlHub.CanbusKeys.sendKey(27, 0);
                                            ControlHub.CanbusKeys.sendKey(27, 1);
                                        } else {
                                            ControlHub.CanbusKeys.sendKey(45, 0);
                                            ControlHub.CanbusKeys.sendKey(45, 1);
                                        }
                                    }
                                    break;
                                // Table fallback: only a count of 1 presses, and a count of 0
                                // releases through pressedIndex. Counts above 1 send nothing,
                                // unlike the tableC and tableA fallbacks, which press for any
                                // nonzero count.
                                default: {
                                    int action = count & 0xff;
                                    if (action == 1) {
                                        if (index < this.tableB.length) {
                                            ControlHub.CanbusKeys.sendKey(this.tableB[index][1], 0);
                                        }
                                    } else if (action == 0 && this.pressedIndex < this.tableB.length) {
                                        ControlHub.CanbusKeys.sendKey(this.tableB[this.pressedIndex][1], 1);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        // These three sources use tableC. Code 133 with count 1 turns the back-car
                        // view on while DataState.parkFlag is 0 and off otherwise. The other
                        // special codes match the tableB group.
                        case 0x500E3:
                        case 0x900E3:
                        case 0xA00E3: {
                            while (index < this.tableC.length && this.lastCommand != this.tableC[index][0]) {
                                index++;
                            }
                            if (index < this.tableC.length && this.lastCommand != 0) {
                                this.pressedIndex = index;
                            }
                            switch (this.lastCommand) {
                                case 133:
                                    if ((count & 0xff) == 1) {
                                        if (DataState.parkFlag == 0) {
                                            CanbusFactory.setArmBackCar(1);
                                        } else {
                                            CanbusFactory.setArmBackCar(0);
                                        }
                                    }
                                    break;
                                case 139:
                                    for (int i = 0; i < (count & 0xff); i++) {
                                        ControlHub.CanbusKeys.sendKey(30, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(30, 1);
                                    break;
                                case 140:
                                    for (int i = 0; i < (count & 0xff); i++) {
                                        ControlHub.CanbusKeys.sendKey(31, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(31, 1);
                                    break;
                                case 142:
                                    for (int i = 0; i < (count & 0xff); i++) {
                                        ControlHub.CanbusKeys.sendKey(8, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(8, 1);
                                    break;
                                case 143:
                                    for (int i = 0; i < (count & 0xff); i++) {
                                        ControlHub.CanbusKeys.sendKey(7, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(7, 1);
                                    break;
                                case 154:
                                    if ((count & 0xff) == 1) {
                                        int appId = DataState.currentAppId;
                                        if (appId != 1 && appId != 2) {
                                            ControlHub.CanbusKeys.sendKey(16, 0);
                                            ControlHub.CanbusKeys.sendKey(16, 1);
                                        } else {
                                            ControlHub.CanbusKeys.sendKey(40, 0);
                                            ControlHub.CanbusKeys.sendKey(40, 1);
                                        }
                                    }
                                    break;
                                case 155:
                                    if ((count & 0xff) == 1) {
                                        int appId = DataState.currentAppId;
                                        if (appId != 1 && appId != 2) {
                                            ControlHub.CanbusKeys.sendKey(64, 0);
                                            ControlHub.CanbusKeys.sendKey(64, 1);
                                        } else {
                                            ControlHub.CanbusKeys.sendKey(41, 0);
                                            ControlHub.CanbusKeys.sendKey(41, 1);
                                        }
                                    }
                                    break;
                                case 156:
                                    if ((count & 0xff) == 1) {
                                        int appId = DataState.currentAppId;
                                        if (appId != 1 && appId != 2) {
                                            ControlHub.CanbusKeys.sendKey(65, 0);
                                            ControlHub.CanbusKeys.sendKey(65, 1);
                                        } else {
                                            ControlHub.CanbusKeys.sendKey(42, 0);
                                            ControlHub.CanbusKeys.sendKey(42, 1);
                                        }
                                    }
                                    break;
                                case 157:
                                    if ((count & 0xff) == 1) {
                                        int appId = DataState.currentAppId;
                                        if (appId != 1 && appId != 2) {
                                            ControlHub.CanbusKeys.sendKey(66, 0);
                                            ControlHub.CanbusKeys.sendKey(66, 1);
                                        } else {
                                            ControlHub.CanbusKeys.sendKey(43, 0);
                                            ControlHub.CanbusKeys.sendKey(43, 1);
                                        }
                                    }
                                    break;
                                case 158:
                                    if ((count & 0xff) == 1) {
                                        int appId = DataState.currentAppId;
                                        if (appId != 1 && appId != 2) {
                                            ControlHub.CanbusKeys.sendKey(28, 0);
                                            ControlHub.CanbusKeys.sendKey(28, 1);
                                        } else {
                                            ControlHub.CanbusKeys.sendKey(44, 0);
                                            ControlHub.CanbusKeys.sendKey(44, 1);
                                        }
                                    }
                                    break;
                                case 159:
                                    if ((count & 0xff) == 1) {
                                        int appId = DataState.currentAppId;
                                        if (appId != 1 && appId != 2) {
                                            ControlHub.CanbusKeys.sendKey(27, 0);
                                            ControlHub.CanbusKeys.sendKey(27, 1);
                                        } else {
                                            ControlHub.CanbusKeys.sendKey(45, 0);
                                            ControlHub.CanbusKeys.sendKey(45, 1);
                                        }
                                    }
                                    break;
                                // Any nonzero count presses the row's key, and a count of 0
                                // releases the key at pressedIndex.
                                default:
                                    if ((count & 0xff) != 0) {
                                        if (index < this.tableC.length) {
                                            ControlHub.CanbusKeys.sendKey(this.tableC[index][1], 0);
                                        }
                                    } else if (this.pressedIndex < this.tableC.length) {
                                        ControlHub.CanbusKeys.sendKey(this.tableC[this.pressedIndex][1], 1);
                                    }
                                    break;
                            }
                            break;
                        }
                        // The remaining sources use tableA. Codes 161 and 162 step keys 7 and 8,
                        // and codes 195 and 196 step keys 67 and 68, by the count, even though
                        // their tableA rows hold other key values.
                        default: {
                            while (index < this.tableA.length && this.lastCommand != this.tableA[index][0]) {
                                index++;
                            }
                            if (index < this.tableA.length && this.lastCommand != 0) {
                                this.pressedIndex = index;
                            }
                            switch (this.lastCommand) {
                                case 161:
                                    for (int i = 0; i < (count & 0xff); i++) {
                                        ControlHub.CanbusKeys.sendKey(7, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(7, 1);
                                    break;
                                case 162:
                                    for (int i = 0; i < (count & 0xff); i++) {
                                        ControlHub.CanbusKeys.sendKey(8, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(8, 1);
                                    break;
                                case 195:
                                    for (int i = 0; i < (count & 0xff); i++) {
                                        ControlHub.CanbusKeys.sendKey(67, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(67, 1);
                                    break;
                                case 196:
                                    for (int i = 0; i < (count & 0xff); i++) {
                                        ControlHub.CanbusKeys.sendKey(68, 0);
                                    }
                                    ControlHub.CanbusKeys.sendKey(68, 1);
                                    break;
                                default:
                                    if ((count & 0xff) != 0) {
                                        if (index < this.tableA.length) {
                                            ControlHub.CanbusKeys.sendKey(this.tableA[index][1], 0);
                                        }
                                    } else if (this.pressedIndex < this.tableA.length) {
                                        ControlHub.CanbusKeys.sendKey(this.tableA[this.pressedIndex][1], 1);
                                    }
                                    break;
                            }
                            break;
                        }
                    }
                }
                break;
            }

            // Climate frame: byte +2 holds flags, +3 windMode, +4 fanLevel, +5 leftTemp, +6
            // rightTemp and +7 lowByte. Bits 7, 6, 5 and 4 of the flag byte go to parameters 10,
            // 11, 12 and 38. Parameter 13 takes bit 4 for sources 0xC00E3, 0xD00E3 and 0x1300E3,
            // and bit 3 for all others.
            case 0x23: {
                int flags = buf[offset + 2] & 0xff;
                int windMode = buf[offset + 3] & 0xff;
                int fanLevel = buf[offset + 4] & 0xff;
                int leftTemp = buf[offset + 5] & 0xff;
                int rightTemp = buf[offset + 6] & 0xff;
                int lowByte = buf[offset + 7] & 0xff;
                CanbusFactory.sendParam(10, flags >> 7 & 1);
                CanbusFactory.sendParam(11, flags >> 6 & 1);
                CanbusFactory.sendParam(12, flags >> 5 & 1);
                int bit4 = flags >> 4 & 1;
                CanbusFactory.sendParam(38, bit4);
                switch (CanBusState.lastSource) {
                    case 0xC00E3:
                    case 0xD00E3:
                    case 0x1300E3:
                        CanbusFactory.sendParam(13, bit4);
                        break;
                    default:
                        CanbusFactory.sendParam(13, flags >> 3 & 1);
                        break;
                }
                // Five sources read bits 3 to 0 into parameters 16, 15, 53 and 63. Every other
                // source reads bits 2 to 0 into 62, 16 and 15 and also spreads the four nibbles of
                // bytes +8 and +9 over parameters 29 to 32.
                switch (CanBusState.lastSource) {
                    case 0xD00E3:
                    case 0x1300E3:
                    case 0x300E3:
                    case 0x700E3:
                    case 0xC00E3:
                        CanbusFactory.sendParam(16, flags >> 3 & 1);
                        CanbusFactory.sendParam(15, flags >> 2 & 1);
                        CanbusFactory.sendParam(53, flags >> 1 & 1);
                        CanbusFactory.sendParam(63, flags & 1);
                        break;
                    default:
                        CanbusFactory.sendParam(62, flags >> 2 & 1);
                        CanbusFactory.sendParam(16, flags >> 1 & 1);
                        CanbusFactory.sendParam(15, flags >> 0 & 1);
                        CanbusFactory.sendParam(29, buf[offset + 8] >> 4 & 0x0F);
                        CanbusFactory.sendParam(30, buf[offset + 8] >> 0 & 0x0F);
                        CanbusFactory.sendParam(31, buf[offset + 9] >> 4 & 0x0F);
                        CanbusFactory.sendParam(32, buf[offset + 9] >> 0 & 0x0F);
                        break;
                }
                switch (CanBusState.lastSource) {
                    case 0x200E3:
                    case 0x500E3:
                    case 0x800E3:
                    case 0x900E3:
                    case 0x600E3:
                    case 0xA00E3:
                    case 0xB00E3:
                    case 0xE00E3:
                    case 0xF00E3:
                    case 0x1000E3:
                    case 0x1100E3:
                    case 0x1200E3:
                    case 0x1400E3:
                    case 0x1600E3:
                    case 0x1700E3:
                    case 0x1800E3: {
                        int faceFlag;
                        int footFlag;
                        int windowFlag;
                        // Low nibble of windMode: 0 sets face only, 1 face and foot, 2 foot, 3
                        // foot and window, 4 window, and anything else clears all three. Example:
                        // 0x13 has low nibble 3 and sends 0, 1 and 1 to parameters 19, 20 and 18.
                        switch (windMode & 0x0F) {
                            case 0x00:
                                faceFlag = 1;
                                footFlag = 0;
                                windowFlag = 0;
                                break;

                            case 0x01:
                                faceFlag = 1;
                                footFlag = 1;
                                windowFlag = 0;
                                break;

                            case 0x02:
                                faceFlag = 0;
                                footFlag = 1;
                                windowFlag = 0;
                                break;

                            case 0x03:
                                faceFlag = 0;
                                footFlag = 1;
                                windowFlag = 1;
                                break;
                            case 0x04:
                                faceFlag = 0;
                                footFlag = 0;
                                windowFlag = 1;
                                break;
                            default:
                                faceFlag = 0;
                                footFlag = 0;
                                windowFlag = 0;
                                break;
                        }

                        CanbusFactory.sendParam(19, faceFlag);
                        CanbusFactory.sendParam(20, footFlag);
                        CanbusFactory.sendParam(18, windowFlag);
                        break;
                    }
                    default:
                        // Other sources use the full byte with values 1 to 7. Any other value
                        // sends nothing, so parameters 18 to 20 keep their last values.
                        switch (windMode) {
                            case 1: {
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(20, 0);
                                CanbusFactory.sendParam(18, 0);
                                break;
                            }
                            case 2: {
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(20, 1);
                                CanbusFactory.sendParam(18, 0);
                                break;
                            }
                            case 3: {
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 1);
                                CanbusFactory.sendParam(18, 0);
                                break;
                            }
                            case 4: {
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 1);
                                CanbusFactory.sendParam(18, 1);
                                break;
                            }
                            case 5: {
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(20, 0);
                                CanbusFactory.sendParam(18, 1);
                                break;
                            }
                            case 6: {
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(20, 0);
                                CanbusFactory.sendParam(18, 1);
                                break;
                            }
                            case 7: {
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(20, 1);
                                CanbusFactory.sendParam(18, 1);
                                break;
                            }
                        }
                        break;
                }

                // Only the low nibble of fanLevel is sent, so 0x25 gives 5.
                CanbusFactory.sendParam(21, fanLevel & 0x0F);

                // Temperature coding depends on the source. For these four sources, leftTemp 0
                // becomes -2, 255 becomes -3, 1 to 15 pass through, and anything else becomes -1.
                // Parameter 107 gets rightTemp and lowByte as one big-endian 16-bit value; for
                // example, 0x01, 0x90 gives 400.
                switch (CanBusState.lastSource) {
                    case 0x300E3:
                    case 0xC00E3:
                    case 0xD00E3:
                    case 0x1300E3:
                        if (leftTemp == 0) {
                            CanbusFactory.sendParam(27, -2);
                        } else if (leftTemp == 255) {
                            CanbusFactory.sendParam(27, -3);
                        } else if (leftTemp > 0 & leftTemp <= 15) {
                            CanbusFactory.sendParam(27, leftTemp);
                        } else {
                            CanbusFactory.sendParam(27, -1);
                        }
                        CanbusFactory.sendParam(107, (rightTemp << 8 | lowByte) & 0xffff);
                        CanbusFactory.sendParam(64, buf[offset + 8] & 255);
                        break;
                    // Source 0x700E3 passes leftTemp through only in the range 1 to 9 and
                    // otherwise sends -1. Parameters 107 and 64 are filled as above.
                    case 0x700E3:
                        if (leftTemp >= 1 & leftTemp <= 9) {
                            CanbusFactory.sendParam(27, leftTemp);
                        } else {
                            CanbusFactory.sendParam(27, -1);
                        }
                        CanbusFactory.sendParam(107, (rightTemp << 8 | lowByte) & 0xffff);
                        CanbusFactory.sendParam(64, buf[offset + 8] & 255);
                        break;
                    default:
                        // A boolean system property swaps which payload byte feeds parameters 27
                        // and 28. Each side then maps 0xFF to -3, 0xFE to -1 and 0 to -2, and
                        // passes any other value through.
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            leftTemp = buf[offset + 6] & 0xFF;
                            rightTemp = buf[offset + 5] & 0xFF;
                        }
                        switch (leftTemp) {
                            case 0xFF:
                                CanbusFactory.sendParam(27, -3);
                                break;
                            case 0xFE:
                                CanbusFactory.sendParam(27, -1);
                                break;
                            case 0x00:
                                CanbusFactory.sendParam(27, -2);
                                break;
                            default:
                                CanbusFactory.sendParam(27, leftTemp);
                                break;
                        }

                        switch (rightTemp) {
                            case 0xFF:
                                CanbusFactory.sendParam(28, -3);
                                break;
                            case 0xFE:
                                CanbusFactory.sendParam(28, -1);
                                break;
                            case 0x00:
                                CanbusFactory.sendParam(28, -2);
                                break;
                            default:
                                CanbusFactory.sendParam(28, rightTemp);
                                break;
                        }
                        break;
                }
                break;
            }

            // Four payload bytes are converted and handed to AirControl, but only once
            // CanBusState.isReady(). Bytes +2 and +5 go through encodeDryMode, and +3 and +4
            // through encodeAirflow. Frame 0x27 feeds the same setters through encodeAirflow for
            // all four bytes and without the ready check.
            case 0x24: {
                if (CanBusState.isReady()) {
                    AirControl.setPowerState(ControlHub.CommandPackets.encodeDryMode(buf[offset + 2] & 255));
                    AirControl.setFanSpeedState(ControlHub.CommandPackets.encodeAirflow(buf[offset + 3] & 255));
                    AirControl.setFanSpeedAlt(ControlHub.CommandPackets.encodeAirflow(buf[offset + 4] & 255));
                    AirControl.setTempState(ControlHub.CommandPackets.encodeDryMode(buf[offset + 5] & 255));
                }
                break;
            }

            // All four bytes zero calls setAuxOff(0). A nonzero set that differs from the last
            // stored set while DataState.parkFlag is 0 calls setAuxOff(1), sets countdownK to 4
            // and cancels the shared countdownTask; an unchanged set calls neither. The stored set
            // is updated only after this comparison, so moving the assignments above it would hide
            // every change.
            case 0x25: {
                int b0 = buf[offset + 2] & 255;
                int b1 = buf[offset + 3] & 255;
                int b2 = buf[offset + 4] & 255;
                int b3 = buf[offset + 5] & 255;
                if (b0 == 0 &&
                        b1 == 0 &&
                        b2 == 0 &&
                        b3 == 0) {
                    AirControl.setAuxOff(0);
                } else if ((ControlHub.CommandPackets.stateA != b0 ||
                        ControlHub.CommandPackets.stateB != b1 ||
                        ControlHub.CommandPackets.stateC != b2 ||
                        ControlHub.CommandPackets.stateD != b3) && DataState.parkFlag == 0) {
                    AirControl.setAuxOff(1);
                    ControlHub.CommandPackets.countdownK = 4;
                    ControlHub.CanbusKeys.cancelRunnable(ControlHub.CommandPackets.countdownTask);
                }
                ControlHub.CommandPackets.stateA = b0;
                ControlHub.CommandPackets.stateB = b1;
                ControlHub.CommandPackets.stateC = b2;
                ControlHub.CommandPackets.stateD = b3;
                AirControl.setAuxLevel1(ControlHub.CommandPackets.encodeDryMode(buf[offset + 2] & 255));
                AirControl.setAuxLevel2(ControlHub.CommandPackets.encodeAirflow(buf[offset + 3] & 255));
                AirControl.setAuxLevel3(ControlHub.CommandPackets.encodeAirflow(buf[offset + 4] & 255));
                AirControl.setAuxLevel4(ControlHub.CommandPackets.encodeDryMode(buf[offset + 5] & 255));
                break;
            }

            // Each byte feeds two setters with the same encodeDryMode value: +2 the first pair, +3
            // the second, +4 the third and +5 the fourth.
            case 0x26: {
                AirControl.setSeatOne(ControlHub.CommandPackets.encodeDryMode(buf[offset + 2] & 255));
                AirControl.setSeatOneAlt(ControlHub.CommandPackets.encodeDryMode(buf[offset + 2] & 255));
                AirControl.setSeatTwo(ControlHub.CommandPackets.encodeDryMode(buf[offset + 3] & 255));
                AirControl.setSeatTwoAlt(ControlHub.CommandPackets.encodeDryMode(buf[offset + 3] & 255));
                AirControl.setSeatThree(ControlHub.CommandPackets.encodeDryMode(buf[offset + 4] & 255));
                AirControl.setSeatThreeAlt(ControlHub.CommandPackets.encodeDryMode(buf[offset + 4] & 255));
                AirControl.setSeatFour(ControlHub.CommandPackets.encodeDryMode(buf[offset + 5] & 255));
                AirControl.setSeatFourAlt(ControlHub.CommandPackets.encodeDryMode(buf[offset + 5] & 255));
                break;
            }

            case 0x27: {
                AirControl.setPowerState(ControlHub.CommandPackets.encodeAirflow(buf[offset + 2] & 255));
                AirControl.setFanSpeedState(ControlHub.CommandPackets.encodeAirflow(buf[offset + 3] & 255));
                AirControl.setFanSpeedAlt(ControlHub.CommandPackets.encodeAirflow(buf[offset + 4] & 255));
                AirControl.setTempState(ControlHub.CommandPackets.encodeAirflow(buf[offset + 5] & 255));
                break;
            }

            // Same bit layout as 0x41 sub-frame 5, including the reverseFlag swap of bits 7 and 6.
            case 0x28: {
                int type = buf[offset + 2] & 0xff;
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, type >> 7 & 1);
                    CanbusFactory.sendParam(1, type >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(2, type >> 6 & 1);
                    CanbusFactory.sendParam(1, type >> 7 & 1);
                }
                CanbusFactory.sendParam(4, type >> 5 & 1);
                CanbusFactory.sendParam(3, type >> 4 & 1);
                CanbusFactory.sendParam(0, type >> 2 & 1);
                CanbusFactory.sendParam(5, type >> 3 & 1);
                break;
            }

            // Second steering frame, converted with the constants 7744 and 5845 and skipped once
            // suppressed is set.
            case 0x29: {
                if (this.suppressed) {
                    break;
                }
                CanbusFactory.sendSteerAngleScaled(buf[offset + 3],
                        buf[offset + 2],
                        7744,
                        false,
                        5845);
                break;
            }

            // Handled for fourteen sources, the main group without 0x800E3 and 0x900E3. Bit 7 is a
            // sign and the low seven bits a magnitude, each unit adding or removing 10 from a base
            // of 1000. So 0x05 gives 1050, 0x85 gives 950, and 0x00 or 0xFF give 0.
            case 0x36: {
                if (CanBusState.isReady()) {
                    int source = CanBusState.lastSource;
                    if (source == 0x200E3 || source == 0x600E3 || source == 0x500E3 || source == 0xA00E3
                            || source == 0xB00E3 || source == 0xE00E3 || source == 0xF00E3
                            || source == 0x1000E3 || source == 0x1100E3 || source == 0x1200E3
                            || source == 0x1400E3 || source == 0x1600E3 || source == 0x1700E3
                            || source == 0x1800E3) {
                        int b0 = buf[offset + 2] & 0xff;
                        if ((b0 == 0) || (b0 == 0xff)) {
                            AirControl.setTemperature(0);
                        } else if ((b0 & 128) != 0) {
                            AirControl.setTemperature(1000 - (b0 & 127) * 10);
                        } else {
                            AirControl.setTemperature(b0 * 10 + 1000);
                        }
                    }
                }
                break;
            }

            // Byte +2 is a group and +3 an item, and the pair picks one of parameters 117 to 138
            // for the value at +4. Unknown pairs are ignored. Group 4 item 1 writes parameter 117,
            // which setFlagValue also publishes.
            case 0x37: {
                byte group = buf[offset + 2];
                byte item = buf[offset + 3];
                int value = buf[offset + 4] & 0xff;
                if (group == 1) {
                    if (item == 1) {
                        CanbusFactory.sendParam(118, value);
                    } else if (item == 2) {
                        CanbusFactory.sendParam(119, value);
                    } else if (item == 3) {
                        CanbusFactory.sendParam(120, value);
                    }
                } else if (group == 2) {
                    if (item == 1) {
                        CanbusFactory.sendParam(121, value);
                    } else if (item == 2) {
                        CanbusFactory.sendParam(122, value);
                    } else if (item == 3) {
                        CanbusFactory.sendParam(123, value);
                    } else if (item == 4) {
                        CanbusFactory.sendParam(124, value);
                    }
                } else if (group == 3) {
                    if (item == 1) {
                        CanbusFactory.sendParam(125, value);
                    } else if (item == 2) {
                        CanbusFactory.sendParam(126, value);
                    }
                } else if (group == 4) {
                    if (item == 1) {
                        CanbusFactory.sendParam(117, value);
                    } else if (item == 2) {
                        CanbusFactory.sendParam(136, value);
                    } else if (item == 3) {
                        CanbusFactory.sendParam(137, value);
                    } else if (item == 4) {
                        CanbusFactory.sendParam(138, value);
                    }
                } else if (group == 5) {
                    if (item == 1) {
                        CanbusFactory.sendParam(128, value);
                    } else if (item == 2) {
                        CanbusFactory.sendParam(129, value);
                    }
                }
                break;
            }

            // The top three bits of byte +2 go to parameters 114, 115 and 116.
            case 0x38: {
                int b0 = buf[offset + 2] & 255;
                CanbusFactory.sendParam(114, b0 >> 7 & 0x01);
                CanbusFactory.sendParam(115, b0 >> 6 & 0x01);
                CanbusFactory.sendParam(116, b0 >> 5 & 0x01);
                break;
            }

            // Bytes +2 to +4 form a big-endian 24-bit value for parameter 103, and bytes +6/+7 and
            // +8/+9 form big-endian 16-bit values for 111 and 112. Byte +10 is split into nibbles
            // for 104 and 105, and byte +11 goes to 106.
            case 0x39: {
                int b0 = ((buf[offset + 2] & 255) << 16) | ((buf[offset + 3] & 255) << 8) | (buf[offset + 4] & 255);
                int b1 = buf[offset + 5] & 0xff;
                int b2 = buf[offset + 6] & 0xff;
                int b3 = buf[offset + 7] & 0xff;
                int x = buf[offset + 8] & 0xff;
                int y = buf[offset + 9] & 0xff;
                int z = buf[offset + 10] & 0xff;
                CanbusFactory.sendParam(103, b0);
                CanbusFactory.sendParam(113, b1);
                CanbusFactory.sendParam(111, ((b2 & 255) << 8) | b3);
                CanbusFactory.sendParam(112, ((x & 255) << 8) | y);
                CanbusFactory.sendParam(104, z >> 4 & 0x0f);
                CanbusFactory.sendParam(105, z & 0x0f);
                CanbusFactory.sendParam(106, buf[offset + 11] & 0xff);
                // In lock states 0x0c and 0x15, the low nibble of byte +10 also routes byte +12: 2
                // sends it to parameter 130 and 3 to parameter 131. Example: byte +10 of 0x32
                // sends 3 and 2 to 104 and 105, and byte +12 to 130.
                if (CanBusState.lockState == 0x0c || CanBusState.lockState == 0x15) {
                    if ((buf[offset + 10] & 0x0f) == 2) {
                        CanbusFactory.sendParam(130, buf[offset + 12] & 0xff);
                    } else if ((buf[offset + 10] & 0x0f) == 3) {
                        CanbusFactory.sendParam(131, buf[offset + 12] & 0xff);
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Undoes onInit for whatever lock state was active, removing every task and listener onInit
     * can add whether or not this state added it. Posting refreshTask after its listener is
     * removed queues one more sendStatus run.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.sendTimeTask);
        CanbusFactory.removeFromQueueJ(this.sendStatusTask);
        ClockEvents.listeners.removeListener(this.refreshTask);
        ControlHub.CanbusKeys.postRunnable(this.refreshTask);
        ChannelTable.notifier.removeListener(this.textTask);
        AppState.BtNotifiers.numberNotifier.removeListener(this.modeTask);
        AppState.BtNotifiers.phoneStateNotifier.removeListener(this.modeTask);
        this.valueHolder.release();
        CanbusFactory.removeFromQueueJ(this.sendModeTask);
        CanbusFactory.removeFromQueueH(this.fourCameraTask);
    }

    /**
     * Answers reads for ids 0 to 145 with the current CanBusState.slotValues entry; other ids get
     * no reply.
     */
    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int id, int mask) {
        if (id >= 0 && id < 146) {
            AudioControl.ModuleCallbackList.sendInts(request, id, CanBusState.slotValues[id]);
        }
    }

    /**
     * Returns no data for any query.
     */
    @Override
    public CanbusMessages.ModuleData queryState(int type, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Starts at -1 so that the first modeTask run counts as a change, since the modes it computes
     * are 0, 1 or 2.
     */
    public int lastMode = -1;
    /**
     * Whether the phone state at the last label send was 3, 4 or 5; modeTask compares it to detect
     * a move into or out of that group.
     */
    public boolean modeFlag = false;
    /**
     * Last phone number sent; a null number is stored as an empty string.
     */
    public String lastLabel = "";
    /**
     * Registered in lock state 0x0d. Maps the phone state to mode 2 (states 1, 2 and 6), 1 (states
     * 3, 4 and 5) or 0, and calls sendLabel when the mode or the number has changed.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {

            boolean incoming = AppState.BtState.phoneState == 5 || AppState.BtState.phoneState == 3 || AppState.BtState.phoneState == 4 ? true : false;
            int newMode = 0;
            switch (AppState.BtState.phoneState) {

                case 2:
                case 1:
                case 6:
                    newMode = 2;
                    break;

                case 5:
                case 4:
                case 3:
                    newMode = 1;
                    break;
            }

            boolean updated = false;
            if (CanSettingsSender.this.lastMode != newMode) {
                CanSettingsSender.this.lastMode = newMode;
                updated = true;
            }
            // A changed non-null number marks an update. A null number is stored as "" without
            // forcing a send.
            if (CanSettingsSender.this.lastLabel.equals(AppState.BtState.phoneNumber) == false) {
                CanSettingsSender.this.lastLabel = AppState.BtState.phoneNumber;
                if (CanSettingsSender.this.lastLabel == null) {
                    CanSettingsSender.this.lastLabel = "";
                } else {
                    updated = true;
                }
            }

            if (updated) {
                CanSettingsSender.this.sendLabel(CanSettingsSender.this.lastMode, CanSettingsSender.this.lastLabel);
                // When the phone state moves into or out of the 3, 4, 5 group, lastMode is set to
                // 0 after the send, so the next run sees a mode change and sends the label again.
                // Example: a change from phone state 0 to 4 sends mode 1 now and mode 1 again on
                // the next run.
                if (CanSettingsSender.this.modeFlag != incoming) {
                    CanSettingsSender.this.modeFlag = incoming;

                    CanSettingsSender.this.lastMode = 0;
                }
            }
        }
    };

    /**
     * Attached to clock events in lock state 0x0d and posted once more in onRelease.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanSettingsSender.this.sendStatus();
        }
    };
    /**
     * In state 0x0d it runs on channel-table changes. App id 8 sends DataState.displayText and any
     * other app a single space, both through sendText with header 112.
     */
    public Runnable textTask = new Runnable() {
        @Override
        public void run() {
            if (DataState.currentAppId == 8) {
                CanSettingsSender.this.sendText((byte) 112, DataState.displayText);
            } else {
                CanSettingsSender.this.sendText((byte) 112, " ");
            }
        }
    };
    /**
     * Queued in lock states 0x06, 0x08, 0x0b and 0x10. Builds an E3 75 frame whose byte 3 codes
     * the current app only while DataState.accOn is 1 and ignitionState is 0, and is 0 otherwise.
     * Byte 10 is 1 or 2 from the EqState check.
     */
    public Runnable sendStatusTask = new Runnable() {
        @Override
        public void run() {
            int val = 0;
            int[] frame = new int[]{227, 117, 8, 0, 0, 0, 0, 0, 0, 0, 0};
            if (DataState.accOn == 1 && DataState.ignitionState == 0) {
                switch (DataState.currentAppId) {
                    case 0:
                        frame[3] = 0;
                        break;
                    default:
                        switch (DataState.currentAppId) {
                            case 1:
                                frame[3] = 1;
                                // Time modes 0x10000 to 0x10002 send timeValue divided by 10 with
                                // sub-code 1, and other modes send the raw value with sub-code 3,
                                // high byte first in both cases. Example: 1234 in mode 0x10000
                                // sends 0 and 123.
                                switch (TimeState.modeCode - 0x10000) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        frame[4] = 1;
                                        val = TimeState.timeValue;
                                        frame[5] = (val / 10 >> 8) & 255;
                                        frame[6] = (val / 10) & 255;
                                        frame[7] = TimeState.timeExtra;
                                        break;

                                    default:
                                        frame[4] = 3;
                                        val = TimeState.timeValue;
                                        frame[5] = (val >> 8) & 255;
                                        frame[6] = val & 255;
                                        frame[7] = TimeState.timeExtra;
                                        break;
                                }
                                break;
                            default:
                                break;

                            case 2:
                                frame[3] = 6;
                                break;
                            // App ids 3, 8 and 10 share code 4. Ids not listed, including 4, 6 and
                            // 7, leave byte 3 at 0.
                            case 3:
                                frame[3] = 4;
                                break;
                            case 5:
                                frame[3] = 5;
                                break;
                            case 8:
                            case 10:
                                frame[3] = 4;
                                break;
                            case 9:
                                frame[3] = 3;
                                break;
                        }

                }
            } else {
                frame[3] = 0;
            }

            // frame[10] is 1 only when loopIndex is not 1 and filteredValue is nonzero.
            if (EqState.loopIndex != 0x01 && EqState.filteredValue != 0) {
                frame[10] = 1;
            } else {
                frame[10] = 2;
            }

            CanSender.SerialDeviceSetup.sendMcuData(frame);
        }
    };

    /**
     * Builds an E3 C0 packet of eight data bytes. fillStatusHeader writes the two header bytes for
     * the current app, the switch fills bytes 4 to 9, and the array is copied behind 0xE3 before
     * sending. Apps without a case send zeros after the header.
     */
    public final void sendStatus() {
        int[] data = new int[]{
            0xc0,
            0x08,
            0,
            0,
            0, 0, 0, 0, 0, 0,
        };

        this.fillStatusHeader(data);

        switch (DataState.currentAppId) {
            default:
                break;

            case 1:
                // time is declared in the scope of the whole switch block, so cases 4 and 8 below
                // reuse it.
                int time = TimeState.timeValue;
                int modeCode = TimeState.modeCode;
                int code;
                // Mode codes 0x10000, 0x10001 and 0x10002 map to 1, 2 and 0, raw modes 0 and 1 to
                // 17 and 18, and anything else to 0. Unlike in sendStatusTask, timeValue goes out
                // low byte first here.
                switch (modeCode) {
                    case 0x010000:
                        code = 1;
                        break;

                    case 0x010001:
                        code = 2;
                        break;
                    case 0x010002:
                        code = 0;
                        break;

                    case 0:
                        code = 17;
                        break;

                    case 1:
                        code = 18;
                        break;
                    default:
                        code = 0;
                        break;
                }
                data[4] = code;
                data[5] = time & 255;
                data[6] = (time >> 8) & 255;
                // The low byte of timeExtra is folded into the range 1 to 6, with 0 kept as 0: 7
                // gives 1 and 12 gives 6.
                time = TimeState.timeExtra & 255;
                time %= 6;
                if (time == 0 && (TimeState.timeExtra & 255) != 0) {
                    time = 6;
                }
                data[7] = time;
                data[8] = 0;
                data[9] = 0;
                break;

            case 4:
                // In time mode 1, totalSeconds is split into hours, minutes and seconds (3725
                // gives 1, 2, 5). Other modes send valueHigh and valueLow low byte first, then
                // minutes and seconds (125 gives 2, 5).
                switch (AlarmState.TimeState.timeMode) {
                    default:
                        data[4] = (AlarmState.TimeState.valueHigh >> 0 & 255);
                        data[5] = (AlarmState.TimeState.valueHigh >> 8 & 255);
                        data[6] = (AlarmState.TimeState.valueLow >> 0 & 255);
                        data[7] = (AlarmState.TimeState.valueLow >> 8 & 255);
                        time = AlarmState.TimeState.totalSeconds / 60;
                        data[8] = (time);
                        time = AlarmState.TimeState.totalSeconds % 60;
                        data[9] = (time);
                        break;

                    case 1:
                        data[4] = 0;
                        data[5] = (AlarmState.TimeState.valueLow >> 0 & 255);
                        data[6] = (AlarmState.TimeState.valueHigh >> 0 & 255);
                        time = AlarmState.TimeState.totalSeconds;
                        data[7] = (time / 3600);
                        data[8] = (time % 3600 / 60);
                        data[9] = (time % 60);
                        break;
                }
                break;

            // Presets go out low byte first and presetTime as minutes and seconds; for example,
            // 200 gives 3 and 20.
            case 8:
            case 9:
                data[4] = (DataState.presetA >> 0 & 255);
                data[5] = (DataState.presetA >> 8 & 255);
                data[6] = (DataState.presetB >> 0 & 255);
                data[7] = (DataState.presetB >> 8 & 255);
                time = (DataState.presetTime);
                data[8] = (time / 60);
                data[9] = (time % 60);
                break;
        }

        int[] framed = new int[]{
            0x00e3,
            data[0], data[1], data[2], data[3], data[4], data[5],
            data[6], data[7], data[8], data[9],
        };
        CanSender.SerialDeviceSetup.sendMcuData(framed);
    }

    /**
     * Writes the two header bytes at indexes 2 and 3 for the current app id, and unknown app ids
     * get 0, 0. In app 4, a time mode other than 1, 2 or 3 leaves them as passed in, which from
     * sendStatus is 0, 0.
     */
    public final void fillStatusHeader(int[] data) {
        if (data == null || data.length < 3) {
            return;
        }

        switch (DataState.currentAppId) {
            default:
                data[2] = 0;
                data[3] = 0;
                break;

            case 1:
                data[2] = 1;
                data[3] = 1;
                break;

            case 2:
                data[2] = 11;
                data[3] = 0;
                break;

            case 3:
                data[2] = 11;
                data[3] = 16;
                break;

            case 4:
                switch (AlarmState.TimeState.timeMode) {
                    default:
                        break;

                    case 1:
                        data[2] = 2;
                        data[3] = 16;
                        break;

                    case 2:
                        data[2] = 9;
                        data[3] = 16;
                        break;

                    case 3:
                        data[2] = 9;
                        data[3] = 16;
                        break;
                }
                break;

            case 5:
                data[2] = 7;
                data[3] = 48;
                break;

            case 7:
                data[2] = 6;
                data[3] = 18;
                break;

            case 6:
                data[2] = 3;
                data[3] = 48;
                break;

            case 8:
            case 9:
            case 10:
                data[2] = 8;
                data[3] = 255;
                break;
        }
    }

    /**
     * Sends 1 and then 0 for the same E3 A8 sub-id, 300 ms apart through sleepQuietly, so the
     * calling thread is held for that pause. onSwitchCommand calls this directly.
     */
    public final void sendPulse(int cmd) {
        CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                0x00E3, 0x00A8, 0x0002, cmd, 0x0001
        });
        AppContext.SystemController.sleepQuietly(300L);
        CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                0x00E3, 0x00A8, 0x0002, cmd, 0x0000
        });
    }

    /**
     * Packet E3 C6, written as the signed values -29 and -58, carrying the mode and a 1 before the
     * number. The characters are copied only in mode 1; in other modes their slots stay 0 but the
     * length byte still counts them. Each char is cut to its low byte. Example: mode 1 and "12"
     * give -29, -58, 4, 1, 1, 49, 50.
     */
    public final void sendLabel(
            final int mode,
            final String label
    ) {
        if (label == null) {
            return;
        }

        char[] chars = label.toCharArray();
        int[] buf = new int[5 + chars.length];
        buf[0] = -29;
        buf[1] = -58;
        buf[2] = (byte) (chars.length + 2);
        buf[3] = (byte) mode;
        buf[4] = 1;
        if (mode == 1) {
            for (int i = 0; i < label.length(); i++) {
                buf[5 + i] = (byte) chars[i];
            }
        }
        CanSender.SerialDeviceSetup.sendMcuData(buf);
    }

    // two bytes per character, low byte first
    public final void sendText(
            final byte hdr,
            final String label
    ) {
        // The bytes come from codePointAt at each string index. The packet is E3, hdr, the byte
        // count plus 1, a 16, then the bytes. Example: "A" with hdr 112 gives -29, 112, 3, 16, 65,
        // 0. Bytes of 128 and above land in the int array as negative values.
        if (label == null) {
            return;
        }

        byte[] chars = new byte[label.length() << 1];
        for (int i = 0; i < label.length(); i++) {
            int codePoint = label.codePointAt(i);
            chars[(i << 1) + 1] = (byte) ((codePoint >> 8) & 0xff);
            chars[i << 1] = (byte) (codePoint & 0xff);
        }

        int[] buf = new int[4 + chars.length];
        buf[0] = -29;
        buf[1] = hdr;
        buf[2] = (byte) (chars.length + 1);
        buf[3] = 16;
        for (int i = 0; i < chars.length; i++) {
            buf[4 + i] = (chars[i]);
        }
        CanSender.SerialDeviceSetup.sendMcuData(buf);
    }

    /**
     * Cache keyed by the simple class name. Slot 0 holds mode, which onInit reads and setFlagValue
     * writes. register and release are called in onInit and onRelease.
     */
    public AudioControl.PrefIntStringCache valueHolder
            = new AudioControl.PrefIntStringCache(this.getClass().getSimpleName(), 32);


    /**
     * Clamps the value to 0 or 1 (5 becomes 1, -3 becomes 0), stores it in the static mode and
     * publishes it as parameter 117. It writes the cache only when the stored value differs.
     */
    public final void setFlagValue(int u) {
        if (u < 0) {
            u = 0;
        } else if (u > 1) {
            u = 1;
        }
        mode = u;
        CanbusFactory.sendParam(117, u);

        if (this.valueHolder.loadInt(0, 0) != mode) {
            this.valueHolder.setCachedInt(0, mode);
        }
    }

    /**
     * Reads the local time on each run. States 0x0c, 0x15, 0x0d and 0x13 get year minus 2020,
     * month + 1 (Time counts months from 0), day, hour and minute, plus a flag that is 0 for
     * 24-hour format and 1 for 12-hour. Other lock states get a three-byte hour, minute, second
     * packet.
     */
    public Runnable sendTimeTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Hour, minute and second all fit in a byte, so these casts keep their values.
            byte hour = (byte) time.hour;
            byte min = (byte) time.minute;
            byte sec = (byte) time.second;
            switch (CanBusState.lockState) {
                default:
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00e3, 0x0076, 3, hour, min, sec
                    });
                    break;
                case 0x0c:
                case 0x15:
                case 0x0d:
                case 0x13:
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00E3, 0x0084,
                            0x0006,
                            time.year - 2020, time.month + 1, time.monthDay,
                            hour,
                            min,
                            DateFormat.is24HourFormat(App.getInstance()) ? 0x00 : 0x01
                    });
                    break;
            }
        }
    };

    /**
     * Queued for every lock state. States 0x0d, 0x15 and 0x13 send a two-byte E3 EE packet with 1
     * and then 1, 3 or 2. States 0x0e to 0x11, 0x14 and 0x16 to 0x18 send one byte from 1 to 8,
     * and any other state sends nothing.
     */
    public Runnable sendModeTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                default:
                    break;

                case 0x0d: {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00e3, 0x00EE, 2, 1, 1
                    });
                    break;
                }

                case 0x15: {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00e3, 0x00EE, 2, 1, 3
                    });
                    break;
                }

                case 0x0e: {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00e3, 0x00EE, 1, 1
                    });
                    break;
                }

                case 0x0f: {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00e3, 0x00EE, 1, 2
                    });
                    break;
                }

                case 0x10: {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00e3, 0x00EE, 1, 3
                    });
                    break;
                }

                case 0x11: {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00e3, 0x00EE, 1, 4
                    });
                    break;
                }

                case 0x18: {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00e3, 0x00EE, 1, 8
                    });
                    break;
                }

                case 0x17: {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00e3, 0x00EE, 1, 7
                    });
                    break;
                }

                case 0x16: {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00e3, 0x00EE, 1, 6
                    });
                    break;
                }

                case 0x14: {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00e3, 0x00EE, 1, 5
                    });
                    break;
                }

                case 0x13: {
                    CanSender.SerialDeviceSetup.sendMcuData(new int[]{
                            0x00e3, 0x00EE, 2, 1, 2
                    });
                    break;
                }

            }

        }
    };

}
