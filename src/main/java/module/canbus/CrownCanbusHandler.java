/*
 * Decodes incoming car-bus frames into parameter updates, key events, outside-temperature readings
 * and activity launches, and sends commands back to the MCU through ToolkitDev.writeMcu.
 * parseFrame picks a branch by the type byte at offset+1, and cmd turns UI requests into writes.
 * With the bus enabled and lock state 2, onInit starts pollRunnable. It maps the sound source
 * volume, fade and balance through TEMP_TABLE and HEAT_TABLE into a target temperature and heat
 * levels, then sends them through per-command DelayedCommand instances. The static fields
 * currentTemp, targetTemp, leftHeat and rightHeat are shared by the frame parser, the poll task
 * and the senders, and onRelease undoes what onInit registered.
 */
package module.canbus;

import module.sound.EventSound;

import module.sound.DataSound;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import app.canbus2.CanbusKeys;

import app.ToolkitApp;

import base.event.KeyEventManager;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;


import util.JumpPage;
import util.ToolkitMisc;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ConcurrentSparseArray;
import util.Utils;
import util.IEventHandler;

import dev.ToolkitDev;

public class CrownCanbusHandler extends BaseModule {

    // Coalesces repeated values for one command and sends the latest one after a delay.
    public static class DelayedCommand implements Runnable {
        private int value;
        /**
         * Set while a post is outstanding, so repeated schedule calls share a single delayed run.
         */
        private boolean isPending = false;
        private final int commandId;
        private final int delay;

        public DelayedCommand(int commandId, int delay) {
            this.commandId = commandId;
            this.delay = delay;
        }

        /**
         * Each call overwrites value, so only the last value before the delay runs out is written.
         * For example, schedule(1) then schedule(-1) within the 100 ms used in init produces one
         * write carrying -1. The method is synchronized with run, so value and isPending change
         * together.
         */
        public synchronized void schedule(int value) {
            this.value = value;
            if (!this.isPending) {
                this.isPending = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delay);
            }
        }

        @Override
        public synchronized void run() {
            // isPending is cleared only after the write, so a schedule call arriving after this
            // point posts a fresh run rather than being lost.
            ToolkitDev.writeMcu(227, 2, 240, this.commandId, this.value);
            this.isPending = false;
        }
    }

    /**
     * Queued by launchAmpSet, which sets ampCountdown to 6. The count drops by one per run, so the
     * sixth run finds 1, sends the amp settings activity back if it is still on top, and dequeues
     * itself. cmd case 4 sets the count to 0, so the send-back branch is not reached.
     */
    private Runnable ampRunnable = new Runnable() {
        @Override
        public void run() {
            if (CrownCanbusHandler.this.ampCountdown == 1) {
                if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.wc.crown.wc_420_crown_AmpSetAct")) {
                    JumpPage.bringFrontToBack();
                }
                CanbusFactory.removeFromQueueJ(ampRunnable);
            }
            if (CrownCanbusHandler.this.ampCountdown > 0) {
                CrownCanbusHandler.this.ampCountdown--;
            }
        }
    };
    /**
     * Same countdown scheme as ampRunnable, started by launchAirControl or cmd case 0. On the
     * sixth run, if the air-control activity is on top and a last app is recorded, it either
     * pauses navigation after clearing the key event time (when that app is home) or relaunches
     * that app.
     */
    private Runnable airRunnable = new Runnable() {
        @Override
        public void run() {
            if (CrownCanbusHandler.this.airCountdown == 1) {
                if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.wc.crown.wc_420_crown_AirControlAct")
                        && !Utils.isEmptyStr(JumpPage.lastApp())) {
                    if (JumpPage.isHome(JumpPage.lastApp())) {
                        KeyEventManager.getInstance().clearlastEventTime();
                        ToolkitApp.pauseNavigation();
                    } else {
                        JumpPage.startApplicationByPkg(JumpPage.lastApp());
                    }
                }
                CanbusFactory.removeFromQueueJ(airRunnable);
            }
            if(CrownCanbusHandler.this.airCountdown > 0) {
                 CrownCanbusHandler.this.airCountdown--;
             }
        }
    };
    /**
     * Registered on EventMain.EventBus in onInit. Setting lastFlag to -1 makes the next 0x83
     * frame store bit 7 of byte 2 afresh.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.cancelPending(retryRunnable);
            CrownCanbusHandler.this.lastFlag = -1;
            // Restores the full retry budget used by retryRunnable.
            CrownCanbusHandler.this.retryCount = 5;
        }
    };
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // retryCount is pre-decremented from 5, so runs that see 4, 3, 2 and 1 may write. The
            // fifth run removes the task and resets the count to 5.
            if (--CrownCanbusHandler.this.retryCount > 0) {
                if (DataMain.sAppId != 11 && DataMain.sAppId != 13) {
                    ToolkitDev.writeMcu(227, 2, 243, 1, 5);
                }
            } else {
                CanbusKeys.remove(retryRunnable);
                CrownCanbusHandler.this.retryCount = 5;
            }
        }
    };
    /**
     * Registered on EventMain.NE_APP_ID in onInit, so this write repeats on each app-id
     * notification, except while sAppId is 11 or 13.
     */
    private Runnable acRequestRunnable = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId != 11 && DataMain.sAppId != 13) {
                ToolkitDev.writeMcu(227, 2, 243, 1, 5);
            }
        }
    };
    /**
     * Mirrors sendTargetTemp without the typeFlag check. It runs from EventSound.NE_VOL_SRC, which is
     * registered only for lock state 2 with the bus enabled.
     */
    private Runnable syncTempRunnable = new Runnable() {
        @Override
        public void run() {
            int temp = CrownCanbusHandler.currentTemp;
            int targetTempValue = CrownCanbusHandler.targetTemp;
            // A zero target means the volume mapped to TEMP_TABLE[0]. retryTemp records that
            // command 7 was written as 1, so the next non-zero target first writes 7 as 0.
            if (targetTempValue == 0) {
                CrownCanbusHandler.this.retryTemp = true;
                ToolkitDev.writeMcu(227, 2, 240, 7, 1);
            } else {
                if (CrownCanbusHandler.this.retryTemp) {
                    CrownCanbusHandler.this.retryTemp = false;
                    ToolkitDev.writeMcu(227, 2, 240, 7, 0);
                }
                int adjustment = 0;
                if (temp < targetTempValue) {
                    adjustment = 1;
                } else if (temp > targetTempValue) {
                    adjustment = -1;
                }
                // The step is only -1, 0 or +1; repeated notifications walk the temperature one
                // unit at a time through DelayedCommand 1.
                sendCommand(1, adjustment);
            }
        }
    };
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing is computed while the bus is disabled, so targetTemp keeps its previous
            // value.
            if (!CanBusState.isEnabled()) {
                return;
            }
            // With a limit above 100, every (limit / 100)-th poll is skipped.
            if (CrownCanbusHandler.this.pollLimit > 100) {
                // With the default limit of 200, the count goes 1 (poll runs), then 2 (equals
                // 200/100, so it resets and skips). Polls therefore alternate between running and
                // skipping.
                CrownCanbusHandler.this.pollCount++;
                if (CrownCanbusHandler.this.pollCount == CrownCanbusHandler.this.pollLimit / 100) {
                    CrownCanbusHandler.this.pollCount = 0;
                    return;
                }
            }
            // Volume index 10, for example, gives TEMP_TABLE[10] = 25. When ACC or MCU is off, or
            // the source is muted, index 0 gives 0, which sendTargetTemp handles as its zero case.
            if (DataMain.sAccOn != 0 && DataMain.sMcuOn != 0 && DataSound.sMuteSrc != 1) {
                 CrownCanbusHandler.targetTemp = CrownCanbusHandler.TEMP_TABLE[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
             } else {
                 CrownCanbusHandler.targetTemp = CrownCanbusHandler.TEMP_TABLE[0];
             }
             // A command goes out only while the received currentTemp differs from the target;
             // once they match, polling sends nothing.
             if (settings.typeFlag == 1 && currentTemp != targetTemp) {
                sendTargetTemp();
            }
            if (settings.statusFlag == 1) {
                setRearLevel(null);
                // Each side is sent only when its mapped level differs from the last value
                // recorded for it, which is then updated first.
                if (lastLeftHeat != leftHeat) {
                    lastLeftHeat = leftHeat;
                    sendLeftHeat();
                }
                if (lastRightHeat != rightHeat) {
                    lastRightHeat = rightHeat;
                    sendRightHeat();
                }
            }
        }
    };

    private final int busId = 2;
    /**
     * These statics are read and written by pollRunnable, syncTempRunnable, parseFrame and the
     * senders, so they outlive any single handler instance.
     */
    private static int rightHeat = 0;
    private static int leftHeat = 0;
    private static int lastRightHeat;
    private static int lastLeftHeat;
    private static int targetTemp = 0;
    private static int currentTemp = 0;
    private static int mode = 0;
    /**
     * Keyed by command id: 1 is the temperature step, 2 the right heat and 3 the left heat.
     * Entries are created only in init, so before that sendCommand does nothing.
     */
    private static final ConcurrentSparseArray<DelayedCommand> pendingCommands = new ConcurrentSparseArray<>();
    /**
     * 37 entries, matching the 0..36 clamp used wherever this table is indexed.
     */
    private static final int[] TEMP_TABLE = {0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 25, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 49, 48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62};
    /**
     * 17 entries, matching the 0..16 clamp applied to fade and balance in setRearLevel.
     */
    private static final int[] HEAT_TABLE = {1, 3, 5, 7, 9, 11, 13, 15, 16, 17, 19, 21, 23, 25, 27, 29, 31};
    // Pairs of incoming button code and the key id passed to CanbusKeys.
    private int[][] statusTable = {
            new int[]{1, 7},
            new int[]{2, 8},
            new int[]{4, 13},
            new int[]{5, 18},
            new int[]{6, 26},
            new int[]{8, 3},
            new int[]{9, 4},
            new int[]{12, 2},
            new int[]{32, 62},
            new int[]{129, 0},
            new int[]{160, 1},
            new int[]{164, 54},
            new int[]{175, 9},
            new int[]{176, 18},
            new int[]{185, 25},
            new int[]{194, 38}
    };
    /**
     * True after a zero target wrote command 7 as 1; cleared once command 7 has been written back
     * as 0.
     */
    private boolean retryTemp = false;
    /**
     * Persists the mode under key 2, so onInit can restore it.
     */
    private SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    private byte retryCount = 5;
    private int airCountdown;
    private int ampCountdown;
    /**
     * Six 16-bit values decoded from the 0x85 frame, one per index j.
     */
    private final int[] zoneValues = new int[6];
    private int statusCode;
    private int modeCode;
    /**
     * 255 marks that no button from the 0x81 frame is waiting for its release event.
     */
    private int lastStatusIndex = 255;
    private int lastModeIndex = 255;
    /**
     * Last front and rear levels from frame type 34, used to work out how many step keys to emit.
     */
    private int frontLevel;
    private int rearLevel;
    private int sentinel = 255;
    private IEventHandler savedCallback;
    /**
     * -1 differs from both 0 and 1, so the next 0x83 frame always stores its flag.
     */
    private int lastFlag = -1;
    /**
     * Low nibble of byte 2 of the last 0x83 frame that was acted on as a change.
     */
    private int lastCdState = 0;
    private int pollCount = 0;
    private int pollLimit = 200;

    /**
     * Requests shorter than the index each case reads are ignored via hasMinLength. Case 0
     * restarts the air countdown and chooses sub-command 224 or 225 by lock state. Case 4 cancels
     * the amp countdown, so the amp activity is not sent back.
     */
    @Override
    public void cmd(int what, int[] values, float[] floats, String[] strings) {
        switch (what) {
            case 0:
                if (CanbusFactory.hasMinLength(values, 1)) {
                    this.airCountdown = 6;
                    if (CanBusState.lockState == 6 || CanBusState.lockState == 7 || CanBusState.lockState == 8 || CanBusState.lockState == 9 || CanBusState.lockState == 10 || CanBusState.lockState == 4 || CanBusState.lockState == 3) {
                        ToolkitDev.writeMcu(227, 2, 225, values[0], 0);
                    } else {
                        ToolkitDev.writeMcu(227, 2, 224, values[0], 0);
                    }
                }
                break;
            case 1:
                if (CanbusFactory.hasMinLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 2, 242, values[0], values[1]);
                }
                break;
            case 2:
                if (CanbusFactory.hasMinLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 2, 241, values[0], values[1]);
                }
                break;
            case 3:
                if (CanbusFactory.hasMinLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 2, 243, 1, values[0]);
                }
                break;
            case 4:
                if (CanbusFactory.hasMinLength(values, 2)) {
                    this.ampCountdown = 0;
                    ToolkitDev.writeMcu(227, 2, 240, values[0], values[1]);
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The type byte is signed, so -127 here is frame 0x81, -126 is 0x82, and so on up to -120
        // for 0x88.
        byte b = data[offset + 1];
        switch (b) {
            case -127:
                this.statusCode = data[offset + 6] & 0xFF;
                int i = 0;

                // Linear search; when the code is not in statusTable, i ends at statusTable.length
                // and no press is sent.
                while (i < statusTable.length) {
                    if (statusCode == statusTable[i][0]) {
                        if (statusCode != 0) {
                            lastStatusIndex = i;
                        }
                        break;
                    } else {
                        i++;
                    }
                }
                // Code 32 opens the air-control screen instead of sending a key, but its table
                // index (8) is still recorded. A following code 0 therefore releases key 62.
                // Otherwise a nonzero code sends a press, e.g. 4 → index 2 → sendKey(13, 0), and
                // code 0 releases the last pressed key, then clears the index.
                if (statusCode != 32) {
                    if (statusCode != 0) {
                        if (i < statusTable.length) {
                            CanbusKeys.sendKey(statusTable[i][1], 0);
                        }
                    } else {
                        if (lastStatusIndex < statusTable.length && lastStatusIndex != 255) {
                            CanbusKeys.sendKey(statusTable[lastStatusIndex][1], 1);
                        }
                        lastStatusIndex = 255;
                    }
             } else {
                launchAirControl();
            }
            break;
        case -126:
            byte statusBits = data[offset + 2];
            byte tempByte1 = data[offset + 3];
            byte tempByte2 = data[offset + 4];
            byte airModeByte = data[offset + 5];
            byte flagBits = data[offset + 6];
            // Each flag bit of bytes 2 and 6 goes to its own parameter as 0 or 1.
            CanbusFactory.sendParam(10, statusBits >> 6 & 1);
            CanbusFactory.sendParam(12, statusBits >> 5 & 1);
            CanbusFactory.sendParam(13, statusBits >> 3 & 1);
            CanbusFactory.sendParam(14, statusBits >> 2 & 1);
            CanbusFactory.sendParam(35, statusBits >> 1 & 1);
            CanbusFactory.sendParam(76, statusBits >> 0 & 1);
            CanbusFactory.sendParam(54, flagBits >> 5 & 1);
            CanbusFactory.sendParam(17, flagBits >> 4 & 1);
            CanbusFactory.sendParam(16, flagBits >> 3 & 1);
            CanbusFactory.sendParam(11, flagBits >> 2 & 1);
            CanbusFactory.sendParam(65, flagBits >> 1 & 1);
            CanbusFactory.sendParam(33, flagBits >> 0 & 1);
            int airMode = airModeByte >> 4 & 0xF;
            // The high nibble of byte 5 sets the four parameters 18, 22, 19 and 20 as a group. For
            // example, 3 turns on 19 and 20, and any value outside 1..4 clears all four.
            switch (airMode) {
                case 1:
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(22, 0);
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 0);
                    break;
                case 2:
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(22, 0);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 1);
                    break;
                case 3:
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(22, 0);
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 1);
                    break;
                case 4:
                    CanbusFactory.sendParam(18, 1);
                    CanbusFactory.sendParam(22, 1);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 1);
                    break;
                default:
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(22, 0);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 0);
                    break;
            }
            CanbusFactory.sendParam(77, airMode);
            CanbusFactory.sendParam(21, airModeByte & 0xF);
            // Swaps the two temperature bytes when configured.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                tempByte1 = data[offset + 4];
                tempByte2 = data[offset + 3];
            }
            // Raw 0, 1 and 255 are sent as -1, -2 and -3, and any other byte passes through
            // unchanged, e.g. 0x20 → 32. The same mapping applies to the second byte.
            int firstTemp = tempByte1 & 0xFF;
            if (firstTemp == 1) {
                CanbusFactory.sendParam(27, -2);
            } else if (firstTemp == 255) {
                CanbusFactory.sendParam(27, -3);
            } else if (firstTemp == 0) {
                CanbusFactory.sendParam(27, -1);
            } else {
                CanbusFactory.sendParam(27, firstTemp);
            }
            int secondTemp = tempByte2 & 0xFF;
            if (secondTemp == 1) {
                CanbusFactory.sendParam(28, -2);
            } else if (secondTemp == 255) {
                CanbusFactory.sendParam(28, -3);
            } else if (secondTemp == 0) {
                CanbusFactory.sendParam(28, -1);
            } else {
                CanbusFactory.sendParam(28, secondTemp);
            }
            break;
        case -125:
            if (CanBusState.lockState == 13) {
                 break;
            }

            // Outside lock state 6, bit 7 of byte 2 is copied into lastFlag; while that flag is 0,
            // the handling below is skipped.
            if (CanBusState.lockState != 6 && lastFlag != (data[offset + 2] >> 7 & 1)) {                   lastFlag = data[offset + 2] >> 7 & 1;              }

            // A changed low nibble acts once: 0 opens car radio unless it is already on top, 1
            // opens the car CD screen, and 2 sends key 54 press and release. When the nibble is
            // unchanged, 0 repeats only while sAppId is not 11, 1 only while it is not 13, and 2
            // only while sAppId is 11 or 13.
            if (lastFlag != 0 || CanBusState.lockState == 6) {                  if (lastCdState != (data[offset + 2] & 0xF)) {                          lastCdState = data[offset + 2] & 0xF;                           switch (lastCdState) {                              case 0:                                 if (!JumpPage.isCarRadioTop()) {                                                JumpPage.carRadio();                                   }                                 break;                              case 1:                                 launchCarCd();                                   break;                              case 2:                                 CanbusKeys.sendKey(54, 0);                                   CanbusKeys.sendKey(54, 1);                                   break;                              default:                                 break;                         }                                          } else if ((data[offset + 2] & 0xF) == 0 && DataMain.sAppId != 11) {                                         if (!JumpPage.isCarRadioTop()) {                                                JumpPage.carRadio();                                   }                      } else if ((data[offset + 2] & 0xF) == 1 && DataMain.sAppId != 13) {                                         launchCarCd();                                   } else if ((data[offset + 2] & 0xF) == 2 && (DataMain.sAppId == 13 || DataMain.sAppId == 11)) {                      CanbusKeys.sendKey(54, 0);                                   CanbusKeys.sendKey(54, 1);             }      }
        break;
         case -124:
             // Byte 2 becomes the saved mode. Bytes 3 (low) and 4 (high) form a 16-bit value
             // published with it on slot 102, e.g. 0x34, 0x12 → 4660.
             int modeFlag = data[offset + 2] & 0xFF;
             setMode(modeFlag);
             ModuleCallbackList.update(CanBusState.widgetSlots, 102, new int[]{modeFlag,
                     (data[offset + 4] & 0xFF) << 8 | data[offset + 3] & 0xFF}, null, null);
             CanbusFactory.sendParam(103, data[offset + 5] & 0xFF);
             CanbusFactory.sendParam(104, data[offset + 6] & 0xFF);
             CanbusFactory.sendParam(105, data[offset + 7] & 0xFF);
             break;
        case -123:
            int modeVal = data[offset + 2] & 0xFF;
            setMode(modeVal);
            // Value j comes from ToolkitMisc.makeInt over bytes 4+2j and 3+2j and is published on
            // slot 107+j, so slots 107..112 are covered.
            for (int j = 0; j < 6; j++) {
                int val = ToolkitMisc.makeInt(data[(j * 2) + offset + 4], data[(j * 2) + offset + 3]);
                zoneValues[j] = val;
                ModuleCallbackList.update(CanBusState.widgetSlots, j + 107, new int[]{data[offset + 2], j, val}, null, null);
            }
            break;
        case -122:
             CanbusFactory.sendParam(117, data[offset + 3] & 0xFF);
             CanbusFactory.sendParam(118, data[offset + 4] & 0xFF);
             // Parameter 119 carries shifted byte 2 in its high byte and toBcd of byte 5 in its
             // low byte. Parameter 120 pairs toBcd of bytes 6 and 7 the same way.
             int valD = (data[offset + 2] >> 4 & 0xFF) << 8;
             CanbusFactory.sendParam(119, valD | CanbusFactory.toBcd(data[offset + 5] & 0xFF));
             valD = (CanbusFactory.toBcd(data[offset + 6] & 0xFF) << 8);
             CanbusFactory.sendParam(120, valD | CanbusFactory.toBcd(data[offset + 7] & 0xFF));
             CanbusFactory.sendParam(122, data[offset + 8] & 0xFF);
             CanbusFactory.sendParam(121, data[offset + 9] & 0xFF);
             break;
        case -121:
             if (CanBusState.isEnabled()) {
                 // currentTemp is clamped to 0..62, the range of TEMP_TABLE, so pollRunnable can
                 // compare it with targetTemp.
                 currentTemp = ToolkitMath.clamp(data[offset + 2] & 0xFF, 0, 62);
                 lastRightHeat = ToolkitMath.clamp(data[offset + 2] & 0xFF, 0, 31);
                 lastLeftHeat = ToolkitMath.clamp(data[offset + 2] & 0xFF, 0, 31);
             }
             CanbusFactory.sendParam(127, data[offset + 2] & 0xFF);
             CanbusFactory.sendParam(128, data[offset + 3] & 0xFF);
             CanbusFactory.sendParam(129, data[offset + 4] & 0xFF);
             CanbusFactory.sendParam(130, data[offset + 5] & 0xFF);
             CanbusFactory.sendParam(131, data[offset + 6] & 0xFF);
             CanbusFactory.sendParam(132, data[offset + 7] & 0xFF);
             break;
        case -120:
             int steerRaw1 = data[offset + 3] & 0xFF;
             int steerRaw2 = data[offset + 4] & 0xFF;
             // Same 0/1/255 → -1/-2/-3 mapping as the 0x82 temperature bytes, applied to
             // parameters 40 and 41.
             if (steerRaw1 == 1) {
                     CanbusFactory.sendParam(40, -2);
             } else if (steerRaw1 == 255) {
                     CanbusFactory.sendParam(40, -3);
             } else if (steerRaw1 == 0) {
                     CanbusFactory.sendParam(40, -1);
             } else {
                     CanbusFactory.sendParam(40, steerRaw1);
             }
            if (steerRaw2 != 1) {
                if (steerRaw2 == 255) {
                    CanbusFactory.sendParam(41, -3);
                } else if (steerRaw2 != 0) {
                    CanbusFactory.sendParam(41, steerRaw2);
                } else {
                    CanbusFactory.sendParam(41, -1);
                }
            } else {
                CanbusFactory.sendParam(41, -2);
            }
            CanbusFactory.sendParam(44, new int[]{data[offset + 5] & 0xF});
            // The high nibble of byte 5 acts as two bits: 1 sets 23, 2 sets 24, 3 sets both, and
            // anything else clears both.
            switch (data[offset + 5] >> 4 & 0xF) {
                case 1:
                    CanbusFactory.sendParam(23, 1);
                    CanbusFactory.sendParam(24, 0);
                    break;
                case 2:
                    CanbusFactory.sendParam(23, 0);
                    CanbusFactory.sendParam(24, 1);
                    break;
                case 3:
                    CanbusFactory.sendParam(23, 1);
                    CanbusFactory.sendParam(24, 1);
                    break;
                default:
                    CanbusFactory.sendParam(23, 0);
                    CanbusFactory.sendParam(24, 0);
                    break;
            }
            if ((data[offset + 6] & 0xFF) != 0) {
                // Integer division truncates. Raw 100 gives (20/2)*10+1000 = 1100, and raw 81
                // gives 1000. A raw 0 is reported as 0.
                HandlerMain.tempOut(((data[offset + 6] & 0xFF) - 80) / 2 * 10 + 1000);
            } else {
                HandlerMain.tempOut(0);
            }
            break;
        case -16:
        case -11:
                // The text after the two header bytes is decoded with the platform default
                // charset; length counts from offset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
        case 19:
                // Masking with 0xff00 drops the sign extension of the shifted byte, giving an
                // unsigned big-endian value, e.g. 0x01, 0x2C → 300.
                CanbusFactory.sendParam(133, ((data[offset + 2] << 8) & 0xff00) | (data[offset + 3] & 0xff));
                CanbusFactory.sendParam(134, ((data[offset + 4] << 8) & 0xff00) | (data[offset + 5] & 0xff));
                CanbusFactory.sendParam(135, ((data[offset + 6] << 8) & 0xff00) | (data[offset + 7] & 0xff));
                CanbusFactory.sendParam(136, ((data[offset + 8] << 8) & 0xff00) | (data[offset + 9] & 0xff));
                CanbusFactory.sendParam(137, ((data[offset + 10] << 8) & 0xff00) | (data[offset + 11] & 0xff));
                CanbusFactory.sendParam(138, (data[offset + 12]) & 0xff);
                CanbusFactory.sendParam(139, (data[offset + 13]) & 0xff);
                CanbusFactory.sendParam(137, new int[]{((data[offset + 16] << 8) & 0xff00) | (data[offset + 17] & 0xff)});
                break;
             case 26:
                 int steeringByte = data[offset + 3] & 0xFF;
                 // reverseFlag swaps which of bits 7 and 6 drives parameters 1 and 2; bits 5..2
                 // map the same either way.
                 if (CanBusState.reverseFlag == 0) {
                     CanbusFactory.sendParam(1, (steeringByte >> 7) & 0x1);
                     CanbusFactory.sendParam(2, (steeringByte >> 6) & 0x1);
                 } else {
                     CanbusFactory.sendParam(2, (steeringByte >> 7) & 0x1);
                     CanbusFactory.sendParam(1, (steeringByte >> 6) & 0x1);
                 }
                 CanbusFactory.sendParam(3, (steeringByte >> 5) & 0x1);
                 CanbusFactory.sendParam(4, (steeringByte >> 4) & 0x1);
                 CanbusFactory.sendParam(5, (steeringByte >> 3) & 0x1);
                 CanbusFactory.sendParam(0, (steeringByte >> 2) & 0x1);
                 // With byte 10 equal to 1 and the 360 camera enabled, key 614 goes out when
                 // com.valdetra.fourcamera2 is on top, and 601 otherwise.
                 if (data[offset + 10] == 1 && CanbusFactory.isCamera360Enabled()) {
                     if (JumpPage.isAppTop("com.valdetra.fourcamera2")) {
                         KeyEventManager.getInstance().disphandleEvent(614);
                     } else {
                         KeyEventManager.getInstance().disphandleEvent(601);
                     }
                 }
                 // Bytes 9 and 8 are passed in that order, with true and 540, to CanbusFactory's
                 // signed 16-bit steering helper.
                 CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 540);
                 break;
             case 33:
                 if (CanBusState.isEnabled()) {
                     // ORing in 128 restricts matches to table codes of 128 and above. For
                     // example, byte 32 becomes 160, which maps to key 1.
                     this.modeCode = 128 | (data[offset + 2] & 0xFF);
                     int k = 0;
                     while (k < statusTable.length) {
                         if (this.modeCode == statusTable[k][0]) {
                             if (this.modeCode != 0) {
                                 this.lastModeIndex = k;
                             }
                             break;
                         } else {
                             k++;
                         }
                     }
                     // Byte 66 opens the amp settings screen and returns at once, skipping the
                     // press/release handling; lastModeIndex is already set by the search above.
                     if (data[offset + 2] == 66) {
                         launchAmpSet();
                         return;
                     } else if ((data[offset + 3] & 0xFF) != 0) {
                         if (k < statusTable.length) {
                             CanbusKeys.sendKey(statusTable[k][1], 0);
                         }
                     } else {
                         if (this.lastModeIndex < statusTable.length && this.lastModeIndex != 255) {
                             CanbusKeys.sendKey(statusTable[this.lastModeIndex][1], 1);
                         }
                         this.lastModeIndex = 255;
                     }
                 }
                 break;
             case 34:
                 if (CanBusState.isEnabled()) {
                     byte type = data[offset + 2];
                     byte level = data[offset + 3];
                     // Type 1 is the front level and type 2 the rear. Other types are ignored, and
                     // the bytes are compared as signed values.
                     if (type != 1) {
                         if (type == 2 && level != this.rearLevel) {
                             if (level > this.rearLevel) {
                                 // The change is sent as that many presses followed by one
                                 // release. For example, rear level 2 → 5 sends key 31 press three
                                 // times, then its release.
                                 for (int l = 0; l < level - this.rearLevel; l++) {
                                     CanbusKeys.sendKey(31, 0);
                                 }
                                 CanbusKeys.sendKey(31, 1);
                             } else if (level < this.rearLevel) {
                                 for (int l = 0; l < this.rearLevel - level; l++) {
                                     CanbusKeys.sendKey(30, 0);
                                 }
                                 CanbusKeys.sendKey(30, 1);
                             }
                             this.rearLevel = level;
                         }
                     } else if (level != this.frontLevel) {
                         if (level > this.frontLevel) {
                             for (int l = 0; l < level - this.frontLevel; l++) {
                                 CanbusKeys.sendKey(7, 0);
                             }
                             CanbusKeys.sendKey(7, 1);
                         } else if (level < this.frontLevel) {
                             for (int l = 0; l < this.frontLevel - level; l++) {
                                 CanbusKeys.sendKey(8, 0);
                             }
                             CanbusKeys.sendKey(8, 1);
                         }
                         this.frontLevel = level;
                     }
                 }
                 break;
             case 49:
                 if ((data[offset + 13] & 0xFF) != 0) {
                     // When the temperature property is 1, raw r gives r*9+600 with bit 0x10000000
                     // set; otherwise it gives r*5+600. For example, r = 40 gives 960 with the
                     // flag, or 800.
                     HandlerMain.tempOut(SystemProperties.getInt("persist.fyt.temperature", 0) == 1
                             ? ((((data[offset + 13] & 0xFF) * 9) + 600) & -1) | 0x10000000
                             : ((data[offset + 13] & 0xFF) * 5) + 600);
                } else {
                     HandlerMain.tempOut(0);
                 }
                 break;
            }

    }

    @Override
    public void onInit() {
        // Restores the saved mode through setMode, which also republishes it as parameter 101.
        this.prefs.addTick();
        setMode(this.prefs.get(2, 0));
        EventMain.NE_ACC_ON.addNotify(stopRunnable, 1);
        EventMain.NE_APP_ID.addNotify(acRequestRunnable, 1);
        // Lock state 10 later clears packageNames again, after the switch.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.sourceMode = 0;
        this.settings.inputMode = 1;
        this.settings.outputMode = 1;
        this.settings.channelMode = 1;
        this.settings.volumeMode = 0;
        // Lock states 3, 10 and 13 keep the key handler, and 13 also sets extraFlag. Every other
        // state replaces JumpPage.keyHandler with one that opens the car CD screen, saving the
        // old handler for onRelease.
        switch (CanBusState.lockState) {
            case 3:
            case 10:
            case 13:
                this.settings.useDefault = 0;
                this.settings.typeFlag = 0;
                this.settings.statusFlag = 0;
                if (CanBusState.lockState == 13) {
                    this.settings.extraFlag = 1;
                    this.settings.useDefault = 0;
                }
                break;
            default:
                this.settings.typeFlag = 0;
                this.settings.statusFlag = 0;
                this.settings.useDefault = 1;
                this.settings.extraFlag = 0;
                if (CanBusState.lockState == 4) {
                    this.settings.useDefault = 0;
                }
                if (CanBusState.lockState == 2) {
                    this.settings.typeFlag = 1;
                }
                this.savedCallback = JumpPage.keyHandler;
                JumpPage.keyHandler = new IEventHandler() {

                    @Override
                    public boolean onHandle(int what, int[] ints, float[] floats, String[] strings, Object obj) {
                        CrownCanbusHandler.this.launchCarCd();
                        return true;
                    }
                };
                break;
        }
        // Runs after the switch, so it overrides the package list set above.
        if (CanBusState.lockState == 10) {
            this.settings.packageNames = null;
        }
        if (CanBusState.isEnabled() && CanBusState.lockState == 2) {
            // init must run before the poll task and applyInitialState, because sendCommand does
            // nothing for command ids not yet in pendingCommands.
            init();
            CanbusKeys.addTask(this.pollRunnable);
            applyInitialState();
            // Volume changes then drive syncTempRunnable directly, without waiting for the next
            // poll.
            EventSound.NE_VOL_SRC.addNotify(this.syncTempRunnable, 1);
        }
    }

    @Override
    public void onRelease() {
        this.prefs.removeTick();
        EventMain.NE_ACC_ON.removeNotify(stopRunnable);
        // Puts back the key handler that onInit saved before installing its car-CD handler.
        JumpPage.keyHandler = this.savedCallback;
        CanbusKeys.removeTask(this.pollRunnable);
        EventSound.NE_VOL_SRC.removeNotify(this.syncTempRunnable);
        EventMain.NE_APP_ID.removeNotify(acRequestRunnable);
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback request, int what, int mask) {
        // Only ids 0..140 are accepted; the current slot value is pushed to the new callback
        // immediately.
        if (what >= 0 && what < 141) {
            ModuleCallbackList.update(request, what, CanBusState.slotValues[what]);
        }
    }

    @Override
    public void initVolume() {
        // 36 is the highest index clamped into TEMP_TABLE.
        if (CanBusState.lockState == 2) {
             DataSound.sVolDst = 36;
         } else {
             DataSound.sVolDst = 10;
        }
    }

    @Override
    public void setTempValue(int value) {
        if (CanBusState.isEnabled() && this.settings.typeFlag == 1) {
            // Out-of-range input is clamped, e.g. 40 → index 36 → 62. This runs only when typeFlag
            // is 1, which onInit sets for lock state 2.
            targetTemp = TEMP_TABLE[ToolkitMath.clamp(value, 0, 36)];
        }
    }

    /**
     * The argument is ignored; fade and balance are read from DataSound instead. For example,
     * balance 8 maps to HEAT_TABLE[8] = 16.
     */
    @Override
    public void setRearLevel(int[] values) {
        if (CanBusState.isEnabled() && this.settings.statusFlag == 1) {
             leftHeat = HEAT_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
             rightHeat = HEAT_TABLE[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
         }
     }

    private void init() {
        // Each command coalesces its values over 100 ms before one write.
        pendingCommands.put(3, new DelayedCommand(3, 100));
        pendingCommands.put(2, new DelayedCommand(2, 100));
        pendingCommands.put(1, new DelayedCommand(1, 100));
    }

    private void applyInitialState() {
        // Seeds targetTemp from the current volume, then sends both heat levels once at start-up.
        setTempValue(DataSound.sVolSrc);
        sendLeftHeat();
        sendRightHeat();
    }

    private void launchAirControl() {
        // The countdown restarts even when the screen is already on top, but airRunnable is queued
        // only when a launch happens.
        this.airCountdown = 6;
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.wc.crown.wc_420_crown_AirControlAct")) {
            CanbusFactory.addToQueueJ(airRunnable);
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.crown.wc_420_crown_AirControlAct");
            intent.addCategory("android.intent.category.DEFAULT");
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, needed to start an activity from the
            // application context.
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }

    private void launchAmpSet() {
        // Same pattern as launchAirControl, driving ampRunnable.
        this.ampCountdown = 6;
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.wc.crown.wc_420_crown_AmpSetAct")) {
            CanbusFactory.addToQueueJ(ampRunnable);
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.crown.wc_420_crown_AmpSetAct");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }

    private void launchCarCd() {
        // No countdown here; the car CD screen stays until something else replaces it.
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.wc.crown.Wc_420_crown_CarCD")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.crown.Wc_420_crown_CarCD");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }

    private void setMode(int mode2) {
        mode = mode2;
        // The preference is written only on change, with putDelay, while parameter 101 is sent on
        // every call.
        if (this.prefs.get(2, 0) != mode) {
            this.prefs.putDelay(2, mode);
        }
        CanbusFactory.sendParam(101, mode2);
    }

    private synchronized void sendLeftHeat() {
        if (this.settings.statusFlag != 0) {
            // Command 3 carries the left level and command 2 (in sendRightHeat) the right, both
            // delayed through DelayedCommand.
            sendCommand(3, leftHeat);
        }
    }

    private synchronized void sendRightHeat() {
        if (this.settings.statusFlag != 0) {
            sendCommand(2, rightHeat);
        }
    }

    private synchronized void sendTargetTemp() {
        if (this.settings.typeFlag != 0) {
            int curTemp = currentTemp;
            int target = targetTemp;
            int adjustment = 0;
            // A zero target writes command 7 as 1 and sends no step. For example, with current 20
            // and target 25, a later call first clears command 7 if retryTemp is set, then queues
            // +1 on command 1.
            if (target == 0) {
                this.retryTemp = true;
                ToolkitDev.writeMcu(227, 2, 240, 7, 1);
                return;
            }
            if (this.retryTemp) {
                this.retryTemp = false;
                ToolkitDev.writeMcu(227, 2, 240, 7, 0);
            }
            if (curTemp < target) {
                adjustment = 1;
            } else if (curTemp > target) {
                adjustment = -1;
            }
            sendCommand(1, adjustment);
        }
    }

    private static void sendCommand(int commandId, int value) {
        // An id without a DelayedCommand, as before init or outside lock state 2, is ignored
        // silently.
        DelayedCommand runnable = pendingCommands.get(commandId);
        if (runnable != null) {
            runnable.schedule(value);
        }
    }
}
