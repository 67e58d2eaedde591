/*
 * Handles one car's bus link in both directions. parseFrame splits each incoming frame on its type
 * byte and turns the payload into numbered slot values, radar distances, outside temperature, text
 * and key events. cmd and onSwitchCommand turn app requests into writeMcu messages, and several
 * Runnables send the clock, the compass sector, the ACC state and fixed settings. Fields carry
 * state between calls: key indexes join press frames to release frames, tempScaleMode links frame
 * 0x05 to frame 0x15, and reverseFlag lets frame 0x7D silence frame 0x09. onInit must run before
 * frames arrive, and onRelease undoes its registrations and posts; most branches depend on
 * CanBusState.lockState or lastSource.
 */
package module.canbus;
import util.EventUtil;
import module.bt.DataBt;
import module.canbus.analysis.Type1Xp1Data;
import util.Print;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import module.main.HandlerMain;
import module.main.EventMain;
import module.main.ModuleMain;
import module.main.DataMain;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.customer.DataCustomer;
import util.NotifyEvent;
import util.JumpPage;
import util.ModuleCallbackList;
import app.ToolkitApp;

import util.log.LogType;
import app.ObjApp;

/**
 * 吉普
 */
public class CAR_0373_RZC_XP1_ZiYouGuang extends BaseModule {
    /**
     * Code from byte 2 of the latest frame 0x01. Every such frame overwrites it, and it is read
     * only within the same parseFrame call.
     */
    public int keyCodeOne = 0;
    /**
     * Code from byte 2 of the latest frame 0x04. Like keyCodeOne, it is overwritten on each frame
     * and read only within that call.
     */
    public int keyCodeTwo = 0;
    /**
     * Pairs of {frame key code, key sent to the system}, searched front to back, so the first
     * matching code wins. Codes 24 and 160 are handled before the table value is used, so their
     * entries only set keyIndexOne.
     */
    public int[][] keyMapOne = {{6, 12}, {17, 7}, {18, 8}, {19, 3}, {20, 4}, {21, 2}, {22, 12}, {23, 13}, {24, 18},
            {25, 26}, {26, 2}, {27, 21}, {28, 3}, {29, 4}, {30, 32}, {31, 33}, {32, 29}, {160, -1}};
    /**
     * Index into keyMapOne of the last matched press, or 0xFF when none is held. Release frames
     * use this index rather than their own code.
     */
    public int keyIndexOne = 0xFF;
    /**
     * Index of the last keyMapTwo match. It starts at 0 and is never reset, but frame 0x04 reads
     * it only after a match in the same call, so an older index is never sent.
     */
    public int keyIndexTwo;
    /**
     * Frame 0x04 sends these as an immediate press and release. Codes 1 and 9 both give key 25.
     */
    public int[][] keyMapTwo = {{1, 25}, {2, 6}, {3, 12}, {4, 55}, {5, 8}, {6, 7}, {7, 30}, {8, 31}, {9, 25}, {10, 0}, {11, 63}};
    /**
     * Code from byte 3 of the latest frame 0x7D sub-type 0x80, overwritten on each such frame.
     */
    public int keyCodeThree = 0;
    /**
     * Index into keyMapThree of the press being held, with 0xFF meaning none, the same marker
     * keyIndexOne uses. A release reads it and then sets it back to 0xFF.
     */
    public int keyIndexThree = 0xFF;
    /**
     * Used by frame 0x7D sub-type 0x80, with the same press and release scheme as keyMapOne but
     * its own index, keyIndexThree.
     */
    public int[][] keyMapThree = {{1, 0}, {2, 5}, {3, 21}, {4, 2}, {5, 1}, {6, 25}, {7, 3}, {8,
            4}, {9, 7}, {10, 8}, {11, 29}, {12, 12}, {13, 18}, {14, 53}, {15, 18}, {16, 26}, {17, 13}, {18,
            54}, {19, 6}, {20, 9}, {21, 62}, {22, -1}, {23, 63}, {24, -1}, {25, 55}, {255, 16}};
    /**
     * Last status byte from frame 0x7D sub-type 0xF1. A status acts only when it differs from this
     * one, so repeats are ignored.
     */
    public int lastStatus = 0;
    /**
     * Set when status 0x11 had to activate the app. Status 0x01 sends key 6 only while this is
     * set.
     */
    public boolean pendingFlag = false;
    /**
     * Set only while decoding the slot 27 byte of frame 0x05: 1 when that byte is 0x3C or more
     * (capped at 0x54 outside the first source group), 0 for most other bytes. 0x00, 0x7F and, in
     * the first source group, 0x20-0x3B leave it unchanged. Frame 0x15 uses it to choose its
     * outside temperature formula.
     */
    public int tempScaleMode = 0;

    // No file of the tree holds these; written from their callers.
    private static final NotifyEvent accChanged = new NotifyEvent(), speedChanged = new NotifyEvent();
    private static final NotifyEvent powerChanged = new NotifyEvent(), screenChanged = new NotifyEvent();
    private static final NotifyEvent modeChanged = new NotifyEvent();

    // No file of the tree holds this; written from its callers.
    private static void refresh() {
    }

    /**
     * Refreshes the shared bus state on ACC, speed, power, screen and mode changes.
     */
    public Runnable wakeTask = new Runnable() {

        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Passes left for countdownTask. resetTask sets it to 10 before each run; 5 is only what is
     * left after the last pass.
     */
    public byte countdown = 10;

    /**
     * Runs on each connection change. It restarts the countdown and, for the listed lockStates,
     * sends the 7/1 setting at once. Its case list must match the one in countdownTask.
     */
    public Runnable resetTask = new Runnable() {

        @Override
        public void run() {
            BusSender.post(countdownTask);
            // Each ACC on event sets the count back to 10, so the sending passes start over from
            // the first even if an earlier run was still counting down.
            countdown = 10;

            switch (CanBusState.lockState) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 11:
                case 12:
                case 14:
                case 16:
                case 17:
                case 21:
                case 22:
                case 31:
                case 32:
                case 35:
                case 36:
                case 49:
                    // Same bytes as cmd code 8 with ints {7, 1}. In every writeMcu call in this
                    // class the third argument is the number of values that follow, here 2.
                    ToolkitDev.writeMcu(227, 147, 2, 7, 1);
                    break;
            }
        }
    };

    /**
     * A repeating task. On each pass it reports sAccOn and, with ACC on and a listed lockState,
     * sends the 7 and 1 settings. It removes itself when the count runs out.
     */
    public Runnable countdownTask = new Runnable() {

        @Override
        public void run() {
            // Pre-decrement: starting from 10 this makes nine passes with counts 9 down to 1, and
            // the tenth call removes the task.
            if (--countdown > 0) {
                // Sent on every counting pass whatever the lockState, with the raw sAccOn value as
                // the single data byte.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // These 17 lockStates must stay the same as in resetTask. Otherwise a
                    // lockState would get the immediate 7/1 write without the later 7/0 and 1/30
                    // writes, or the reverse.
                    switch (CanBusState.lockState) {
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 11:
                        case 12:
                        case 14:
                        case 16:
                        case 17:
                        case 21:
                        case 22:
                        case 31:
                        case 32:
                        case 35:
                        case 36:
                        case 49:
                            // The last two passes (counts 2 and 1) send 7/0 and 1/30; earlier
                            // passes send 7/1 and 1/0. This happens only when sAccOn is 1 and
                            // lockState is in the list.
                            if (countdown <= 2) {
                                // Both settings go through command 147, the same one cmd code 8
                                // and sendTask use.
                                ToolkitDev.writeMcu(227, 147, 2, 7, 0);
                                ToolkitDev.writeMcu(227, 147, 2, 1, 30);
                            } else {
                                ToolkitDev.writeMcu(227, 147, 2, 7, 1);
                                ToolkitDev.writeMcu(227, 147, 2, 1, 0);
                            }
                            break;
                    }
                }
            } else {
                // Stops the repeats. resetTask restarts them on the next connection change.
                BusSender.remove(countdownTask);
                countdown = 5;
            }
        }
    };

    /**
     * Set by frame 0x7D sub-type 0x08. While it is true, frame 0x09 is ignored.
     */
    public boolean reverseFlag = false;

    /**
     * Reports power and source: 0 when sAccOn is 0; otherwise 1 for source 5, 2 for source 13
     * and 15 for any other source. Posted only for lockStates 6 and 8.
     */
    public Runnable stateTask = new Runnable() {

        @Override
        public void run() {
            if (DataMain.sAccOn == 0) {
                // 125 and 241 are 0x7D and 0xF1, the same pair that incoming frame 0x7D sub-type
                // 0xF1 carries. The last byte is the reported state.
                ToolkitDev.writeMcu(227, 239, 3, 125, 241, 0);
            } else {
                switch (DataMain.sAppId) {
                    case 5:
                        ToolkitDev.writeMcu(227, 239, 3, 125, 241, 1);
                        break;
                    case 13:
                        ToolkitDev.writeMcu(227, 239, 3, 125, 241, 2);
                        break;
                    default:
                        ToolkitDev.writeMcu(227, 239, 3, 125, 241, 15);
                }
            }
        }
    };

    /**
     * Posted once from onInit for the lockStates that take the 10/1 setting.
     */
    public Runnable sendTask = new Runnable() {

        @Override
        public void run() {
            // Same bytes as cmd code 8 with ints {10, 1}.
            ToolkitDev.writeMcu(227, 147, 2, 10, 1);
        }
    };

    /**
     * Working copy of DataMain.sGpsAngle that angleTask normalizes in place. No other code in this
     * class reads it.
     */
    public float angle = 0.0f;
    /**
     * 0xFF is neither 0-7 nor 0x0F, so the first heading is always sent.
     */
    public int prevSector = 0xff;
    /**
     * Sector from the latest angleTask run: 0-7 for the eight compass sectors, or 0x0F when the
     * heading fits none of them.
     */
    public int sector = 0xff;
    /**
     * Runs on each GPS angle event registered in onInit. It maps the heading to a sector and sends
     * the sector only when it differs from prevSector.
     */
    public Runnable angleTask = new Runnable() {

        @Override
        public void run() {
            angle = DataMain.sGpsAngle;

            // Brings the heading into 0-360: 370 becomes 10 and -90 becomes 270. Exactly 360 and
            // -360 both end up as 360, which the sector 0 test accepts.
            if (angle > 360) {
                angle %= 360;
            }

            if (angle < 0) {
                angle = 360 - Math.abs(angle % 360);
            }

            // eight compass sectors of 45 degrees each
            if ((angle <= 22.5 && angle >= 0) || (angle >= 337.5 && angle <= 360)) {
                // Boundaries go to the even sectors: 22.5 gives 0 and 67.5 gives 2. A NaN heading
                // fails every test and gives 0x0F.
                sector = 0;
            } else if (angle > 22.5 && angle < 67.5) {
                sector = 1;
            } else if (angle >= 67.5 && angle <= 112.5) {
                sector = 2;
            } else if (angle > 112.5 && angle < 157.5) {
                sector = 3;
            } else if (angle >= 157.5 && angle <= 202.5) {
                sector = 4;
            } else if (angle > 202.5 && angle < 247.5) {
                sector = 5;
            } else if (angle >= 247.5 && angle <= 292.5) {
                sector = 6;
            } else if (angle > 292.5 && angle < 337.5) {
                sector = 7;
            } else {
                sector = 0x0f;
            }

            // Sends only when the sector changes, so small heading changes within a sector cause
            // no bus traffic.
            if (sector != prevSector) {
                // -108 is the byte 0x94. The sector is the first of four data bytes, and the other
                // three are always 0.
                ToolkitDev.writeMcu(227, -108, 4, sector, 0, 0, 0);
                // prevSector changes only after a send, so the same sector is never sent twice in
                // a row.
                prevSector = sector;
            }
        }
    };

    @Override
    public int[] getTypes() {
        return new int[]{8, 8};
    }

    /**
     * Turns a requested on/off state into a key press. Because each press toggles, it presses only
     * when the matching slot (filled from frame 0x05) differs from the request. Arrays shorter
     * than two are ignored.
     */
    @Override
    public void onSwitchCommand(int[] ints) {
        if (ints == null || ints.length < 2) {
            return;
        }
        switch (ints[0]) {
            // Unlike the other switches, on and off use different keys: 9 turns on and 16 turns
            // off.
            case 33:
                if(ints[1] !=0){
                    // Slot 10 is the slot frame 0x05 updates from bit 7 of byte 2.
                    if(CanBusState.slotValues[10] == 0){
                        pressKey(9);
                    }
                }else{
                    if(CanBusState.slotValues[10] == 1){
                        pressKey(16);
                    }
                }
                break;
            case 34:
                // Slot 11 comes from bit 6 of frame 0x05 byte 2. On and off both press key 17, so
                // a press goes out only when the state has to change.
                if (ints[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        pressKey(17);
                    }
                } else {
                    if (CanBusState.slotValues[11] == 1) {
                        pressKey(17);
                    }
                }
                break;
            case 35:
                // Slot 13 is bit 4 of frame 0x05 byte 2, and key 20 serves both directions.
                if (ints[1] != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        pressKey(20);
                    }
                } else {
                    if (CanBusState.slotValues[13] == 1) {
                        pressKey(20);
                    }
                }
                break;
            case 36:
                // Slot 65 is bit 0 of frame 0x05 byte 2, and key 21 serves both directions.
                if (ints[1] != 0) {
                    if (CanBusState.slotValues[65] == 0) {
                        pressKey(21);
                    }
                } else {
                    if (CanBusState.slotValues[65] == 1) {
                        pressKey(21);
                    }
                }
                break;
            case 37:
                // Slot 16 is bit 1 of frame 0x05 byte 2, and key 22 serves both directions.
                if (ints[1] != 0) {
                    if (CanBusState.slotValues[16] == 0) {
                        pressKey(22);
                    }
                } else {
                    if (CanBusState.slotValues[16] == 1) {
                        pressKey(22);
                    }
                }
                break;
            // Slot 12 is a two-bit field. Only requests of exactly 1 or 0 act, and slot values 2
            // or 3 never cause a press.
            case 38:
                // Slot 12 holds bits 2-3 of frame 0x05 byte 2, so its value runs 0-3. Key 19 moves
                // it only between 0 and 1 here.
                if(ints[1] == 1){
                    if(CanBusState.slotValues[12] == 0){
                        pressKey(19);
                    }
                }else if(ints[1] == 0){
                    if(CanBusState.slotValues[12] == 1){
                        pressKey(19);
                    }
                }
                break;
            // 39, 41 and 42 press one key of a pair every time, with no state check: 29/28, 31/30
            // and 33/32. sendValues code 1040 uses the same pairs.
            case 39:
                // Only -1 selects key 29; 0, 1 and every other value press 28. Codes 41 and 42
                // instead choose their first key for any nonzero value.
                if (ints[1] == -1) {
                    pressKey(29);
                } else {
                    pressKey(28);
                }
                break;
            case 41:
                if (ints[1] != 0) {
                    pressKey(31);
                } else {
                    pressKey(30);
                }
                break;
            case 42:
                if (ints[1] != 0) {
                    pressKey(33);
                } else {
                    pressKey(32);
                }
                break;
        }
    }

    /**
     * Registers listeners, queues timeTask, then fills settings with common defaults followed by
     * per-lockState overrides. Every registration here has a matching removal in onRelease.
     */
    @Override
    public void onInit() {
        // One Runnable serves all five events, and onRelease removes it from each of them in turn.
        accChanged.addNotify(wakeTask, 1);
        speedChanged.addNotify(wakeTask, 1);
        powerChanged.addNotify(wakeTask, 1);
        screenChanged.addNotify(wakeTask, 1);
        modeChanged.addNotify(wakeTask, 1);

        // resetTask runs on ACC on events, which restarts countdownTask and its nine sending
        // passes.
        EventMain.NE_ACC_ON.addNotify(resetTask, 1);

        // timeTask goes onto the factory queue rather than being posted through BusSender, and
        // onRelease takes it off the same queue.
        CanbusFactory.addToQueueJ(timeTask);

        // angleTask runs only on GPS angle events, so no sector is sent until the first event
        // arrives.
        EventUtil.NE_GPS_ANGLE.addNotify(angleTask, 1);

        // Defaults are set before the lockState checks below, which may override hasSteeringAngle,
        // panoramaType, hasRearScreen, landscape and packages.
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.hasDoors = 1;
        settings.hasAir = 1;
        settings.hasRadar = 1;
        settings.hasTire = 0;
        settings.hasTrip = 0;
        settings.hasRearScreen = 0;
        settings.panoramaType = 0;

        // Only lockStates 0 and 1 report a steering angle. lockStates 49 and 11 also set
        // panoramaType to 2.
        if (CanBusState.lockState == 0 || CanBusState.lockState == 1) {
            // There is no else branch, so other lockStates keep whatever hasSteeringAngle already
            // held.
            settings.hasSteeringAngle = 1;
        }
        switch (CanBusState.lockState) {
            case 49:
                settings.panoramaType = 2;
                break;
        }

        // Configuration.ORIENTATION_PORTRAIT is 1, so anything other than portrait, including
        // undefined, counts as landscape.
        if (App.getInstance().getResources().getConfiguration().orientation != 1) {
            // Portrait also has no else branch, so landscape keeps its earlier value there.
            settings.landscape = 1;
        }

        // Must list exactly the codes handled in onSwitchCommand.
        settings.switchCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        // sendTask and stateTask are posted once here and removed in onRelease. lockStates not
        // listed keep the defaults.
        switch (CanBusState.lockState) {
            case 1:
                BusSender.post(sendTask);
                break;
            case 2:
            case 3:
            case 4:
                break;
            case 5:
                BusSender.post(sendTask);
                break;
            // lockStates 6 and 8 both enable the rear screen and post stateTask, and 8 also posts
            // sendTask. These are the only two lockStates that post stateTask.
            case 6:
                settings.hasRearScreen = 1;
                BusSender.post(stateTask);
                break;
            case 7:
                BusSender.post(sendTask);
                break;
            case 8:
                settings.hasRearScreen = 1;
                BusSender.post(stateTask);
                BusSender.post(sendTask);
                break;
            case 9:
            case 10:
                break;
            case 11:
                settings.panoramaType = 2;
                BusSender.post(sendTask);
                break;
            case 12:
                BusSender.post(sendTask);
                break;
            case 13:
                break;
            case 14:
            case 16:
            case 17:
                BusSender.post(sendTask);
                break;
            case 18:
            case 19:
            case 20:
                break;
            case 21:
                BusSender.post(sendTask);
                break;
            // These lockStates, and also 32, 37 and 38, clear the package list.
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                settings.packages = null;
                break;
            case 28:
                break;
            case 29:
                break;
            case 30:
                break;
            case 31:
                BusSender.post(sendTask);
                break;
            case 32:
                settings.packages = null;
                BusSender.post(sendTask);
                break;
            case 33:
                break;
            case 34:
                break;
            case 35:
                break;
            case 36:
                BusSender.post(sendTask);
                break;
            case 37:
            case 38:
                settings.packages = null;
                break;
            case 49:
                BusSender.post(sendTask);
                break;
        }
    }

    /**
     * Undoes onInit, and also removes countdownTask, which resetTask may have posted.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(timeTask);

        EventUtil.NE_GPS_ANGLE.removeNotify(angleTask);

        accChanged.removeNotify(wakeTask);
        speedChanged.removeNotify(wakeTask);
        powerChanged.removeNotify(wakeTask);
        screenChanged.removeNotify(wakeTask);
        modeChanged.removeNotify(wakeTask);

        // Without this removal, a later ACC on event would still run resetTask and restart
        // countdownTask after release.
        EventMain.NE_ACC_ON.removeNotify(resetTask);

        BusSender.remove(countdownTask);

        BusSender.remove(sendTask);
        // Both are removed for every lockState, including those that never posted them in onInit.
        BusSender.remove(stateTask);
    }

    /**
     * Maps a command code to one writeMcu message. Code 1003 instead calls setArmBackCar for
     * lockState 49, and code 1040 presses keys. Every writeMcu call sends 227 first, then the
     * command byte, then the count of values that follow; for example, code 0 sends 227, 149, 2
     * and then two values. Unknown codes do nothing.
     */
    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        switch (code) {
            case 0:
                // A code whose array is too short sends nothing. Code 0 checks the length through
                // hasLength, and the others test ints directly.
                if (hasLength(ints, 2)) {
                    // Command 149 is the one pressKey uses, so this sends a single key state with
                    // no 200 ms pause.
                    ToolkitDev.writeMcu(227, 149, 2, ints[0], ints[1]);
                }
                break;
            case 1:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 252, 2, ints[0], ints[1]);
                }
                break;
            case 2:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 151, 2, ints[0],ints[1]);
                }
                break;
            // Seven bytes taken straight from ints. 198 is the same command byte as the -58 that
            // timeTask sends ((byte) 198 == -58), with ints[0] as the sub-command: 3 for panorama,
            // 2 for touch, 0x50 for time.
            case 3:
                // Callers must pass at least seven values, because ints[0] through ints[6] are all
                // read.
                ToolkitDev.writeMcu(227, 198, 7, ints[0], ints[1], ints[2], ints[3], ints[4],
                        ints[5], ints[6]);
                break;
            case 4:
                if (ints != null && ints.length > 1) {
                    // For sub-commands 0x0F and 0x82, ints[1] goes out as a 16-bit value, high
                    // byte first: 300 gives 1, then 300, whose low byte is 44. Other sub-commands
                    // send two zero bytes.
                    if (ints[0] == 0x0f || ints[0] == 0x82) {
                        ToolkitDev.writeMcu(227, 160, 3, ints[0], ints[1] >> 8 & 0xff, ints[1]);
                    } else {
                        // The cast keeps only the low 8 bits of the sub-command.
                        ToolkitDev.writeMcu(227, 160, 3, (byte) ints[0], 0, 0);
                    }
                }
                break;
            case 5:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 153, 2, ints[0], ints[1]);
                }
                break;
            case 7:
                if (ints != null && ints.length > 0) {
                    // 238 is the same byte as the -18 in timeTask, and 0x60 is the first value
                    // timeTask sends for most lockStates.
                    ToolkitDev.writeMcu(227, 238, 2, 0x60, ints[0]);
                }
                break;
            case 8:
                if (ints != null && ints.length > 1) {
                    // Same command 147 that resetTask, countdownTask and sendTask write, so this
                    // can set any of those settings directly.
                    ToolkitDev.writeMcu(227, 147, 2, ints[0], ints[1]);
                }
                break;
            case 9:
                if (ints != null && ints.length > 0) {
                    // 241 is 0xF1, followed by one data byte.
                    ToolkitDev.writeMcu(227, 241, 1, ints[0]);
                }
                break;
            case 10:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 150, 2, ints[0], ints[1]);
                }
                break;
            case 11:
                if (ints != null && ints.length > 5) {
                    // 125 and 240 are 0x7D and 0xF0. They are followed by ints[0] to ints[5], for
                    // eight values in all.
                    ToolkitDev.writeMcu(227, 239, 8, 125, 240, ints[0], ints[1], ints[2], ints[3], ints[4],
                            ints[5]);
                }
                break;
            case 13:
                if (ints != null && ints.length > 4) {
                    // 125 and 242 are 0x7D and 0xF2. ints[0] to ints[4] follow, and four zeros
                    // bring the count to eleven values.
                    ToolkitDev.writeMcu(227, 239, 11, 125, 242, ints[0], ints[1], ints[2], ints[3], ints[4], 0, 0, 0, 0);
                }
                break;
            // lockState 49 switches setArmBackCar locally instead of on the bus. Other lockStates
            // send sub-command 3 with 1 when sHostBackcar is 0 and 0 otherwise, so each call
            // toggles.
            case 1003:
                // The log reads ints[0], so this code needs a non-null array with at least one
                // value, even though the branches below ignore it.
                ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CHANGE_PANORAMA == " + ints[0]);
                if (CanBusState.lockState == 49) {
                    if (DataMain.sHostBackcar == 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                } else {
                    if (DataMain.sHostBackcar == 0) {
                        ToolkitDev.writeMcu(227, 198, 7, 3, 1, 0, 0, 0, 0, 0);
                    } else {
                        ToolkitDev.writeMcu(227, 198, 7, 3, 0, 0, 0, 0, 0, 0);
                    }
                }
                break;
            case 1029:
                if (hasLength(ints, 3)) {
                    // ints[0] is the touch action and ints[1], ints[2] the screen position. Only
                    // action 0 is sent.
                    int x = ints[1];
                    int y = ints[2];
                    // scale touch coordinates to a 1080x800 panel
                    int x1 = (x * 1080) / ObjApp.getWidth();
                    int y1 = (y * 800) / ObjApp.getHeight();
                    // Multiplying before dividing keeps precision: x 512 on a 1024-wide screen
                    // gives 540, sent high byte first as 0x02, 0x1C.
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, 198, 7, 2, x1 >> 8 & 0x000000ff, x1 & 0x000000ff, y1 >> 8 & 0x000000ff, y1 & 0x000000ff, 0, 0);
                    }
                }
                break;
            // ints[1] 1-3 picks the key pair of switch codes 39, 41 and 42. ints[2] 1 presses the
            // first key, 2 the second, and any other value does nothing. Only ints[0] 0 is
            // handled.
            case 1040:
                // The log and the branches read ints[0] to ints[2], so callers must pass at least
                // three values.
                ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CMD_6606 --- " + Print.hex(ints, 0, ints.length));
                if (ints[0] == 0) {
                    switch (ints[1]) {
                        case 1:
                            if (ints[2] == 1) {
                                pressKey(29);
                            } else if (ints[2] == 2) {
                                pressKey(28);
                            }
                            break;
                        case 2:
                            if (ints[2] == 1) {
                                pressKey(31);
                            } else if (ints[2] == 2) {
                                pressKey(30);
                            }
                            break;
                        case 3:
                            if (ints[2] == 1) {
                                pressKey(33);
                            } else if (ints[2] == 2) {
                                pressKey(32);
                            }
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decodes one frame. Byte 0 selects the type, byte 1 is never read, and the payload starts at
     * byte 2. A frame is dropped if it is null or empty, if its offset is negative, or if it runs
     * past the array. Each type also drops frames shorter than its highest byte index plus one.
     */
    @Override
    public void parseFrame(byte[] buffer, int offset, int len) {
        if (buffer == null || offset < 0 || len < 1 || len > buffer.length - offset) {
            return;
        }
        // Every case label is below 0x80, so the signed type byte matches them directly. Type
        // bytes from 0x80 up match no case, and the frame is dropped.
        switch (buffer[offset + 0]) {
            // Press and release keys. A press sends the key for this frame's code. A release sends
            // the key of the last matched press, whatever code it carries, then sets keyIndexOne
            // to 0xFF, so a second release sends nothing.
            case 0x01:
                if (len < 4) {
                    break;
                }
                // While the bus state is disabled, these frames are dropped before any field
                // changes, so a held key index survives until the next enabled frame.
                if (CanBusState.isEnabled()) {
                    byte data2 = buffer[offset + 2];
                    byte data3 = buffer[offset + 3];
                    keyCodeOne = (data2 & 0xFF);
                    int i = 0;
                    for (; i < keyMapOne.length; i++) {
                        if (keyCodeOne == keyMapOne[i][0]) {
                            // keyMapOne has no code 0, so after a match this test always passes
                            // and keyIndexOne takes i.
                            if (keyCodeOne != 0) {
                                keyIndexOne = i;
                            }
                            break;
                        }
                    }
                    // Code 24 acts only on press and sends a full press and release at once. It
                    // sends key 26 when cameraMode is 3 or 5 or the camera view is showing, and
                    // key 18 otherwise. Its release frames send nothing.
                    if (keyCodeOne == 24) {
                        if ((data3 & 0xFF) == 0x01) {
                            // DataBt.sPhoneState 3 or 5 and isExtraCalling both lead to key 26.
                            // Key 18 is sent only when neither holds.
                            if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 5) {
                                BusSender.sendKey(26, 0);
                                BusSender.sendKey(26, 1);
                            } else {
                                if (ModuleMain.getInstance().isExtraCalling()) {
                                    BusSender.sendKey(26, 0);
                                    BusSender.sendKey(26, 1);
                                } else {
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                }
                            }
                        }
                    } else if (keyCodeOne == 160) {
                        if ((data3 & 0xFF) == 0x01) {
                            // Only the press opens the panel. The release of code 160 sends
                            // nothing, because this branch is taken before the generic release
                            // branch below.
                            openPanelButton();
                        }
                    } else if ((data3 & 0xFF) == 0x01) { // 按下
                        // i equals the table length when no entry matched, so unknown codes send
                        // nothing on press.
                        if (i < keyMapOne.length) {
                            BusSender.sendKey(keyMapOne[i][1], 0);
                        }
                    } else if ((data3 & 0xFF) == 0x00) { // 松开
                        // A release that arrives with no recorded press sends nothing, since
                        // keyIndexOne is then 0xFF.
                        if (keyIndexOne < keyMapOne.length && keyIndexOne != 0xFF) {
                            BusSender.sendKey(keyMapOne[keyIndexOne][1], 1);
                        }
                        keyIndexOne = 0xFF;
                    }
                }
                break;
            // Release frames (state 0) are ignored. keyIndexTwo equals i after a match because
            // every code in keyMapTwo is nonzero.
            case 0x04:
                if (len < 4) {
                    break;
                }
                if (CanBusState.isEnabled()) {
                    byte data2 = buffer[offset + 2];
                    byte data3 = buffer[offset + 3];
                    keyCodeTwo = (data2 & 0xFF);
                    int i = 0;
                    for (; i < keyMapTwo.length; i++) {
                        if (keyCodeTwo == keyMapTwo[i][0]) {
                            if (keyCodeTwo != 0) {
                                keyIndexTwo = i;
                            }
                            break;
                        }
                    }
                    // press and release right away
                    if ((data3 & 0xFF) != 0x00 && i < keyMapTwo.length) {
                        BusSender.sendKey(keyMapTwo[keyIndexTwo][1], 0);
                        BusSender.sendKey(keyMapTwo[keyIndexTwo][1], 1);
                    }
                }
                break;
            case 0x05: {
                // Bytes 2 to 8 are read, so the frame needs at least 9 bytes.
                if (len < 9) {
                    break;
                }
                byte temp11 = buffer[offset + 2];
                byte temp22 = buffer[offset + 3];
                byte temp33 = buffer[offset + 4];
                byte temp44 = buffer[offset + 5];
                byte temp55 = buffer[offset + 6];
                byte temp66 = buffer[offset + 7];
                byte temp77 = buffer[offset + 8];
                // Byte 2 holds seven fields. Slot 12 is the two-bit field at bits 2-3, so byte
                // 0x0C gives 3 and 0x04 gives 1; the others are single bits.
                CanbusFactory.updateValue(10, (temp11 >> 7) & 1);
                CanbusFactory.updateValue(11, (temp11 >> 6) & 1);
                CanbusFactory.updateValue(53, (temp11 >> 5) & 1);
                CanbusFactory.updateValue(13, (temp11 >> 4) & 1);
                CanbusFactory.updateValue(12, (temp11 >> 2) & 3);
                CanbusFactory.updateValue(16, (temp11 >> 1) & 1);
                CanbusFactory.updateValue(65, (temp11 >> 0) & 1);
                // Byte 3 fills slots 62 and 15 from bits 6 and 5, and slot 21 from the low nibble.
                // Bits 7 and 4 are not read.
                CanbusFactory.updateValue(62, (temp22 >> 6) & 1);
                CanbusFactory.updateValue(15, (temp22 >> 5) & 1);
                CanbusFactory.updateValue(21, (temp22 >> 0) & 15);
                // Only the high nibble of byte 4 is read, one bit per slot.
                CanbusFactory.updateValue(49, (temp33 >> 7) & 1);
                CanbusFactory.updateValue(18, (temp33 >> 6) & 1);
                CanbusFactory.updateValue(20, (temp33 >> 5) & 1);
                CanbusFactory.updateValue(19, (temp33 >> 4) & 1);
                // The persist.fyt.reversetemp property swaps which byte feeds slot 27 and which
                // feeds slot 28.
                int value555 = 0;
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    value555 = temp44 & 0xFF;
                } else {
                    value555 = temp55 & 0xFF;
                }

                // 0x00 gives -2 and 0x7F gives -3. Bytes outside the group's decoded ranges give
                // -1.
                if (value555 != 0) {
                    if (value555 != 0x7f) {
                        // Each lastSource group reads the raw byte its own way. In this group
                        // 0x01-0x1F gives raw*5+155 (0x01 → 160, 0x1F → 310), and 0x3C and above
                        // gives raw*10 (0x3C → 600).
                        switch (CanBusState.lastSource) {
                            // Every source value in these lists equals 373 | (n << 16) for some n,
                            // for example 262517 = 373 | 4 << 16, so the lists differ only in the
                            // upper bits.
                            case 262517:
                            case 328053:
                            case 655733:
                            case 786805:
                            case 983413:
                            case 131445:
                            case 2163061:
                            case 852341:
                            case 917877:
                            case 1048949:
                                if (value555 <= 0x1f && value555 >= 0x01) {
                                    tempScaleMode = 0;
                                    CanbusFactory.updateValue(37, 0);
                                    CanbusFactory.updateValue(27, value555 * 5 + 155);
                                } else if (value555 >= 0x3c) {
                                    tempScaleMode = 1;
                                    CanbusFactory.updateValue(37, 1);
                                    // No upper limit applies in this group, so byte 0xFF gives
                                    // 2550.
                                    CanbusFactory.updateValue(27, value555 * 10);
                                } else {
                                    CanbusFactory.updateValue(27, -1);
                                }
                                break;
                            case 393589:
                            case 524661:
                            case 590197:
                            case 1900917:
                            case 1966453:
                            case 2031989:
                            case 2818421:
                            case 2883957:
                            case 3080565:
                            case 3146101:
                            case 2556277:
                            case 2621813:
                            case 3211637:
                                // In this group 0x3C-0x54 gives raw*10 (600-840). Any other byte
                                // from 0x10 up gives (raw-15)*5+155, so 0x10 → 160 and 0x20 → 240.
                                if (value555 >= 0x3c && value555 <= 0x54) {
                                    tempScaleMode = 1;
                                    CanbusFactory.updateValue(37, 1);
                                    if (value555 >= 0x3c) {
                                        CanbusFactory.updateValue(27, value555 * 10);
                                    } else {
                                        CanbusFactory.updateValue(27, -1);
                                    }
                                } else {
                                    tempScaleMode = 0;
                                    CanbusFactory.updateValue(37, 0);
                                    // Bytes 0x01-0x0F give -1, and bytes above 0x54 also take this
                                    // formula: 0x55 gives (85 - 15) * 5 + 155 = 505.
                                    if (value555 >= 0x10) {
                                        CanbusFactory.updateValue(27, (value555 - 15) * 5 + 155);
                                    } else {
                                        CanbusFactory.updateValue(27, -1);
                                    }
                                }
                                break;
                            // Other sources always use raw*10; the range only sets the scale flag
                            // and slot 37.
                            default:
                                if (value555 >= 0x3c && value555 <= 0x54) {
                                    tempScaleMode = 1;
                                    CanbusFactory.updateValue(37, 1);
                                } else {
                                    tempScaleMode = 0;
                                    CanbusFactory.updateValue(37, 0);
                                }
                                // The formula applies to every byte here, so 0x01 gives 10 while
                                // the scale flag is set to 0.
                                CanbusFactory.updateValue(27, value555 * 10);
                                break;
                        }
                    } else {
                        CanbusFactory.updateValue(27, -3);
                    }
                } else {
                    CanbusFactory.updateValue(27, -2);
                }

                // Slot 28 uses the same formulas but never touches tempScaleMode or slot 37, so
                // the scale always follows the slot 27 byte.
                value555 = 0;
                // The property is read again on every frame, so a change takes effect from the
                // next frame 0x05.
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    value555 = temp55 & 0xFF;
                } else {
                    value555 = temp44 & 0xFF;
                }
                if (value555 != 0) {
                    if (value555 != 0x7f) {
                        switch (CanBusState.lastSource) {
                            case 262517:
                            case 328053:
                            case 655733:
                            case 786805:
                            case 983413:
                            case 131445:
                            case 2163061:
                            case 852341:
                            case 917877:
                            case 1048949:
                                if (value555 <= 0x1f && value555 >= 0x01) {
                                    CanbusFactory.updateValue(28, value555 * 5 + 155);
                                } else if (value555 >= 0x3c) {
                                    CanbusFactory.updateValue(28, value555 * 10);
                                } else {
                                    CanbusFactory.updateValue(28, -1);
                                }
                                break;
                            case 393589:
                            case 524661:
                            case 590197:
                            case 1900917:
                            case 1966453:
                            case 2031989:
                            case 2818421:
                            case 2883957:
                            case 3080565:
                            case 3146101:
                            case 2556277:
                            case 2621813:
                            case 3211637:
                                if (value555 >= 0x3c && value555 <= 0x54) {
                                    if (value555 >= 0x3c) {
                                        CanbusFactory.updateValue(28, value555 * 10);
                                    } else {
                                        CanbusFactory.updateValue(28, -1);
                                    }
                                } else if (value555 >= 0x10) {
                                    CanbusFactory.updateValue(28, (value555 - 15) * 5 + 155);
                                } else {
                                    CanbusFactory.updateValue(28, -1);
                                }
                                break;
                            default:
                                CanbusFactory.updateValue(28, value555 * 10);
                                break;
                        }
                    } else {
                        CanbusFactory.updateValue(28, -3);
                    }
                } else {
                    CanbusFactory.updateValue(28, -2);
                }

                // Slot 30 takes bits 2-3 and slot 31 bits 4-5, out of bit order.
                CanbusFactory.updateValue(29, (temp66 >> 6) & 3);
                CanbusFactory.updateValue(30, (temp66 >> 2) & 3);
                CanbusFactory.updateValue(31, (temp66 >> 4) & 3);
                CanbusFactory.updateValue(32, (temp66 >> 0) & 3);
                // Slot 66 is bit 7 of byte 8, and the rest of that byte is not read.
                CanbusFactory.updateValue(66, (temp77 >> 7) & 1);
                break;
            }
            case 0x06: {
                if (len < 5) {
                    break;
                }
                byte data2 = buffer[offset + 2];
                byte data3 = buffer[offset + 3];
                byte data4 = buffer[offset + 4];
                CanbusFactory.updateValue(42, new int[]{(data2 >> 7) & 1});
                CanbusFactory.updateValue(43, (data2 >> 6) & 1);
                CanbusFactory.updateValue(86, (data2 >> 5) & 1);
                CanbusFactory.updateValue(67, (data2 >> 4) & 1);
                int leftState = 0;
                int rightState = 0;
                // The high nibble of byte 3 sets left for 1, both for 2 and right for 3; other
                // values clear both.
                switch ((data3 >> 4) & 0x0F) {
                    case 1:
                        leftState = 1;
                        break;
                    case 2:
                        leftState = 1;
                        rightState = 1;
                        break;
                    case 3:
                        rightState = 1;
                        break;
                }
                CanbusFactory.updateValue(46, leftState);
                CanbusFactory.updateValue(47, rightState);
                // Slot 44 keeps the low nibble of byte 3 (0-15), separate from the turn states
                // taken from the high nibble.
                CanbusFactory.updateValue(44, (data3 >> 0) & 0x0F);
                // 0x00 gives -2 and 0x7E gives -3; 0x0C-0x2C passes through and anything else
                // gives -1.
                switch (data4 & 0xFF) {
                    case 0x00:
                        CanbusFactory.updateValue(40, -2);
                        break;
                    case 0x7E:
                        CanbusFactory.updateValue(40, -3);
                        break;
                    default:
                        // 0x0C-0x2C is 12-44, and it is stored without scaling.
                        if ((data4 & 0xFF) >= 0x0C && (data4 & 0xFF) <= 0x2C) {
                            CanbusFactory.updateValue(40, (data4 & 0xFF));
                        } else {
                            CanbusFactory.updateValue(40, -1);
                        }
                }
                break;
            }
            case 0x07: {
                // Needs 22 bytes because byte 21 is read. Bytes 17-20 are not used.
                if (len < 22) {
                    break;
                }
                byte data2 = buffer[offset + 2];
                byte data3 = buffer[offset + 3];
                byte data4 = buffer[offset + 4];
                byte data5 = buffer[offset + 5];
                byte data6 = buffer[offset + 6];
                byte data7 = buffer[offset + 7];
                byte data8 = buffer[offset + 8];
                byte data9 = buffer[offset + 9];
                byte data10 = buffer[offset + 10];
                byte data11 = buffer[offset + 11];
                byte data12 = buffer[offset + 12];
                byte data13 = buffer[offset + 13];
                // Byte 2 packs three two-bit fields (bits 7-6, 5-4 and 3-2) and two flags. Each
                // field is shifted down, so 0xC0 gives 3 to slot 109.
                CanbusFactory.updateValue(109, (data2 >> 6) & 3);
                CanbusFactory.updateValue(110, (data2 >> 4) & 3);
                CanbusFactory.updateValue(111, (data2 >> 2) & 3);
                CanbusFactory.updateValue(161, (data2 >> 1) & 1);
                CanbusFactory.updateValue(120, (data2 >> 0) & 1);

                CanbusFactory.updateValue(122, (data3 >> 7) & 1);
                CanbusFactory.updateValue(99, (data3 >> 6) & 1);
                CanbusFactory.updateValue(126, (data3 >> 4) & 3);

                CanbusFactory.updateValue(106, (data4 >> 6) & 3);
                CanbusFactory.updateValue(199, (data4 >> 5) & 1);
                CanbusFactory.updateValue(198, (data4 >> 4) & 1);
                CanbusFactory.updateValue(127, (data4 >> 3) & 1);
                CanbusFactory.updateValue(101, (data4 >> 2) & 1);
                CanbusFactory.updateValue(102, (data4 >> 1) & 1);
                CanbusFactory.updateValue(182, (data4 >> 0) & 1);

                CanbusFactory.updateValue(251, (data5 >> 7) & 1);
                CanbusFactory.updateValue(104, (data5 >> 6) & 1);
                CanbusFactory.updateValue(142, (data5 >> 5) & 1);
                CanbusFactory.updateValue(143, (data5 >> 4) & 1);
                CanbusFactory.updateValue(113, (data5 >> 3) & 1);
                CanbusFactory.updateValue(105, (data5 >> 2) & 1);
                CanbusFactory.updateValue(112, (data5 >> 1) & 1);
                CanbusFactory.updateValue(144, (data5 >> 0) & 1);

                CanbusFactory.updateValue(145, (data6 >> 7) & 1);
                CanbusFactory.updateValue(108, (data6 >> 5) & 3);
                CanbusFactory.updateValue(187, (data6 >> 4) & 1);
                CanbusFactory.updateValue(188, (data6 >> 3) & 1);
                CanbusFactory.updateValue(202, (data6 >> 1) & 3);
                CanbusFactory.updateValue(252, (data6 >> 0) & 1);

                CanbusFactory.updateValue(146, (data7 >> 7) & 1);
                CanbusFactory.updateValue(147, (data7 >> 6) & 1);
                CanbusFactory.updateValue(148, (data7 >> 5) & 1);
                CanbusFactory.updateValue(149, (data7 >> 4) & 1);
                CanbusFactory.updateValue(150, (data7 >> 3) & 1);
                CanbusFactory.updateValue(183, (data7 >> 1) & 3);
                CanbusFactory.updateValue(184, (data7 >> 0) & 1);

                CanbusFactory.updateValue(131, (data8 >> 7) & 1);
                CanbusFactory.updateValue(200, (data8 >> 6) & 1);
                CanbusFactory.updateValue(203, (data8 >> 4) & 1);
                CanbusFactory.updateValue(119, (data8 >> 2) & 3);
                CanbusFactory.updateValue(204, (data8 >> 0) & 3);

                CanbusFactory.updateValue(121, (data9 >> 7) & 1);
                CanbusFactory.updateValue(118, (data9 >> 5) & 1);
                CanbusFactory.updateValue(100, (data9 >> 4) & 1);
                CanbusFactory.updateValue(125, (data9 >> 0) & 3);

                CanbusFactory.updateValue(123, (data10 >> 5) & 1);
                CanbusFactory.updateValue(128, (data10 >> 4) & 1);
                CanbusFactory.updateValue(103, (data10 >> 3) & 1);
                CanbusFactory.updateValue(129, (data10 >> 2) & 1);
                CanbusFactory.updateValue(130, (data10 >> 0) & 3);

                CanbusFactory.updateValue(107, (data11 >> 5) & 3);
                CanbusFactory.updateValue(124, (data11 >> 3) & 3);
                CanbusFactory.updateValue(98, (data11 >> 2) & 1);
                CanbusFactory.updateValue(185, (data11 >> 1) & 1);
                CanbusFactory.updateValue(140, (data11 >> 0) & 1);

                CanbusFactory.updateValue(205, (data12 >> 7) & 1);
                CanbusFactory.updateValue(152, (data12 >> 5) & 3);
                CanbusFactory.updateValue(153, (data12 >> 4) & 1);
                CanbusFactory.updateValue(206, (data12 >> 3) & 1);
                CanbusFactory.updateValue(155, (data12 >> 2) & 1);
                CanbusFactory.updateValue(116, (data12 >> 0) & 3);

                CanbusFactory.updateValue(207, (data13 >> 7) & 1);
                CanbusFactory.updateValue(158, (data13 >> 5) & 3);
                CanbusFactory.updateValue(159, (data13 >> 3) & 3);
                CanbusFactory.updateValue(160, (data13 >> 0) & 7);

                // Bytes 14 and 15 are read late, but the 22-byte check above already covers them.
                byte data14 = buffer[offset + 14];
                byte data15 = buffer[offset + 15];
                CanbusFactory.updateValue(163, (data14 >> 7) & 1);
                CanbusFactory.updateValue(164, (data14 >> 5) & 3);
                CanbusFactory.updateValue(165, (data14 >> 4) & 1);
                CanbusFactory.updateValue(166, (data14 >> 3) & 1);
                CanbusFactory.updateValue(167, (data14 >> 2) & 1);
                CanbusFactory.updateValue(151, (data14 >> 1) & 1);
                CanbusFactory.updateValue(186, (data14 >> 0) & 1);
                CanbusFactory.updateValue(168, (data15 >> 7) & 1);
                CanbusFactory.updateValue(169, (data15 >> 6) & 1);
                // The whole of byte 16, as a value from 0 to 255.
                CanbusFactory.updateValue(117, (buffer[offset + 16] & 0xFF));
                // Byte 21 gives a flag at bit 4, a flag at bit 3 and a three-bit field at bits
                // 0-2, so 0x1F gives 1, 1 and 7.
                CanbusFactory.updateValue(253, new int[]{(buffer[offset + 21] >> 4) & 1});
                CanbusFactory.updateValue(254, (buffer[offset + 21] >> 3) & 1);
                CanbusFactory.updateValue(255, (buffer[offset + 21] >> 0) & 7);
                break;
            }
            // Bytes 3 and 2 are passed in that order. Once frame 0x7D sub-type 0x08 has set
            // reverseFlag, this frame no longer updates the radar, and nothing in this class
            // clears the flag.
            case 0x09:
                if (len < 4) {
                    break;
                }
                if (!reverseFlag) {
                    // lockStates 2, 4, 5 and 33 use the ranged radar update; all others use the
                    // plain one.
                    if (CanBusState.lockState != 4 && CanBusState.lockState != 5 && CanBusState.lockState != 2 && CanBusState.lockState != 33) {
                        HandlerCanbus.HandguijNew(buffer[offset + 3], buffer[offset + 2], false, 540);
                    } else {
                        HandlerCanbus.HandguijNew5(buffer[offset + 3], buffer[offset + 2], 1792, false, 1180);
                    }
                }
                break;
            case 0x0A: {
                if (len < 4) {
                    break;
                }
                byte data33 = buffer[offset + 3];
                // CanBusState.reverseFlag, not this class's field, decides whether bits 7 and 6 go
                // to slots 1 and 2 or the other way round.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.updateValue(1, (data33 >> 7) & 1);
                    CanbusFactory.updateValue(2, (data33 >> 6) & 1);
                } else {
                    CanbusFactory.updateValue(1, (data33 >> 6) & 1);
                    CanbusFactory.updateValue(2, (data33 >> 7) & 1);
                }
                // Bits 5-3 go to slots 3-5 in order, and bits 2-0 are not read.
                CanbusFactory.updateValue(3, (data33 >> 5) & 1);
                CanbusFactory.updateValue(4, (data33 >> 4) & 1);
                CanbusFactory.updateValue(5, (data33 >> 3) & 1);
                break;
            }
            case 0x0B:
                if (len < 4) {
                    break;
                }
                if (buffer[offset + 3] >> 6 == 0 && buffer[offset + 3] >> 6 == 1) {
                    ToolkitDev.writeMcu(227, 151, 2, 86, 1);
                }
                // Slot 114 is the whole of byte 2; slot 115 is the low nibble of byte 3.
                CanbusFactory.updateValue(114, 0xFF & buffer[offset + 2]);
                CanbusFactory.updateValue(115, buffer[offset + 3] & 0x0F);
                break;
            case 0x0C:
                if (len < 3) {
                    break;
                }
                // For lastSource 3211637, bit 5 alone sets the setArmBackCar state. For other
                // sources bit 6 counts only when bit 7 is set; with bit 7 clear the state is left
                // unchanged.
                if (CanBusState.lastSource == 3211637) {
                    if (((buffer[offset + 2] >> 5) & 1) == 1) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                } else if (((buffer[offset + 2] >> 7) & 1) == 1) {
                    if (((buffer[offset + 2] >> 6) & 1) == 1) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                break;
            case 0x10: {
                if (len < 12) {
                    break;
                }
                byte data2 = buffer[offset + 2];
                byte data3 = buffer[offset + 3];
                byte data4 = buffer[offset + 4];
                byte data5 = buffer[offset + 5];
                byte data6 = buffer[offset + 6];
                byte data7 = buffer[offset + 7];
                byte data8 = buffer[offset + 8];
                byte data9 = buffer[offset + 9];
                byte data10 = buffer[offset + 10];
                byte data11 = buffer[offset + 11];
                // Byte 2 splits into nibbles: 0x3A gives 3 to slot 134 and 10 to slot 135.
                CanbusFactory.updateValue(134, (data2 >> 4) & 0xF);
                CanbusFactory.updateValue(135, (data2 >> 0) & 0xF);
                // Two big-endian 16-bit halves: bytes 5:6 go in the upper half and bytes 3:4 in
                // the lower. Bytes 01 02 03 04 give 0x03040102.
                CanbusFactory.updateValue(136, ((data3 & 0xFF) << 8 | (data4 & 0xFF)) & 0xFFFF | (((data6 & 0xFF) | (data5 & 0xFF) << 8) & 0xFFFF) << 16);
                // Slot 137 is bytes 7 and 8 read big-endian, so 0x01, 0x2C gives 300.
                CanbusFactory.updateValue(137, ((data7 << 8) & 0xff00 | (data8 & 0xff)));
                // The hour is capped at 18 and the minute and second at 59. The text has no zero
                // padding: 5, 3, 9 gives "5:3:9".
                int hour = (data9 & 0xFF) > 18 ? 18 : (((data9 & 0xFF) < 0) ? 0 : (data9 & 0xFF));
                int minute = (data10 & 0xFF) > 59 ? 59 : (((data10 & 0xFF) < 0) ? 0 : (data10 & 0xFF));
                int second = (data11 & 0xFF) > 59 ? 59 : (((data11 & 0xFF) < 0) ? 0 : (data11 & 0xFF));
                String totalTime = new StringBuilder().append(hour).append(":").append(minute).append(":").append(second).toString();
                CanbusFactory.updateText(138, totalTime);
                break;
            }
            case 0x11: {
                if (len < 5) {
                    break;
                }
                byte data2 = buffer[offset + 2];
                byte data3 = buffer[offset + 3];
                byte data4 = buffer[offset + 4];
                // Byte 2 goes out unchanged as the text type.
                int textType = data2 & 0xFF;
                int textIndex = ((data3 & 0xFF00) | (data4 & 0xFF)) & 0xFF;
                // The text starts at byte 5 and stops 3 bytes before the frame end. With len 11 it
                // holds two characters, from bytes 5-6 and 7-8.
                int len11 = offset + len - 3;
                // With len 8 or less the loop never runs and an empty string is sent. With len 9
                // the single character comes from bytes 5 and 6, so it uses byte len-3, the first
                // of the three trailing bytes.
                StringBuilder sb1 = new StringBuilder();
                // UTF-16 big-endian characters
                for (int i11 = offset + 5; i11 < len11; i11 += 2) {
                    char ch = (char) (((buffer[i11] & 0xFF) << 8) | (buffer[i11 + 1] & 0xFF));
                    sb1.append(ch);
                }
                String text = sb1.toString();
                // The type and index go out as a two-value array together with the text, under id
                // 133.
                HandlerCanbus.update(133, new int[]{textType, textIndex}, text);
                break;
            }
            case 0x15: {
                if (len < 3) {
                    break;
                }
                int raw = buffer[offset + 2] & 0xFF;
                int value = 0;
                // These three sources use raw*10+150 (raw 20 → 350). The alternate formula,
                // raw*18-210 with the flag bit, is used when tempScaleMode is 1 or
                // persist.fyt.temperature is 1.
                switch (CanBusState.lastSource) {
                    case 262517:
                    case 328053:
                    case 1442165:
                        // The property is read on every frame, so a change switches the formula
                        // from the next frame 0x15.
                        if (tempScaleMode != 1 && SystemProperties.getInt("persist.fyt.temperature", 0) != 1) {
                            value = raw * 10 + 150;
                        } else {
                            // 0x10000000 flags the alternate temperature scale
                            value = (raw * 18 - 210) | 0x10000000;
                        }
                        break;
                    default:
                        // Other sources use raw*10+600 (raw 0 → 600), or raw*18+600 with the flag
                        // bit on the alternate scale.
                        if (tempScaleMode != 1 && SystemProperties.getInt("persist.fyt.temperature", 0) != 1) {
                            if (tempScaleMode == 0) {
                                value = raw * 10 + 600;
                            }
                        } else {
                            // On this scale raw 10 gives 780, with the flag bit set.
                            value = (raw * 18 + 600) | 0x10000000;
                        }
                        break;
                }
                HandlerMain.tempOut(value);
                break;
            }
            case 0x18: {
                if (len < 6) {
                    break;
                }
                byte data2 = buffer[offset + 2];
                byte data3 = buffer[offset + 3];
                byte data4 = buffer[offset + 4];
                byte data5 = buffer[offset + 5];
                // Slots 119 and 123-129 are also written by frame 0x07 from other bits, so
                // whichever frame arrived last holds.
                CanbusFactory.updateValue(119, (data2 >> 6) & 3);
                CanbusFactory.updateValue(123, (data2 >> 4) & 3);
                CanbusFactory.updateValue(124, (data2 >> 2) & 3);
                CanbusFactory.updateValue(125, (data2 >> 0) & 3);
                CanbusFactory.updateValue(126, (data3 >> 6) & 3);
                CanbusFactory.updateValue(127, (data4 >> 7) & 1);
                CanbusFactory.updateValue(128, (data4 >> 6) & 1);
                CanbusFactory.updateValue(129, (data5 >> 7) & 1);
                break;
            }
            case 0x19: {
                if (len < 4) {
                    break;
                }
                byte data2 = buffer[offset + 2];
                CanbusFactory.updateValue(170, new int[]{(data2 >> 7) & 1});
                CanbusFactory.updateValue(171, (data2 >> 6) & 1);
                CanbusFactory.updateValue(172, (data2 >> 5) & 1);
                CanbusFactory.updateValue(173, (data2 >> 4) & 1);
                CanbusFactory.updateValue(174, (data2 >> 3) & 1);
                CanbusFactory.updateValue(175, (data2 >> 2) & 1);
                CanbusFactory.updateValue(176, (data2 >> 1) & 1);
                CanbusFactory.updateValue(177, (data2 >> 0) & 1);
                // Slot 226 is bit 7 of byte 3, and the rest of byte 3 is not read.
                CanbusFactory.updateValue(226, (buffer[offset + 3] >> 7) & 1);
                break;
            }
            case 0x22:
                if (len < 7) {
                    break;
                }
                // Dropped while the bus state is disabled.
                if (CanBusState.isEnabled()) {
                    // Bit 7 of byte 6 marks the four levels as valid; without it nothing is
                    // updated.
                    switch ((buffer[offset + 6] >> 7) & 0x01) {
                        case 0x01:
                            // Bytes 2-5 are each passed as unsigned values through
                            // CarGetRadarDistance before reaching the four rear setters.
                            HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance((buffer[offset + 2] & 0xFF)));
                            HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance((buffer[offset + 3] & 0xFF)));
                            HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance((buffer[offset + 4] & 0xFF)));
                            HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance((buffer[offset + 5] & 0xFF)));
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Same layout and validity bit as frame 0x22, for the four front setters.
            case 0x23: {
                if (len < 7) {
                    break;
                }
                if (CanBusState.isEnabled()) {
                    switch ((buffer[offset + 6] >> 7) & 0x01) {
                        case 0x01:
                            HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance((buffer[offset + 2] & 0xFF)));
                            HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance((buffer[offset + 3] & 0xFF)));
                            HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance((buffer[offset + 4] & 0xFF)));
                            HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance((buffer[offset + 5] & 0xFF)));
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 0x30:
                if (len < 2) {
                    break;
                }
                // The name runs from byte 2 to the end of the frame and is decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(buffer, offset + 2, len - 2));
                break;
            case 0x31: {
                if (len < 10) {
                    break;
                }
                // Slot 189 keeps only the low 7 bits.
                CanbusFactory.updateValue(189, buffer[offset + 2] & 0x7F);
                // Bytes 3-7 go whole to slots 190-194 as values from 0 to 255.
                CanbusFactory.updateValue(190, buffer[offset + 3] & 0xFF);
                CanbusFactory.updateValue(191, buffer[offset + 4] & 0xFF);
                CanbusFactory.updateValue(192, buffer[offset + 5] & 0xFF);
                CanbusFactory.updateValue(193, buffer[offset + 6] & 0xFF);
                CanbusFactory.updateValue(194, buffer[offset + 7] & 0xFF);
                // Byte 8 gives the two-bit field at bits 1-2 to slot 195 and bit 0 to slot 196.
                // Byte 9 gives only bit 6.
                CanbusFactory.updateValue(195, new int[]{(buffer[offset + 8] >> 1) & 3});
                CanbusFactory.updateValue(196, (buffer[offset + 8] >> 0) & 1);
                CanbusFactory.updateValue(197, (buffer[offset + 9] >> 6) & 1);
                break;
            }
            case 0x32:
                if (len < 6) {
                    break;
                }
                // Bytes 2-5 go whole to slots 178-181.
                CanbusFactory.updateValue(178, buffer[offset + 2] & 0xFF);
                CanbusFactory.updateValue(179, buffer[offset + 3] & 0xFF);
                CanbusFactory.updateValue(180, buffer[offset + 4] & 0xFF);
                CanbusFactory.updateValue(181, buffer[offset + 5] & 0xFF);
                break;
            case 0x33:
                if (len < 3) {
                    break;
                }
                // Byte 2 selects the sub-type, and each sub-type checks its own length. 16-bit
                // values here are big-endian.
                switch (buffer[offset + 2] & 0xFF) {
                    case 0x00:
                        if (len < 9) {
                            break;
                        }
                        CanbusFactory.updateValue(227, (buffer[offset + 3] & 0xFF));
                        // Bytes 4 and 5 are read big-endian, so 0x01, 0x00 gives 256.
                        CanbusFactory.updateValue(228, ((buffer[offset + 4] << 8) & 0xFF00 | (buffer[offset + 5] & 0xFF)));
                        CanbusFactory.updateValue(229, (buffer[offset + 6] & 0xFF));
                        CanbusFactory.updateValue(230, (buffer[offset + 7] & 0xFF));
                        CanbusFactory.updateValue(231, new int[]{(buffer[offset + 8] >> 6) & 0x01});
                        CanbusFactory.updateValue(232, (buffer[offset + 8] >> 5) & 0x01);
                        CanbusFactory.updateValue(233, (buffer[offset + 8] >> 4) & 0x01);
                        break;
                    case 0x01:
                        if (len < 7) {
                            break;
                        }
                        CanbusFactory.updateValue(234, ((buffer[offset + 3] << 8) & 0xFF00 | (buffer[offset + 4] & 0xFF)));
                        // Slot 235 reads bytes 5 and 6 big-endian, as slot 234 does for bytes 3
                        // and 4.
                        CanbusFactory.updateValue(235, new int[]{(buffer[offset + 6] & 0xFF) | ((buffer[offset + 5] << 8) & 0xFF00)});
                        break;
                    case 0x02:
                        if (len < 12) {
                            break;
                        }
                        CanbusFactory.updateValue(236, (buffer[offset + 3] & 0xFF));
                        // Bytes 4 and 6 each hold a two-bit field at bits 5-6 and a five-bit field
                        // at bits 0-4. Bytes 5 and 7 hold the same two fields plus a flag at bit
                        // 7.
                        CanbusFactory.updateValue(237, new int[]{(buffer[offset + 4] >> 5) & 0x03});
                        CanbusFactory.updateValue(238, (buffer[offset + 4] >> 0) & 0x1F);
                        CanbusFactory.updateValue(239, new int[]{(buffer[offset + 5] >> 7) & 0x01});
                        CanbusFactory.updateValue(240, (buffer[offset + 5] >> 5) & 0x03);
                        CanbusFactory.updateValue(241, (buffer[offset + 5] >> 0) & 0x1F);
                        CanbusFactory.updateValue(242, new int[]{(buffer[offset + 6] >> 5) & 0x03});
                        CanbusFactory.updateValue(243, (buffer[offset + 6] >> 0) & 0x1F);
                        CanbusFactory.updateValue(244, new int[]{(buffer[offset + 7] >> 7) & 0x01});
                        CanbusFactory.updateValue(245, (buffer[offset + 7] >> 5) & 0x03);
                        CanbusFactory.updateValue(246, (buffer[offset + 7] >> 0) & 0x1F);
                        // Slots 247 and 248 are big-endian pairs from bytes 8:9 and 10:11.
                        CanbusFactory.updateValue(247, ((buffer[offset + 8] << 8) & 0xFF00 | (buffer[offset + 9] & 0xFF)));
                        CanbusFactory.updateValue(248, new int[]{(buffer[offset + 11] & 0xFF) | ((buffer[offset + 10] << 8) & 0xFF00)});
                        break;
                    case 0x03:
                        if (len < 5) {
                            break;
                        }
                        // Sub-type 0x03 stores bytes 3 and 4 whole.
                        CanbusFactory.updateValue(249, (buffer[offset + 3] & 0xFF));
                        CanbusFactory.updateValue(250, (buffer[offset + 4] & 0xFF));
                        break;
                }
                break;
            // Only bytes 6 and 7 are used.
            case 0x60:
                if (len < 8) {
                    break;
                }
                CanbusFactory.updateValue(201, (buffer[offset + 6] & 0xFF));
                CanbusFactory.updateValue(220, (buffer[offset + 7] & 0xFF));
                break;
            case 0x61: {
                if (len < 4) {
                    break;
                }
                byte data2 = buffer[offset + 2];
                byte data3 = buffer[offset + 3];

                // Bit 4 of byte 2 and bits 7, 6 and 1 of byte 3 are not read.
                CanbusFactory.updateValue(208, new int[]{(data2 >> 7) & 1});
                CanbusFactory.updateValue(209, (data2 >> 6) & 1);
                CanbusFactory.updateValue(210, (data2 >> 5) & 1);
                CanbusFactory.updateValue(211, (data2 >> 3) & 1);
                CanbusFactory.updateValue(212, (data2 >> 2) & 1);
                CanbusFactory.updateValue(213, (data2 >> 1) & 1);
                CanbusFactory.updateValue(214, (data2 >> 0) & 1);

                CanbusFactory.updateValue(215, new int[]{(data3 >> 5) & 1});
                CanbusFactory.updateValue(216, (data3 >> 4) & 1);
                CanbusFactory.updateValue(217, (data3 >> 3) & 1);
                CanbusFactory.updateValue(218, (data3 >> 2) & 1);
                CanbusFactory.updateValue(219, (data3 >> 0) & 1);
                break;
            }
            case 0x7D: {
                if (len < 3) {
                    break;
                }
                // Each sub-type checks its own length, because they read different bytes.
                int subType1 = buffer[offset + 2] & 0xFF;
                switch (subType1) {
                    case 0x01:
                        if (len < 4) {
                            break;
                        }
                        // persist.fyt.leftrightlighttype picks which turn light setter receives
                        // bits 3 and 4.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            // Both setters get bit 3 as the first argument, bit 4 as the second
                            // and 0 as the third.
                            Type1Xp1Data.CanbusRightAndLeft360View((buffer[offset + 3] >> 3) & 1, (buffer[offset + 3] >> 4) & 1, 0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((buffer[offset + 3] >> 3) & 1, (buffer[offset + 3] >> 4) & 1, 0);
                        }
                        break;
                    case 0x03: {
                        if (len < 5) {
                            break;
                        }
                        // Little-endian, unlike the big-endian values elsewhere, then divided by
                        // 100: bytes 0x10, 0x27 give 10000 and then 100. The result also goes to
                        // the widget slots as {1, value}.
                        int value = ((buffer[offset + 3] & 0xFF) | ((buffer[offset + 4] << 8) & 0xFF00)) / 100;
                        CanbusFactory.updateValue(1031, value);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                        break;
                    }
                    case 0x08:
                        if (len < 5) {
                            break;
                        }
                        // Passes bytes 3 then 4 with true, where frame 0x09 passes bytes 3 then 2
                        // with false.
                        HandlerCanbus.HandguijNew(buffer[offset + 3], buffer[offset + 4], true, 540);
                        // From here on, frame 0x09 stops updating the radar.
                        reverseFlag = true;
                        break;
                    case 0x0A:
                        if (len < 5) {
                            break;
                        }
                        // Little-endian 16-bit value, kept undivided.
                        CanbusFactory.updateValue(1032, new int[]{(buffer[offset + 3] & 0xFF) | ((buffer[offset + 4] << 8) & 0xFF00)});
                        break;
                    case 0x80: {
                        if (len < 5) {
                            break;
                        }
                        byte data3 = buffer[offset + 3];
                        byte data4 = buffer[offset + 4];
                        // Same press and release scheme as frame 0x01, using keyIndexThree.
                        keyCodeThree = data3 & 0xFF;
                        int i = 0;
                        for (; i < keyMapThree.length; i++) {
                            if (keyCodeThree == keyMapThree[i][0]) {
                                // keyMapThree has no code 0, so a match always records its index.
                                if (keyCodeThree != 0) {
                                    keyIndexThree = i;
                                }
                                break;
                            }
                        }
                        switch (data4 & 0xFF) {
                            case 0x01: // 按下
                                if (i < keyMapThree.length) {
                                    BusSender.sendKey(keyMapThree[i][1], 0);
                                }
                                break;
                            case 0x00: // 松开
                                // A release with no recorded press finds keyIndexThree at 0xFF and
                                // sends nothing.
                                if (keyIndexThree < keyMapThree.length && keyIndexThree != 0xFF) {
                                    BusSender.sendKey(keyMapThree[keyIndexThree][1], 1);
                                }
                                keyIndexThree = 0xFF;
                                break;
                        }
                        break;
                    }
                    case 0xF0:
                        if (len < 9) {
                            break;
                        }
                        // Byte 3 is skipped.
                        CanbusFactory.updateValue(221, (buffer[offset + 4] & 0xFF));
                        CanbusFactory.updateValue(222, (buffer[offset + 5] & 0xFF));
                        CanbusFactory.updateValue(223, (buffer[offset + 6] & 0xFF));
                        CanbusFactory.updateValue(224, (buffer[offset + 7] & 0xFF));
                        CanbusFactory.updateValue(225, (buffer[offset + 8] & 0xFF));
                        break;
                    case 0xF1: {
                        if (len < 4) {
                            break;
                        }
                        int status = buffer[offset + 3] & 0xFF;
                        // Acts only when the status changes. Status 0x11 activates the app when it
                        // is not active. A later 0x01 sends key 6 only if that activation happened
                        // and the app is now active.
                        if (lastStatus != status) {
                            lastStatus = status;
                            switch (lastStatus) {
                                case 0x11:
                                    if (!JumpPage.isCarUiTop()) {
                                        pendingFlag = true;
                                        JumpPage.carUI();
                                    }
                                    break;
                                case 0x01:
                                    if (pendingFlag && JumpPage.isCarUiTop()) {
                                        BusSender.sendKey(6, 0);
                                        BusSender.sendKey(6, 1);
                                    }
                                    break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Always returns null.
     */
    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Sends the current value of a slot to a new callback. Only ids 0-255 are answered, so ids
     * such as 1031 and 1032 get no value here.
     */
    @Override
    public void register(IModuleCallback callback, int id, int duration) {
        if (id >= 0 && id < 256) {
            ModuleCallbackList.update(callback, id, CanBusState.slotValues[id]);
        }
    }

    /**
     * Press, pause about 200 ms, release. The pause blocks the calling thread, so onSwitchCommand
     * and sendValues code 1040 hold their caller for 200 ms per press.
     */
    public final void pressKey(int key) {
        // Command 149 carries the key and its state, 1 for press and 0 for release; cmd code 0
        // sends the same message.
        ToolkitDev.writeMcu(227, 149, 2, key, 1);
        ToolkitApp.threadSleep(200L);
        ToolkitDev.writeMcu(227, 149, 2, key, 0);
    }

    /**
     * Opens the panel activity, or sends key 6 when it is already on top. Any exception, whether
     * from the lookup or the start, is only printed.
     */
    public final void openPanelButton() {
        try {
            String className = CanbusFactory.getTopActivityClassName();
            if (className.equals("com.valdetra.carinfo.oudi.RZC_Jeep_PanelButton")) {
                BusSender.sendKey(6, 0);
                BusSender.sendKey(6, 1);
                return;
            }
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.oudi.RZC_Jeep_PanelButton");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that
            // is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the clock with command -58 ((byte) 198) and sub-command 0x50, then a per-lockState
     * 0xEE setting. lockStates not listed send only the clock.
     */
    public Runnable timeTask = new Runnable() {

        @Override
        public void run() {
            // Uses the device's current time zone, so the clock sent is local time.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            int hour = time.hour; // 0-23
            int minute = time.minute;
            int second = time.second;
            int year = time.year - 2000; // 后两位数字
            int month = time.month + 1; // 取值 0--11
            int day = time.monthDay;
            // The hour stays 0-23 in both modes; 12-hour mode only sets bit 7, so hour 15 becomes
            // 0x8F.
            boolean is24 = DateFormat.is24HourFormat(App.getInstance());
            // bit 7 of the hour byte marks the 12-hour format
            ToolkitDev.writeMcu(227, -58, 7, 0x50, (byte) hour | ((is24 ? 0 : 1) << 7), (byte) minute, (byte) second,
                    (byte) year, (byte) month, (byte) day);
            // The value pair depends on lockState: 0x60 with 0 or 1, 0x61 with 1, 2 or 3, or 0x62
            // with 1 for lockState 49.
            switch (CanBusState.lockState) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 6:
                case 9:
                case 10:
                case 13:
                case 17:
                case 18:
                case 22:
                case 25:
                case 26:
                case 27:
                case 39:
                case 41:
                case 43:
                case 45:
                case 47:
                    ToolkitDev.writeMcu(227, -18, 2, 0x60, 0);
                    break;
                case 1:
                case 5:
                case 7:
                case 8:
                case 11:
                case 12:
                case 14:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 40:
                case 42:
                case 44:
                case 46:
                case 48:
                    ToolkitDev.writeMcu(227, -18, 2, 0x60, 1);
                    break;
                case 20:
                case 29:
                    ToolkitDev.writeMcu(227, -18, 2, 0x61, 1);
                    break;
                case 21:
                case 31:
                    ToolkitDev.writeMcu(227, -18, 2, 0x61, 3);
                    break;
                case 28:
                case 30:
                    ToolkitDev.writeMcu(227, -18, 2, 0x61, 2);
                    break;
                case 49:
                    ToolkitDev.writeMcu(227, -18, 2, 0x62, 1);
                    break;
                default:
                    break;
            }
        }
    };
}
