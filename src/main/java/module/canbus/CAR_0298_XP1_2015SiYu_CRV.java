/*
 * Translates between MCU frames and app state. onHandle decodes each received frame by its command
 * byte into CanbusFactory parameters, widget callbacks, key presses, camera switches and spoken
 * prompts. The Runnable fields go the other way: they encode volume, media text, phone,
 * navigation, heading and clock state into 227-prefixed frames through ToolkitDev.writeMcu. in()
 * picks which of these tasks and notifiers to attach from CanBusState.lockState, and out()
 * detaches them, so in() has to run before any task can fire. Much of the decoding also depends on
 * lastSource and reverseFlag, and edge-detection state such as signalState, countdown, pageIndex
 * and the static change buffers carries over from one frame to the next.
 */
package module.canbus;

import module.bt.EventBt;

import module.sound.EventSound;

import module.sound.DataSound;

import app.canbus.ModuleConfig;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;
import app.App;
import module.bt.DataBt;
import app.DataApp;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import module.main.DataMain;
import util.JumpPage;
import util.IReceiver;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.SharedPreferencesHelper;
import util.ConcurrentSparseArray;
import android.content.Intent;
import ui.DebugView;
import util.log.LogType;
import android.content.IntentFilter;
import app.bluetooth.BtNotifiers;
import module.canbus.CanbusBase;
import module.canbus.CanbusInfo;
import app.ObjApp;
import module.main.EventMain;
import util.EventUtil;
import util.HandlerHelper;
import util.HandlerRemove;
import util.ModuleCallbackList;
import util.Utils;
import base.event.KeyEventManager;
import module.main.HandlerMain;
import java.nio.charset.Charset;
import plugins.ZLink;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import util.HandlerHelper;
import util.Print;
import util.ModuleCallbackList;
import util.HandlerRemove;
import app.canbus2.ControlHub;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;



/**
 * Vehicle-side controller that turns app, Bluetooth, sound and clock state into frames for the
 * MCU. Nearly every frame starts with 227, and the body chosen usually depends on
 * CanBusState.lockState.
 */
public class CAR_0298_XP1_2015SiYu_CRV extends BaseModule implements IReceiver {

    /**
     * Sends command commandId on the keep-alive handler after delayMs, coalescing repeated
     * requests into one frame. At most one post is outstanding per instance while pending is true.
     */
    public static class DelayedCommand implements Runnable {
        /**
         * Placed fourth in the frame, after 227, 132 and the length 2, so each registered id
         * addresses its own item in that group.
         */
        public final int commandId;
        /**
         * Milliseconds between the first schedule in a window and the send. Later schedules inside
         * that window don't extend it, because only the first one posts.
         */
        public final int delayMs;
        /**
         * Overwritten by every scheduleValue call and read once by run(). Only the value present
         * when run() takes the lock is sent.
         */
        public int value;
        /**
         * True from the first scheduleValue of a window until run() has sent. While it is true,
         * further calls only store their value and post nothing.
         */
        public boolean pending = false;

        /**
         * The id and delay are fixed for the object's life. init() registers the only instance in
         * this file, for command 9 with 100 ms, under delayedCommands.
         */
        public DelayedCommand(int commandId, int delayMs) {
            this.commandId = commandId;
            this.delayMs = delayMs;
        }

        /**
         * Calls made while a send is pending only replace the value, so a burst of calls inside
         * one delay window produces a single frame carrying the last value. The method shares the
         * instance lock with run(), so a value can't change while a frame is being built.
         */
        public synchronized void scheduleValue(int value) {
            this.value = value;
            if (!pending) {
                pending = true;
                // The object is its own Runnable, so the handler later calls run() on this same
                // instance and sends whatever value is stored at that moment.
                HandlerNotRemove.getInstance().postDelayed(this, delayMs);
            }
        }

        @Override
        public synchronized void run() {
            // Sends the latest value once the delay has passed
            ToolkitDev.writeMcu(227, 132, 2, commandId, value);
            // Cleared only after the send, so the next scheduleValue posts a fresh run instead of
            // relying on one already fired.
            pending = false;
        }
    }

    /**
     * Shared by every instance because these fields are static.
     */
    public static final int[] dataBuffer = new int[12];
    public static final int[] lookupTable = new int[256];
    /**
     * Written only by setSeatHeat, as 0 or 1. While it is 0, command -47 returns before doing
     * anything. repeatTask restores it from cache slot 3 with a default of 1, and it is static, so
     * every instance shares it.
     */
    public static int acEnabled = 1;
    /**
     * Last mode applied by setAirMode, clamped to 0..3, or by setAirModeAndLevel, unclamped.
     * Because it is static, a mode set through one instance is the one the next instance compares
     * against the cache.
     */
    public static int airMode = 0;
    /**
     * Written by setClimateOn as 0 or 1. Commands 112, -47 and 125/1 react to turn signals only
     * while it is 1, so 0 turns off every signal-to-camera path at once. repeatTask restores it
     * from cache slot 2 with a default of 0.
     */
    public static int airModeEnabled = 0;
    public static int[] typeCodes = {1, 1, 3, 7, 2, 8, 4, 6, 5, 1, 1, 33, 33, 1, 1, 1, 1, 33, 33, 6, 1};
    public static int sharedCountA;
    public static int sharedCountB;
    public static final int[] validLevels = {0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 40};
    public static final ConcurrentSparseArray<DelayedCommand> pendingCommands = new ConcurrentSparseArray<>();

    public final int modeOff = 1;
    public final int busId = 2;
    public final int modeAuto = 3;
    /**
     * Last air bit, bit 6 of byte +6 of command 33. Both source groups in that command detect
     * rising edges against this one field, so a frame from either group updates the state the
     * other sees.
     */
    public int airState = 0;
    /**
     * Holds the last key state of command 32 codes 7, 9 and 10 on key-state models, where 0 is
     * release, 1 press and 2 long press. All three codes share the field, so each change is
     * compared against whichever code wrote last.
     */
    public int fanLevel = 0;
    /**
     * Set by a long press (state 2) so that the release which follows skips the short-press key.
     * Both press and release clear it, which readies the next cycle.
     */
    public boolean modeFlag = false;
    public int doorState2 = 0;
    /**
     * Last key code searched for in idMapA. Command 32 writes the raw byte, and command 120 writes
     * the byte with 0xa0 ORed in, so both commands share the lookup and the remembered row.
     */
    public int commandValue = 0;
    /**
     * Rows of {incoming code, key id for CanbusKeys.sendKey}, searched front to back. The first
     * match wins, so for codes that appear twice, such as 129, 130 and 134, the later rows are
     * never reached. The index of the matched row is what pageIndex remembers.
     */
    public int[][] idMapA = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {23, 5}, {24, 63}, {48, 12}, {49, 25}, {50, 6}, {51, 74}, {52, 75}, {53, 22}, {54, 53}, {55, 18}, {56, 40}, {57, 41}, {58, 42}, {59, 43}, {60, 44}, {61, 45}, {62, 29}, {63, 71}, {19, 3}, {20, 4}, {22, 29}, {129, 7}, {130, 8}, {134, 12}, {32, 7}, {33, 8}, {34, 4}, {35, 3}, {36, 19}, {37, 20}, {38, 4}, {39, 3}, {129, 7}, {130, 8}, {134, 12}, {145, 25}, {146, 3}, {147, 4}, {148, 67}, {149, 68}, {150, 2}, {177, 7}, {178, 8}, {179, 4}, {180, 3}, {181, 5}, {182, 16}, {184, 6}, {185, 16}, {186, 38},
            {189, 3}, {190, 4}
    };
    /**
     * Last code from command -45, compared against the first column of idMapB.
     */
    public int lightState = 0;
    /**
     * Rows of {code, key id} for command -45. A matching row sends both halves of the key pair
     * right away.
     */
    public int[][] idMapB = {{32, 75}, {33, 74}, {34, 54}, {35, 76}, {36, 53}, {37, 54}};
    public int seatState = 0;
    /**
     * Rows of {panel code, key id} for command 42. Code 49 maps to key 0 and code 53 to key -1,
     * and both are passed to sendKey as they stand.
     */
    public int[][] idMapC = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 54}, {8, 13}, {9, 18}, {10, 26}, {11, 9}, {12, 1}, {49, 0}, {50, 6}, {51, 74}, {52, 75}, {53, -1}, {54, 53}, {55, 18}, {56, 40}, {57, 41}, {58, 42}, {59, 43}, {60, 44}, {61, 45}, {62, 29}, {63, 25}, {64, 5}, {65, 16}, {66, 54}};
    public int lastLightValue = 0;
    /**
     * With power present the back-car arm is cleared. Otherwise the right camera is refreshed only
     * when its package is on top. The refresh task is scheduled in both cases.
     */
    public Runnable delayedOff = new Runnable() {
        @Override
        public void run() {
            if (hasPower) {
                CanbusFactory.setArmBackCar(0);
            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                CanbusFactory.refreshRightCamera();
            }
            // getRefreshTask returns decrementTask, so this stops the countdown ticker that the
            // signal-on edge started.
            CanbusKeys.removeTask(CAR_0298_XP1_2015SiYu_CRV.getRefreshTask(CAR_0298_XP1_2015SiYu_CRV.this));
        }
    };
    /**
     * Set to 20 on every signal-on edge and lowered by one on each decrementTask run. On an off
     * edge, a value above 0 defers the camera release to delayedOff, while 0 or less refreshes the
     * camera at once and stops the ticker.
     */
    public int countdown = 0;
    /**
     * Added with CanbusKeys.addTask on a signal-on edge and removed by delayedOff or by the
     * immediate off path. Values below 0 behave like 0 in the off-edge checks.
     */
    public Runnable decrementTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
        }
    };
    /**
     * App id seen on the previous mainTask run. It starts at -1, so the first run records the
     * current id without taking it for a move away from app 2.
     */
    public int lastMode = -1;
    /**
     * Periodic status push. It first detects leaving app id 2, then always sends the time, then
     * sends one per-car code chosen by screen orientation and lockState.
     */
    public Runnable mainTask = new Runnable() {
        @Override
        public void run() {
            int carId = CanBusState.lockState;
            // lockState 5 and 33 never track lastMode, so they never get the two leave-app-2
            // frames.
            if (carId != 5 && carId != 33) {
                // Taken into a local before the compare, so the test for 2 below sees the previous
                // id even after lastMode is overwritten.
                int lastModeValue = lastMode;
                if (lastModeValue != DataMain.sAppId) {
                    // Sent once, on the first run after currentAppId moves away from 2. The second
                    // frame matches the phone-state frame that sendModeTask sends for an unmatched
                    // phone state.
                    if (lastModeValue == 2) {
                        ToolkitDev.writeMcu(227, 192, 2, 5, 64);
                        ToolkitDev.writeMcu(227, 195, 6, 4, 0, 0, 0, 0, 0);
                    }
                    lastMode = DataMain.sAppId;
                }
            }
            // Sent on every run, before the orientation branch, so none of its early returns can
            // skip the time frame.
            CommandPackets.sendTimeInfo();
            // Configuration.ORIENTATION_PORTRAIT is 1, so this branch covers portrait only. Lock
            // states not listed here send no code in portrait.
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                // Read again here because the earlier local exists only inside the app-id block,
                // and lock states 5 and 33 skip that block.
                int carId2 = CanBusState.lockState;
                // Lock states 12, 14, 34, 75, 83, 16 and 17 send 3, 4, 5, 6, 7, 1 and 2. Each
                // nested test fails only for its own value, and the matching send sits just after
                // that test's closing brace. For example 34 fails the third test and sends 5.
                if (carId2 != 12) {
                    if (carId2 != 14) {
                        if (carId2 != 34) {
                            if (carId2 != 75) {
                                if (carId2 != 83) {
                                    if (carId2 != 16) {
                                        if (carId2 != 17) {
                                            switch (carId2) {
                                                // Lock states 98 to 102 send the consecutive codes 8
                                                // to 12 in portrait.
                                                case 98:
                                                    ToolkitDev.writeMcu(227, -30, 1, 8);
                                                    return;
                                                case 99:
                                                    if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                                                        ToolkitDev.writeMcu(227, -30, 1, 9);
                                                        return;
                                                    }
                                                    return;
                                                case 100:
                                                    if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                                                        ToolkitDev.writeMcu(227, -30, 1, 10);
                                                        return;
                                                    }
                                                    return;
                                                case 101:
                                                    ToolkitDev.writeMcu(227, -30, 1, 11);
                                                    return;
                                                case 102:
                                                    ToolkitDev.writeMcu(227, -30, 1, 12);
                                                    return;
                                                default:
                                                    return;
                                            }
                                        }
                                        ToolkitDev.writeMcu(227, -30, 1, 2);
                                        return;
                                    }
                                    ToolkitDev.writeMcu(227, -30, 1, 1);
                                    return;
                                }
                                ToolkitDev.writeMcu(227, -30, 1, 7);
                                return;
                            }
                            ToolkitDev.writeMcu(227, -30, 1, 6);
                            return;
                        }
                        ToolkitDev.writeMcu(227, -30, 1, 5);
                        return;
                    }
                    ToolkitDev.writeMcu(227, -30, 1, 4);
                    return;
                }
                ToolkitDev.writeMcu(227, -30, 1, 3);
                return;
            }
            // Landscape codes. One lockState can map to different codes per orientation; for
            // example, 34 sends 5 in portrait and 133 here.
            int carId3 = CanBusState.lockState;
            // Lock states 22, 34, 41, 76, 87 and 149 send 144, 133, 132, 176, 139 and 137. Each
            // value reaches the send placed just after its own test's closing brace, the same
            // layout as the portrait chain.
            if (carId3 != 22) {
                if (carId3 != 34) {
                    if (carId3 != 41) {
                        if (carId3 != 76) {
                            if (carId3 != 87) {
                                if (carId3 != 149) {
                                    // 109 and 110 are tested ahead of the switch and share code
                                    // 138 with 94 and 95.
                                    if (carId3 == 109 || carId3 == 110) {
                                        ToolkitDev.writeMcu(227, -30, 1, 138);
                                        return;
                                    }
                                    switch (carId3) {
                                        case 49:
                                        case 50:
                                            ToolkitDev.writeMcu(227, -30, 1, 135);
                                            return;
                                        case 51:
                                            ToolkitDev.writeMcu(227, -30, 1, 134);
                                            return;
                                        // The break leaves the switch and the enclosing block, so
                                        // lockState 52 falls through to the 137 send below, the
                                        // same as 149.
                                        case 52:
                                            break;
                                        case 53:
                                            ToolkitDev.writeMcu(227, -30, 1, 136);
                                            return;
                                        default:
                                            // The nested default switches split the remaining lock
                                            // states into groups. A value that matches none of
                                            // them reaches the innermost default and sends no code
                                            // on this run.
                                            switch (carId3) {
                                                case 90:
                                                case 91:
                                                    ToolkitDev.writeMcu(227, -30, 1, 128);
                                                    return;
                                                case 92:
                                                case 93:
                                                    ToolkitDev.writeMcu(227, -30, 1, 129);
                                                    return;
                                                case 94:
                                                case 95:
                                                    ToolkitDev.writeMcu(227, -30, 1, 138);
                                                    return;
                                                case 96:
                                                case 97:
                                                    ToolkitDev.writeMcu(227, -30, 1, 145);
                                                    return;
                                                default:
                                                    switch (carId3) {
                                                        case 103:
                                                        case 104:
                                                            ToolkitDev.writeMcu(227, -30, 1, 130);
                                                            return;
                                                        case 105:
                                                        case 106:
                                                            ToolkitDev.writeMcu(227, -30, 1, 131);
                                                            return;
                                                        default:
                                                            switch (carId3) {
                                                                // Most pairs here sit 11 apart, such as 114 and 125,
                                                                // and map in order to 128 through 137. 120 and 131
                                                                // also share 134 with 135 and 136.
                                                                case 114:
                                                                case 125:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 128);
                                                                    return;
                                                                case 115:
                                                                case 126:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 129);
                                                                    return;
                                                                case 116:
                                                                case 127:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 130);
                                                                    return;
                                                                case 117:
                                                                case 128:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 131);
                                                                    return;
                                                                case 118:
                                                                case 129:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 132);
                                                                    return;
                                                                case 119:
                                                                case 130:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 133);
                                                                    return;
                                                                case 120:
                                                                case 131:
                                                                case 135:
                                                                case 136:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 134);
                                                                    return;
                                                                case 121:
                                                                case 132:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 135);
                                                                    return;
                                                                case 122:
                                                                case 133:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 136);
                                                                    return;
                                                                case 123:
                                                                case 134:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 137);
                                                                    return;
                                                                case 124:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 144);
                                                                    return;
                                                                case 137:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 146);
                                                                    return;
                                                                case 138:
                                                                case 139:
                                                                    ToolkitDev.writeMcu(227, -30, 1, 139);
                                                                    return;
                                                                default:
                                                                    return;
                                                            }
                                                    }
                                            }
                                    }
                                }
                                ToolkitDev.writeMcu(227, -30, 1, 137);
                                return;
                            }
                            ToolkitDev.writeMcu(227, -30, 1, 139);
                            return;
                        }
                        ToolkitDev.writeMcu(227, -30, 1, 176);
                        return;
                    }
                    ToolkitDev.writeMcu(227, -30, 1, 132);
                    return;
                }
                ToolkitDev.writeMcu(227, -30, 1, 133);
                return;
            }
            ToolkitDev.writeMcu(227, -30, 1, 144);
        }
    };
    /**
     * Sends a level byte of at most 36. Bit 7 is set for lockState 3, 4 and 43 when loopIndex is 1
     * or the level is 0. For example, 40 clamps to 36, and with the flag 36 | 128 = 164.
     */
    public Runnable busStatusTask = new Runnable() {
        @Override
        public void run() {
            // lockState 33 never gets this frame.
            if (CanBusState.lockState == 33) {
                return;
            }
            // The body is built without the 227 header and copied one place to the right into a
            // longer array below, so writeMcu receives 227, 196, 1, level.
            int[] payload = new int[3];
            payload[0] = 196;
            payload[1] = 1;
            // sVolDst is read here for the level and again in the flag test below, so the zero
            // check looks at the unclamped volume.
            payload[2] = DataSound.sVolDst;
            if (payload[2] > 36) {
                payload[2] = 36;
            }
            int carId = CanBusState.lockState;
            if ((carId == 3 || carId == 4 || carId == 43 || carId == 43) && (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0)) {
                payload[2] = payload[2] | 128;
            }
            // Prefixes 227, so the wire frame is 227, 196, 1, level.
            int[] packet = new int[payload.length + 1];
            packet[0] = 227;
            for (int i = 0; i < payload.length; i++) {
                packet[i + 1] = payload[i];
            }
            ToolkitDev.writeMcu(packet);
        }
    };
    public boolean paused = false;
    public boolean active = false;
    public boolean flagD = false;
    public int doorState = 0;
    public boolean doorPending = false;
    /**
     * Last byte: 0 when ACC is off, 1 for app id 5, 2 for app id 13, and 15 for any other app.
     */
    public Runnable gpsTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAccOn == 0) {
                ToolkitDev.writeMcu(227, 239, 3, 125, 241, 0);
                return;
            }
            // Apps 5 and 13 get codes 1 and 2. Every other app, including an unset id, gets 15
            // while ACC is on.
            int currentAppIdValue = DataMain.sAppId;
            if (currentAppIdValue != 5) {
                if (currentAppIdValue != 13) {
                    ToolkitDev.writeMcu(227, 239, 3, 125, 241, 15);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, 239, 3, 125, 241, 2);
                    return;
                }
            }
            ToolkitDev.writeMcu(227, 239, 3, 125, 241, 1);
        }
    };
    /**
     * Acts only while app id 2 is current. Phone state 3 sends 2, 4 sends 1, 5 sends 3, and any
     * other state sends 4.
     */
    public Runnable sendModeTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 2) {
                // Read once, so all four branches test the same value even if the phone state
                // changes during the run.
                int phoneState = DataBt.sPhoneState;
                if (phoneState == 3) {
                    ToolkitDev.writeMcu(227, 195, 6, 2, 0, 0, 0, 0, 0);
                } else if (phoneState == 4) {
                    ToolkitDev.writeMcu(227, 195, 6, 1, 0, 0, 0, 0, 0);
                } else if (phoneState != 5) {
                    ToolkitDev.writeMcu(227, 195, 6, 4, 0, 0, 0, 0, 0);
                } else {
                    ToolkitDev.writeMcu(227, 195, 6, 3, 0, 0, 0, 0, 0);
                }
            }
        }
    };
    /**
     * Registered on BtNotifiers.deviceNotifier. It sends the caller name from sPhoneNumberName as
     * text slot 6, and a null name goes out as the placeholder that sendGb2312Text substitutes.
     */
    public Runnable fuelTask = new Runnable() {
        @Override
        public void run() {
            // Slot 6 always uses the GB2312 path, whatever the lockState.
            CAR_0298_XP1_2015SiYu_CRV.forwardGb2312Text(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 6, DataBt.sPhoneNumberName);
        }
    };
    /**
     * Sends the call duration from DataBt.sTalkTime, which is in milliseconds, as hours, minutes
     * and seconds.
     */
    public Runnable radioTask = new Runnable() {
        @Override
        public void run() {
            // Integer division drops the milliseconds, so 3725999 ms counts as 3725 s, which is 1
            // h, 2 min and 5 s.
            int duration = DataBt.sTalkTime / 1000;
            int hours = duration / 3600;
            int minutes = (duration % 3600) / 60;
            int seconds = duration % 60;
            // 34 values: four header values, three time bytes, then zeros at indices 7 to 33. The
            // length byte 33 counts everything after itself.
            int[] buf = new int[34];
            buf[0] = 227;
            buf[1] = 203;
            buf[2] = 33;
            buf[3] = 7;
            // Low nibble plus high nibble rebuilds the value's low 8 bits, so each byte holds the
            // plain binary value, not BCD. For example, 3725 s gives 1, 2, 5, and 45 minutes is
            // sent as 45 (0x2D). Hours of 256 or more keep only the low 8 bits.
            buf[4] = (hours % 16 & 15) | ((hours / 16 << 4) & 240);
            buf[5] = (minutes & 15) | ((minutes / 16 << 4) & 240);
            buf[6] = (seconds & 15) | ((seconds / 16 << 4) & 240);
            buf[7] = 0;
            buf[8] = 0;
            buf[9] = 0;
            buf[10] = 0;
            buf[11] = 0;
            buf[12] = 0;
            buf[13] = 0;
            buf[14] = 0;
            buf[15] = 0;
            buf[16] = 0;
            buf[17] = 0;
            buf[18] = 0;
            buf[19] = 0;
            buf[20] = 0;
            buf[21] = 0;
            buf[22] = 0;
            buf[23] = 0;
            buf[24] = 0;
            buf[25] = 0;
            buf[26] = 0;
            buf[27] = 0;
            buf[28] = 0;
            buf[29] = 0;
            buf[30] = 0;
            buf[31] = 0;
            buf[32] = 0;
            buf[33] = 0;
            ToolkitDev.writeMcu(buf);
        }
    };
    /**
     * Latest heading from DataMain.sGpsAngle, copied in by canStateTask and read through
     * getTempValue. Every range test reads this copy, so the sector is worked out from one value.
     */
    public float angle = 0.0f;
    /**
     * Last sector actually sent, read and written through getWindLevel and setWindLevel. Its
     * starting value of 255 lies outside 0..15, so the first heading after start-up is always
     * sent.
     */
    public int brightness = 255;
    /**
     * Sector computed on the latest run, through setAirflowMode and getAirflowMode. It is
     * overwritten on every run, and only the change test decides whether it is sent.
     */
    public int airflowMode = 255;
    /**
     * Quantizes DataMain.sGpsAngle and sends the result only when it differs from the last sent
     * value.
     */
    public Runnable canStateTask = new Runnable() {
        @Override
        public void run() {
            CAR_0298_XP1_2015SiYu_CRV controller = CAR_0298_XP1_2015SiYu_CRV.this;
            // Does nothing while navActive is non-zero.
            if (controller.navActive == 0) {
                CAR_0298_XP1_2015SiYu_CRV.setTempValue(controller, DataMain.sGpsAngle);
                // Maps the angle to one of 16 sectors of 22.5 degrees each
                if ((CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) <= 11.25d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) >= 0.0f) || (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) >= 348.75d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) <= 360.0f)) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 0);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) > 11.25d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) < 33.75d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 1);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) >= 33.75d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) <= 56.25d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 2);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) > 56.25d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) < 78.75d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 3);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) >= 78.75d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) <= 101.25d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 4);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) > 101.25d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) < 123.75d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 5);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) >= 123.75d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) <= 146.25d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 6);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) > 146.25d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) < 168.75d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 7);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) > 168.75d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) < 191.25d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 8);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) > 191.25d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) < 213.75d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 9);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) > 213.75d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) < 236.25d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 10);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) > 236.25d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) < 258.75d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 11);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) > 258.75d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) < 281.25d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 12);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) > 281.25d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) < 303.75d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 13);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) > 303.75d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) < 326.25d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 14);
                } else if (CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) > 326.25d && CAR_0298_XP1_2015SiYu_CRV.getTempValue(CAR_0298_XP1_2015SiYu_CRV.this) < 348.75d) {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 15);
                } else {
                    CAR_0298_XP1_2015SiYu_CRV.setAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this, 0);
                }
                // Storing the sent value makes repeated runs with an unchanged sector send
                // nothing.
                if (CAR_0298_XP1_2015SiYu_CRV.getAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this) != CAR_0298_XP1_2015SiYu_CRV.getWindLevel(CAR_0298_XP1_2015SiYu_CRV.this)) {
                    // The frame is 227, 198, 2, 90, sector, and it is sent only on a change, so a
                    // stationary heading produces no traffic.
                    ToolkitDev.writeMcu(227, 198, 2, 90, CAR_0298_XP1_2015SiYu_CRV.getAirflowMode(CAR_0298_XP1_2015SiYu_CRV.this));
                    CAR_0298_XP1_2015SiYu_CRV current = CAR_0298_XP1_2015SiYu_CRV.this;
                    CAR_0298_XP1_2015SiYu_CRV.setWindLevel(current, CAR_0298_XP1_2015SiYu_CRV.getAirflowMode(current));
                }
            }
        }
    };
    /**
     * Sends 227, 144, 2, 41, 0 only while one of the three four-camera checks holds. When none
     * holds it sends nothing, and no state is kept between runs.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Any one of three sources counts as four-camera mode: the state flag, the package on
            // top, or the persisted system property, which defaults to false.
            if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 2, 41, 0);
            }
        }
    };
    /**
     * Registered on volume-source changes for lock states 9 and 32. It hands the pending value to
     * delayed command 9, so a burst of volume changes sends one frame 100 ms after the first.
     */
    public Runnable sendAngleTask = new Runnable() {
        @Override
        public void run() {
            CAR_0298_XP1_2015SiYu_CRV.flushPendingValue(CAR_0298_XP1_2015SiYu_CRV.this);
        }
    };
    public String labelA = "";
    /**
     * Next road name from the navigation broadcast. sendRouteInfo encodes it as GB2312 into the
     * 23-byte name field, cutting or zero-padding it.
     */
    public String labelB = "";
    /**
     * Remaining route distance. sendRouteInfo divides it by 100 before sending, and a change to it
     * sets mapChanged.
     */
    public int counterT = 0;
    /**
     * Segment remaining distance. It is stored but neither sent nor counted as a change, so a
     * broadcast that changes only this field posts no frame.
     */
    public int counterU = 0;
    /**
     * A change triggers a route frame, but sendRouteInfo does not place the direction itself in
     * the frame.
     */
    public int carDirection = 0;
    /**
     * Total route time. A change triggers a route frame, and the frame does not carry the time
     * itself.
     */
    public int counterW = 0;
    /**
     * Percent of the route already driven, sent as the fifth value of the route frame after
     * masking to 8 bits.
     */
    public int counterX = 0;
    /**
     * Icon number from the broadcast. sendRouteInfo uses it as an index into canIdMap and sends
     * nothing unless it is 1 to 20.
     */
    public int counterY = 0;
    /**
     * 1 while the broadcast reports state 8 or 10, and 0 after 2, 9, 11, 12 or 39. canStateTask
     * sends headings only while it is 0, so no heading frames are sent while navigation is active.
     */
    public int navActive = 0;
    public int lastState = 0;
    public int brightnessMax = 255;
    /**
     * Posted 10000 ms after the latest route change and re-armed on every change. When it runs,
     * sendRouteInfo(0) sends the all-zero route frame, but only if counterY is still between 1 and
     * 20.
     */
    public final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            CAR_0298_XP1_2015SiYu_CRV.forwardRouteInfo(CAR_0298_XP1_2015SiYu_CRV.this, 0);
        }
    };
    /**
     * A byte, so it can hold no more than 127.
     */
    public byte retryBudget = 10;
    /**
     * Restarts the retry sequence with a budget of 10 while ACC is on. With ACC off it sends one
     * all-zero 8-byte body instead, except for lockState 5.
     */
    public Runnable mediaTask = new Runnable() {
        @Override
        public void run() {
            CAR_0298_XP1_2015SiYu_CRV controller = CAR_0298_XP1_2015SiYu_CRV.this;
            // The refill comes before the ACC test, so an ACC-off event also restores a full
            // budget for the next ACC-on sequence.
            controller.retryBudget = 10;
            if (DataMain.sAccOn == 1) {
                // Hands repeatTask to CanbusKeys. repeatTask itself decides when to stop, by
                // cancelling through getRetryTask once the budget reaches 0.
                CanbusKeys.post(CAR_0298_XP1_2015SiYu_CRV.getRetryTask(controller));
            } else if (CanBusState.lockState != 5) {
                ToolkitDev.writeMcu(227, 192, 8, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        }
    };
    /**
     * Each run uses up one unit of budget. With a start of 10, runs 1 to 9 send and the 10th
     * cancels the retry task. The budget is then left at 8, not 10.
     */
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            CAR_0298_XP1_2015SiYu_CRV controller = CAR_0298_XP1_2015SiYu_CRV.this;
            // The byte cast brings the decrement back into byte range. Starting from 10, the
            // budget reaches 0 on the tenth run.
            controller.retryBudget = (byte) (controller.retryBudget - 1);
            if (controller.retryBudget > 0) {
                // The ACC state is sent on every retry, even when ACC is off. Only the settings
                // replay below depends on ACC being on.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // Replays saved settings from the preference cache. Key 2 defaults to 0, key 3
                    // to 1 and key 1 to 0.
                    CAR_0298_XP1_2015SiYu_CRV.applyClimateOn(CAR_0298_XP1_2015SiYu_CRV.this, CAR_0298_XP1_2015SiYu_CRV.getPrefs(CAR_0298_XP1_2015SiYu_CRV.this).get(2, 0));
                    CAR_0298_XP1_2015SiYu_CRV.applySeatHeat(CAR_0298_XP1_2015SiYu_CRV.this, CAR_0298_XP1_2015SiYu_CRV.getPrefs(CAR_0298_XP1_2015SiYu_CRV.this).get(3, 1));
                    // The listed lock states skip the air mode replay; all others restore key 1.
                    switch (CanBusState.lockState) {
                        case 5:
                        case 46:
                        case 47:
                        case 60:
                        case 61:
                        case 64:
                        case 73:
                        case 74:
                        case 85:
                            break;
                        default:
                            CAR_0298_XP1_2015SiYu_CRV.applyAirMode(CAR_0298_XP1_2015SiYu_CRV.this, CAR_0298_XP1_2015SiYu_CRV.getPrefs(CAR_0298_XP1_2015SiYu_CRV.this).get(1, 0));
                            break;
                    }
                    // Sent on every ACC-on retry after the settings replay, whatever the lock
                    // state.
                    ToolkitDev.writeMcu(227, 144, 2, 48, 0);
                    switch (CanBusState.lockState) {
                        // Lock states 9, 11 and 32 also get three 132-group frames that set items
                        // 3, 4 and 5 to 6, in the same shape that DelayedCommand sends.
                        case 9:
                        case 11:
                        case 32:
                            ToolkitDev.writeMcu(227, 132, 2, 3, 6);
                            ToolkitDev.writeMcu(227, 132, 2, 4, 6);
                            ToolkitDev.writeMcu(227, 132, 2, 5, 6);
                            break;
                        // Same choice as dataTask: 0 while app id 13 is current, 1 otherwise.
                        case 5:
                            if (DataMain.sAppId == 13) {
                                ToolkitDev.writeMcu(227, -17, 1, 0);
                            } else {
                                ToolkitDev.writeMcu(227, -17, 1, 1);
                            }
                            break;
                    }
                }
                return;
            }
            CanbusKeys.cancel(CAR_0298_XP1_2015SiYu_CRV.getRetryTask(controller));
            CAR_0298_XP1_2015SiYu_CRV.this.retryBudget = (byte) 8;
        }
    };
    /**
     * in() registers this on app-id changes only for lock state 5, and repeatTask repeats the same
     * choice for that lock state during ACC-on retries.
     */
    public Runnable dataTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 13) {
                ToolkitDev.writeMcu(227, -17, 1, 0);
            } else {
                ToolkitDev.writeMcu(227, -17, 1, 1);
            }
        }
    };
    /**
     * Text slot 2. The encoding follows lockState: raw bytes for the first group, GB2312 for the
     * second and Unicode for all others. brightnessTask, powerTask and fuelTask2 repeat the same
     * lists for slots 3 to 5, so a car id added here must be added to all four.
     */
    public Runnable sendFrontTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 12:
                case 14:
                case 31:
                case 32:
                case 60:
                case 64:
                case 83:
                    CAR_0298_XP1_2015SiYu_CRV.forwardBytesText(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 2, DataMain.sId3Title);
                    return;
                // 119 and 130 are not in this list, so they fall to Unicode.
                case 41:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 62:
                case 63:
                case 71:
                case 72:
                case 73:
                case 74:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 103:
                case 104:
                case 105:
                case 106:
                case 109:
                case 110:
                case 111:
                case 112:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                case 129:
                case 131:
                case 132:
                case 133:
                case 134:
                case 135:
                case 136:
                case 149:
                    CAR_0298_XP1_2015SiYu_CRV.forwardGb2312Text(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 2, DataMain.sId3Title);
                    return;
                default:
                    CAR_0298_XP1_2015SiYu_CRV.forwardUnicodeText(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 2, DataMain.sId3Title);
                    return;
            }
        }
    };
    /**
     * Text slot 3 for the album name, with the same encoding groups as sendFrontTask. Registered
     * on album changes.
     */
    public Runnable brightnessTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 12:
                case 14:
                case 31:
                case 32:
                case 60:
                case 64:
                case 83:
                    CAR_0298_XP1_2015SiYu_CRV.forwardBytesText(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 3, DataMain.sId3Album);
                    return;
                case 41:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 62:
                case 63:
                case 71:
                case 72:
                case 73:
                case 74:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 103:
                case 104:
                case 105:
                case 106:
                case 109:
                case 110:
                case 111:
                case 112:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                case 129:
                case 131:
                case 132:
                case 133:
                case 134:
                case 135:
                case 136:
                case 149:
                    CAR_0298_XP1_2015SiYu_CRV.forwardGb2312Text(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 3, DataMain.sId3Album);
                    return;
                default:
                    CAR_0298_XP1_2015SiYu_CRV.forwardUnicodeText(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 3, DataMain.sId3Album);
                    return;
            }
        }
    };
    /**
     * Text slot 4 for the artist name, with the same encoding groups as sendFrontTask. Registered
     * on artist changes.
     */
    public Runnable powerTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 12:
                case 14:
                case 31:
                case 32:
                case 60:
                case 64:
                case 83:
                    CAR_0298_XP1_2015SiYu_CRV.forwardBytesText(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 4, DataMain.sId3Artist);
                    return;
                case 41:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 62:
                case 63:
                case 71:
                case 72:
                case 73:
                case 74:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 103:
                case 104:
                case 105:
                case 106:
                case 109:
                case 110:
                case 111:
                case 112:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                case 129:
                case 131:
                case 132:
                case 133:
                case 134:
                case 135:
                case 136:
                case 149:
                    CAR_0298_XP1_2015SiYu_CRV.forwardGb2312Text(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 4, DataMain.sId3Artist);
                    return;
                default:
                    CAR_0298_XP1_2015SiYu_CRV.forwardUnicodeText(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 4, DataMain.sId3Artist);
                    return;
            }
        }
    };
    /**
     * Text slot 5 for the folder name, with the same encoding groups as sendFrontTask. Registered
     * on folder-name changes.
     */
    public Runnable fuelTask2 = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 12:
                case 14:
                case 31:
                case 32:
                case 60:
                case 64:
                case 83:
                    CAR_0298_XP1_2015SiYu_CRV.forwardBytesText(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 5, DataMain.sFolderName);
                    return;
                case 41:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 62:
                case 63:
                case 71:
                case 72:
                case 73:
                case 74:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 103:
                case 104:
                case 105:
                case 106:
                case 109:
                case 110:
                case 111:
                case 112:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                case 129:
                case 131:
                case 132:
                case 133:
                case 134:
                case 135:
                case 136:
                case 149:
                    CAR_0298_XP1_2015SiYu_CRV.forwardGb2312Text(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 5, DataMain.sFolderName);
                    return;
                default:
                    CAR_0298_XP1_2015SiYu_CRV.forwardUnicodeText(CAR_0298_XP1_2015SiYu_CRV.this, (byte) 5, DataMain.sFolderName);
                    return;
            }
        }
    };
    /**
     * Sends the phone number through sendTextFrame as slot 1. A null number sends nothing, because
     * sendTextFrame returns early.
     */
    public Runnable climateTask = new Runnable() {
        @Override
        public void run() {
            CAR_0298_XP1_2015SiYu_CRV.forwardSpeech(CAR_0298_XP1_2015SiYu_CRV.this, DataBt.sPhoneNumber);
        }
    };
    /**
     * With four-camera state 1 only param 316 is set, to 1. Otherwise both 316 and 318 are reset
     * to 0.
     */
    public Runnable displayTask = new Runnable() {
        @Override
        public void run() {
            // Param 318 is reset only here and set only by UI command 99, so leaving the state-1
            // branch clears whatever that command set.
            if (DataMain.sHostBackcar == 1) {
                CanbusFactory.sendParam(316, 1);
                return;
            }
            CanbusFactory.sendParam(316, 0);
            CanbusFactory.sendParam(318, 0);
        }
    };
    /**
     * Sends the current time to the MCU and mirrors hour, minute, month, day of month and weekday
     * as params 225 to 229.
     */
    public Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            // Built in the device's current time zone and then set to now, so every field below
            // comes from one moment.
            Time time_info = new Time(Time.getCurrentTimezone());
            time_info.setToNow();
            // 1 means 12-hour display, following the system 24-hour setting.
            int show12hour = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            // Hour, minute and second all fit in a byte, so these casts keep their values.
            byte show_hour = (byte) time_info.hour;
            byte show_min = (byte) time_info.minute;
            byte show_sec = (byte) time_info.second;
            // Only hours above 12 are shifted, so 13 becomes 1, while 0 and 12 pass through
            // unchanged.
            if (show12hour != 0 && show_hour > 12) {
                show_hour = (byte) (show_hour - 12);
            }
            if (CanBusState.lockState == 0) {
                // lockState 0 uses a different frame that always carries the 24-hour hour, next to
                // the 12-hour flag.
                ToolkitDev.writeMcu(227, 200, 4, 0, show12hour, time_info.hour, time_info.minute);
            } else {
                // The 12-hour flag goes in bit 7 of the hour byte. For example, 15:30 in 12-hour
                // mode gives 3 | 128 = 131.
                ToolkitDev.writeMcu(227, -58, 4, 80, (byte) (((show12hour << 7) | show_hour) & 255), show_min, show_sec);
            }
            // Param 225 gets the 24-hour hour even in 12-hour mode.
            CanbusFactory.sendParam(225, time_info.hour);
            CanbusFactory.sendParam(226, show_min);
            // Time.month counts from 0, so January is 0. Time.weekDay counts from Sunday as 0.
            CanbusFactory.sendParam(227, time_info.month);
            CanbusFactory.sendParam(228, time_info.monthDay);
            CanbusFactory.sendParam(229, time_info.weekDay);
        }
    };
    /**
     * Initial value 0.
     */
    public int frontFlag = 0;
    public int offsetB = 0;
    public int offsetC = 0;
    /**
     * Last mirror bit, bit 0 of byte +3 of command 36, kept only for models 21 and 22. Only a
     * change moves the back-car arm state, so repeated frames with the same bit send nothing.
     */
    public int mirrorFlag = 0;
    /**
     * Last raw byte at +2 of command 80. A change drives the back-car arm on or off unless the 360
     * camera is enabled.
     */
    public int lastByte = 0;
    /**
     * Read by delayedOff: true clears the back-car arm, false refreshes the right camera if it is
     * on top.
     */
    public boolean hasPower = false;
    /**
     * offTask throttles only while this is above 100. At its starting value of 100 every run goes
     * ahead.
     */
    public int lastStatus = 100;
    /**
     * Chooses one entry of the valid-code table as the pending value. The index is 0 whenever ACC
     * or the MCU is off or loopIndex is 1.
     */
    public Runnable offTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing while the CAN bus state is disabled.
            if (!CanBusState.isEnabled()) {
                return;
            }
            // With lastStatus above 100, the counter is advanced on each run. When it reaches
            // lastStatus / 100 it is reset and this run sets nothing; with 300, and the counter
            // stepping by one, every third run is skipped. At 100 or below there is no throttling.
            if (CAR_0298_XP1_2015SiYu_CRV.getLastStatus(CAR_0298_XP1_2015SiYu_CRV.this) > 100) {
                // The pre-increment value that nextRequestCounter returns is discarded. Only the
                // new counter is compared below.
                CAR_0298_XP1_2015SiYu_CRV.nextRequestCounter(CAR_0298_XP1_2015SiYu_CRV.this);
                if (CAR_0298_XP1_2015SiYu_CRV.getRequestCounter(CAR_0298_XP1_2015SiYu_CRV.this) == CAR_0298_XP1_2015SiYu_CRV.getLastStatus(CAR_0298_XP1_2015SiYu_CRV.this) / 100) {
                    CAR_0298_XP1_2015SiYu_CRV.setRequestCounter(CAR_0298_XP1_2015SiYu_CRV.this, 0);
                    return;
                }
            }
            // ACC off, MCU off or a muted source all choose index 0, which holds the value 0.
            if (DataMain.sAccOn == 0 || DataMain.sMcuOn == 0 || DataSound.sMuteSrc == 1) {
                CAR_0298_XP1_2015SiYu_CRV.setPendingValue(CAR_0298_XP1_2015SiYu_CRV.getValidCodes()[0]);
            } else {
                // The clamp keeps the index in 0..36, so the table must have at least 37 entries.
                // For example, a channelCount of 50 uses index 36.
                CAR_0298_XP1_2015SiYu_CRV.setPendingValue(CAR_0298_XP1_2015SiYu_CRV.getValidCodes()[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
            }
        }
    };
    /**
     * The counter for offTask's throttle. setRequestCounter, getRequestCounter and
     * nextRequestCounter all act on this field.
     */
    public int lastSentValue = 0;
    public int requestCounter;
    /**
     * Cache named after the runtime class, where slots 1, 2 and 3 hold airMode, airModeEnabled and
     * acEnabled. in() and out() bracket its use with addTick and removeTick.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Name decoded by command 119. It stays null until a frame with encoding 0 or 1 arrives, and
     * sendStringParam receives whatever it holds at that moment.
     */
    public String carModel;
    /**
     * Created and registered by in() for every lock state except 5. out() unregisters it and then
     * clears the reference.
     */
    public NaviBroadcastReceiver autoNaviReceiver;
    /**
     * Delays in milliseconds. The first entry repeats the 600 that appears later in the list.
     */
    public final int[] delayTimes = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    /**
     * Row in idMapA of the key last pressed through command 32 or 120. 255 means no key is held,
     * which makes a release send nothing.
     */
    public int pageIndex = 255;
    /**
     * Same role as pageIndex, for idMapC and command 42.
     */
    public int pageIndexRaw = 255;

    /**
     * Does no setup. Registration, settings and timers all happen in in().
     */
    public CAR_0298_XP1_2015SiYu_CRV() {
    }
    /**
     * Pending value for delayed command 9. setPendingValue and vol2Ic write it, and
     * sendPendingValue hands it on. Being static, it is shared by every instance.
     */
    public static int lastRefreshTick;

    /**
     * Maps a command id to its DelayedCommand. init() adds id 9, and scheduleCommand skips any id
     * that has no entry.
     */
    public static final ConcurrentSparseArray<DelayedCommand> delayedCommands = new ConcurrentSparseArray<>();
    /**
     * 37 codes indexed by a volume clamped to 0..36. Index 4 gives 5 and index 35 gives 38, so 4,
     * 8, 37 and 39 are never produced.
     */
    public static final int[] validCodes = {0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 40};

    /**
     * Primes lastRefreshTick from the current source volume through vol2Ic without sending
     * anything. in() calls it for lock states 9 and 32 when the bus is enabled.
     */
    public final void applyDefaultFanLevel() {
        vol2Ic(DataSound.sVolSrc);
    }

    /**
     * Called from command 33 on a rising air bit, which repeats the property and top-activity
     * checks itself before calling here.
     */
    public final void openAirControlActivity() {
        // The activity is not opened when the system property is true, or when it is already the
        // top activity, so repeated calls don't stack copies.
        if (!SystemProperties.getBoolean("persist.fyt.showduduair", false) && !CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.honda.ActivityAirControl")) {
            Intent i = new Intent();
            i.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.honda.ActivityAirControl");
            i.addCategory("android.intent.category.DEFAULT");
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
            // started from an application context rather than an activity.
            i.setFlags(268435456);
            App.getInstance().startActivity(i);
        }
    }

    /**
     * Clamps the mode to 0 to 3 before sending.
     */
    public final void setAirMode(int mode) {
        if (mode < 0) {
            mode = 0;
        } else if (mode > 3) {
            mode = 3;
        }
        // The clamped mode is stored in the static field before sending, so the cache test below
        // compares the clamped value.
        airMode = mode;

        // Modes 0 and 1 send swapped values (mode 0 sends 1, mode 1 sends 0), while 2 and 3 send
        // themselves.
        if (mode == 0) {
            ToolkitDev.writeMcu(227, -58, 2, 64, 1);
        } else if (mode == 1) {
            ToolkitDev.writeMcu(227, -58, 2, 64, 0);
        } else if (mode == 2) {
            ToolkitDev.writeMcu(227, -58, 2, 64, 2);
        } else if (mode == 3) {
            ToolkitDev.writeMcu(227, -58, 2, 64, 3);
        }
        int lockState = CanBusState.lockState;
        // For these lock states only the frame above is sent, and the parameters and the cached
        // mode are left unchanged.
        if (!(lockState == 46 || lockState == 47 || lockState == 60 || lockState == 61 || lockState == 64 || lockState == 73 || lockState == 74 || lockState == 85)) {
            CanbusFactory.sendParam(1013, airMode);
            CanbusFactory.sendParam(317, airMode);
            // Writes the cache only when the stored value differs, which avoids redundant writes.
            // Slot 1 holds airMode, slot 2 airModeEnabled and slot 3 acEnabled.
            if (this.mSph.get(1, 0) != airMode) {
                this.mSph.putDelay(1, airMode);
            }
        }
    }

    /**
     * The mode and level are sent as given, without clamping, and only the mode is cached.
     */
    public final void setAirModeAndLevel(int mode, int level) {
        airMode = mode;
        // Uses the -57 group with mode and level together, instead of the -58, 64 frame that
        // setAirMode sends.
        ToolkitDev.writeMcu(227, -57, 2, mode, level);
        if (this.mSph.get(1, 0) != airMode) {
            this.mSph.putDelay(1, airMode);
        }
    }

    /**
     * Clamps to 0 or 1 and keeps the result in acEnabled, which is cached in slot 3.
     */
    public final void setSeatHeat(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        acEnabled = value;
        // Sent as param 325 on every call, even when the value is unchanged; only the cache write
        // is skipped.
        CanbusFactory.sendParam(325, value);
        // The default here is 0, while repeatTask reads slot 3 with default 1. With an empty
        // cache, a value of 1 therefore gets written.
        if (this.mSph.get(3, 0) != acEnabled) {
            this.mSph.putDelay(3, acEnabled);
        }
    }

    /**
     * Clamps to 0 or 1 and keeps the result in airModeEnabled, which is cached in slot 2.
     */
    public final void setClimateOn(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        airModeEnabled = value;
        // Sent as param 150 on every call; only the cache write in slot 2 depends on a change.
        CanbusFactory.sendParam(150, value);
        if (this.mSph.get(2, 0) != airModeEnabled) {
            this.mSph.putDelay(2, airModeEnabled);
        }
    }

    /**
     * Does nothing while ModuleStatus.state is 0. Otherwise lastRefreshTick, set through
     * setPendingValue, is queued on command 9.
     */
    public final synchronized void sendPendingValue() {
        // This is the flag vol2Ic tests for exactly 1. Here any non-zero value lets the pending
        // value through.
        if (this.settings.mExistCarVol != 0) {
            // Hand the pending value to delayed command 9, if it is registered
            scheduleCommand(9, lastRefreshTick);
        }
    }

    /**
     * Turns a UI air command into MCU frames. The first entry selects an item, and the second
     * gives the wanted value. Three frame families exist: the -17/125 group for lock states 46,
     * 47, 60, 61, 64, 73, 74 and 85, the -58/172 key-code family for the listed sources, and the
     * -121 direct family for everything else.
     */
    @Override
    public void onSwitchCommand(int[] codeCmd) {
        // A null array, or one with fewer than two entries, is ignored. The first entry is the
        // command code and the second is its value.
        if (codeCmd != null && codeCmd.length >= 2) {
            // Assigned inside the condition below and used only there.
            int lockState;
            int cmdCode = codeCmd[0];
            int cmdValue = codeCmd[1];
            // Logged before any lock-state or source filtering, so every command with two or more
            // entries appears in the debug view.
            DebugView.getInstance().log(LogType.CANBUS, "Air codeCmd = " + codeCmd[0] + "      value = " + codeCmd[1]);
            // The frame format depends on the lock state and on the last source
            if ((lockState = CanBusState.lockState) != 46 && lockState != 47 && lockState != 60 && lockState != 61 && lockState != 64 && lockState != 74 && lockState != 73 && lockState != 85) {
                int lastSrc = CanBusState.lastSource;
                // Listed sources use the toggle-style frames in the second switch, and every other
                // source uses the direct on/off frames in the first.
                if (lastSrc != 5636394 && lastSrc != 5701930 && lastSrc != 5767466 && lastSrc != 7143722 && lastSrc != 7274794 && lastSrc != 7209258 && lastSrc != 8847658 && lastSrc != 8913194 && lastSrc != 7405866 && lastSrc != 7471402 && lastSrc != 7536938 && lastSrc != 7602474 && lastSrc != 7668010 && lastSrc != 7733546 && lastSrc != 7799082 && lastSrc != 7864618 && lastSrc != 7930154 && lastSrc != 7995690 && lastSrc != 8061226 && lastSrc != 8126762 && lastSrc != 8192298 && lastSrc != 8257834 && lastSrc != 8323370 && lastSrc != 8388906 && lastSrc != 8454442 && lastSrc != 8519978 && lastSrc != 8585514 && lastSrc != 8651050 && lastSrc != 8716586 && lastSrc != 8782122 && lastSrc != 5833002 && lastSrc != 7340330) {
                    // In the direct family the frame is 227, -121, 2, item, value, where each
                    // command code selects one item number.
                    switch (cmdCode) {
                        case 33:
                            if (cmdValue != 0) {
                                // Sends only when slot 10 differs from the requested state. A
                                // request that already matches sends nothing.
                                if (CanBusState.slotValues[10] == 0) {
                                    ToolkitDev.writeMcu(227, -121, 2, 7, 1);
                                    break;
                                }
                            } else if (CanBusState.slotValues[10] == 1) {
                                ToolkitDev.writeMcu(227, -121, 2, 7, 0);
                                break;
                            }
                            break;
                        // Same slot-checked logic as code 33, using slot 11 and item 8.
                        case 34:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[11] == 0) {
                                    ToolkitDev.writeMcu(227, -121, 2, 8, 1);
                                    break;
                                }
                            } else if (CanBusState.slotValues[11] == 1) {
                                ToolkitDev.writeMcu(227, -121, 2, 8, 0);
                                break;
                            }
                            break;
                        // Codes 35, 36, 37, 41 and 42 send 1 for any non-zero value and 0 for
                        // zero, with no slot check. Repeating a request therefore sends the same
                        // frame again.
                        case 35:
                            if (cmdValue != 0) {
                                ToolkitDev.writeMcu(227, -121, 2, 15, 1);
                                break;
                            } else {
                                ToolkitDev.writeMcu(227, -121, 2, 15, 0);
                                break;
                            }
                        case 36:
                            if (cmdValue != 0) {
                                ToolkitDev.writeMcu(227, -121, 2, 17, 1);
                                break;
                            } else {
                                ToolkitDev.writeMcu(227, -121, 2, 17, 0);
                                break;
                            }
                        case 37:
                            if (cmdValue != 0) {
                                ToolkitDev.writeMcu(227, -121, 2, 18, 1);
                                break;
                            } else {
                                ToolkitDev.writeMcu(227, -121, 2, 18, 0);
                                break;
                            }
                        case 38:
                            // The value is inverted here, so 1 sends 0 and 0 sends 1. Any other
                            // value sends nothing.
                            if (cmdValue == 1) {
                                ToolkitDev.writeMcu(227, -121, 2, 16, 0);
                                break;
                            } else if (cmdValue == 0) {
                                ToolkitDev.writeMcu(227, -121, 2, 16, 1);
                                break;
                            }
                            break;
                        case 39:
                            // Only -1 selects 1. Every other value, including 0 and positive
                            // numbers, sends 0.
                            if (cmdValue == -1) {
                                ToolkitDev.writeMcu(227, -121, 2, 9, 1);
                                break;
                            } else {
                                ToolkitDev.writeMcu(227, -121, 2, 9, 0);
                                break;
                            }
                        case 41:
                            if (cmdValue != 0) {
                                ToolkitDev.writeMcu(227, -121, 2, 11, 1);
                                break;
                            } else {
                                ToolkitDev.writeMcu(227, -121, 2, 11, 0);
                                break;
                            }
                        case 42:
                            if (cmdValue != 0) {
                                ToolkitDev.writeMcu(227, -121, 2, 13, 1);
                                break;
                            } else {
                                ToolkitDev.writeMcu(227, -121, 2, 13, 0);
                                break;
                            }
                        case 55:
                            if (cmdValue < 18) {
                                ToolkitDev.writeMcu(227, -121, 2, 12, 0);
                                break;
                            } else if (cmdValue >= 18 && cmdValue <= 32) {
                                // Temperatures from 18 to 32 map to odd steps, 18 giving 1 and 32
                                // giving 29; for example 25 gives (25 - 17) * 2 - 1 = 15. Anything
                                // below 18 sends 0 and anything above 32 sends 31, so the byte
                                // never leaves 0 to 31.
                                ToolkitDev.writeMcu(227, -121, 2, 12, (cmdValue - 17) * 2 - 1);
                                break;
                            } else if (cmdValue > 32) {
                                ToolkitDev.writeMcu(227, -121, 2, 12, 31);
                                break;
                            }
                            break;
                        case 56:
                            if (cmdValue < 18) {
                                ToolkitDev.writeMcu(227, -121, 2, 14, 0);
                                break;
                            } else if (cmdValue >= 18 && cmdValue <= 32) {
                                // Same mapping as the other temperature case, applied to item 14.
                                // For example 20 gives (20 - 17) * 2 - 1 = 5.
                                ToolkitDev.writeMcu(227, -121, 2, 14, (cmdValue - 17) * 2 - 1);
                                break;
                            } else if (cmdValue > 32) {
                                ToolkitDev.writeMcu(227, -121, 2, 14, 31);
                                break;
                            }
                            break;
                        case 67:
                            // Only values 3 and 10 produce a frame. Every other value is dropped.
                            if (cmdValue == 3) {
                                ToolkitDev.writeMcu(227, 135, 2, 80, 1);
                                break;
                            } else if (cmdValue == 10) {
                                ToolkitDev.writeMcu(227, 135, 2, 80, 0);
                                break;
                            }
                            break;
                        case 68:
                            // Values 1 to 12 come in pairs: odd values send 0 and even values send
                            // 1. Each pair selects item 2, 3, 4, 5, 6 and then 1. Values outside 1
                            // to 12 send nothing.
                            if (cmdValue == 1) {
                                ToolkitDev.writeMcu(227, -121, 2, 2, 0);
                                break;
                            } else if (cmdValue == 2) {
                                ToolkitDev.writeMcu(227, -121, 2, 2, 1);
                                break;
                            } else if (cmdValue == 3) {
                                ToolkitDev.writeMcu(227, -121, 2, 3, 0);
                                break;
                            } else if (cmdValue == 4) {
                                ToolkitDev.writeMcu(227, -121, 2, 3, 1);
                                break;
                            } else if (cmdValue == 5) {
                                ToolkitDev.writeMcu(227, -121, 2, 4, 0);
                                break;
                            } else if (cmdValue == 6) {
                                ToolkitDev.writeMcu(227, -121, 2, 4, 1);
                                break;
                            } else if (cmdValue == 7) {
                                ToolkitDev.writeMcu(227, -121, 2, 5, 0);
                                break;
                            } else if (cmdValue == 8) {
                                ToolkitDev.writeMcu(227, -121, 2, 5, 1);
                                break;
                            } else if (cmdValue == 9) {
                                ToolkitDev.writeMcu(227, -121, 2, 6, 0);
                                break;
                            } else if (cmdValue == 10) {
                                ToolkitDev.writeMcu(227, -121, 2, 6, 1);
                                break;
                            } else if (cmdValue == 11) {
                                ToolkitDev.writeMcu(227, -121, 2, 1, 0);
                                break;
                            } else if (cmdValue == 12) {
                                ToolkitDev.writeMcu(227, -121, 2, 1, 1);
                                break;
                            }
                            break;
                    }
                } else {
                    // The key-code family sends 227, -58, 2, 172, key. Where one key both turns an
                    // item on and off, the slot check decides whether to press it at all.
                    switch (cmdCode) {
                        case 33:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[10] == 0) {
                                    // The same code is sent to turn the item on and off, so it
                                    // acts as a toggle. The slot check makes sure a press is only
                                    // sent when the current state differs from the one requested,
                                    // otherwise the item would flip the wrong way.
                                    ToolkitDev.writeMcu(227, -58, 2, 172, 17);
                                    break;
                                }
                            } else if (CanBusState.slotValues[10] == 1) {
                                ToolkitDev.writeMcu(227, -58, 2, 172, 17);
                                break;
                            }
                            break;
                        case 34:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[11] == 0) {
                                    // Unlike the other toggles, this item has separate codes for
                                    // on (1) and off (2), but it still sends only when the slot
                                    // state differs from the request.
                                    ToolkitDev.writeMcu(227, -58, 2, 172, 1);
                                    break;
                                }
                            } else if (CanBusState.slotValues[11] == 1) {
                                ToolkitDev.writeMcu(227, -58, 2, 172, 2);
                                break;
                            }
                            break;
                        // Codes 35 to 38 repeat the toggle pattern with slots 13, 65, 16 and 12
                        // and key codes 37, 35, 36 and 41.
                        case 35:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[13] == 0) {
                                    ToolkitDev.writeMcu(227, -58, 2, 172, 37);
                                    break;
                                }
                            } else if (CanBusState.slotValues[13] == 1) {
                                ToolkitDev.writeMcu(227, -58, 2, 172, 37);
                                break;
                            }
                            break;
                        case 36:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[65] == 0) {
                                    ToolkitDev.writeMcu(227, -58, 2, 172, 35);
                                    break;
                                }
                            } else if (CanBusState.slotValues[65] == 1) {
                                ToolkitDev.writeMcu(227, -58, 2, 172, 35);
                                break;
                            }
                            break;
                        case 37:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[16] == 0) {
                                    ToolkitDev.writeMcu(227, -58, 2, 172, 36);
                                    break;
                                }
                            } else if (CanBusState.slotValues[16] == 1) {
                                ToolkitDev.writeMcu(227, -58, 2, 172, 36);
                                break;
                            }
                            break;
                        case 38:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[12] == 0) {
                                    ToolkitDev.writeMcu(227, -58, 2, 172, 41);
                                    break;
                                }
                            } else if (CanBusState.slotValues[12] == 1) {
                                ToolkitDev.writeMcu(227, -58, 2, 172, 41);
                                break;
                            }
                            break;
                        case 39:
                            // Only -2 and -1 produce a frame. Other values are ignored.
                            if (cmdValue == -2) {
                                ToolkitDev.writeMcu(227, -58, 2, 172, 25);
                                break;
                            } else if (cmdValue == -1) {
                                ToolkitDev.writeMcu(227, -58, 2, 172, 26);
                                break;
                            }
                            break;
                        // Codes 41 and 42 have separate key codes for zero and non-zero values and
                        // send them every time, without a slot check.
                        case 41:
                            if (cmdValue == 0) {
                                ToolkitDev.writeMcu(227, -58, 2, 172, 18);
                                break;
                            } else {
                                ToolkitDev.writeMcu(227, -58, 2, 172, 19);
                                break;
                            }
                        case 42:
                            if (cmdValue == 0) {
                                ToolkitDev.writeMcu(227, -58, 2, 172, 20);
                                break;
                            } else {
                                ToolkitDev.writeMcu(227, -58, 2, 172, 21);
                                break;
                            }
                        // Code 68 uses the same -121 direct frames in both source families, with
                        // the same pairing of values to items.
                        case 68:
                            if (cmdValue == 1) {
                                ToolkitDev.writeMcu(227, -121, 2, 2, 0);
                                break;
                            } else if (cmdValue == 2) {
                                ToolkitDev.writeMcu(227, -121, 2, 2, 1);
                                break;
                            } else if (cmdValue == 3) {
                                ToolkitDev.writeMcu(227, -121, 2, 3, 0);
                                break;
                            } else if (cmdValue == 4) {
                                ToolkitDev.writeMcu(227, -121, 2, 3, 1);
                                break;
                            } else if (cmdValue == 5) {
                                ToolkitDev.writeMcu(227, -121, 2, 4, 0);
                                break;
                            } else if (cmdValue == 6) {
                                ToolkitDev.writeMcu(227, -121, 2, 4, 1);
                                break;
                            } else if (cmdValue == 7) {
                                ToolkitDev.writeMcu(227, -121, 2, 5, 0);
                                break;
                            } else if (cmdValue == 8) {
                                ToolkitDev.writeMcu(227, -121, 2, 5, 1);
                                break;
                            } else if (cmdValue == 9) {
                                ToolkitDev.writeMcu(227, -121, 2, 6, 0);
                                break;
                            } else if (cmdValue == 10) {
                                ToolkitDev.writeMcu(227, -121, 2, 6, 1);
                                break;
                            } else if (cmdValue == 11) {
                                ToolkitDev.writeMcu(227, -121, 2, 1, 0);
                                break;
                            } else if (cmdValue == 12) {
                                ToolkitDev.writeMcu(227, -121, 2, 1, 1);
                                break;
                            }
                            break;
                    }
                }
            } else {
                // This group sends 227, -17, length, 125, item, value without any slot checks. The
                // length is 3 for single-value items and 4 where an extra selector byte comes
                // first.
                switch (cmdCode) {
                    case 33:
                        if (cmdValue != 0) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 64, 1);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 64, 0);
                            break;
                        }
                    case 34:
                        if (cmdValue != 0) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 65, 1);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 65, 0);
                            break;
                        }
                    case 36:
                        if (cmdValue != 0) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 71, 1);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 71, 0);
                            break;
                        }
                    case 37:
                        if (cmdValue != 0) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 72, 1);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 72, 0);
                            break;
                        }
                    case 38:
                        if (cmdValue == 1) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 66, 0);
                            break;
                        } else if (cmdValue == 0) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 66, 1);
                            break;
                        }
                        break;
                    // Here -1 sends 128 and any other value sends 129, on item 68.
                    case 39:
                        if (cmdValue == -1) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 68, 128);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 68, 129);
                            break;
                        }
                    // Codes 41 and 42 share item 69 and differ only in the selector byte, 0 or 1.
                    // Non-zero sends 128 and zero sends 129.
                    case 41:
                        if (cmdValue != 0) {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 69, 0, 128);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 69, 0, 129);
                            break;
                        }
                    case 42:
                        if (cmdValue != 0) {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 69, 1, 128);
                            break;
                        } else {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 69, 1, 129);
                            break;
                        }
                    case 55:
                        // The raw value is passed through without the 18 to 32 clamping used by
                        // the other branches.
                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 0, cmdValue);
                        break;
                    case 56:
                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 1, cmdValue);
                        break;
                    case 68:
                        // Odd values send 1 and even values send 11 within each pair. Values 9 and
                        // 10 use a shorter three-byte frame.
                        if (cmdValue == 1) {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 2, 1);
                            break;
                        } else if (cmdValue == 2) {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 2, 11);
                            break;
                        } else if (cmdValue == 3) {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 0, 1);
                            break;
                        } else if (cmdValue == 4) {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 0, 11);
                            break;
                        } else if (cmdValue == 5) {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 3, 1);
                            break;
                        } else if (cmdValue == 6) {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 3, 11);
                            break;
                        } else if (cmdValue == 7) {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 1, 1);
                            break;
                        } else if (cmdValue == 8) {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 1, 11);
                            break;
                        } else if (cmdValue == 9) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 1, 0);
                            break;
                        } else if (cmdValue == 10) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 1, 1);
                            break;
                        } else if (cmdValue == 11) {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 16, 1);
                            break;
                        } else if (cmdValue == 12) {
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 16, 11);
                            break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Starts the speech service with the text in the raw_text extra. Command -14, sub-command 6,
     * calls this for its prompts.
     */
    public final void sendTts(String text) {
        Intent intent = new Intent("com.valdetra.execute_tts");
        intent.putExtra("raw_text", text);
        // The service intent is bound to one package, so only that package receives the text.
        intent.setPackage("com.valdetra.voice");
        App.getInstance().startService(intent);
    }

    /**
     * Sends a text slot frame: 227, 203, 33, slot, then up to 15 characters at two bytes each.
     */
    public final void sendUnicodeText(byte subCmd, String text) {
        // A null text is replaced by a fixed placeholder so a frame is still sent.
        if (text == null) {
            text = "Unkown";
        }
        // The limit counts UTF-16 chars, and each index is read with codePointAt and cut to its
        // lower 16 bits by the masks below.
        int maxChars = text.length() > 15 ? 15 : text.length();
        // The frame holds 4 header bytes plus at most 15 characters at two bytes each, which fills
        // indices 4 to 33. Indices 34 and 35 stay 0.
        int[] data = new int[36];
        data[0] = 227;
        data[1] = 203;
        data[2] = 33;
        data[3] = subCmd;
        // i indexes UTF-16 chars, so a character outside the basic plane takes two iterations. The
        // first gives the full code point cut to 16 bits, and the second gives its low surrogate.
        for (int i = 0; i < maxChars; ++i) {
            int codePoint = text.codePointAt(i);
            int flag = CanBusState.lockState;
            // High byte first for these lock states, low byte first otherwise
            if (flag == 113 || flag == 119 || flag == 130) {
                data[4 + (i << 1)] = (codePoint >> 8) & 255;
                data[5 + (i << 1)] = codePoint & 255;
            } else {
                // For example, 'A' (0x41) becomes 0x41, 0x00 in this order and 0x00, 0x41 in the
                // other one.
                data[4 + (i << 1)] = codePoint & 255;
                data[5 + (i << 1)] = (codePoint >> 8) & 255;
            }
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Same header and length as sendUnicodeText, but each position holds one GB2312 byte instead
     * of half a character.
     */
    public final void sendGb2312Text(byte subCmd, String text) {
        try {
            if (text == null) {
                text = "Unkown";
            }
            // If the charset is unavailable, the exception is caught below and no frame is sent.
            byte[] bytes = text.getBytes("GB2312");
            // At most 31 encoded bytes fit after the 4 header bytes, so index 35 stays 0. A
            // multi-byte character cut at the limit is sent partly.
            int maxLen = bytes.length > 31 ? 31 : bytes.length;
            int[] data = new int[36];
            data[0] = 227;
            data[1] = 203;
            data[2] = 33;
            data[3] = subCmd;
            for (int i = 0; i < maxLen; ++i) {
                // Bytes are copied signed, so encoded values of 0x80 and above sit in the int
                // array as negatives.
                data[4 + i] = bytes[i];
            }
            ToolkitDev.writeMcu(data);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same frame as sendGb2312Text, but encoded with the platform default charset and padded with
     * 255.
     */
    public final void sendBytesText(byte subCmd, String text) {
        if (text == null) {
            text = "Unkown";
        }
        // This encodes with the platform default charset, so the byte count, and where the 31-byte
        // cut lands, depend on that charset.
        byte[] bytes = text.getBytes();
        int maxLen = bytes.length > 31 ? 31 : bytes.length;
        int[] data = new int[36];
        // Unused positions are filled with 255 here rather than left at 0 as in the other text
        // senders.
        for (int i = 0; i < 36; ++i) {
            data[i] = 255;
        }
        data[0] = 227;
        data[1] = 203;
        data[2] = 33;
        data[3] = subCmd;
        for (int i = 0; i < maxLen; ++i) {
            // Copied signed, the same as in sendGb2312Text, so high bytes arrive as negative ints.
            data[4 + i] = bytes[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * These static forwarders let the Runnable fields reach the instance methods. Each one only
     * calls the matching method on module.
     */
    public static void forwardUnicodeText(CAR_0298_XP1_2015SiYu_CRV module, byte subCmd, String text) {
        module.sendUnicodeText(subCmd, text);
    }

    public static void forwardGb2312Text(CAR_0298_XP1_2015SiYu_CRV module, byte subCmd, String text) {
        module.sendGb2312Text(subCmd, text);
    }

    public static void forwardBytesText(CAR_0298_XP1_2015SiYu_CRV module, byte subCmd, String text) {
        module.sendBytesText(subCmd, text);
    }

    public static void applyClimateOn(CAR_0298_XP1_2015SiYu_CRV module, int value) {
        module.setClimateOn(value);
    }

    public static void applySeatHeat(CAR_0298_XP1_2015SiYu_CRV module, int value) {
        module.setSeatHeat(value);
    }

    /**
     * Routes the phone number to sendTextFrame, which uses slot 1 and a terminating 15.
     */
    public static void forwardSpeech(CAR_0298_XP1_2015SiYu_CRV module, String text) {
        module.sendTextFrame(text);
    }

    /**
     * 1 sends the full route frame and any other value the zeroed one; the counterY range check
     * applies to both.
     */
    public static void forwardRouteInfo(CAR_0298_XP1_2015SiYu_CRV module, int value) {
        module.sendRouteInfo(value);
    }

    /**
     * An id with no registered DelayedCommand is silently ignored.
     */
    public static void scheduleCommand(int commandId, int value) {
        DelayedCommand delayed = delayedCommands.get(commandId);
        if (delayed != null) {
            delayed.scheduleValue(value);
        }
    }

    public static void applyAirMode(CAR_0298_XP1_2015SiYu_CRV module, int value) {
        module.setAirMode(value);
    }

    /**
     * Returns the same object each time, so removeCallbacks and postDelayed in the receiver act on
     * one posting.
     */
    public static Runnable getDismissTask(CAR_0298_XP1_2015SiYu_CRV module) {
        return module.dismissTask;
    }

    public static Runnable getRetryTask(CAR_0298_XP1_2015SiYu_CRV module) {
        return module.repeatTask;
    }

    /**
     * Returns decrementTask, the countdown ticker, not refreshTask.
     */
    public static Runnable getRefreshTask(CAR_0298_XP1_2015SiYu_CRV module) {
        return module.decrementTask;
    }

    public static float getTempValue(CAR_0298_XP1_2015SiYu_CRV module) {
        return module.angle;
    }

    /**
     * The setters all return the value they store, so a call can sit inside an expression.
     */
    public static float setTempValue(CAR_0298_XP1_2015SiYu_CRV module, float value) {
        module.angle = value;
        return value;
    }

    /**
     * Writes lastSentValue, the counter for the offTask throttle.
     */
    public static int setRequestCounter(CAR_0298_XP1_2015SiYu_CRV module, int value) {
        module.lastSentValue = value;
        return value;
    }

    public static int getRequestCounter(CAR_0298_XP1_2015SiYu_CRV module) {
        return module.lastSentValue;
    }

    /**
     * Returns the counter before incrementing it, so the first call after
     * setRequestCounter(module, 5) returns 5 and leaves 6.
     */
    public static int nextRequestCounter(CAR_0298_XP1_2015SiYu_CRV module) {
        return module.lastSentValue++;
    }

    /**
     * Reads the sector computed on the latest canStateTask run.
     */
    public static int getAirflowMode(CAR_0298_XP1_2015SiYu_CRV module) {
        return module.airflowMode;
    }

    public static int setAirflowMode(CAR_0298_XP1_2015SiYu_CRV module, int value) {
        module.airflowMode = value;
        return value;
    }

    /**
     * Reads brightness, which holds the last sector sent by canStateTask.
     */
    public static int getWindLevel(CAR_0298_XP1_2015SiYu_CRV module) {
        return module.brightness;
    }

    /**
     * Writes brightness. canStateTask calls it right after sending, so the next run compares
     * against the sent sector.
     */
    public static int setWindLevel(CAR_0298_XP1_2015SiYu_CRV module, int value) {
        module.brightness = value;
        return value;
    }

    public static int getLastStatus(CAR_0298_XP1_2015SiYu_CRV module) {
        return module.lastStatus;
    }

    /**
     * Reaches the synchronized sendPendingValue, so flushes from different threads don't
     * interleave.
     */
    public static void flushPendingValue(CAR_0298_XP1_2015SiYu_CRV module) {
        module.sendPendingValue();
    }

    /**
     * Hands out the cache itself, which repeatTask reads slots 1 to 3 from.
     */
    public static SharedPreferencesHelper getPrefs(CAR_0298_XP1_2015SiYu_CRV module) {
        return module.mSph;
    }

    /**
     * Returns the shared static array itself, so any change a caller makes is seen by every other
     * user.
     */
    public static int[] getValidCodes() {
        return validCodes;
    }

    /**
     * Stores the value that the next sendPendingValue hands to command 9, and returns the value
     * unchanged.
     */
    public static int setPendingValue(int value) {
        lastRefreshTick = value;
        return value;
    }

    /**
     * Every settings field is reset to a default before the switch, so each case only sets what
     * differs. Unlisted lockState values keep these defaults.
     */
    @Override
    public void in() {
        // Each field below gets its default first. Because of that, in() leaves no value from a
        // previous lock state behind, except for fields that aren't reset here.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.showClimate = 1;
        this.settings.showDoors = 1;
        this.settings.showRadar = 1;
        this.settings.wideLayout = 0;
        this.settings.autoStart = 1;
        this.settings.panelMode = 0;
        this.settings.panelStyle = 0;
        this.settings.panelPosition = 0;
        this.settings.extraLayout = 0;
        // The order here matters. This switch runs before the orientation check, which can undo
        // any wideLayout the cases set.
        switch (CanBusState.lockState) {
            case 3:
            case 4:
                this.settings.wideLayout = 1;
                // Adds sendFrontTask to queue H, which is where out() removes it from. Lock states
                // 3, 4, 6 to 11, 23, 24 and 33 all do this.
                CanbusFactory.addToQueueH(this.sendFrontTask);
                break;
            case 5:
                // Lock state 5 only adds dataTask on app-id changes here, and the block after the
                // switch skips most of the other setup for it.
                EventMain.NE_APP_ID.addNotify(this.dataTask, 1);
                break;
            case 6:
            case 7:
            case 10:
            case 11:
            case 40:
                // Writes the 227, 238 frame once, at this point, for lock states 6, 7, 8, 9, 10,
                // 11 and 40.
                sendHandshake();
                CanbusFactory.addToQueueH(this.sendFrontTask);
                break;
            case 8:
                this.settings.wideLayout = 1;
                this.settings.extraLayout = 1;
                sendHandshake();
                CanbusFactory.addToQueueH(this.sendFrontTask);
                break;
            // Same as case 8, plus the panel settings and the enabled-only setup that case 32 also
            // uses.
            case 9:
                this.settings.wideLayout = 1;
                this.settings.extraLayout = 1;
                sendHandshake();
                CanbusFactory.addToQueueH(this.sendFrontTask);
                this.settings.panelMode = 1;
                this.settings.panelStyle = 0;
                this.settings.panelPosition = 0;
                // init(), the key, fan and timer registration run only when the bus is enabled.
                // The panel flags above are set either way.
                if (CanBusState.isEnabled()) {
                    init();
                    // Registers offTask with CanbusKeys, so the pending value is refreshed from
                    // the volume and mute state. out() removes it through
                    // ControlHub.removeListener.
                    CanbusKeys.register(this.offTask);
                    applyDefaultFanLevel();
                    // Each later volume-source change then flushes the pending value toward
                    // delayed command 9.
                    EventSound.NE_VOL_SRC.addNotify(this.sendAngleTask, 1);
                }
                break;
            case 12:
            case 13:
            case 14:
            case 20:
            case 28:
            case 29:
            case 37:
            case 38:
            case 43:
            case 44:
            case 65:
            case 73:
            case 74:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 86:
            case 87:
            case 88:
            case 89:
            case 99:
            case 100:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
                this.settings.wideLayout = 1;
                break;
            case 16:
            case 17:
                // altLayout is not among the fields reset above, so lock states other than 16 and
                // 17 keep whatever value it already had.
                this.settings.altLayout = 1;
                break;
            case 23:
                CanbusFactory.addToQueueH(this.sendFrontTask);
                break;
            case 24:
            case 33:
                CanbusFactory.addToQueueH(this.sendFrontTask);
                this.settings.extraLayout = 1;
                break;
            case 32:
                this.settings.panelMode = 1;
                this.settings.panelStyle = 0;
                this.settings.panelPosition = 0;
                if (CanBusState.isEnabled()) {
                    // Same enabled-only setup as case 9, without the layout flags or the
                    // handshake.
                    init();
                    CanbusKeys.register(this.offTask);
                    applyDefaultFanLevel();
                    EventSound.NE_VOL_SRC.addNotify(this.sendAngleTask, 1);
                }
                break;
            default:
                break;
        }
        // 1 is Configuration.ORIENTATION_PORTRAIT. Portrait always forces wideLayout back to 0,
        // whatever lockState chose.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.wideLayout = 0;
        }
        // mediaTask is registered for every lockState, including 5.
        EventMain.NE_ACC_ON.addNotify(this.mediaTask, 1);
        // lockState 5 stops after the data and media channels. It gets no log reset, key tasks,
        // timers, notifiers or navigation broadcast receiver.
        if (CanBusState.lockState != 5) {
            // Paired with removeTick in out().
            this.mSph.addTick();
            CanbusKeys.start(this.gpsTask);
            CanbusKeys.start(this.mainTask);
            // Registered on both volume and mute changes, because its level comes from sVolDst and
            // its flag from sMuteSrc.
            EventSound.NE_VOL_SRC.addNotify(this.busStatusTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.busStatusTask, 1);
            // idleTask goes on queue J, and out() removes it from there.
            CanbusFactory.addToQueueJ(this.idleTask);
            EventMain.NE_ID3_TITLE.addNotify(this.sendFrontTask, 1);
            EventMain.NE_ID3_ARTIST.addNotify(this.powerTask, 1);
            EventMain.NE_ID3_ALBUM.addNotify(this.brightnessTask, 1);
            EventMain.NE_FOLDER_NAME.addNotify(this.fuelTask2, 1);
            EventMain.NE_BACKCAR.addNotify(this.displayTask, 1);
            EventBt.NE_PHONE_NUMBER.addNotify(this.climateTask, 1);
            // Heading changes drive canStateTask, which sends only when the 16-sector value
            // changes.
            EventUtil.NE_GPS_ANGLE.addNotify(this.canStateTask, 1);
            BtNotifiers.deviceNotifier.addNotify(this.fuelTask, 1);
            EventBt.NE_PHONE_TALK_TIME.addNotify(this.radioTask, 1);
            // A new receiver is made on every in() for lock states other than 5, and out()
            // unregisters it.
            this.autoNaviReceiver = new NaviBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
            App.getInstance().registerReceiver(this.autoNaviReceiver, intentFilter);
        }
        // keyCodes are set for every lockState, after all the branches above.
        ModuleConfig info = this.settings;
        // These are the codes onSwitchCommand handles: 33 to 42 except 40, plus 55, 56, 67 and 68.
        info.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
    }

    // Frame: 4 header bytes, up to 31 characters of text, then the terminator 15.
    public final void sendTextFrame(String text) {
        if (text == null) {
            return;
        }
        // Text is cut to 31 characters. Slots after the terminator stay 0, so all 36 ints are
        // always sent. For example, "AB" gives the header, then 65, 66, 15, then zeros.
        int length = text.length() <= 31 ? text.length() : 31;
        int[] frame = new int[36];
        // -29 and -53 are 227 and 203 taken as signed bytes, the same header bytes the text-slot
        // senders use, here with slot 1.
        frame[0] = -29;
        frame[1] = -53;
        frame[2] = 33;
        frame[3] = 1;
        for (int i = 4; i < length + 4; i++) {
            // The (byte) cast keeps only the low 8 bits as a signed value. A character 200 is
            // stored as -56, and characters above 255 lose their high bits.
            frame[i] = (byte) (text.charAt(i - 4) & 255);
        }
        // The index is at most 35 because length is capped at 31, so the terminator always fits.
        frame[length + 4] = 15;
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Turns a numbered UI command into MCU frames. Codes not handled here return without sending
     * anything.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        if (cmdCode == 1005) {
            if (ints != null && ints.length > 0) {
                // With source 917802 the first two values go out together as mode and level. Any
                // other source sends the mode only.
                if (CanBusState.lastSource == 917802) {
                    setAirModeAndLevel(ints[0], ints[1]);
                } else {
                    setAirMode(ints[0]);
                }
            }
        } else if (cmdCode != 1029) {
            switch (cmdCode) {
                case 151:
                    if (intsOk(ints, 2)) {
                        // The two values go straight after 227, -13, 2 without clamping.
                        ToolkitDev.writeMcu(227, -13, 2, ints[0], ints[1]);
                        return;
                    }
                    return;
                case 152:
                    if (intsOk(ints, 2)) {
                        ToolkitDev.writeMcu(227, -13, 6, 7, ints[0], ints[1], ints[2], ints[3], ints[4]);
                        return;
                    }
                    return;
                case 153:
                    if (intsOk(ints, 2)) {
                        ToolkitDev.writeMcu(227, -13, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                        return;
                    }
                    return;
                default:
                    switch (cmdCode) {
                        case 97:
                            if (ints != null && ints.length > 1) {
                                // The byte casts keep the low 8 bits as a signed value, so 200 is
                                // passed as -56.
                                ToolkitDev.writeMcu(227, -112, 2, (byte) ints[0], (byte) ints[1]);
                                return;
                            }
                            return;
                        case 98:
                            if (ints != null && ints.length > 1) {
                                ToolkitDev.writeMcu(227, -26, 2, (byte) ints[0], (byte) ints[1]);
                                return;
                            }
                            return;
                        case 99:
                            if (ints != null && ints.length > 0) {
                                // Param 318 is also reset to 0 by displayTask whenever the
                                // four-camera state is not 1.
                                CanbusFactory.sendParam(318, ints[0]);
                                return;
                            }
                            return;
                        case 100:
                            if (ints != null && ints.length > 0) {
                                ToolkitDev.writeMcu(227, -112, 2, 51, (byte) ints[0]);
                                // Two frames in fixed order: the value under 51 first, then 50
                                // with 0.
                                ToolkitDev.writeMcu(227, -112, 2, 50, 0);
                                return;
                            }
                            return;
                        default:
                            switch (cmdCode) {
                                case 102:
                                    if (ints != null && ints.length > 0) {
                                        // The level is clamped to 1..15 in the caller's own array
                                        // before sending. For example, 0 becomes 1 and 20 becomes
                                        // 15.
                                        if (ints[0] < 1) {
                                            ints[0] = 1;
                                        } else if (ints[0] > 15) {
                                            ints[0] = 15;
                                        }
                                        ToolkitDev.writeMcu(227, -58, 2, -63, (byte) ints[0]);
                                        return;
                                    }
                                    return;
                                case 103:
                                    // Fixed frame that reads nothing from ints, so it is sent even
                                    // when ints is null.
                                    ToolkitDev.writeMcu(227, -58, 2, -64, 1);
                                    return;
                                case 104:
                                    if (ints != null && ints.length > 0) {
                                        // Clamped to 0 or 1, sent as param 150 and cached in slot
                                        // 2 through setClimateOn.
                                        setClimateOn(ints[0]);
                                        return;
                                    }
                                    return;
                                case 105:
                                    if (ints != null && ints.length >= 2) {
                                        ToolkitDev.writeMcu(227, -58, 2, (byte) ints[0], (byte) ints[1]);
                                        return;
                                    }
                                    return;
                                case 106:
                                    if (ints != null && ints.length > 1) {
                                        // ints[0] takes the position that holds the body length in
                                        // the other frames, so the caller supplies it.
                                        ToolkitDev.writeMcu(227, -17, ints[0], ints[1]);
                                        return;
                                    }
                                    return;
                                case 107:
                                    if (intsOk(ints, 2)) {
                                        ToolkitDev.writeMcu(227, -32, 2, ints[0], ints[1]);
                                        return;
                                    }
                                    return;
                                case 108:
                                    if (intsOk(ints, 2)) {
                                        ToolkitDev.writeMcu(227, -124, 2, ints[0], ints[1]);
                                        return;
                                    }
                                    return;
                                case 109:
                                    if (intsOk(ints, 2)) {
                                        ToolkitDev.writeMcu(227, -56, 2, ints[0], ints[1]);
                                        return;
                                    }
                                    return;
                                case 110:
                                    if (ints != null && ints.length > 0) {
                                        // Clamped to 0 or 1, sent as param 325 and cached in slot
                                        // 3 through setSeatHeat.
                                        setSeatHeat(ints[0]);
                                        return;
                                    }
                                    return;
                                case 111:
                                    if (intsOk(ints, 2)) {
                                        ToolkitDev.writeMcu(227, 239, 8, 125, 240, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                                        return;
                                    }
                                    return;
                                default:
                                    switch (cmdCode) {
                                        case 120:
                                            if (ints != null && ints.length > 0) {
                                                // The value goes under item ints[0] with a fixed 0,
                                                // in the same -112 group as codes 97 and 100.
                                                ToolkitDev.writeMcu(227, -112, 2, ints[0], 0);
                                                return;
                                            }
                                            return;
                                        case 121:
                                            if (ints != null && ints.length > 1) {
                                                ToolkitDev.writeMcu(227, -125, 2, ints[0], ints[1]);
                                                return;
                                            }
                                            return;
                                        case 122:
                                            if (ints != null && ints.length > 0) {
                                                ToolkitDev.writeMcu(227, -126, 1, ints[0]);
                                                return;
                                            }
                                            return;
                                        case 123:
                                            if (ints != null && ints.length >= 1) {
                                                // Same clamped path as the mode-only branch of code
                                                // 1005, including the cache write.
                                                setAirMode(ints[0]);
                                                return;
                                            }
                                            return;
                                        case 124:
                                            if (ints != null && ints.length > 7) {
                                                ToolkitDev.writeMcu(227, -55, 8, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6], ints[7]);
                                                return;
                                            }
                                            return;
                                        default:
                                            switch (cmdCode) {
                                                // Code 150 sends the wake frames and needs no input
                                                // values.
                                                case 150:
                                                    sendWakeFrames();
                                                    return;
                                            }
                                            break;
                                    }
                            }
                    }
            }
        } else {
            // Scale the point to a 1024 x 1000 range
            int width = (ints[1] * 1024) / ObjApp.getWidth();
            // Both divisions are integer divisions and run before the flag check, so they use the
            // current screen size each time.
            int height = (ints[2] * 1000) / ObjApp.getHeight();
            // For example, on a 1280 x 720 screen, a point at (640, 360) becomes 512 and 500. It
            // is then sent as high and low bytes: 2, 0 and 1, 244.
            if (intsOk(ints, 2)) {
                // The flag is inverted. ints[0] 0 sends 1, 1 sends 0, and any other value sends
                // nothing.
                if (ints[0] == 0) {
                    ToolkitDev.writeMcu(227, -104, 6, 1, width >> 8, width & 255, height >> 8, height & 255, 0);
                } else if (ints[0] == 1) {
                    ToolkitDev.writeMcu(227, -104, 6, 0, width >> 8, width & 255, height >> 8, height & 255, 0);
                }
            }
        }
    }
    /**
     * Set by command 49 from its first payload byte and clamped to 0..40.
     */
    public static int lastDisplayState;
    // last twelve values sent for command 4, compared before dispatching
    public static final int[] sendBuffer = new int[12];
    // last values sent per index for command 7
    public static final int[] levelValues = new int[256];
    /**
     * Row of idMapB used by command -45. It is only updated for non-zero codes and is never reset
     * to 255.
     */
    public int pageIndexAlt;
    public int extraValue;
    /**
     * Last code from command 42, compared against the first column of idMapC.
     */
    public int panelCommand;
    /**
     * Last byte at +2 of command 80, kept only for model 22. It starts at 0, so a first frame
     * carrying 3 counts as a change.
     */
    public int lastModeValue;
    /**
     * Set once command 125/1 has handled turn signals. After that, command -47 skips its own
     * signal logic, so the two sources never both drive the camera.
     */
    public boolean lightFrameSeen;
    /**
     * Set by every accepted command -47 frame. After that, command 112 stops driving the camera
     * from turn signals.
     */
    public boolean statusFrameSeen;
    public int extraLevel;
    public int extraCounter;
    public int extraState;
    public int extraIndex;
    public int extraMode;
    public int extraFlags;
    /**
     * Shared by commands 112, -47 and 125/1, so an edge is detected against whichever of them
     * wrote last.
     */
    public int signalState;
    /**
     * Second signal bit, tracked only when useArmBackCar is true.
     */
    public int secondarySignalState;
    /**
     * When true, turn signals drive setArmBackCar instead of opening the right camera. Every
     * signal-off also goes through the 4000 ms delayedOff.
     */
    public boolean useArmBackCar;

    // limits a frame-supplied length to the bytes actually present after offset
    private static int boundedLength(byte[] data, int offset, int length) {
        // Example: a 20-byte array, offset 5 and length 30 give 15. An offset past the end or a
        // negative length gives 0, never a negative count, so the String constructors below get a
        // range that exists.
        return Math.max(0, Math.min(length, data.length - offset));
    }

    /**
     * Dispatches one received frame on the command byte at dataStartIdx, reading every field at a
     * fixed offset from it. Decoded values go out as CanbusFactory parameters, widget updates
     * through ModuleCallbackList, key pairs, camera switches and spoken prompts. Several commands
     * keep per-instance or static state so they act only on a change. Command bytes not listed
     * fall to the default and are ignored.
     */
    @Override
    public void onHandle(byte[] data, int dataStartIdx, int packetLenNoCsx) {
        byte cmd = data[dataStartIdx];
        switch (cmd) {
            // The byte at +2 picks the action. Key pairs, single parameters, widget ids 9, 7 and
            // 10, spoken prompts and 360-camera view keys are each handled by one sub-command.
            case -14: {
                // The sub-command sits at +2 and its values start at +3.
                int subCmdIdx = dataStartIdx + 2;
                if (data[subCmdIdx] == 1) {
                    int valueIdx = dataStartIdx + 3;
                    if (data[valueIdx] == 1) {
                        // A key is sent as a 0 call followed by a 1 call, the same pair command 32
                        // splits between press and release.
                        CanbusKeys.sendKey(72, 0);
                        CanbusKeys.sendKey(72, 1);
                    } else if (data[valueIdx] == 2) {
                        CanbusKeys.sendKey(71, 0);
                        CanbusKeys.sendKey(71, 1);
                    }
                } else if (data[subCmdIdx] == 2) {
                    // A single unsigned byte to param 232, with no change check.
                    CanbusFactory.sendParam(232, data[dataStartIdx + 3] & 0xff);
                } else if (data[subCmdIdx] == 3) {
                    int valueIdx = dataStartIdx + 3;
                    CanbusFactory.sendParamArray(233, new int[]{data[valueIdx] & 0xff});
                    // Widget 1049 takes {widget id, value}. Id 9 is used here, and sub-command 8
                    // uses id 7 in the same way.
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{9, data[valueIdx] & 0xff}, null, null);
                } else if (data[subCmdIdx] == 6) {
                    // Spoken prompts chosen by the code at +3. Codes 3 to 7 also read +4, where 1
                    // and 0 select the two prompts and any other value says nothing.
                    switch (data[dataStartIdx + 3]) {
                        case 1:
                            sendTts("请主驾驶乘客系好安全带");
                            break;
                        case 2:
                            sendTts("请副驾驶乘客系好安全带");
                            break;
                        case 3:
                            if (data[dataStartIdx + 4] == 1) {
                                sendTts("左前门已打开");
                                // Only front-door openings are also written to the log.
                                ObjApp.getMsgView().log(LogType.CANBUS, "exectue_tts voice 左前门已打开");
                            } else if (data[dataStartIdx + 4] == 0) {
                                sendTts("左前门已关闭");
                            }
                            break;
                        case 4:
                            if (data[dataStartIdx + 4] == 1) {
                                sendTts("右前门已打开");
                                ObjApp.getMsgView().log(LogType.CANBUS, "exectue_tts voice 右前门已打开");
                            } else if (data[dataStartIdx + 4] == 0) {
                                sendTts("右前门已关闭");
                            }
                            break;
                        case 5:
                            if (data[dataStartIdx + 4] == 1) {
                                sendTts("左后门已打开");
                            } else if (data[dataStartIdx + 4] == 0) {
                                sendTts("左后门已关闭");
                            }
                            break;
                        case 6:
                            if (data[dataStartIdx + 4] == 1) {
                                sendTts("右后门已打开");
                            } else if (data[dataStartIdx + 4] == 0) {
                                sendTts("右后门已关闭");
                            }
                            break;
                        case 7:
                            if (data[dataStartIdx + 4] == 1) {
                                sendTts("后备箱已打开");
                            } else if (data[dataStartIdx + 4] == 0) {
                                sendTts("后备箱已关闭");
                            }
                            break;
                        case 8:
                            sendTts("行驶里程剩余100公里请及时加油哦");
                            break;
                        case 9:
                            sendTts("行驶里程剩余50公里请及时加油哦");
                            break;
                        case 10:
                            sendTts("您已连续驾驶超过2小时，请勿疲劳驾驶哦");
                            break;
                        case 11:
                            sendTts("您已连续驾驶超过3小时，请勿疲劳驾驶哦");
                            break;
                        case 12:
                            sendTts("车速超过120");
                            break;
                        case 13:
                            sendTts("车速超过130");
                            break;
                        case 14:
                            sendTts("车速超过150，请勿激烈驾驶哦");
                            break;
                        case 15:
                            sendTts("车速超过170，请勿危险驾驶哦");
                            break;
                        default:
                            break;
                    }
                } else if (data[subCmdIdx] == 7) {
                    // Five consecutive bytes from +3 map one to one onto params 264 to 268, each
                    // unsigned.
                    CanbusFactory.sendParam(264, data[dataStartIdx + 3] & 0xff);
                    CanbusFactory.sendParam(265, data[dataStartIdx + 4] & 0xff);
                    CanbusFactory.sendParam(266, data[dataStartIdx + 5] & 0xff);
                    CanbusFactory.sendParam(267, data[dataStartIdx + 6] & 0xff);
                    CanbusFactory.sendParam(268, data[dataStartIdx + 7] & 0xff);
                } else if (data[subCmdIdx] == 8) {
                    int valueIdx = dataStartIdx + 3;
                    CanbusFactory.sendParamArray(269, new int[]{data[valueIdx] & 0xff});
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{7, data[valueIdx] & 0xff}, null, null);
                } else if (data[subCmdIdx] == 22) {
                    CanbusFactory.sendParam(295, data[dataStartIdx + 3] & 0xff);
                } else if (data[subCmdIdx] == 20) {
                    // Only the low two bits are kept, so the sign of the byte does not matter.
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{10, data[dataStartIdx + 3] >> 0 & 3}, null, null);
                } else if (data[subCmdIdx] == 21) {
                    // Codes 0 to 4 map to the key events 614, 591, 592, 595 and 596. Any other
                    // code does nothing.
                    switch (data[dataStartIdx + 3]) {
                        case 0:
                            // View keys are dispatched only when the 360 camera is enabled;
                            // otherwise the frame is ignored.
                            if (CanbusFactory.isCamera360Enabled()) {
                                KeyEventManager.getInstance().disphandleEvent(614);
                            }
                            break;
                        case 1:
                            if (CanbusFactory.isCamera360Enabled()) {
                                KeyEventManager.getInstance().disphandleEvent(591);
                            }
                            break;
                        case 2:
                            if (CanbusFactory.isCamera360Enabled()) {
                                KeyEventManager.getInstance().disphandleEvent(592);
                            }
                            break;
                        case 3:
                            if (CanbusFactory.isCamera360Enabled()) {
                                KeyEventManager.getInstance().disphandleEvent(595);
                            }
                            break;
                        case 4:
                            if (CanbusFactory.isCamera360Enabled()) {
                                KeyEventManager.getInstance().disphandleEvent(596);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (data[subCmdIdx] == 23) {
                    CanbusFactory.sendParam(296, data[dataStartIdx + 3] & 0xff);
                } else if (data[subCmdIdx] == 24) {
                    CanbusFactory.sendParam(297, data[dataStartIdx + 3] & 0xff);
                } else if (data[subCmdIdx] == 25) {
                    CanbusFactory.sendParam(298, data[dataStartIdx + 3] & 0xff);
                } else if (data[subCmdIdx] == 26) {
                    CanbusFactory.sendParam(299, data[dataStartIdx + 3] & 0xff);
                } else if (data[subCmdIdx] == 27) {
                    CanbusFactory.sendParam(306, data[dataStartIdx + 3] & 0xff);
                    CanbusFactory.sendParam(307, data[dataStartIdx + 4] & 0xff);
                }
                break;
            }
            // One list entry: flags at +2, count at +3, index at +4 and a 16-bit value at +5 and
            // +6.
            case 7: {
                byte flags = data[dataStartIdx + 2];
                byte countByte = data[dataStartIdx + 3];
                byte indexByte = data[dataStartIdx + 4];
                byte highByte = data[dataStartIdx + 5];
                byte lowByte = data[dataStartIdx + 6];
                int count = countByte & 0xff;
                // The count is capped at 40, so later indexes stay below 40.
                if (count < 0) {
                    count = 0;
                } else if (count > 40) {
                    count = 40;
                }
                int[] slotValues = CanBusState.slotValues;
                if (slotValues[244] != count) {
                    slotValues[244] = count;
                    // The count is dispatched to widget slot 244 only when it changes.
                    ModuleCallbackList.update(CanBusState.widgetSlots, 244, new int[]{count}, null, null);
                }
                int index = indexByte & 0xff;
                // With a count of 0, maxIndex is -1 and the next check moves index back to 0. The
                // index therefore always stays within 0..39 of levelValues.
                int maxIndex = count - 1;
                if (index > maxIndex) {
                    index = maxIndex;
                }
                if (index < 0) {
                    index = 0;
                }
                // Collapses any non-zero low nibble to 1.
                int flagValue = flags & 0xf;
                // For example, flags 0x83 give flagValue 1 and unitBit 1, so the value is sent
                // unscaled.
                if (flagValue != 0) {
                    flagValue = 1;
                }
                // The high byte at +5 and the low byte at +6 form the value. Example: 0x01, 0x2C
                // gives 300, which becomes 3000 when the unit bit is clear.
                int value = lowByte & 0xff | (highByte & 0xff) << 8;
                int unitBit = flags >> 7 & 1;
                if (unitBit == 0) {
                    value *= 10;
                }
                // levelValues is static, so this change check persists across frames and
                // instances, and an unchanged value is never re-sent.
                if (levelValues[index] != value) {
                    levelValues[index] = value;
                    // The widget receives {index, value, flag, unitBit} for the changed entry
                    // only.
                    ModuleCallbackList.update(CanBusState.widgetSlots, 243, new int[]{index, value, flagValue, unitBit}, null, null);
                }
                break;
            }
            case 20: {
                // Scales 0..255 to 0..100 with integer division: 128 gives 50 and 255 gives 100.
                // Only models 23 and 24 use it.
                int percentRaw = data[dataStartIdx + 2] & 0xff;
                int model = CanBusState.lockState;
                if (model == 23 || model == 24) {
                    HandlerMain.brightLevelCmd(percentRaw * 100 / 255);
                }
                break;
            }
            case 22: {
                int highIdx = dataStartIdx + 3;
                int lowIdx = dataStartIdx + 2;
                // Little-endian, with the low byte at +2 and the high byte at +3. The & 0xff00
                // mask removes the sign extension of the high byte. Example: 0x34, 0x12 gives
                // 0x1234 = 4660 for both parameters.
                CanbusFactory.sendParamArray(149, new int[]{data[highIdx] << 8 & 0xff00 | data[lowIdx] & 0xff});
                CanbusFactory.sendParamArray(1031, new int[]{data[lowIdx] & 0xff | data[highIdx] << 8 & 0xff00});
                break;
            }
            case 80: {
                int valueIdx = dataStartIdx + 2;
                byte value = data[valueIdx];
                int model = CanBusState.lockState;
                // These are the same models that receive parameter 1013 from command -48 instead.
                if (model != 46 && model != 47 && model != 60 && model != 61 && model != 64 && model != 73 && model != 74
                        && model != 85) {
                    // The unsigned byte goes to 1013, the same param setAirMode writes.
                    CanbusFactory.sendParam(1013, value & 0xff);
                }
                // Only a change of the byte toggles the rear camera state, and only when the 360
                // camera is off. Any non-zero value counts as on.
                if (lastByte != data[valueIdx]) {
                    lastByte = data[valueIdx];
                    if (!CanbusFactory.isCamera360Enabled()) {
                        if (lastByte != 0) {
                            CanbusFactory.setArmBackCar(1);
                        } else {
                            CanbusFactory.setArmBackCar(0);
                        }
                    }
                }
                // For model 22 only: the value 3 switches the handler to 5, and leaving 3 restores
                // the current app id. lastModeValue is updated only here.
                if (CanBusState.lockState == 22) {
                    int previous = lastModeValue;
                    if (previous != data[valueIdx]) {
                        if (data[valueIdx] == 3) {
                            // While the byte is 3, app id 5 is passed to sCmd.appId. The next
                            // change away from 3 passes the current app id again.
                            DataSound.sCmd.appId(5);
                        } else if (previous == 3) {
                            DataSound.sCmd.appId(DataMain.sAppId);
                        }
                        lastModeValue = data[valueIdx];
                    }
                }
                break;
            }
            case 82: {
                int highIdx = dataStartIdx + 2;
                int lowIdx = dataStartIdx + 3;
                // Parameter 308 takes the byte at +2 and 309 takes the low nibble at +3. Widget id
                // 15 gets them combined as a 16-bit value with +2 as the high byte.
                CanbusFactory.sendParamArray(308, new int[]{data[highIdx] & 0xff});
                CanbusFactory.sendParamArray(309, new int[]{data[lowIdx] & 0xf});
                // For example, 0x12 at +2 and 0x34 at +3 give params 18 and 4 and the widget value
                // 0x1234.
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                        new int[]{15, data[lowIdx] & 0xff | data[highIdx] << 8 & 0xff00}, null, null);
                break;
            }
            // Header for the list that command 7 fills: scale, three flag bits, a 16-bit value and
            // a level. Each is stored in slotValues 237 to 247 and dispatched only on a change.
            case 3: {
                byte flags = data[dataStartIdx + 2];
                byte highByte = data[dataStartIdx + 3];
                byte lowByte = data[dataStartIdx + 4];
                // The scale is 10000 when bit 7 of the flags is set and 0 when it is clear.
                int unitBit = flags >> 7 & 1;
                int scale;
                if (unitBit == 0) {
                    scale = 0;
                } else if (unitBit == 1) {
                    scale = 10000;
                } else {
                    scale = unitBit;
                }
                int[] slotValues = CanBusState.slotValues;
                if (slotValues[238] != scale) {
                    slotValues[238] = scale;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 238, new int[]{scale}, null, null);
                }
                int bit6;
                if ((flags & 0x40) == 0) {
                    bit6 = 0;
                } else {
                    bit6 = 1;
                }
                // Each flag bit is dispatched only when it differs from the stored slot value.
                if (slotValues[247] != bit6) {
                    slotValues[247] = bit6;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 247, new int[]{bit6}, null, null);
                }
                int bit5;
                if ((flags & 0x20) == 0) {
                    bit5 = 0;
                } else {
                    bit5 = 1;
                }
                if (slotValues[245] != bit5) {
                    slotValues[245] = bit5;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 245, new int[]{bit5}, null, null);
                }
                int bit4;
                if ((flags & 0x10) == 0) {
                    bit4 = 0;
                } else {
                    bit4 = 1;
                }
                if (slotValues[246] != bit4) {
                    slotValues[246] = bit4;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 246, new int[]{bit4}, null, null);
                }
                // High byte at +3, low byte at +4, multiplied by ten when the unit bit is clear,
                // the same as command 7.
                int value = lowByte & 0xff | (highByte & 0xff) << 8;
                if (unitBit == 0) {
                    value *= 10;
                }
                if (slotValues[237] != value) {
                    slotValues[237] = value;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 237, new int[]{value}, null, null);
                }
                // The low nibble minus one, so a nibble of 0 gives -1.
                int level = (flags & 0xf) - 1;
                if (slotValues[239] != level) {
                    slotValues[239] = level;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 239, new int[]{level}, null, null);
                }
                break;
            }
            case 4: {
                // The interval is 6 when bit 7 is set and 12 otherwise.
                int interval = 12;
                // Shifting a signed byte sign-extends it, but & 1 still leaves exactly bit 7.
                int unitBit = data[dataStartIdx + 2] >> 7 & 1;
                if (unitBit != 0) {
                    interval = 6;
                }
                int[] slotValues = CanBusState.slotValues;
                if (slotValues[242] != interval) {
                    slotValues[242] = interval;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 242, new int[]{interval}, null, null);
                }
                // twelve 16-bit values follow, scaled by ten when the unit bit is clear
                for (int slot = 0; slot < 12; slot++) {
                    // Reads 24 bytes from +3 to +26, high byte first. Example: 0x00, 0x64 gives
                    // 100, or 1000 when the unit bit is clear.
                    int pos = dataStartIdx + 3 + slot * 2;
                    int value = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
                    if (unitBit == 0) {
                        value *= 10;
                    }
                    if (sendBuffer[slot] != value) {
                        sendBuffer[slot] = value;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 240, new int[]{slot, value}, null, null);
                    }
                }
                break;
            }
            // Forwards the unsigned bytes at +2 and +3, with the arguments true and 4608, to
            // sendSteerAngleSigned16.
            case 41:
                if (!paused) {
                    // Dropped once command 125/8 has set paused.
                    CanbusFactory.sendSteerAngleSigned16(data[dataStartIdx + 2] & 0xff, data[dataStartIdx + 3] & 0xff, true, 4608);
                }
                break;
            case 42: {
                byte commandByte = data[dataStartIdx + 2];
                byte stateByte = data[dataStartIdx + 3];
                panelCommand = commandByte & 0xff;
                int idx;
                // When no row matches, the loop leaves idx equal to idMapC.length, which the press
                // branch checks. Code 0 never overwrites the remembered row.
                for (idx = 0; idx < idMapC.length; ++idx) {
                    if (panelCommand == idMapC[idx][0]) {
                        if (panelCommand != 0) {
                            pageIndexRaw = idx;
                        }
                        break;
                    }
                }
                int state = stateByte & 0xff;
                // A press uses the row just found. A release uses the remembered row, so a release
                // frame with code 0 still releases the right key.
                if (state == 1) {
                    if (idx < idMapC.length) {
                        // A press sends only the 0 half of the key pair. The matching 1 comes from
                        // the release branch below.
                        CanbusKeys.sendKey(idMapC[idx][1], 0);
                    }
                    break;
                }
                if (state == 0) {
                    int last = pageIndexRaw;
                    // The 255 check makes a second release send nothing. The length check keeps
                    // the index inside the map.
                    if (last < idMapC.length && last != 255) {
                        CanbusKeys.sendKey(idMapC[last][1], 1);
                    }
                    // Cleared even when nothing was sent, so any release leaves no key held.
                    pageIndexRaw = 255;
                }
                break;
            }
            case 112: {
                // Signal handling only runs when it is enabled and no command -47 frame has been
                // seen yet.
                if (airModeEnabled == 1 && !statusFrameSeen) {
                    // With reverseFlag 0 the signal is bit 7 of +3; otherwise it is bit 3.
                    if (CanBusState.reverseFlag == 0) {
                        int signalIdx = dataStartIdx + 3;
                        if (signalState != (data[signalIdx] >> 7 & 1)) {
                            // Assigns signalState and tests it in one step, so the stored value
                            // follows the frame.
                            if ((signalState = data[signalIdx] >> 7 & 1) == 1) {
                                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    // The camera is enabled only if its app is not already on top,
                                    // so a repeated on edge doesn't restart it.
                                    CanbusFactory.enableRightCamera();
                                }
                            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                // When the signal drops while the camera app is on top, key 6 is
                                // sent.
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        }
                    } else {
                        int signal = data[dataStartIdx + 3] >> 3 & 1;
                        if (signalState != signal) {
                            signalState = signal;
                            if (signal == 1) {
                                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    CanbusFactory.enableRightCamera();
                                }
                            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        }
                    }
                }
                // Bit 6 of +3 opens the right camera, or refreshes it if it is already on top,
                // unless suppressState is non-zero. It is checked even when the signal logic above
                // was skipped.
                int cameraBit = data[dataStartIdx + 3] >> 6 & 1;
                if (DataMain.sHostBackcar == 0 && cameraBit == 1) {
                    if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.refreshRightCamera();
                    } else if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.enableRightCamera();
                    }
                }
                break;
            }
            case 113: {
                int highIdx = dataStartIdx + 3;
                int lowIdx = dataStartIdx + 2;
                // Same layout as command 22, but sent as parameters 151 and 1032.
                CanbusFactory.sendParamArray(151, new int[]{data[highIdx] << 8 & 0xff00 | data[lowIdx] & 0xff});
                CanbusFactory.sendParamArray(1032, new int[]{data[lowIdx] & 0xff | data[highIdx] << 8 & 0xff00});
                break;
            }
            case -48: {
                int model = CanBusState.lockState;
                // Only for the models excluded in command 80, and only with sub-code 64. The
                // values 0 and 1 are swapped; any other signed value is passed through unchanged.
                if ((model == 46 || model == 47 || model == 60 || model == 61
                        || model == 64 || model == 73 || model == 74 || model == 85)
                        && (data[dataStartIdx + 2] & 0xff) == 64) {
                    int valueIdx = dataStartIdx + 3;
                    if (data[valueIdx] == 0) {
                        CanbusFactory.sendParam(1013, 1);
                    } else if (data[valueIdx] == 1) {
                        CanbusFactory.sendParam(1013, 0);
                    } else {
                        CanbusFactory.sendParam(1013, data[valueIdx]);
                    }
                }
                break;
            }
            case -47: {
                // While the phone state is 3, 4 or 5, the whole frame is dropped, including the
                // camera bit.
                int phoneState = DataBt.sPhoneState;
                if (phoneState == 4 || phoneState == 5 || phoneState == 3) {
                    return;
                }
                if (acEnabled == 0) {
                    return;
                }
                // Set only after the early returns, so dropped frames do not stop command 112 from
                // handling signals.
                statusFrameSeen = true;
                int signalIdx = dataStartIdx + 3;
                // The byte is kept so the camera-bit test at the end reads the same value as the
                // signal logic.
                byte status = data[signalIdx];
                // turn signals open the side camera while active and close it after a delay
                if (airModeEnabled == 1 && !lightFrameSeen) {
                    if (CanBusState.reverseFlag == 0) {
                        if (signalState != (data[signalIdx] >> 7 & 1)) {
                            // Signal on: the rear camera or right camera is opened and a 20-step
                            // countdown starts. Signal off: delayedOff is posted after 4000 ms if
                            // useArmBackCar is set or the countdown is still running; otherwise
                            // the camera is refreshed at once and the countdown task is removed.
                            if ((signalState = data[signalIdx] >> 7 & 1) == 1) {
                                if (useArmBackCar) {
                                    CanbusFactory.setArmBackCar(1);
                                } else if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    CanbusFactory.enableRightCamera();
                                }
                                countdown = 20;
                                // Starts the ticker that lowers countdown. delayedOff or the
                                // immediate off path removes it again.
                                CanbusKeys.addTask(decrementTask);
                            } else if (useArmBackCar) {
                                HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), delayedOff);
                                // Removing before posting restarts the 4000 ms delay on every off
                                // edge instead of stacking callbacks.
                                HandlerHelper.postDelayed(HandlerRemove.getInstance(), delayedOff, 4000L);
                            } else if (countdown > 0) {
                                HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), delayedOff);
                                HandlerHelper.postDelayed(HandlerRemove.getInstance(), delayedOff, 4000L);
                            } else {
                                if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    CanbusFactory.refreshRightCamera();
                                }
                                CanbusKeys.removeTask(decrementTask);
                            }
                        }
                        // The second signal bit (bit 3) also drives the rear camera, but only when
                        // useArmBackCar is set.
                        if (useArmBackCar && secondarySignalState != (data[signalIdx] >> 3 & 1)) {
                            // Tracked apart from signalState, so the two bits can change
                            // independently and each gets its own edge.
                            if ((secondarySignalState = data[signalIdx] >> 3 & 1) == 1) {
                                CanbusFactory.setArmBackCar(1);
                                countdown = 20;
                                CanbusKeys.addTask(decrementTask);
                            } else {
                                HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), delayedOff);
                                HandlerHelper.postDelayed(HandlerRemove.getInstance(), delayedOff, 4000L);
                            }
                        }
                    } else {
                        int signal = data[signalIdx] >> 3 & 1;
                        int model = CanBusState.lockState;
                        // In the reverse layout these models carry the signal in bit 2 instead of
                        // bit 3.
                        if (model == 3 || model == 4 || model == 35 || model == 13
                                || model == 1 || model == 2) {
                            signal = data[signalIdx] >> 2 & 1;
                        }
                        if (signalState != signal) {
                            signalState = signal;
                            if (signal == 1) {
                                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    CanbusFactory.enableRightCamera();
                                }
                                countdown = 20;
                                CanbusKeys.addTask(decrementTask);
                            } else if (countdown > 0) {
                                HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), delayedOff);
                                HandlerHelper.postDelayed(HandlerRemove.getInstance(), delayedOff, 4000L);
                            } else {
                                if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    CanbusFactory.refreshRightCamera();
                                }
                                CanbusKeys.removeTask(decrementTask);
                            }
                        }
                    }
                }
                // Bit 6 opens the camera when it is not on top. When it is on top, camera mode 2
                // exits the camera and any other mode refreshes it. The break leaves the command
                // once the camera has been opened.
                if (DataMain.sHostBackcar == 0 && (status >> 6 & 1) == 1) {
                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.enableRightCamera();
                        break;
                    }
                    if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        if (cameraMode == 2) {
                            exitCamera();
                            break;
                        }
                        CanbusFactory.refreshRightCamera();
                    }
                }
                break;
            }
            case -46:
                // Only the low nibble is sent.
                CanbusFactory.sendParam(116, data[dataStartIdx + 2] & 0xf & 0xff);
                break;
            case -45: {
                // A non-zero code that matches no row still sends the last remembered row. Code 0
                // sends nothing.
                lightState = data[dataStartIdx + 2] & 0xff;
                int idx;
                for (idx = 0; idx < idMapB.length; ++idx) {
                    if (lightState == idMapB[idx][0]) {
                        if (lightState != 0) {
                            pageIndexAlt = idx;
                        }
                        break;
                    }
                }
                if (lightState != 0) {
                    int last = pageIndexAlt;
                    if (last < idMapB.length) {
                        // Both calls of the pair are sent here, because this command has no
                        // separate release frame.
                        CanbusKeys.sendKey(idMapB[last][1], 0);
                        CanbusKeys.sendKey(idMapB[pageIndexAlt][1], 1);
                    }
                }
                break;
            }
            case 32: {
                byte commandByte = data[dataStartIdx + 2];
                byte stateByte = data[dataStartIdx + 3];
                // Same lookup as command 42: a missing code leaves idx equal to idMapA.length, and
                // code 0 keeps the remembered row.
                commandValue = commandByte & 0xff;
                int idx;
                for (idx = 0; idx < idMapA.length; ++idx) {
                    if (commandValue == idMapA[idx][0]) {
                        if (commandValue != 0) {
                            pageIndex = idx;
                        }
                        break;
                    }
                }
                // Copied so that the switch and the code-41 test read one value.
                int command = commandValue;
                // Code 41 is ignored after the lookup has run.
                if (command == 41) {
                    break;
                }
                int model = CanBusState.lockState;
                // these models report release, press and long press instead of a single press
                boolean keyStateModel = model >= 86 && model <= 89 || model >= 109 && model <= 136;
                int state = stateByte & 0xff;
                switch (command) {
                    case 7:
                        // Models that report only a press act on state 1 and ignore other states.
                        if (!keyStateModel) {
                            if (state == 1) {
                                // Model 5 opens the fixed activity named in the intent, or sends
                                // key 6 if that activity is already on top.
                                if (model == 5) {
                                    if (!CanbusFactory.getTopActivityClassName()
                                            .equals("com.valdetra.carinfo.honda.Act_CarCD_AoDeSai")) {
                                        Intent intent = new Intent();
                                        intent.setClassName("com.valdetra.canbus",
                                                "com.valdetra.carinfo.honda.Act_CarCD_AoDeSai");
                                        intent.addCategory("android.intent.category.DEFAULT");
                                        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is
                                        // required to start an activity from the application
                                        // context.
                                        intent.setFlags(268435456);
                                        App.getInstance().startActivity(intent);
                                    } else {
                                        CanbusKeys.sendKey(6, 0);
                                        CanbusKeys.sendKey(6, 1);
                                    }
                                } else {
                                    CanbusKeys.sendKey(2, 0);
                                    CanbusKeys.sendKey(2, 1);
                                }
                            }
                            break;
                        }
                        // Acts only on a change of state. Release after a short press sends key 2.
                        // A long press sends key 16 at once and sets modeFlag, so the release that
                        // follows sends nothing more.
                        if (fanLevel != state) {
                            fanLevel = state;
                            if (state == 0) {
                                if (!modeFlag) {
                                    CanbusKeys.sendKey(2, 0);
                                    CanbusKeys.sendKey(2, 1);
                                }
                                modeFlag = false;
                            } else if (state == 1) {
                                modeFlag = false;
                            } else if (state == 2) {
                                modeFlag = true;
                                CanbusKeys.sendKey(16, 0);
                                CanbusKeys.sendKey(16, 1);
                            }
                        }
                        break;
                    case 8:
                        // Acts on a press only. When ZLink is not visible and sys.carlink.type is
                        // 0 or less, it sends key 13, or key 18 while the phone state is 4.
                        // Otherwise it dispatches 576.
                        if (state == 1) {
                            // The plugin's isUsing check and the carlink property together decide
                            // between sending plain keys and dispatching 576.
                            if (!ZLink.getInstance().isUsing()
                                    && Utils.getPropForInt("sys.carlink.type", 0) <= 0) {
                                if (DataBt.sPhoneState != 4) {
                                    CanbusKeys.sendKey(13, 0);
                                    CanbusKeys.sendKey(13, 1);
                                    break;
                                }
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                                break;
                            }
                            KeyEventManager.getInstance().disphandleEvent(576);
                        }
                        break;
                    case 9:
                        if (!keyStateModel) {
                            if (state == 1) {
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                            }
                            break;
                        }
                        if (fanLevel != state) {
                            fanLevel = state;
                            if (state == 0) {
                                if (!modeFlag) {
                                    int phoneState = DataBt.sPhoneState;
                                    // Phone states 3 and 5 suppress key 18 on release.
                                    if (phoneState != 3 && phoneState != 5) {
                                        CanbusKeys.sendKey(18, 0);
                                        CanbusKeys.sendKey(18, 1);
                                    }
                                }
                                modeFlag = false;
                            } else if (state == 1) {
                                modeFlag = false;
                            } else if (state == 2) {
                                modeFlag = true;
                                CanbusKeys.sendKey(13, 0);
                                CanbusKeys.sendKey(13, 1);
                            }
                        }
                        break;
                    case 10:
                        if (!keyStateModel) {
                            if (state == 1) {
                                if (!ZLink.getInstance().isUsing()
                                        && Utils.getPropForInt("sys.carlink.type", 0) <= 0) {
                                    int phoneState = DataBt.sPhoneState;
                                    // Phone states 3, 4 and 5 pick key 26 instead of key 6. When
                                    // ZLink is visible or the carlink property is positive, 6 is
                                    // dispatched instead of either key.
                                    if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                        CanbusKeys.sendKey(6, 0);
                                        CanbusKeys.sendKey(6, 1);
                                    } else {
                                        CanbusKeys.sendKey(26, 0);
                                        CanbusKeys.sendKey(26, 1);
                                    }
                                } else {
                                    KeyEventManager.getInstance().disphandleEvent(6);
                                }
                            }
                            break;
                        }
                        if (fanLevel != state) {
                            fanLevel = state;
                            if (state == 0) {
                                if (!modeFlag) {
                                    if (!ZLink.getInstance().isUsing()
                                            && Utils.getPropForInt("sys.carlink.type", 0) <= 0) {
                                        int phoneState = DataBt.sPhoneState;
                                        if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                            CanbusKeys.sendKey(6, 0);
                                            CanbusKeys.sendKey(6, 1);
                                        } else {
                                            CanbusKeys.sendKey(26, 0);
                                            CanbusKeys.sendKey(26, 1);
                                        }
                                    } else {
                                        KeyEventManager.getInstance().disphandleEvent(6);
                                    }
                                }
                                modeFlag = false;
                            } else if (state == 1) {
                                modeFlag = false;
                            } else if (state == 2) {
                                // A long press sends key 12 and sets modeFlag, so the release does
                                // not also run the short-press branch.
                                modeFlag = true;
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                        }
                        break;
                    default:
                        // A non-zero state sends the 0 call for the row found. State 0 sends the 1
                        // call for the remembered row and then marks that no key is held.
                        if (state != 0) {
                            if (idx < idMapA.length) {
                                CanbusKeys.sendKey(idMapA[idx][1], 0);
                            }
                            break;
                        }
                        // A release always uses the remembered row, so it works even when the
                        // release frame carries another code.
                        int last = pageIndex;
                        if (last < idMapA.length && last != 255) {
                            CanbusKeys.sendKey(idMapA[last][1], 1);
                        }
                        pageIndex = 255;
                        break;
                }
                break;
            }
            case 33: {
                // These sources read the air bit from +6. A rising edge opens the air control
                // activity unless persist.fyt.showduduair is true. If that activity is already on
                // top, key 6 is sent.
                switch (CanBusState.lastSource) {
                    case 196906:
                    case 262442:
                    case 786730:
                    case 852266:
                    case 917802:
                    case 1311018:
                    case 1835306:
                    case 1900842:
                    case 2425130:
                    case 2490666:
                    case 2687274:
                    case 2752810:
                    case 2818346:
                    case 2883882:
                    case 3211562:
                    case 3277098:
                    case 4784426:
                    case 4849962:
                    case 4981034:
                    case 5046570:
                    case 5112106:
                    case 5177642:
                    case 5243178:
                    case 5308714:
                    case 5898538:
                    case 5964074:
                    case 6029610:
                    case 6095146:
                    case 6160682:
                    case 6226218:
                    case 6291754:
                    case 6357290:
                    case 6488362:
                    case 6553898:
                    case 6750506:
                    case 6816042:
                    case 6881578:
                    case 6947114:
                    case 8978730:
                    case 9044266:
                    case 9109802:
                    case 9175338:
                    case 9240874:
                    case 9306410:
                    case 9371946:
                    case 9437482:
                    case 9503018:
                    case 9568554:
                    case 9634090:
                    case 9699626: {
                        int airBit = data[dataStartIdx + 6] >> 6 & 1;
                        if (airState != airBit) {
                            airState = airBit;
                            if (!SystemProperties.getBoolean("persist.fyt.showduduair", false) && airState == 1) {
                                if (!CanbusFactory.getTopActivityClassName()
                                        .equals("com.valdetra.carinfo.honda.ActivityAirControl")) {
                                    openAirControlActivity();
                                    // This break leaves only the inner switch, so the rest of the
                                    // frame is still parsed.
                                    break;
                                }
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // A second set of sources with the same air bit. Here a rising edge sends key 62,
                // or key 6 when the named activity is on top. airState is updated even when the
                // property blocks the action.
                int source = CanBusState.lastSource;
                if (source == 5636394 || source == 5701930
                        || source == 5767466 || source == 5833002
                        || source == 7340330 || source == 7143722
                        || source == 8847658 || source == 7274794
                        || source == 7209258 || source == 8913194
                        || source == 7405866 || source == 7471402
                        || source == 7536938 || source == 7602474
                        || source == 7668010 || source == 7733546
                        || source == 7799082 || source == 7864618
                        || source == 7930154 || source == 7995690
                        || source == 8061226 || source == 8192298
                        || source == 8257834 || source == 8323370
                        || source == 8388906 || source == 8454442
                        || source == 8519978 || source == 8585514
                        || source == 8651050 || source == 8716586
                        || source == 8782122 || source == 8126762) {
                    int previous = airState;
                    int airIdx = dataStartIdx + 6;
                    // Assigns airState only when it differs from the frame, inside the condition.
                    if (previous != (data[airIdx] >> 6 & 1)
                            && (airState = data[airIdx] >> 6 & 1) == 1
                            && !SystemProperties.getBoolean("persist.fyt.showduduair", false)) {
                        if (!CanbusFactory.getTopActivityClassName()
                                .equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                            CanbusKeys.sendKey(62, 0);
                            CanbusKeys.sendKey(62, 1);
                        } else {
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                        }
                    }
                }
                byte byte2 = data[dataStartIdx + 2];
                // Bits 7 down to 1 of byte +2 go to params 10, 11, 12, 62, 13, 14 and 16. Bit 0 is
                // not read.
                CanbusFactory.sendParam(10, byte2 >> 7 & 1);
                CanbusFactory.sendParam(11, byte2 >> 6 & 1);
                CanbusFactory.sendParam(12, byte2 >> 5 & 1);
                CanbusFactory.sendParam(62, byte2 >> 4 & 1);
                CanbusFactory.sendParam(13, byte2 >> 3 & 1);
                CanbusFactory.sendParam(14, byte2 >> 2 & 1);
                CanbusFactory.sendParam(16, byte2 >> 1 & 1);
                byte byte3 = data[dataStartIdx + 3];
                // Bits 7 to 5 of byte +3 go to params 18 to 20, and the low nibble is the fan
                // speed below.
                CanbusFactory.sendParam(18, byte3 >> 7 & 1);
                CanbusFactory.sendParam(19, byte3 >> 6 & 1);
                CanbusFactory.sendParam(20, byte3 >> 5 & 1);
                // The fan speed is the low nibble, capped at 7.
                int fanSpeed = byte3 & 0xf;
                CanbusFactory.sendParam(21, fanSpeed > 7 ? 7 : fanSpeed);
                // the two temperature bytes may be swapped by a system property
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte leftTemp = data[dataStartIdx + 4];
                    // 0xFF (-1 as a byte) is sent as -3 and 0 as -2. Any other value is sent
                    // unsigned.
                    if (leftTemp != -1) {
                        if (leftTemp != 0) {
                            CanbusFactory.sendParam(27, leftTemp & 0xff);
                        } else {
                            CanbusFactory.sendParam(27, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                    byte rightTemp = data[dataStartIdx + 5];
                    if (rightTemp != -1) {
                        if (rightTemp != 0) {
                            CanbusFactory.sendParam(28, rightTemp & 0xff);
                        } else {
                            CanbusFactory.sendParam(28, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    byte leftTemp = data[dataStartIdx + 5];
                    if (leftTemp != -1) {
                        if (leftTemp != 0) {
                            CanbusFactory.sendParam(27, leftTemp & 0xff);
                        } else {
                            CanbusFactory.sendParam(27, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                    byte rightTemp = data[dataStartIdx + 4];
                    if (rightTemp != -1) {
                        if (rightTemp != 0) {
                            CanbusFactory.sendParam(28, rightTemp & 0xff);
                        } else {
                            CanbusFactory.sendParam(28, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                }
                // Bits 7, 0, 2 and 6 of byte +6 go to params 65, 37, 67 and 64. Bit 6 is the same
                // air bit the edge logic above reads.
                byte byte6 = data[dataStartIdx + 6];
                CanbusFactory.sendParam(65, byte6 >> 7 & 1);
                CanbusFactory.sendParam(37, byte6 >> 0 & 1);
                CanbusFactory.sendParam(67, byte6 >> 2 & 1);
                CanbusFactory.sendParam(64, byte6 >> 6 & 1);
                byte byte8 = data[dataStartIdx + 8];
                // Same convention: -1 gives -3, 0 gives -2, anything else is the unsigned value.
                if (byte8 != -1) {
                    if (byte8 != 0) {
                        CanbusFactory.sendParam(40, byte8 & 0xff);
                    } else {
                        CanbusFactory.sendParam(40, -2);
                    }
                } else {
                    CanbusFactory.sendParam(40, -3);
                }
                byte byte9 = data[dataStartIdx + 9];
                // Byte +9 gives three flag bits and its low nibble, and byte +10 gives only bit 7.
                CanbusFactory.sendParam(48, byte9 >> 7 & 1);
                CanbusFactory.sendParam(46, byte9 >> 6 & 1);
                CanbusFactory.sendParam(47, byte9 >> 5 & 1);
                CanbusFactory.sendParam(44, byte9 & 0xf);
                CanbusFactory.sendParam(43, data[dataStartIdx + 10] >> 7 & 1);
                byte byte7 = data[dataStartIdx + 7];
                // The low three bits of byte +7 go to params 22, 23 and 24.
                CanbusFactory.sendParam(22, byte7 >> 2 & 1);
                CanbusFactory.sendParam(23, byte7 >> 1 & 1);
                CanbusFactory.sendParam(24, byte7 & 1);
                byte byte11 = data[dataStartIdx + 11];
                // Four 2-bit fields, highest pair first.
                CanbusFactory.sendParam(31, byte11 >> 6 & 3);
                CanbusFactory.sendParam(29, byte11 >> 4 & 3);
                CanbusFactory.sendParam(32, byte11 >> 2 & 3);
                CanbusFactory.sendParam(30, byte11 & 3);
                break;
            }
            // Rear sensors: the four bytes from +2 go to params 312 to 315 and, through
            // convertLevel, to the four rear radar handlers.
            case 34: {
                int firstIdx = dataStartIdx + 2;
                int secondIdx = dataStartIdx + 3;
                int thirdIdx = dataStartIdx + 4;
                int fourthIdx = dataStartIdx + 5;
                CanbusFactory.sendParamArray(312, new int[]{data[firstIdx] & 0xff});
                CanbusFactory.sendParamArray(313, new int[]{data[secondIdx] & 0xff});
                CanbusFactory.sendParamArray(314, new int[]{data[thirdIdx] & 0xff});
                CanbusFactory.sendParamArray(315, new int[]{data[fourthIdx] & 0xff});
                // convertLevel returns its argument unchanged, so the handlers receive the
                // unsigned byte.
                HandlerMain.radarRl(convertLevel(data[firstIdx] & 0xff));
                HandlerMain.radarRml(convertLevel(data[secondIdx] & 0xff));
                HandlerMain.radarRmr(convertLevel(data[thirdIdx] & 0xff));
                HandlerMain.radarRr(convertLevel(data[fourthIdx] & 0xff));
                break;
            }
            case 35: {
                int firstIdx = dataStartIdx + 2;
                int first = data[firstIdx] & 0xff;
                int secondIdx = dataStartIdx + 3;
                int second = data[secondIdx] & 0xff;
                int thirdIdx = dataStartIdx + 4;
                int third = data[thirdIdx] & 0xff;
                int fourthIdx = dataStartIdx + 5;
                int fourth = data[fourthIdx] & 0xff;
                // All four bytes at 0 hide the secondary display. Otherwise it is shown, with a
                // 4-step countdown, only when some value changed and suppressState is 0.
                if (first == 0 && second == 0 && third == 0 && fourth == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != first || CommandPackets.RadarFml != second
                        || CommandPackets.RadarFmr != third || CommandPackets.RadarFr != fourth)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.runTask(CommandPackets.countdownTask);
                }
                // Stored after the comparison, so the next frame is compared against this one.
                CommandPackets.RadarFl = first;
                CommandPackets.RadarFml = second;
                CommandPackets.RadarFmr = third;
                CommandPackets.RadarFr = fourth;
                HandlerMain.radarFl(convertLevel(data[firstIdx] & 0xff));
                HandlerMain.radarFml(convertLevel(data[secondIdx] & 0xff));
                HandlerMain.radarFmr(convertLevel(data[thirdIdx] & 0xff));
                HandlerMain.radarFr(convertLevel(data[fourthIdx] & 0xff));
                break;
            }
            case 36: {
                byte doorBits = data[dataStartIdx + 2];
                // reverseFlag swaps bits 6/7 between parameters 1 and 2, and bits 4/5 between
                // parameters 3 and 4.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, doorBits >> 6 & 1);
                    CanbusFactory.sendParam(2, doorBits >> 7 & 1);
                    CanbusFactory.sendParam(3, doorBits >> 4 & 1);
                    CanbusFactory.sendParam(4, doorBits >> 5 & 1);
                } else {
                    CanbusFactory.sendParam(1, doorBits >> 7 & 1);
                    CanbusFactory.sendParam(2, doorBits >> 6 & 1);
                    CanbusFactory.sendParam(3, doorBits >> 5 & 1);
                    CanbusFactory.sendParam(4, doorBits >> 4 & 1);
                }
                CanbusFactory.sendParam(5, doorBits >> 3 & 1);
                CanbusFactory.sendParam(0, doorBits >> 2 & 1);
                int model = CanBusState.lockState;
                // The mirror flag is only tracked for models 21 and 22.
                if (model != 21 && model != 22) {
                    break;
                }
                int previous = mirrorFlag;
                int flagIdx = dataStartIdx + 3;
                if (previous != (data[flagIdx] & 1)) {
                    mirrorFlag = data[flagIdx] & 1;
                    // As in command 80, the rear camera follows the flag only when the 360 camera
                    // is off.
                    if (!CanbusFactory.isCamera360Enabled()) {
                        if (mirrorFlag == 1) {
                            CanbusFactory.setArmBackCar(1);
                        } else {
                            CanbusFactory.setArmBackCar(0);
                        }
                    }
                }
                break;
            }
            case 37:
                // Bit 1 of +2 goes to param 310, and bits 7 and 6 of +3 together to param 311 as
                // 0..3.
                CanbusFactory.sendParam(310, data[dataStartIdx + 2] >> 1 & 1);
                CanbusFactory.sendParam(311, data[dataStartIdx + 3] >> 6 & 3);
                break;
            case 48:
                // The name starts at +2 and is packetLenNoCsx - 2 bytes long, cut to the bytes
                // actually present, and decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, dataStartIdx + 2,
                        boundedLength(data, dataStartIdx + 2, packetLenNoCsx - 2)));
                break;
            case 49:
                if (CanBusState.isEnabled()) {
                    int firstIdx = dataStartIdx + 2;
                    // The first byte is clamped to 0..40 for lastDisplayState, while parameter 183
                    // gets the raw byte.
                    lastDisplayState = ToolkitMath.clamp(data[firstIdx] & 0xff, 0, 40);
                    byte byte2 = data[firstIdx];
                    byte byte3 = data[dataStartIdx + 3];
                    byte byte4 = data[dataStartIdx + 4];
                    byte byte5 = data[dataStartIdx + 5];
                    byte byte6 = data[dataStartIdx + 6];
                    byte byte7 = data[dataStartIdx + 7];
                    byte byte8 = data[dataStartIdx + 8];
                    byte byte9 = data[dataStartIdx + 9];
                    byte byte10 = data[dataStartIdx + 10];
                    // The raw signed bytes are sent, so values 0x80 and above arrive as negative
                    // parameters.
                    CanbusFactory.sendParam(183, byte2);
                    CanbusFactory.sendParam(184, byte3);
                    CanbusFactory.sendParam(185, byte4);
                    CanbusFactory.sendParam(186, byte5);
                    CanbusFactory.sendParam(187, byte6);
                    CanbusFactory.sendParam(188, byte7);
                    CanbusFactory.sendParam(189, byte8);
                    CanbusFactory.sendParam(190, byte9);
                    CanbusFactory.sendParam(191, byte10);
                }
                break;
            // Bit fields from +2 to +8 go to params 119 to 148 for every source. What follows
            // depends on lastSource.
            case 50: {
                byte byte2 = data[dataStartIdx + 2];
                byte byte3 = data[dataStartIdx + 3];
                byte byte4 = data[dataStartIdx + 4];
                byte byte5 = data[dataStartIdx + 5];
                byte byte6 = data[dataStartIdx + 6];
                byte byte7 = data[dataStartIdx + 7];
                byte byte8 = data[dataStartIdx + 8];
                byte byte9 = data[dataStartIdx + 9];
                byte byte10 = data[dataStartIdx + 10];
                CanbusFactory.sendParam(120, byte2 >> 6 & 3);
                CanbusFactory.sendParam(119, byte2 >> 4 & 3);
                CanbusFactory.sendParam(121, byte2 & 0xf);
                // A 3-bit field taken from bits 6 to 4.
                CanbusFactory.sendParam(122, byte3 >> 4 & 7);
                CanbusFactory.sendParam(123, byte3 >> 2 & 3);
                CanbusFactory.sendParam(124, byte3 & 3);
                CanbusFactory.sendParam(125, byte4 >> 7 & 1);
                CanbusFactory.sendParam(126, byte4 >> 6 & 1);
                CanbusFactory.sendParam(127, byte4 >> 4 & 3);
                CanbusFactory.sendParam(128, byte4 >> 2 & 3);
                CanbusFactory.sendParam(129, byte4 & 3);
                CanbusFactory.sendParam(130, byte5 >> 6 & 1);
                CanbusFactory.sendParam(131, byte5 >> 5 & 1);
                CanbusFactory.sendParam(132, byte5 >> 4 & 1);
                CanbusFactory.sendParam(133, byte5 >> 3 & 1);
                CanbusFactory.sendParam(134, byte5 >> 0 & 7);
                CanbusFactory.sendParam(135, byte6 >> 6 & 3);
                CanbusFactory.sendParam(136, byte6 >> 5 & 1);
                CanbusFactory.sendParam(137, byte6 >> 4 & 1);
                CanbusFactory.sendParam(138, byte6 >> 3 & 1);
                CanbusFactory.sendParam(139, byte6 >> 2 & 1);
                CanbusFactory.sendParam(140, byte6 >> 1 & 1);
                CanbusFactory.sendParam(141, byte6 >> 0 & 1);
                CanbusFactory.sendParam(142, byte7 >> 7 & 1);
                CanbusFactory.sendParam(143, byte7 >> 6 & 1);
                CanbusFactory.sendParam(144, byte7 >> 5 & 1);
                CanbusFactory.sendParam(145, byte7 >> 4 & 1);
                CanbusFactory.sendParam(146, byte7 >> 2 & 3);
                CanbusFactory.sendParam(147, byte7 >> 0 & 3);
                CanbusFactory.sendParam(148, byte8 >> 7 & 1);
                int source = CanBusState.lastSource;
                // Source 852266 takes parameters 158, 154 and 155 from +11. Five sources use a
                // short layout. All other sources read the full layout from +8 to +16.
                if (source == 852266) {
                    byte byte11 = data[dataStartIdx + 11];
                    CanbusFactory.sendParam(158, byte11 >> 2 & 3);
                    CanbusFactory.sendParam(154, byte11 & 1);
                    CanbusFactory.sendParam(155, byte11 >> 1 & 1);
                } else if (source != 524586 && source != 590122
                        && source != 655658 && source != 721194
                        && source != 983338) {
                    CanbusFactory.sendParam(158, byte8 >> 5 & 3);
                    CanbusFactory.sendParam(154, byte8 >> 4 & 1);
                    CanbusFactory.sendParam(155, byte8 >> 3 & 1);
                    CanbusFactory.sendParam(195, byte8 >> 2 & 1);
                    CanbusFactory.sendParam(196, byte8 >> 1 & 1);
                    CanbusFactory.sendParam(197, byte8 >> 0 & 1);
                    CanbusFactory.sendParam(198, byte9 >> 7 & 1);
                    CanbusFactory.sendParam(199, byte9 >> 6 & 1);
                    CanbusFactory.sendParam(200, byte9 >> 5 & 1);
                    CanbusFactory.sendParam(201, byte9 >> 4 & 1);
                    CanbusFactory.sendParam(202, byte9 >> 3 & 1);
                    CanbusFactory.sendParam(203, byte9 >> 2 & 1);
                    CanbusFactory.sendParam(205, byte9 >> 1 & 1);
                    CanbusFactory.sendParam(153, byte9 >> 0 & 1);
                    CanbusFactory.sendParam(210, byte10 >> 7 & 1);
                    CanbusFactory.sendParam(217, byte10 >> 6 & 1);
                    CanbusFactory.sendParam(219, byte10 >> 5 & 1);
                    CanbusFactory.sendParam(234, byte10 >> 4 & 1);
                    int idx11 = dataStartIdx + 11;
                    CanbusFactory.sendParamArray(211, new int[]{data[idx11] >> 6 & 3});
                    CanbusFactory.sendParam(212, data[idx11] >> 4 & 3);
                    CanbusFactory.sendParam(213, data[idx11] >> 3 & 1);
                    CanbusFactory.sendParam(214, data[idx11] >> 2 & 1);
                    CanbusFactory.sendParam(215, data[idx11] >> 1 & 1);
                    CanbusFactory.sendParam(216, data[idx11] >> 0 & 1);
                    int idx12 = dataStartIdx + 12;
                    CanbusFactory.sendParamArray(220, new int[]{data[idx12] >> 7 & 1});
                    CanbusFactory.sendParam(221, data[idx12] >> 6 & 1);
                    CanbusFactory.sendParam(222, data[idx12] >> 5 & 1);
                    CanbusFactory.sendParam(223, data[idx12] >> 4 & 1);
                    CanbusFactory.sendParam(235, data[idx12] >> 3 & 1);
                    CanbusFactory.sendParam(236, data[idx12] >> 2 & 1);
                    int idx13 = dataStartIdx + 13;
                    CanbusFactory.sendParamArray(300, new int[]{data[idx13] >> 5 & 7});
                    CanbusFactory.sendParam(301, data[idx13] >> 4 & 1);
                    CanbusFactory.sendParam(302, data[idx13] >> 3 & 1);
                    CanbusFactory.sendParam(303, data[idx13] >> 2 & 1);
                    CanbusFactory.sendParam(305, data[idx13] >> 0 & 1);
                    int idx14 = dataStartIdx + 14;
                    CanbusFactory.sendParamArray(304, new int[]{data[idx14] >> 6 & 3});
                    CanbusFactory.sendParam(403, data[idx14] >> 4 & 3);
                    CanbusFactory.sendParam(404, data[idx14] >> 3 & 1);
                    CanbusFactory.sendParam(405, data[idx14] >> 2 & 1);
                    CanbusFactory.sendParam(406, data[idx14] >> 1 & 1);
                    CanbusFactory.sendParam(407, data[idx14] >> 0 & 1);
                    int idx15 = dataStartIdx + 15;
                    CanbusFactory.sendParamArray(408, new int[]{data[idx15] >> 5 & 7});
                    CanbusFactory.sendParam(409, data[idx15] >> 4 & 1);
                    CanbusFactory.sendParam(410, data[idx15] >> 1 & 7);
                    int idx16 = dataStartIdx + 16;
                    CanbusFactory.sendParamArray(411, new int[]{data[idx16] >> 4 & 0xf});
                    CanbusFactory.sendParam(412, data[idx16] >> 0 & 3);
                } else {
                    CanbusFactory.sendParam(152, byte5 >> 7 & 1);
                    CanbusFactory.sendParam(153, byte8 >> 6 & 1);
                    CanbusFactory.sendParam(154, byte8 >> 5 & 1);
                    CanbusFactory.sendParam(155, byte8 >> 4 & 1);
                    CanbusFactory.sendParam(156, byte8 >> 3 & 1);
                    CanbusFactory.sendParam(157, byte8 >> 2 & 1);
                }
                CanbusFactory.sendParam(179, byte8 >> 1 & 1);
                CanbusFactory.sendParam(180, byte8 & 1);
                // byte9 is the high part and byte10 the low part, so 0x01 and 0x20 give 288.
                CanbusFactory.sendParam(181, byte10 + byte9 * 256);
                // This source then also overrides parameter 158 from byte9.
                if (CanBusState.lastSource == 983338) {
                    CanbusFactory.sendParam(158, byte9 >> 6 & 3);
                    CanbusFactory.sendParam(193, byte9 >> 5 & 1);
                    CanbusFactory.sendParam(194, byte9 >> 4 & 1);
                }
                break;
            }
            case 51: {
                // Sub-codes 1, 2, 5 and 6 carry 24-bit and 16-bit values high byte first, and
                // sub-code 7 carries a text field. Any other sub-code is ignored.
                byte subCmd = data[dataStartIdx + 2];
                switch (subCmd) {
                    case 1: {
                        CanbusFactory.sendParam(98, data[dataStartIdx + 3] & 0xff);
                        int idx4 = dataStartIdx + 4;
                        int idx5 = dataStartIdx + 5;
                        // Big-endian here: +4 is the high byte and +5 the low byte, the reverse of
                        // command 22.
                        CanbusFactory.sendParamArray(99, new int[]{data[idx4] << 8 & 0xff00 | data[idx5] & 0xff});
                        int idx6 = dataStartIdx + 6;
                        int idx7 = dataStartIdx + 7;
                        CanbusFactory.sendParamArray(100, new int[]{data[idx7] & 0xff | data[idx6] << 8 & 0xff00});
                        int idx8 = dataStartIdx + 8;
                        int idx9 = dataStartIdx + 9;
                        // Like params 99 and 100, built from the high byte at +8 and the low byte
                        // at +9.
                        CanbusFactory.sendParamArray(101, new int[]{data[idx8] << 8 & 0xff00 | data[idx9] & 0xff});
                        // A 24-bit value, high byte first. Example: 0x01, 0x02, 0x03 gives 66051.
                        CanbusFactory.sendParam(102,
                                data[dataStartIdx + 10] << 16 & 0xff0000
                                | data[dataStartIdx + 11] << 8 & 0xff00
                                | data[dataStartIdx + 12] & 0xff);
                        CanbusFactory.sendParam(103,
                                data[dataStartIdx + 13] << 8 & 0xff00
                                | data[dataStartIdx + 14] & 0xff);
                        byte unitByte = data[dataStartIdx + 15];
                        CanbusFactory.sendParam(104, unitByte & 3);
                        CanbusFactory.sendParam(105, unitByte >> 2 & 3);
                        int unitBits = unitByte >> 4 & 3;
                        CanbusFactory.sendParamArray(106, new int[]{unitBits});
                        CanbusFactory.sendParam(107, unitByte >> 6 & 1);
                        CanbusFactory.sendParam(108, unitByte >> 7 & 1);
                        // Puts the unit in bits 16..23 above the 16-bit value. Example: unit 2
                        // with 0x1234 gives 0x21234.
                        int unitShifted = unitBits << 16 & 0xff0000;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                                new int[]{16, data[idx4] << 8 & 0xff00 | unitShifted | data[idx5] & 0xff}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                                new int[]{17, data[idx6] << 8 & 0xff00 | unitShifted | data[idx7] & 0xff}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                                new int[]{18, unitShifted | data[idx8] << 8 & 0xff00 | data[idx9] & 0xff}, null, null);
                        int rawDelay = data[dataStartIdx + 16] & 0xff;
                        // The raw byte is 0..255 and is clamped to 11 before indexing delayTimes.
                        // Example: 5 gives 500 ms.
                        int delayIndex = rawDelay < 0 ? 0 : rawDelay > 11 ? 11 : rawDelay;
                        CanbusFactory.sendParam(109, delayTimes[delayIndex]);
                        break;
                    }
                    case 2: {
                        // Three pairs of a 24-bit value and a 16-bit value, high byte first, fill
                        // params 110 to 115.
                        CanbusFactory.sendParam(110,
                                data[dataStartIdx + 3] << 16 & 0xff0000
                                | data[dataStartIdx + 4] << 8 & 0xff00
                                | data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(111,
                                data[dataStartIdx + 6] << 8 & 0xff00
                                | data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(112,
                                data[dataStartIdx + 8] << 16 & 0xff0000
                                | data[dataStartIdx + 9] << 8 & 0xff00
                                | data[dataStartIdx + 10] & 0xff);
                        CanbusFactory.sendParam(113,
                                data[dataStartIdx + 11] << 8 & 0xff00
                                | data[dataStartIdx + 12] & 0xff);
                        CanbusFactory.sendParam(114,
                                data[dataStartIdx + 13] << 16 & 0xff0000
                                | data[dataStartIdx + 14] << 8 & 0xff00
                                | data[dataStartIdx + 15] & 0xff);
                        CanbusFactory.sendParam(115,
                                data[dataStartIdx + 16] << 8 & 0xff00
                                | data[dataStartIdx + 17] & 0xff);
                        byte unitByte = data[dataStartIdx + 18];
                        // The unit byte is split the same way as in sub-code 1, but with no widget
                        // update.
                        CanbusFactory.sendParam(104, unitByte & 3);
                        CanbusFactory.sendParam(105, unitByte >> 2 & 3);
                        CanbusFactory.sendParam(106, unitByte >> 4 & 3);
                        CanbusFactory.sendParam(107, unitByte >> 6 & 1);
                        CanbusFactory.sendParam(108, unitByte >> 7 & 1);
                        int rawDelay = data[dataStartIdx + 19] & 0xff;
                        int delayIndex = rawDelay < 0 ? 0 : rawDelay > 11 ? 11 : rawDelay;
                        CanbusFactory.sendParam(109, delayTimes[delayIndex]);
                        break;
                    }
                    case 3:
                        CanbusFactory.sendParam(218, data[dataStartIdx + 3] & 0xff);
                        break;
                    case 5: {
                        CanbusFactory.sendParam(250,
                                data[dataStartIdx + 3] << 16 & 0xff0000
                                | data[dataStartIdx + 4] << 8 & 0xff00
                                | data[dataStartIdx + 5] & 0xff);
                        int idx6 = dataStartIdx + 6;
                        int idx7 = dataStartIdx + 7;
                        CanbusFactory.sendParamArray(251, new int[]{data[idx6] << 8 & 0xff00 | data[idx7] & 0xff});
                        CanbusFactory.sendParam(252,
                                data[dataStartIdx + 8] << 16 & 0xff0000
                                | data[dataStartIdx + 9] << 8 & 0xff00
                                | data[dataStartIdx + 10] & 0xff);
                        CanbusFactory.sendParam(253,
                                data[dataStartIdx + 11] << 8 & 0xff00
                                | data[dataStartIdx + 12] & 0xff);
                        CanbusFactory.sendParam(254,
                                data[dataStartIdx + 13] << 16 & 0xff0000
                                | data[dataStartIdx + 14] << 8 & 0xff00
                                | data[dataStartIdx + 15] & 0xff);
                        CanbusFactory.sendParam(255,
                                data[dataStartIdx + 16] << 8 & 0xff00
                                | data[dataStartIdx + 17] & 0xff);
                        CanbusFactory.sendParam(256,
                                data[dataStartIdx + 18] << 16 & 0xff0000
                                | data[dataStartIdx + 19] << 8 & 0xff00
                                | data[dataStartIdx + 20] & 0xff);
                        CanbusFactory.sendParam(257,
                                data[dataStartIdx + 21] << 8 & 0xff00
                                | data[dataStartIdx + 22] & 0xff);
                        byte unitByte = data[dataStartIdx + 23];
                        // The unit fields fill params 262 down to 258, the reverse of sub-code 1's
                        // order 104 to 108.
                        CanbusFactory.sendParam(262, unitByte & 3);
                        CanbusFactory.sendParam(261, unitByte >> 2 & 3);
                        int unitBits = unitByte >> 4 & 3;
                        CanbusFactory.sendParamArray(260, new int[]{unitBits});
                        CanbusFactory.sendParam(259, unitByte >> 6 & 1);
                        CanbusFactory.sendParam(258, unitByte >> 7 & 1);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                                new int[]{19,
                                unitBits << 16 & 0xff0000
                                | data[idx6] << 8 & 0xff00 | data[idx7] & 0xff},
                                null, null);
                        int rawDelay = data[dataStartIdx + 24] & 0xff;
                        int delayIndex = rawDelay < 0 ? 0 : rawDelay > 11 ? 11 : rawDelay;
                        CanbusFactory.sendParam(263, delayTimes[delayIndex]);
                        break;
                    }
                    case 6: {
                        // Shifting by 24 and masking keeps bits 24..31. A top byte of 0x80 or more
                        // makes the combined 32-bit value negative.
                        int topByte = data[dataStartIdx + 3] << 24 & ~0xffffff;
                        CanbusFactory.sendParamArray(328, new int[]{data[dataStartIdx + 4] << 16 & 0xff0000 | topByte
                                | data[dataStartIdx + 5] << 8 & 0xff00
                                | data[dataStartIdx + 6] & 0xff});
                        // Three single unsigned bytes follow the 32-bit value, at +7 to +9.
                        CanbusFactory.sendParam(329, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(330, data[dataStartIdx + 8] & 0xff);
                        CanbusFactory.sendParam(331, data[dataStartIdx + 9] & 0xff);
                        int idx10 = dataStartIdx + 10;
                        CanbusFactory.sendParamArray(332, new int[]{data[idx10] >> 7 & 1});
                        CanbusFactory.sendParam(333, data[idx10] >> 6 & 1);
                        CanbusFactory.sendParam(334, data[idx10] >> 5 & 1);
                        CanbusFactory.sendParam(335, data[idx10] >> 4 & 1);
                        int idx11 = dataStartIdx + 11;
                        int idx12 = dataStartIdx + 12;
                        CanbusFactory.sendParamArray(336, new int[]{data[idx11] << 8 & 0xff00 | data[idx12] & 0xff});
                        int idx13 = dataStartIdx + 13;
                        int idx14 = dataStartIdx + 14;
                        CanbusFactory.sendParamArray(337, new int[]{data[idx13] << 8 & 0xff00 | data[idx14] & 0xff});
                        CanbusFactory.sendParam(339, data[dataStartIdx + 15] & 0xff);
                        // Fills the same parameters 1031 and 1032 that commands 22 and 113 use.
                        CanbusFactory.sendParam(1031,
                                data[idx11] << 8 & 0xff00 | data[idx12] & 0xff);
                        CanbusFactory.sendParamArray(1032, new int[]{data[idx14] & 0xff | data[idx13] << 8 & 0xff00});
                        break;
                    }
                    case 7:
                                // A fixed 17-byte field from +3, cut to the bytes present and
                                // decoded with the platform default charset.
                                CanbusFactory.sendStringParam(338, new String(data, dataStartIdx + 3,
                                boundedLength(data, dataStartIdx + 3, 17)));
                        break;
                    default:
                        break;
                }
                break;
            }
            case 52:
                // Sub-codes 1 to 12 map to consecutive parameter ranges from 340 to 402. Any other
                // sub-code is ignored.
                switch (data[dataStartIdx + 2]) {
                    case 1:
                        CanbusFactory.sendParam(340, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(341, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(342, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(343, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(344, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(345, data[dataStartIdx + 8] & 0xff);
                        CanbusFactory.sendParam(346, data[dataStartIdx + 9] & 0xff);
                        break;
                    case 2:
                        CanbusFactory.sendParam(347, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(348, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(349, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(350, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(351, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(352, data[dataStartIdx + 8] & 0xff);
                        CanbusFactory.sendParam(353, data[dataStartIdx + 9] & 0xff);
                        break;
                    case 3:
                        CanbusFactory.sendParam(354, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(355, data[dataStartIdx + 4] & 0xff);
                        break;
                    case 4:
                        CanbusFactory.sendParam(356, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(357, data[dataStartIdx + 4] & 0xff);
                        break;
                    case 5:
                        CanbusFactory.sendParam(358, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(359, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(360, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(361, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(362, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(363, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 6:
                        CanbusFactory.sendParam(364, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(365, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(366, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(367, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(368, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(369, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 7:
                        CanbusFactory.sendParam(370, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(371, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(372, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(373, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(374, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(375, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 8:
                        CanbusFactory.sendParam(376, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(377, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(378, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(379, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(380, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(381, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 9:
                        CanbusFactory.sendParam(382, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(383, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(384, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(385, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(386, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(387, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 10:
                        CanbusFactory.sendParam(388, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(389, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(390, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(391, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(392, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(393, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 11:
                        CanbusFactory.sendParam(394, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(395, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(396, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(397, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(398, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(399, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 12:
                        CanbusFactory.sendParam(400, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(401, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(402, data[dataStartIdx + 5] & 0xff);
                        break;
                    default:
                        break;
                }
                break;
            case 53: {
                // Only the low nibble of +2 is sent.
                CanbusFactory.sendParam(270, data[dataStartIdx + 2] >> 0 & 0xf);
                // >> 0 & 0xff is simply the unsigned byte.
                CanbusFactory.sendParam(271, data[dataStartIdx + 3] >> 0 & 0xff);
                CanbusFactory.sendParam(272, data[dataStartIdx + 4] >> 0 & 0xff);
                int idx5 = dataStartIdx + 5;
                CanbusFactory.sendParamArray(273, new int[]{data[idx5] >> 7 & 1});
                CanbusFactory.sendParam(274, data[idx5] >> 6 & 1);
                CanbusFactory.sendParam(275, data[idx5] >> 5 & 1);
                CanbusFactory.sendParam(276, data[idx5] >> 4 & 1);
                CanbusFactory.sendParam(277, data[idx5] >> 3 & 1);
                CanbusFactory.sendParam(278, data[idx5] >> 2 & 1);
                CanbusFactory.sendParam(279, data[idx5] >> 1 & 1);
                CanbusFactory.sendParam(280, data[dataStartIdx + 6] >> 0 & 0xff);
                break;
            }
            case 54: {
                // Byte +2 goes bit by bit from bit 7 to bit 0 into params 281 to 288. The top four
                // bits of +3 fill 289 to 292.
                int idx2 = dataStartIdx + 2;
                CanbusFactory.sendParamArray(281, new int[]{data[idx2] >> 7 & 1});
                CanbusFactory.sendParam(282, data[idx2] >> 6 & 1);
                CanbusFactory.sendParam(283, data[idx2] >> 5 & 1);
                CanbusFactory.sendParam(284, data[idx2] >> 4 & 1);
                CanbusFactory.sendParam(285, data[idx2] >> 3 & 1);
                CanbusFactory.sendParam(286, data[idx2] >> 2 & 1);
                CanbusFactory.sendParam(287, data[idx2] >> 1 & 1);
                CanbusFactory.sendParam(288, data[idx2] >> 0 & 1);
                int idx3 = dataStartIdx + 3;
                CanbusFactory.sendParamArray(289, new int[]{data[idx3] >> 7 & 1});
                CanbusFactory.sendParam(290, data[idx3] >> 6 & 1);
                CanbusFactory.sendParam(291, data[idx3] >> 5 & 1);
                CanbusFactory.sendParam(292, data[idx3] >> 4 & 1);
                CanbusFactory.sendParam(293, data[dataStartIdx + 4] & 0xff);
                CanbusFactory.sendParam(294, data[dataStartIdx + 5] >> 7 & 1);
                break;
            }
            case 119: {
                byte byte2 = data[dataStartIdx + 2];
                byte encoding = data[dataStartIdx + 3];
                byte byte4 = data[dataStartIdx + 4];
                // The byte at +1 is read as the frame length. The name takes frameLength - 3 bytes
                // from +5. A length under 3, or a negative byte, gives an empty name.
                byte frameLength = data[dataStartIdx + 1];
                CanbusFactory.sendParam(160, byte2);
                CanbusFactory.sendParam(161, byte4);
                int nameLength = boundedLength(data, dataStartIdx + 5, frameLength - 3);
                // 0 is decoded as ASCII and 1 with the "unicode" charset name, which Java resolves
                // to UTF-16. Any other value leaves carModel unchanged, but it is still sent.
                if (encoding == 0) {
                    carModel = new String(data, dataStartIdx + 5, nameLength, Charset.forName("ascii"));
                } else if (encoding == 1) {
                    carModel = new String(data, dataStartIdx + 5, nameLength, Charset.forName("unicode"));
                }
                CanbusFactory.sendStringParam(162, carModel);
                break;
            }
            case 120: {
                int keyIdx = dataStartIdx + 2;
                byte key = data[keyIdx];
                // Only model 5 uses this command. Keys 17 to 20 and 26 launch the app unless that
                // package is already on top. Other keys are looked up in idMapA.
                if (CanBusState.lockState == 5) {
                    if (key != 26 && (key < 17 || key > 20)) {
                        if (CanBusState.isEnabled()) {
                            byte code = data[keyIdx];
                            byte state = data[dataStartIdx + 3];
                            // Sets bits 0xa0 on the code before the lookup. Example: 0x05 becomes
                            // 0xA5 = 165.
                            commandValue = code & 0xff | 0xa0;
                            int idx;
                            for (idx = 0; idx < idMapA.length; ++idx) {
                                if (commandValue == idMapA[idx][0]) {
                                    if (commandValue != 0) {
                                        pageIndex = idx;
                                    }
                                    break;
                                }
                            }
                            if ((state & 0xff) != 0) {
                                if (idx < idMapA.length) {
                                    CanbusKeys.sendKey(idMapA[idx][1], 0);
                                }
                            } else if (idx <= idMapA.length && pageIndex < idMapA.length) {
                                CanbusKeys.sendKey(idMapA[pageIndex][1], 1);
                            }
                        }
                        break;
                    }
                    // Keys 17 to 20 and 26 open the canbus screen only if its package is not
                    // already on top, and they do so whether or not the bus is enabled.
                    if (!JumpPage.topApp().equals("com.valdetra.canbus")) {
                        JumpPage.canbus();
                    }
                }
                break;
            }
            case 121: {
                byte byte2 = data[dataStartIdx + 2];
                byte byte3 = data[dataStartIdx + 3];
                CanbusFactory.sendParam(163, byte2 & 1);
                // byte3 is sent signed, so values of 0x80 and above arrive as negative params.
                CanbusFactory.sendParam(164, byte3);
                break;
            }
            case 122: {
                byte byte2 = data[dataStartIdx + 2];
                byte byte3 = data[dataStartIdx + 3];
                byte byte4 = data[dataStartIdx + 4];
                CanbusFactory.sendParam(174, byte2 & 1);
                CanbusFactory.sendParam(175, byte2 >> 1 & 1);
                // Both bytes are sent signed, unlike the masked bits of byte2 above.
                CanbusFactory.sendParam(176, byte3);
                CanbusFactory.sendParam(177, byte4);
                break;
            }
            case 123:
                CanbusFactory.sendParam(178, data[dataStartIdx + 2] & 1);
                break;
            case 124: {
                byte byte2 = data[dataStartIdx + 2];
                byte byte3 = data[dataStartIdx + 3];
                byte byte4 = data[dataStartIdx + 4];
                byte byte5 = data[dataStartIdx + 5];
                // Nine fields from four bytes: three flags of +2, the low nibble of +3, bit 7 and
                // the low nibble of +4, then bit 7, bits 4 to 3 and bits 1 to 0 of +5.
                CanbusFactory.sendParam(165, byte2 >> 7 & 1);
                CanbusFactory.sendParam(166, byte2 >> 6 & 1);
                CanbusFactory.sendParam(167, byte2 >> 5 & 1);
                CanbusFactory.sendParam(168, byte3 & 0xf);
                CanbusFactory.sendParam(169, byte4 >> 7 & 1);
                CanbusFactory.sendParam(170, byte4 & 0xf);
                CanbusFactory.sendParam(171, byte5 >> 7 & 1);
                CanbusFactory.sendParam(172, byte5 >> 3 & 3);
                CanbusFactory.sendParam(173, byte5 & 3);
                break;
            }
            case 125: {
                // Unsigned, so sub-codes 240 and 241 can match.
                int subCmd = data[dataStartIdx + 2] & 0xff;
                switch (subCmd) {
                    case 1: {
                        int lightIdx = dataStartIdx + 3;
                        // The whole unsigned light byte also goes to widget 11, whichever light
                        // handling is chosen.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, data[lightIdx] & 0xff}, null, null);
                        // persist.fyt.leftrightlighttype picks timer-based or direct light
                        // handling for bits 3 and 4.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers(data[lightIdx] >> 3 & 1, data[lightIdx] >> 4 & 1, 0);
                        } else {
                            CommandPackets.applyLightStates(data[lightIdx] >> 3 & 1, data[lightIdx] >> 4 & 1, 0);
                        }
                        // turn signals open the side camera while active and close it after a delay
                        if (airModeEnabled == 1) {
                            if (CanBusState.reverseFlag == 0) {
                                // In the normal layout bit 3 is the signal and is read only while
                                // bit 4 is clear. The reverse layout reads bit 4 while bit 3 is
                                // clear. A frame with both bits set leaves the signal unchanged.
                                if ((data[lightIdx] >> 4 & 1) == 0) {
                                    if (signalState != (data[lightIdx] >> 3 & 1)) {
                                        if ((signalState = data[lightIdx] >> 3 & 1) == 1) {
                                            if (useArmBackCar) {
                                                CanbusFactory.setArmBackCar(1);
                                            } else if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                                CanbusFactory.enableRightCamera();
                                            }
                                            countdown = 20;
                                            CanbusKeys.addTask(decrementTask);
                                        } else if (useArmBackCar) {
                                            HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), delayedOff);
                                            HandlerHelper.postDelayed(HandlerRemove.getInstance(), delayedOff, 4000L);
                                        } else if (countdown > 0) {
                                            HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), delayedOff);
                                            // This source uses a 2000 ms delay, against 4000 ms
                                            // for command -47 and the rear-camera path.
                                            HandlerHelper.postDelayed(HandlerRemove.getInstance(), delayedOff, 2000L);
                                        } else {
                                            if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                                CanbusFactory.refreshRightCamera();
                                            }
                                            CanbusKeys.removeTask(decrementTask);
                                        }
                                    }
                                    if (useArmBackCar && secondarySignalState != (data[lightIdx] >> 3 & 1)) {
                                        if ((secondarySignalState = data[lightIdx] >> 3 & 1) == 1) {
                                            CanbusFactory.setArmBackCar(1);
                                            countdown = 20;
                                            CanbusKeys.addTask(decrementTask);
                                        } else {
                                            HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), delayedOff);
                                            HandlerHelper.postDelayed(HandlerRemove.getInstance(), delayedOff, 4000L);
                                        }
                                    }
                                }
                            } else if ((data[lightIdx] >> 3 & 1) == 0
                                    && signalState != (data[lightIdx] >> 4 & 1)) {
                                if ((signalState = data[lightIdx] >> 4 & 1) == 1) {
                                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        CanbusFactory.enableRightCamera();
                                    }
                                    countdown = 20;
                                    CanbusKeys.addTask(decrementTask);
                                } else if (countdown > 0) {
                                    HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), delayedOff);
                                    HandlerHelper.postDelayed(HandlerRemove.getInstance(), delayedOff, 2000L);
                                } else {
                                    if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        CanbusFactory.refreshRightCamera();
                                    }
                                    CanbusKeys.removeTask(decrementTask);
                                }
                            }
                            // Set on every frame that reaches this point, which stops command -47
                            // from handling signals from then on.
                            lightFrameSeen = true;
                        }
                        break;
                    }
                    // Bit 6 of +3 goes to param 327 and widget 12, bit 0 to widget 3, and the low
                    // nibble of +4 to widget 4 and param 231.
                    case 6: {
                        int valueIdx = dataStartIdx + 3;
                        CanbusFactory.sendParamArray(327, new int[]{data[valueIdx] >> 6 & 1});
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                                new int[]{12, data[valueIdx] >> 6 & 1}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049,
                                new int[]{3, data[valueIdx] >> 0 & 1}, null, null);
                        int levelIdx = dataStartIdx + 4;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{4, data[levelIdx] >> 0 & 0xf}, null, null);
                        CanbusFactory.sendParam(231, data[levelIdx] >> 0 & 0xf);
                        break;
                    }
                    case 3: {
                        int highIdx = dataStartIdx + 4;
                        int lowIdx = dataStartIdx + 3;
                        // Little-endian from +3 and +4, divided by 100. Example: 0x10, 0x27
                        // (10000) gives 100. Parameter 1031 gets the scaled value and 149 the raw
                        // one.
                        int value = (data[highIdx] << 8 & 0xff00 | data[lowIdx] & 0xff) / 100;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                        CanbusFactory.sendParam(1031, value);
                        CanbusFactory.sendParamArray(149, new int[]{data[lowIdx] & 0xff | data[highIdx] << 8 & 0xff00});
                        int model = CanBusState.lockState;
                        // The zero check only runs for models 71, 72, 82 and 84 with zeroCheckMode
                        // 1. Zero sets the flag and notifies HandlerMain; any other value clears
                        // the flag without notifying.
                        if (model != 71 && model != 72 && model != 82 && model != 84
                                || zeroCheckMode != 1) {
                            break;
                        }
                        if (value == 0) {
                            zeroFlag = 1;
                            setZeroFlag(1);
                            break;
                        }
                        zeroFlag = 0;
                        break;
                    }
                    case 4: {
                        int highIdx = dataStartIdx + 7;
                        int lowIdx = dataStartIdx + 6;
                        // Low byte at +6, high byte at +7. The widget gets the value divided by 10
                        // and parameter 326 gets the raw value.
                        int value = (data[highIdx] << 8 & 0xff00 | data[lowIdx] & 0xff) / 10;
                        CanbusFactory.sendParamArray(326, new int[]{data[lowIdx] & 0xff | data[highIdx] << 8 & 0xff00});
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{5, value}, null, null);
                        break;
                    }
                    case 8: {
                        byte lowByte = data[dataStartIdx + 3];
                        byte highByte = data[dataStartIdx + 4];
                        // The same two bytes also become param 224, with +3 as the low byte and +4
                        // as the high byte.
                        CanbusFactory.sendParam(224, highByte << 8 & 0xff00 | lowByte & 0xff);
                        CanbusFactory.sendSteerAngleSigned16(lowByte, highByte, true, 540);
                        // From here on, command 41 steering frames are ignored, so only this
                        // sub-command updates the steering angle.
                        paused = true;
                        break;
                    }
                    case 9: {
                        int valueIdx = dataStartIdx + 4;
                        CanbusFactory.sendParamArray(230, new int[]{data[valueIdx] & 0xff});
                        // Subtracts 40: raw 40 gives 0 and raw 0 gives -40.
                        int offsetValue = (data[valueIdx] & 0xff) - 40;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{2, offsetValue}, null, null);
                        break;
                    }
                    case 240:
                        // Six unsigned bytes from +3 go to params 319 to 324.
                        CanbusFactory.sendParam(319, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(320, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(321, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(322, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(323, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(324, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 241: {
                        int value = data[dataStartIdx + 3] & 0xff;
                        // Acts only on a change. 17 launches the app if the special app is not on
                        // top. A later 1 sends key 6 when that launch happened and the special app
                        // is on top.
                        if (doorState != value) {
                            doorState = value;
                            if (value == 17) {
                                if (!JumpPage.isAuxTop()) {
                                    doorPending = true;
                                    JumpPage.aux();
                                }
                            } else if (value == 1 && doorPending && JumpPage.isAuxTop()) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }
    /**
     * Icon code table indexed by counterY. sendRouteInfo sends the entry as the first body value,
     * so for example icon 3 sends 7.
     */
    public static int[] canIdMap = {1, 1, 3, 7, 2, 8, 4, 6, 5, 1, 1, 33, 33, 1, 1, 1, 1, 33, 33, 6, 1};
    public Runnable numberTask;
    /**
     * Current road name from the broadcast. It is stored, but no frame sends it.
     */
    public String roadName = "";

    /**
     * Detaches every task this module registers; busStatusTask is removed from both timers because
     * either may hold it.
     */
    @Override
    public void out() {
        this.mSph.removeTick();


        ControlHub.removeCallback(mainTask);

        EventSound.NE_VOL_SRC.removeNotify(busStatusTask);
        EventSound.NE_MUTE_SRC.removeNotify(busStatusTask);

        EventMain.NE_APP_ID.removeNotify(mainTask);

        EventMain.NE_PLAY_TRACK.removeNotify(mainTask);
        EventMain.NE_PLAY_TIME.removeNotify(mainTask);

        EventMain.NE_ACC_ON.removeNotify(mediaTask);
        ControlHub.removeCallback(repeatTask);
        CanbusFactory.removeFromQueueJ(idleTask);

        CanbusFactory.removeFromQueueH(sendFrontTask);

        EventMain.NE_ID3_ARTIST.removeNotify(powerTask);
        EventMain.NE_ID3_ALBUM.removeNotify(brightnessTask);
        EventMain.NE_ID3_TITLE.removeNotify(sendFrontTask);
        EventMain.NE_FOLDER_NAME.removeNotify(fuelTask2);
        EventSound.NE_VOL_SRC.removeNotify(sendAngleTask);

        EventMain.NE_BACKCAR.removeNotify(displayTask);
        BtNotifiers.numberNotifier.removeNotify(climateTask);
        BtNotifiers.numberNotifier.removeNotify(numberTask);
        EventMain.NE_APP_ID.removeNotify(dataTask);
        ControlHub.removeListener(offTask);
        CanbusFactory.removeFromQueueH(refreshTask);

        EventUtil.NE_GPS_ANGLE.removeNotify(canStateTask);
        BtNotifiers.deviceNotifier.removeNotify(fuelTask);
        BtNotifiers.durationNotifier.removeNotify(radioTask);
        ControlHub.removeCallback(gpsTask);
        // The null check and the reset let out() run a second time without unregistering the
        // receiver twice.
        if (this.autoNaviReceiver != null) {
            App.getInstance().unregisterReceiver(this.autoNaviReceiver);
            this.autoNaviReceiver = null;
        }
    }


    /**
     * Maps a volume code to the pending value for command 9 without sending it. sendPendingValue
     * or sendAngleTask sends it later.
     */
    @Override
    public void vol2Ic(int code) {
        if (CanBusState.isEnabled()) {
            if (this.settings.mExistCarVol == 1) {
                // validCodes has 37 entries, so clamping to 0..36 keeps the index in range. This
                // is written only when the bus is enabled and mode is 1. The field is static and
                // shared by all instances.
                lastRefreshTick = validCodes[ToolkitMath.clamp(code, 0, 36)];
            }
        }

    }

    /**
     * Handles navigation broadcasts. Type 10019 sets navActive from the reported state, and type
     * 10001 updates road names, distances, direction, time and icon. Any change to the counted
     * fields sends a route frame and re-arms dismissTask.
     */
    public class NaviBroadcastReceiver extends BroadcastReceiver {
        public NaviBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // This repeats the action the filter in in() registers and also requires extras, so a
            // broadcast without a bundle is ignored.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bundle != null) {
                int mapChanged = 0;
                // Exceptions from the bundle reads are caught and printed, so a malformed
                // broadcast drops only its own update.
                try {
                    int eventType = bundle.getInt("KEY_TYPE");

                    if (eventType == 10019) {
                        int state = bundle.getInt("EXTRA_STATE");
                        // States 8 and 10 mark navigation active; 2, 39, 9, 11 and 12 mark it
                        // inactive. Any other state changes nothing and triggers no post.
                        switch (state) {
                            case 2:
                            case 39:
                                CAR_0298_XP1_2015SiYu_CRV.this.lastState = 0;
                                CAR_0298_XP1_2015SiYu_CRV.this.navActive = 0;
                                mapChanged = 1;
                                break;
                            case 8:
                                CAR_0298_XP1_2015SiYu_CRV.this.lastState = 1;
                                CAR_0298_XP1_2015SiYu_CRV.this.navActive = 1;
                                mapChanged = 1;


                                break;
                            case 9:
                                CAR_0298_XP1_2015SiYu_CRV.this.lastState = 0;
                                CAR_0298_XP1_2015SiYu_CRV.this.navActive = 0;
                                mapChanged = 1;
                                break;

                            case 10:
                                CAR_0298_XP1_2015SiYu_CRV.this.lastState = 1;
                                CAR_0298_XP1_2015SiYu_CRV.this.navActive = 1;
                                mapChanged = 1;
                                break;

                            case 11:
                                CAR_0298_XP1_2015SiYu_CRV.this.lastState = 0;
                                CAR_0298_XP1_2015SiYu_CRV.this.navActive = 0;
                                mapChanged = 1;
                                break;

                            case 12:
                                CAR_0298_XP1_2015SiYu_CRV.this.lastState = 0;
                                CAR_0298_XP1_2015SiYu_CRV.this.navActive = 0;
                                mapChanged = 1;
                                break;

                        }
                    }
                    // Read independently of the 10019 branch, so a bundle is handled by at most
                    // one of the two blocks.
                    if (bundle.getInt("KEY_TYPE") == 10001) {
                        // equals with a null argument returns false, so a missing name passes the
                        // first test and the null test that follows stops it from being stored.
                        if (!CAR_0298_XP1_2015SiYu_CRV.this.roadName.equals(bundle.getString("CUR_ROAD_NAME")) && bundle.getString("CUR_ROAD_NAME") != null) {
                            CAR_0298_XP1_2015SiYu_CRV.this.roadName = bundle.getString("CUR_ROAD_NAME");
                        }
                        if (!CAR_0298_XP1_2015SiYu_CRV.this.labelB.equals(bundle.getString("NEXT_ROAD_NAME")) && bundle.getString("NEXT_ROAD_NAME") != null) {
                            CAR_0298_XP1_2015SiYu_CRV.this.labelB = bundle.getString("NEXT_ROAD_NAME");
                        }

                        // Stored without setting mapChanged, so a segment distance change alone
                        // sends nothing.
                        if (CAR_0298_XP1_2015SiYu_CRV.this.counterU != bundle.getInt("SEG_REMAIN_DIS")) {
                            CAR_0298_XP1_2015SiYu_CRV.this.counterU = bundle.getInt("SEG_REMAIN_DIS");
                        }
                        if (CAR_0298_XP1_2015SiYu_CRV.this.counterT != bundle.getInt("ROUTE_REMAIN_DIS")) {
                            CAR_0298_XP1_2015SiYu_CRV.this.counterT = bundle.getInt("ROUTE_REMAIN_DIS");
                            // Percent of the route already driven: total 2000 and remaining 500
                            // give (2000 - 500) * 100 / 2000 = 75. A total of 0 keeps the last
                            // value.
                            if (bundle.getInt("ROUTE_ALL_DIS") != 0) {
                                CAR_0298_XP1_2015SiYu_CRV.this.counterX = (bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100 / bundle.getInt("ROUTE_ALL_DIS");
                            }
                            mapChanged = 1;
                        }
                        if (CAR_0298_XP1_2015SiYu_CRV.this.carDirection != bundle.getInt("CAR_DIRECTION")) {
                            CAR_0298_XP1_2015SiYu_CRV.this.carDirection = bundle.getInt("CAR_DIRECTION");
                            mapChanged = 1;
                        }
                        if (CAR_0298_XP1_2015SiYu_CRV.this.counterW != bundle.getInt("ROUTE_ALL_TIME")) {
                            CAR_0298_XP1_2015SiYu_CRV.this.counterW = bundle.getInt("ROUTE_ALL_TIME");
                            mapChanged = 1;
                        }
                        if (CAR_0298_XP1_2015SiYu_CRV.this.counterY != bundle.getInt("ICON") && bundle.getInt("KEY_TYPE") == 10001) {
                            CAR_0298_XP1_2015SiYu_CRV.this.counterY = bundle.getInt("ICON");
                            mapChanged = 1;
                        }
                    }


                    // Only turn state, remaining route distance, direction, total time and icon
                    // set this flag. Road names and segment distance alone are stored without a
                    // post.
                    if (mapChanged == 1) {
                        CAR_0298_XP1_2015SiYu_CRV.forwardRouteInfo(CAR_0298_XP1_2015SiYu_CRV.this, 1);
                        // The dismiss task is re-armed on every change, with a 10000 ms delay.
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), CAR_0298_XP1_2015SiYu_CRV.getDismissTask(CAR_0298_XP1_2015SiYu_CRV.this));
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), CAR_0298_XP1_2015SiYu_CRV.getDismissTask(CAR_0298_XP1_2015SiYu_CRV.this), 10000L);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Logs every non-null frame in hex. For the listed sources it also forwards the bytes, as
     * unsigned ints, to widget slot 1019.
     */
    @Override
    public void onReceive(byte[] data) {
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        // Logging above already skips null, so a null frame is neither logged nor dispatched.
        if (data == null) {
            return;
        }
        // Only these sources forward bytes to widget slot 1019. Frames from any other source are
        // only logged.
        switch (CanBusState.lastSource) {
            case 3014954:
            case 3080490:
            case 3932458:
            case 3997994:
            case 4194602:
            case 4784426:
            case 4849962:
                int[] values = new int[data.length];
                // the last received byte is left at 0
                for (int i = 0; i < data.length - 1; i++) {
                    // For example, a 4-byte frame 0x01, 0x02, 0x03, 0x04 gives {1, 2, 3, 0}.
                    values[i] = data[i] & 255;
                }

                ModuleCallbackList.update(CanBusState.widgetSlots, 1019, values);
                break;
            default:

                break;
        }
    }


    /**
     * Sends five -112 frames, to items 119 and 121 to 124, each with value 0 and in that order. UI
     * command 150 triggers it.
     */
    public final void sendWakeFrames() {
        // The five wake frames go out only in lock state 5.
        if (CanBusState.lockState == 5) {
            ToolkitDev.writeMcu(227, -112, 2, 119, 0);
            ToolkitDev.writeMcu(227, -112, 2, 121, 0);
            ToolkitDev.writeMcu(227, -112, 2, 122, 0);
            ToolkitDev.writeMcu(227, -112, 2, 123, 0);

            ToolkitDev.writeMcu(227, -112, 2, 124, 0);

        }
    }

    @Override
    public void calcVolDst() {
    }

    public final void sendHandshake() {
        // The command is 9 values: four header bytes, then five zeros.
        int[] cmd = new int[9];
        cmd[0] = 227;
        cmd[1] = 238;
        cmd[2] = 6;
        cmd[3] = 117;
        for (int i = 4; i < 9; i++) {
            cmd[i] = 0;
        }
        // Sent once from in() for lock states 6 to 11 and 40.
        ToolkitDev.writeMcu(cmd);
    }

    public final void sendRouteInfo(int active) {
        // counterY indexes canIdMap, so only 1 to canIdMap.length - 1 is accepted. Outside that
        // range nothing is sent, not even the all-zero frame.
        if (this.counterY > 0 && this.counterY < canIdMap.length) {
            // Remaining distance divided by 100 and sent as two bytes, high byte first: 123456
            // gives 1234, sent as 4 and 210. Values above 65535 lose their high bits.
            int distM = this.counterT / 100;
            ObjApp.getMsgView().log(LogType.CANBUS, "Route_remain ==== ---->: " + distM);
            if (active == 1) {
                try {
                    // GB2312 characters take two bytes, so the 23-byte cut can split the last
                    // character. An unsupported-encoding failure is caught below and nothing is
                    // sent.
                    byte[] strByte = this.labelB.getBytes("GB2312");
                    // next road name, cut or zero-padded to 23 bytes
                    byte[] name = new byte[23];
                    int copyLen = strByte.length;
                    if (copyLen > 23) {
                        copyLen = 23;
                    }

                    for (int j = 0; j < copyLen; j++) {
                        name[j] = strByte[j];
                    }
                    // Body: icon code, percent, distance high and low, the fixed 1, 0, 0, then 23
                    // name bytes. That is 30 values, matching the length byte.
                    ToolkitDev.writeMcu(227, 156, 30, canIdMap[this.counterY], this.counterX & 255, (distM >> 8) & 255, distM & 255, 1, 0, 0,
                            name[0], name[1], name[2]
                            , name[3], name[4], name[5], name[6], name[7], name[8], name[9], name[10], name[11],
                            name[12], name[13], name[14], name[15], name[16], name[17], name[18], name[19], name[20], name[21], name[22]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any active value other than 1 sends a frame of the same length with every field
                // zeroed.
                ToolkitDev.writeMcu(227, 156, 30, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0
                        , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Replies at once with the current slotValues entry for the requested index, so a new callback
     * starts with the stored value.
     */
    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Indices outside 0..412 are ignored without a reply.
        if (index >= 0 && index < 413) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }

    /**
     * Returns null for every query.
     */
    @Override
    public ModuleObject get(int state, int[] interMessage, float[] doubleMessage, String[] stringMessage) {
        return null;
    }

    /**
     * Called from in() for lock states 9 and 32 while the bus is enabled. A second call replaces
     * the entry with a fresh DelayedCommand whose pending flag starts false.
     */
    public final void init() {
        // Command 9 is sent 100 ms after its latest value is scheduled.
        delayedCommands.put(9, new DelayedCommand(9, 100));

    }

    // No file of the tree holds these; written from their callers.
    private static int cameraMode;
    private static int zeroCheckMode;
    private static int zeroFlag;

    private static void exitCamera() {
    }

    private static void setZeroFlag(int flag) {
    }

    /**
     * Returns the level unchanged, so the radar handlers receive the raw unsigned byte.
     */
    private static int convertLevel(int level) {
        return level;
    }
}
