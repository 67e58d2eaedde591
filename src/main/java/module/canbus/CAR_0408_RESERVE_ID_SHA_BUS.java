/*
 * Unpacks incoming car frames into numbered parameters and turns user setting requests into MCU
 * writes for this car. parseFrame reads the type byte, splits the payload into bit fields and
 * passes each one to CanbusFactory.sendParam; frame 115 also drives the forced display mode and a
 * short volume dip. cmd maps a setting index to a command code, choosing the code from cached slot
 * values, and sends it through sendCommand. The once-a-second timerTask shares countdown,
 * elapsedSeconds, lastState and savedValue with frame 115 to clear the display mode and restore
 * volume later. onInit starts the timer and listeners, and onRelease must stop them.
 */
package module.canbus;

import module.sound.HandlerSound;

import module.sound.DataSound;

import com.valdetra.ipc.IModuleCallback;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import util.ModuleCallbackList;

import app.DataApp;
import module.main.DataMain;
import module.main.EventMain;

import dev.ToolkitDev;
import util.HandlerRemove;
import util.JumpPage;
import util.SharedPreferencesHelper;
import util.ToolkitPlatform;

/**
 * CAN bus status module.
 * Parses car frames and forwards vehicle settings to the car.
 */
public class CAR_0408_RESERVE_ID_SHA_BUS extends BaseModule {

    /**
     * Seconds left before timerTask clears the forced display mode; frame 115 sets it to 60 for a
     * non-zero state and to 0 otherwise, and 0 means nothing is pending.
     */
    public int countdown;
    /**
     * Index 1 maps to 2 and index 2 maps to 1. Indices 0 and 3 map to themselves.
     */
    public int[] levelMap = {0, 2, 1, 3};
    /**
     * Set by frame 115 to 0 to 3 from bits 7, 6 and 5 of its first payload byte, and read by cmd
     * 1003 as an index into levelMap; -1 means no such frame yet.
     */
    public int mapIndex = -1;
    /**
     * Holds the volume level under key 1; saveValue writes it and timerTask reads it back when
     * restoring after a change to a non-zero state.
     */
    public SharedPreferencesHelper store;
    /**
     * Holds 1 after cmd 1003 sent level 2 and 0 after it sent level 0; it stays -1 until the first
     * such command.
     */
    public int stateValue = -1;
    public final int fixedValue = 1;
    public int elapsedSeconds;
    /**
     * Volume level captured by frame 115 when the state changes to a different non-zero value, and
     * the value timerTask sends back when lastState is 0 at restore time.
     */
    public int savedValue;
    public boolean enabled = true;
    public int pendingMode = 0;
    /**
     * True from the moment -3 is sent in frame 115 until timerTask performs the restore two ticks
     * later.
     */
    public boolean waiting = false;
    /**
     * The two-bit state from the last frame 115, compared with the new one to tell a change from a
     * repeat, and read by timerTask to pick the restore source.
     */
    public int lastState;

    public CAR_0408_RESERVE_ID_SHA_BUS() {
        // -1 marks the restore timer as idle, and lastState -1 means no state frame has been seen
        // yet.
        this.elapsedSeconds = -1;
        // savedValue stays 0 if the rise to a non-zero state happened while sVolDst was 0, and a
        // later drop then restores 0.
        this.savedValue = 0;
        this.lastState = -1;
        // Each module class gets its own store, named after its simple class name; the 36 is
        // passed through as is.
        this.store = new SharedPreferencesHelper(getClass().getSimpleName(), 36);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Balanced by removeTick in onRelease, so the two must stay paired.
        this.store.addTick();

        // These three are written again in both branches below, so their final values come from
        // the lockState check.
        this.settings.startMode = 0;
        this.settings.showFlag = 1;
        this.settings.enableFlag = 1;

        this.settings.priority = 0;
        // Posts the self-reposting timer with no delay; after that it runs once a second.
        HandlerRemove.getInstance().post(this.timerTask);

        // Registers pollTask with eventSource and, below, refreshTask with eventSourceAlt;
        // onRelease removes both, so a new listener added here needs a matching removeNotify
        // there.
        EventMain.eventSource.addNotify(pollTask, 0);

        EventMain.eventSourceAlt.addNotify(refreshTask, 0);

        this.settings.activeFlag = 1;
        // When lockState is 3, the module is hidden and disabled with package mode 0. Otherwise it
        // is shown and enabled. The package list is only set when the screen is not portrait and
        // lastSource matches.
        if (CanBusState.lockState != 3) {
            // When this test fails, packageNames and packageMode keep whatever values they held
            // before onInit reached here.
            if (!ToolkitPlatform.isScreenPort() && CanBusState.lastSource == 65944) {
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.packageMode = 1;
            }
            this.settings.startMode = 0;
            this.settings.showFlag = 1;
            this.settings.enableFlag = 1;
        } else {
            // The lock case sets the package list even in portrait, but with packageMode 0.
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            this.settings.packageMode = 0;
            this.settings.startMode = 0;
            this.settings.showFlag = 0;
            this.settings.enableFlag = 0;
        }
    }

    /** Periodic timer task for status countdown. */
    public final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // countdown is armed to 60 by frame 115. When it reaches zero, the display mode is
            // cleared as if the state had gone to zero. A zero countdown is left alone.
            if (countdown > 0) {
                countdown--;
                if (countdown == 0) {
                    // These are the same three steps as the zero branch of refreshTask, so the
                    // timeout leaves the display mode as a zero bandFlag would.
                    DataMain.sAppIdForce = -1;
                    DataSound.sCmd.appId(DataMain.sAppId);
                    HandlerSound.fixVol();
                }
            }
            // elapsedSeconds is -1 while idle and is reset to 0 by frame 115. The restore fires on
            // the second tick only, about two seconds after the -3 command. lastState has already
            // been updated by then, so it picks the branch for the new state.
            if (elapsedSeconds >= 0) {
                elapsedSeconds++;
                if (elapsedSeconds == 2) {
                    if (lastState > 0) {
                        waiting = false;
                        // If key 1 was never written, the current sVolDst is the default, so the
                        // restore then resends the present level.
                        int level = store.get(1, DataSound.sVolDst);
                        HandlerSound.volSrcCmd(level);
                    } else {
                        waiting = false;
                        HandlerSound.volSrcCmd(savedValue);
                    }
                }
                // This caps counting after the restore has fired and returns the counter to idle.
                if (elapsedSeconds > 3600) {
                    elapsedSeconds = -1;
                }
            }
            // The task reposts itself after every run, so one post in onInit keeps it ticking once
            // a second until onRelease removes it.
            HandlerRemove.getInstance().postDelayed(timerTask, 1000);
        }
    };

    /** Opens or closes the right camera app according to the car flag. */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            int brake = DataMain.carFlag;
            // Nothing happens unless powerFlag is 0. The camera app is only enabled when it is not
            // already on top, and only refreshed when it is.
            if (DataMain.sHostBackcar == 0) {
                // A non-zero carFlag chooses the enable path and zero chooses the refresh path;
                // each is further gated by whether an app with the right camera prefix is on top.
                if (brake != 0) {
                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.enableRightCamera();
                    }
                } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                    CanbusFactory.refreshRightCamera();
                }
            }
        }
    };

    /** Sets the display mode from the band flag and refreshes. */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // A non-zero bandFlag forces display mode 5, and zero clears it to -1. The EQ handler
            // is then updated for the current app in both cases.
            if (DataMain.bandFlag != 0) {
                DataMain.sAppIdForce = 5;
            } else {
                DataMain.sAppIdForce = -1;
            }
            // Runs after either branch so the sound side sees the new forced mode at once.
            DataSound.sCmd.appId(DataMain.sAppId);
            HandlerSound.fixVol();
        }
    };

    /**
     * Sends vehicle setting commands to the car via ID 227, command 2,
     * parameter 130 or 134.
     */
    @Override
    public void cmd(int code, int[] values, float[] floats, String[] strings) {
        // Codes other than 0, 1 and 1003 are ignored.
        switch (code) {
            case 0:
                // At least two values are needed: values[0] picks the setting and values[1] is the
                // value. Shorter arrays and unknown settings send nothing.
                if (CanbusFactory.hasMinLength(values, 2)) {
                    switch (values[0]) {
                        case 0:
                            // Slot 10 has the same number that frame 118 reports from bit 6 of its
                            // first payload byte, so the command code follows that bit. For
                            // example, values {0, 1} with slot 10 at 0 writes 227, 2, 134, 1, 1.
                            if (CanBusState.slotValues[10] == 0) {
                                sendCommand(1, values[1]);
                            } else {
                                sendCommand(2, values[1]);
                            }
                            break;
                        case 1:
                            sendCommand(4, values[1]);
                            break;
                        case 2:
                            sendCommand(3, values[1]);
                            break;
                        case 3:
                            sendCommand(6, values[1]);
                            break;
                        case 4:
                            sendCommand(5, values[1]);
                            break;
                        case 5:
                            sendCommand(23, values[1]);
                            break;
                        case 6:
                            sendCommand(22, values[1]);
                            break;
                        case 7:
                            // Only values 0 to 2 send a command. Any other value sends nothing.
                            if (CanBusState.slotValues[12] == 0) {
                                sendCommand(10, values[1]);
                            } else if (CanBusState.slotValues[12] == 1) {
                                sendCommand(12, values[1]);
                            } else if (CanBusState.slotValues[12] == 2) {
                                sendCommand(11, values[1]);
                            }
                            break;
                        case 8:
                            // Only values 0 to 5 send a command, and 5 reuses command 13 like 0.
                            // Any other value sends nothing.
                            switch (CanBusState.slotValues[77]) {
                                case 0:
                                    sendCommand(13, values[1]);
                                    break;
                                case 1:
                                    sendCommand(14, values[1]);
                                    break;
                                case 2:
                                    sendCommand(15, values[1]);
                                    break;
                                case 3:
                                    sendCommand(16, values[1]);
                                    break;
                                case 4:
                                    sendCommand(17, values[1]);
                                    break;
                                case 5:
                                    sendCommand(13, values[1]);
                                    break;
                            }
                            break;
                        case 9:
                            // Slot 17 matches bit 6 of the byte that frame 118 reads at offset +
                            // 7.
                            if (CanBusState.slotValues[17] == 0) {
                                sendCommand(19, values[1]);
                            } else {
                                sendCommand(18, values[1]);
                            }
                            break;
                        case 10:
                            // Slot 11 matches bit 2 of the first payload byte of frame 118.
                            if (CanBusState.slotValues[11] == 0) {
                                sendCommand(20, values[1]);
                            } else {
                                sendCommand(21, values[1]);
                            }
                            break;
                        case 11:
                            // Slot 55 matches bit 1 of the first payload byte of frame 118.
                            if (CanBusState.slotValues[55] == 0) {
                                sendCommand(24, values[1]);
                            } else {
                                sendCommand(25, values[1]);
                            }
                            break;
                    }
                }
                break;
            case 1:
                if (CanbusFactory.hasMinLength(values, 1)) {
                    // Writes values[0] straight out as parameter 130, without the command code
                    // that sendCommand adds; an array shorter than one sends nothing.
                    ToolkitDev.writeMcu(227, 2, 130, values[0], 0);
                }
                break;
            case 1003:
                // enabled is cleared on every 1003 call, and nothing in this class sets it back to
                // true.
                enabled = false;
                // levelMap swaps 1 and 2, so this toggles on the mapped value. mapIndex 1 maps to
                // 2 and sends 0. mapIndex 0, 2 or 3 maps to 0, 1 or 3 and sends 2. stateValue
                // records which of the two was sent.
                if (mapIndex < 0 || levelMap[mapIndex] != 2) {
                    stateValue = 1;
                    ToolkitDev.writeMcu(227, 2, 130, 2, 0);
                } else if (levelMap[mapIndex] == 2) {
                    stateValue = 0;
                    ToolkitDev.writeMcu(227, 2, 130, 0, 0);
                }
                break;
        }
    }

    /** Parses CAN communication frames. */
    @Override
    public void parseFrame(byte[] buffer, int offset, int size) {
        // The base parse runs first for every frame, including types this switch does not handle.
        super.parseFrame(buffer, offset, size);
        // Byte offset + 1 is the frame type, and payload bytes start at offset + 2.
        switch (buffer[offset + 1]) {
            case 96:
                byte b0 = buffer[offset + 2];
                byte b1 = buffer[offset + 3];
                byte b2 = buffer[offset + 4];
                // Frame 96 carries two-bit fields, read from the most significant pair down, and
                // only the low pair of the first byte is used. For example, a second byte of 0x9C
                // (10 01 11 00) gives parameters 100 to 103 as 2, 1, 3 and 0.
                CanbusFactory.sendParam(99, b0 & 3);
                CanbusFactory.sendParam(100, (b1 >> 6) & 3);
                CanbusFactory.sendParam(101, (b1 >> 4) & 3);
                CanbusFactory.sendParam(102, (b1 >> 2) & 3);
                CanbusFactory.sendParam(103, b1 & 3);
                CanbusFactory.sendParam(104, (b2 >> 6) & 3);
                CanbusFactory.sendParam(105, (b2 >> 4) & 3);
                CanbusFactory.sendParam(106, (b2 >> 2) & 3);
                CanbusFactory.sendParam(107, b2 & 3);
                break;
            case 97:
                byte c0 = buffer[offset + 2];
                byte c1 = buffer[offset + 3];
                byte c2 = buffer[offset + 4];
                byte c3 = buffer[offset + 5];
                // Frame 97 carries one-bit flags numbered upward from bit 7 of each byte, so
                // parameter numbers rise by one per bit; bits 1 and 0 of the second byte and bits
                // 3 to 0 of the fourth are not reported.
                CanbusFactory.sendParam(108, (c0 >> 7) & 1);
                CanbusFactory.sendParam(109, (c0 >> 6) & 1);
                CanbusFactory.sendParam(110, (c0 >> 5) & 1);
                CanbusFactory.sendParam(111, (c0 >> 4) & 1);
                CanbusFactory.sendParam(112, (c0 >> 3) & 1);
                CanbusFactory.sendParam(113, (c0 >> 2) & 1);
                CanbusFactory.sendParam(114, (c0 >> 1) & 1);
                CanbusFactory.sendParam(115, c0 & 1);
                CanbusFactory.sendParam(116, (c1 >> 7) & 1);
                CanbusFactory.sendParam(117, (c1 >> 6) & 1);
                CanbusFactory.sendParam(118, (c1 >> 5) & 1);
                CanbusFactory.sendParam(119, (c1 >> 4) & 1);
                CanbusFactory.sendParam(120, (c1 >> 3) & 1);
                CanbusFactory.sendParam(121, (c1 >> 2) & 1);
                CanbusFactory.sendParam(122, (c2 >> 7) & 1);
                CanbusFactory.sendParam(123, (c2 >> 6) & 1);
                CanbusFactory.sendParam(124, (c2 >> 5) & 1);
                CanbusFactory.sendParam(125, (c2 >> 4) & 1);
                CanbusFactory.sendParam(126, (c2 >> 3) & 1);
                CanbusFactory.sendParam(127, (c2 >> 2) & 1);
                CanbusFactory.sendParam(128, (c2 >> 1) & 1);
                CanbusFactory.sendParam(129, c2 & 1);
                CanbusFactory.sendParam(130, (c3 >> 7) & 1);
                CanbusFactory.sendParam(131, (c3 >> 6) & 1);
                CanbusFactory.sendParam(132, (c3 >> 5) & 1);
                CanbusFactory.sendParam(133, (c3 >> 4) & 1);
                break;
            case 98:
                byte d0 = buffer[offset + 2];
                byte d1 = buffer[offset + 3];
                byte d2 = buffer[offset + 4];
                byte d3 = buffer[offset + 5];
                // Frame 98 keeps the one-bit-per-parameter layout, continuing the numbering at
                // 134; only bits 7 and 6 of the fourth byte are used.
                CanbusFactory.sendParam(134, (d0 >> 7) & 1);
                CanbusFactory.sendParam(135, (d0 >> 6) & 1);
                CanbusFactory.sendParam(136, (d0 >> 5) & 1);
                CanbusFactory.sendParam(137, (d0 >> 4) & 1);
                CanbusFactory.sendParam(138, (d0 >> 3) & 1);
                CanbusFactory.sendParam(139, (d0 >> 2) & 1);
                CanbusFactory.sendParam(140, (d0 >> 1) & 1);
                CanbusFactory.sendParam(141, d0 & 1);
                CanbusFactory.sendParam(142, (d1 >> 7) & 1);
                CanbusFactory.sendParam(143, (d1 >> 6) & 1);
                CanbusFactory.sendParam(144, (d1 >> 5) & 1);
                CanbusFactory.sendParam(145, (d1 >> 4) & 1);
                CanbusFactory.sendParam(146, (d1 >> 3) & 1);
                CanbusFactory.sendParam(147, (d1 >> 2) & 1);
                CanbusFactory.sendParam(148, (d1 >> 1) & 1);
                CanbusFactory.sendParam(149, d1 & 1);
                CanbusFactory.sendParam(150, (d2 >> 7) & 1);
                CanbusFactory.sendParam(151, (d2 >> 6) & 1);
                CanbusFactory.sendParam(152, (d2 >> 5) & 1);
                CanbusFactory.sendParam(153, (d2 >> 4) & 1);
                CanbusFactory.sendParam(154, (d2 >> 3) & 1);
                CanbusFactory.sendParam(155, (d2 >> 2) & 1);
                CanbusFactory.sendParam(156, (d2 >> 1) & 1);
                CanbusFactory.sendParam(157, d2 & 1);
                CanbusFactory.sendParam(158, (d3 >> 7) & 1);
                CanbusFactory.sendParam(159, (d3 >> 6) & 1);
                break;
            case 99:
                byte e0 = buffer[offset + 2];
                byte e1 = buffer[offset + 3];
                // Frame 99 maps all sixteen bits of two bytes, highest bit first, to parameters
                // 160 to 175.
                CanbusFactory.sendParam(160, (e0 >> 7) & 1);
                CanbusFactory.sendParam(161, (e0 >> 6) & 1);
                CanbusFactory.sendParam(162, (e0 >> 5) & 1);
                CanbusFactory.sendParam(163, (e0 >> 4) & 1);
                CanbusFactory.sendParam(164, (e0 >> 3) & 1);
                CanbusFactory.sendParam(165, (e0 >> 2) & 1);
                CanbusFactory.sendParam(166, (e0 >> 1) & 1);
                CanbusFactory.sendParam(167, e0 & 1);
                CanbusFactory.sendParam(168, (e1 >> 7) & 1);
                CanbusFactory.sendParam(169, (e1 >> 6) & 1);
                CanbusFactory.sendParam(170, (e1 >> 5) & 1);
                CanbusFactory.sendParam(171, (e1 >> 4) & 1);
                CanbusFactory.sendParam(172, (e1 >> 3) & 1);
                CanbusFactory.sendParam(173, (e1 >> 2) & 1);
                CanbusFactory.sendParam(174, (e1 >> 1) & 1);
                CanbusFactory.sendParam(175, e1 & 1);
                break;
            case 100:
                byte f0 = buffer[offset + 2];
                // Only bits 7 to 3 are reported, as parameters 176 to 180.
                CanbusFactory.sendParam(176, (f0 >> 7) & 1);
                CanbusFactory.sendParam(177, (f0 >> 6) & 1);
                CanbusFactory.sendParam(178, (f0 >> 5) & 1);
                CanbusFactory.sendParam(179, (f0 >> 4) & 1);
                CanbusFactory.sendParam(180, (f0 >> 3) & 1);
                break;
            case 101:
                byte g0 = buffer[offset + 2];
                byte g1 = buffer[offset + 3];
                // Twelve flags come from all of the first byte and the top four bits of the
                // second.
                CanbusFactory.sendParam(181, (g0 >> 7) & 1);
                CanbusFactory.sendParam(182, (g0 >> 6) & 1);
                CanbusFactory.sendParam(183, (g0 >> 5) & 1);
                CanbusFactory.sendParam(184, (g0 >> 4) & 1);
                CanbusFactory.sendParam(185, (g0 >> 3) & 1);
                CanbusFactory.sendParam(186, (g0 >> 2) & 1);
                CanbusFactory.sendParam(187, (g0 >> 1) & 1);
                CanbusFactory.sendParam(188, g0 & 1);
                CanbusFactory.sendParam(189, (g1 >> 7) & 1);
                CanbusFactory.sendParam(190, (g1 >> 6) & 1);
                CanbusFactory.sendParam(191, (g1 >> 5) & 1);
                CanbusFactory.sendParam(192, (g1 >> 4) & 1);
                break;
            case 102:
                byte h0 = buffer[offset + 2];
                // Uses the same five-bit layout as frame 100, numbered from 193.
                CanbusFactory.sendParam(193, (h0 >> 7) & 1);
                CanbusFactory.sendParam(194, (h0 >> 6) & 1);
                CanbusFactory.sendParam(195, (h0 >> 5) & 1);
                CanbusFactory.sendParam(196, (h0 >> 4) & 1);
                CanbusFactory.sendParam(197, (h0 >> 3) & 1);
                break;
            case 103:
                byte i0 = buffer[offset + 2];
                byte i1 = buffer[offset + 3];
                // Uses the same twelve-bit layout as frame 101, numbered from 198.
                CanbusFactory.sendParam(198, (i0 >> 7) & 1);
                CanbusFactory.sendParam(199, (i0 >> 6) & 1);
                CanbusFactory.sendParam(200, (i0 >> 5) & 1);
                CanbusFactory.sendParam(201, (i0 >> 4) & 1);
                CanbusFactory.sendParam(202, (i0 >> 3) & 1);
                CanbusFactory.sendParam(203, (i0 >> 2) & 1);
                CanbusFactory.sendParam(204, (i0 >> 1) & 1);
                CanbusFactory.sendParam(205, i0 & 1);
                CanbusFactory.sendParam(206, (i1 >> 7) & 1);
                CanbusFactory.sendParam(207, (i1 >> 6) & 1);
                CanbusFactory.sendParam(208, (i1 >> 5) & 1);
                CanbusFactory.sendParam(209, (i1 >> 4) & 1);
                break;
            case 104:
                byte j0 = buffer[offset + 2];
                byte j1 = buffer[offset + 3];
                // Uses the same twelve-bit layout again, numbered from 210; 221 is the highest
                // parameter number this class reports.
                CanbusFactory.sendParam(210, (j0 >> 7) & 1);
                CanbusFactory.sendParam(211, (j0 >> 6) & 1);
                CanbusFactory.sendParam(212, (j0 >> 5) & 1);
                CanbusFactory.sendParam(213, (j0 >> 4) & 1);
                CanbusFactory.sendParam(214, (j0 >> 3) & 1);
                CanbusFactory.sendParam(215, (j0 >> 2) & 1);
                CanbusFactory.sendParam(216, (j0 >> 1) & 1);
                CanbusFactory.sendParam(217, j0 & 1);
                CanbusFactory.sendParam(218, (j1 >> 7) & 1);
                CanbusFactory.sendParam(219, (j1 >> 6) & 1);
                CanbusFactory.sendParam(220, (j1 >> 5) & 1);
                CanbusFactory.sendParam(221, (j1 >> 4) & 1);
                break;
            case 115:
                byte k0 = buffer[offset + 2];
                byte k1 = buffer[offset + 3];
                // The top two bits of k1 give a state from 0 to 3. Sign extension of the byte does
                // not matter because of the mask. For example, k1 = -64 (bits 11000000) gives -64
                // >> 6 = -1, and -1 & 3 = 3.
                int byteNo6 = k1 >> 6 & 3;
                if (byteNo6 > 0) {
                    // With one timer tick per second, the forced mode ends about 60 seconds after
                    // the last non-zero state frame, because each such frame restarts the count.
                    countdown = 60;
                    // Mode 5 is the same value that refreshTask forces for a non-zero bandFlag.
                    DataMain.sAppIdForce = 5;
                    DataSound.sCmd.appId(DataMain.sAppId);
                } else {
                    // Setting countdown to 0 here cancels any pending timed reset from an earlier
                    // non-zero state.
                    countdown = 0;
                    DataMain.sAppIdForce = -1;
                }
                // This branch handles a state of zero and a repeat of the last state. Only a drop
                // from a non-zero state to zero with a non-zero level does anything. The current
                // level is persisted under key 1, and -3 is sent at once. Two timer ticks later,
                // savedValue is sent back, because lastState is then 0.
                if (byteNo6 <= 0 || byteNo6 == lastState) {
                    int eqValue = DataSound.sVolDst;
                    // A non-zero repeat fails the byteNo6 == 0 test, and a zero repeat or a first
                    // zero frame fails the lastState > 0 test, so only a real drop dips the
                    // volume. With sVolDst at 0, nothing is dipped.
                    if (eqValue != 0 && (byteNo6 == 0) && lastState > 0) {
                        waiting = true;
                        elapsedSeconds = 0;
                        // This persists the level under key 1 but leaves the savedValue field
                        // unchanged.
                        saveValue(eqValue);
                        HandlerSound.volSrcCmd(-3);
                    }
                } else {
                    // Reached for the first non-zero state and for any change between non-zero
                    // states, such as 1 to 3.
                    int eqValue = DataSound.sVolDst;
                    if (eqValue != 0) {
                        waiting = true;
                        elapsedSeconds = 0;
                        savedValue = eqValue;
                        // Resetting elapsedSeconds to 0 means a second change that arrives before
                        // the restore fires pushes the restore back, so it happens once, two ticks
                        // after the later change.
                        HandlerSound.volSrcCmd(-3);
                    }
                }
                // Recomputed from k1 rather than reusing byteNo6, with the same result; it has to
                // be stored after the branches above, which compare against the previous state.
                lastState = k1 >> 6 & 3;
                DataSound.sCmd.appId(DataMain.sAppId);
                HandlerSound.fixVol();
                // Only the low bit of the two-bit state is reported here.
                CanbusFactory.sendParam(98, k1 >> 6 & 1);
                // Bit 7 wins over bit 5, which wins over bit 6. With bits 5 and 6 both set,
                // mapIndex is 2, not 1.
                if ((k0 >> 7 & 1) == 1) {
                    mapIndex = 3;
                } else if ((k0 >> 5 & 1) == 1) {
                    mapIndex = 2;
                } else if ((k0 >> 6 & 1) == 1) {
                    mapIndex = 1;
                } else {
                    mapIndex = 0;
                }
                break;
            case 118:
                byte data0 = buffer[offset + 2];
                byte data1 = buffer[offset + 3];
                byte data2 = buffer[offset + 4];
                byte data3 = buffer[offset + 5];
                // Byte offset + 6 is not read. data4 is the byte after it.
                byte data4 = buffer[offset + 7];
                CanbusFactory.sendParam(10, (data0 >> 6) & 1);
                // Parameter 12 is a two-bit field from 0 to 3, and cmd setting 7 reads it back
                // through slot 12.
                CanbusFactory.sendParam(12, (data0 >> 4) & 3);
                CanbusFactory.sendParam(11, (data0 >> 2) & 1);
                CanbusFactory.sendParam(55, (data0 >> 1) & 1);
                // Only the low nibble of the second byte is kept, giving 0 to 15.
                CanbusFactory.sendParam(21, data1 & 15);
                // The mask turns the signed byte into 0 to 255, so a byte of -1 is reported as
                // 255.
                CanbusFactory.sendParam(27, data2 & 255);
                // From data4, bit 6 becomes parameter 17, bits 5 and 4 become parameter 15 and bit
                // 3 becomes parameter 16, which leaves bits 2 to 0 for the pedal mode.
                CanbusFactory.sendParam(17, (data4 >> 6) & 1);
                CanbusFactory.sendParam(15, (data4 >> 4) & 3);
                CanbusFactory.sendParam(16, (data4 >> 3) & 1);
                // The low three bits select a pedal combination. 1 gives pedal2 only, 2 gives
                // pedal2 and xpedal, 3 gives xpedal only, 4 gives pedal1 and xpedal, and 5 gives
                // pedal1 only. 0, 6 and 7 clear all three flags. The raw index is still reported
                // as parameter 77.
                int modeIndex = data4 & 7;
                boolean xpedal = false;
                boolean pedal2 = false;
                boolean pedal1 = false;
                if (modeIndex == 1) {
                    pedal2 = true;
                } else if (modeIndex == 2) {
                    pedal2 = true;
                    xpedal = true;
                } else if (modeIndex == 3) {
                    xpedal = true;
                } else if (modeIndex == 4) {
                    pedal1 = true;
                    xpedal = true;
                } else if (modeIndex == 5) {
                    pedal1 = true;
                }
                // For example, data4 = 0x0C gives modeIndex 4, so parameters 18, 19 and 20 are 1,
                // 0 and 1.
                CanbusFactory.sendParam(18, pedal1 ? 1 : 0);
                CanbusFactory.sendParam(19, pedal2 ? 1 : 0);
                CanbusFactory.sendParam(20, xpedal ? 1 : 0);
                CanbusFactory.sendParam(77, modeIndex);
                break;
            case -16:
                // The switch is on a signed byte, so -16 is the type byte 0xF0. The text starts
                // after the two header bytes, which is why size is reduced by 2. It is decoded
                // with the platform default charset.
                CanbusFactory.setDisplayName(new String(buffer, offset + 2, size - 2));
                break;
        }
    }

    /** Releases resources. */
    @Override
    public void onRelease() {
        super.onRelease();
        // Balances the addTick in onInit.
        this.store.removeTick();
        // The timer must be removed here, since its self-repost would otherwise keep it running
        // after release.
        HandlerRemove.getInstance().removeCallbacks(timerTask);
        // Without these removals, both tasks stay registered with the shared event sources after
        // release.
        EventMain.eventSource.removeNotify(pollTask);
        EventMain.eventSourceAlt.removeNotify(refreshTask);
    }

    /**
     * Every setting from code 0 goes out with parameter 134, the command code and then the value.
     * Codes 1 and 1003 use parameter 130 directly.
     */
    public final void sendCommand(int paramCode, int value) {
        // For example, sendCommand(4, 7) writes 227, 2, 134, 4, 7; the first three arguments are
        // the same for every setting.
        ToolkitDev.writeMcu(227, 2, 134, paramCode, value);
    }

    /**
     * Persists a volume level under key 1 for timerTask to read, and is called only from the drop
     * branch of frame 115.
     */
    public final void saveValue(int value) {
        int stored = this.store.get(1, 0);
        // The write is skipped when key 1 already holds this value. A missing key reads as 0.
        if (stored != value) {
            this.store.putDelay(1, value);
        }
    }

    @Override
    public void register(IModuleCallback cb, int mask, int flags) {
        // Masks outside 0 to 221 are ignored and get no reply.
        if (mask >= 0 && mask < 222) {
            ModuleCallbackList.update(cb, mask, CanBusState.slotValues[mask]);
        }
    }
}
