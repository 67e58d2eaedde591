/*
 * Links a car's CAN bus adapter to the head unit in both directions. Incoming bytes are assembled
 * into frames and decoded into parameter, key, radar and temperature updates, and user commands
 * and switch changes become MCU writes. onReceive buffers bytes and passes each complete frame to
 * parseFrame, which publishes values through CanbusFactory and HandlerMain and keeps the volume,
 * balance and level reported by the adapter in static fields. pollTask compares those reported
 * values with targets taken from the sound settings and, when they differ, queues corrections
 * through DelayedSender objects that merge rapid changes into one delayed MCU write per id. onInit
 * creates those senders only when lockState is 1, so until then dispatch does nothing, and
 * onRelease removes what onInit registered.
 */
package module.canbus;

import module.sound.DataSound;

import android.os.SystemProperties;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.ObjApp;

import util.IReceiver;
import util.Print;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ConcurrentSparseArray;

import util.log.LogType;

public class CanbusController
        extends BaseModule
        implements IReceiver {
    /**
     * Last entry published for each of the five slots of param 105 from frame 0x23. Each slot is
     * null until its first accepted frame, and register replays these entries to new callbacks.
     */
    public int[][] slotsA = new int[5][];
    /**
     * Same role for the fifteen slots of param 134, filled by frame 0x27.
     */
    public int[][] slotsB = new int[0xF][];


    /**
     * Four fixed MCU writes. onInit registers this task with CanbusKeys only on the lockState 1
     * path when CAN bus is enabled, and onRelease unregisters it.
     */
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(227, 132, 2, 8, 1);
            ToolkitDev.writeMcu(227, 132, 2, 4, 7);
            ToolkitDev.writeMcu(227, 132, 2, 5, 7);
            ToolkitDev.writeMcu(227, 132, 2, 6, 7);
        }
    };
    /**
     * onInit subscribes this task to the MCU-on event only if CAN bus is enabled at that moment.
     * It sends its two writes only when DataMain.modeFlag is 1 at the time it runs.
     */
    public Runnable lateTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.modeFlag == 1) {
                ToolkitDev.writeMcu(227, 144, 2, 29, 0);
                ToolkitDev.writeMcu(227, 144, 2, 30, 0);
            }
        }
    };
    /**
     * Fired on the ARM reset-on event to resend the current DataMain aux value through sendAux.
     */
    public Runnable tempTask = new Runnable() {
        @Override
        public void run() {
            applyAux(CanbusController.this, DataMain.auxValue);
        }
    };

    /**
     * Receive buffer for onReceive. Bytes before readPos are consumed and are shifted out at the
     * end of each call, so a partial frame always ends up at index 0.
     */
    public final byte[] buffer = new byte[0x400];
    /**
     * Count of valid bytes at the start of buffer.
     */
    public int bufLength = 0;
    /**
     * Scan position inside buffer during onReceive; it is back to 0 after every compaction.
     */
    public int readPos = 0;
    /**
     * Full length of a frame whose header has arrived but whose bytes are not all in yet. A value
     * of 0 means no frame is waiting.
     */
    public int expectLength = 0x0;

    /**
     * Raw code byte from the most recent 0x20 frame.
     */
    public int mode = 0x0;
    /**
     * Rows of {incoming code, key id}, searched top to bottom by the 0x20 branch of parseFrame.
     * Several codes share a key id, so only the first matching row for a code is used.
     */
    public int[][] mappingTable = new int[][]{
            {0x1, 0x7},
            {0x2, 0x8},
            {0x3, 0x1B},
            {0x4, 0x1C},
            {0x7, 0x2},
            {0x8, 0xD},
            {0x9, 0x12},
            {0xA, 0x1A},
            {0x13, 0x3},
            {0x14, 0x4},
            {0x15, 0x6},
            {0x16, 0x10},
            {0x81, 0x7},
            {0x82, 0x8},
            {0x83, 0x1B},
            {0x84, 0x1C},
            {0x85, 0x3},
            {0x86, 0x4},
            {0x87, 0x0},
            {0x88, 0x2},
            {0xB, 0x2}};
    /**
     * Row of mappingTable matched by the last 0x20 frame whose code was found. A key-state-0 frame
     * reuses it even if its own code matched nothing.
     */
    public int matchIndex;

    /**
     * The two values placed in the fourth byte of the frames sent by onInit and cmd case 22.
     * seqIndex % 2 picks one, and seqIndex flips after each batch, so consecutive batches carry
     * different values.
     */
    public int[] seqBytes = new int[]{0x22, 0xCC};
    public int seqIndex = 0x0;
    /**
     * Read by pollTask. Above 100, one tick in every pollPeriod / 100 is skipped; at the default
     * of 100 no tick is skipped.
     */
    public int pollPeriod = 100;

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {

            // While CAN bus is disabled nothing is compared or queued.
            if (!CanBusState.isEnabled()) return;
            // Example: with pollPeriod 300 the counter reaches 3 on every third tick, and that
            // tick resets it to 0 and returns before any work.
            if (getPollPeriod(CanbusController.this) > 100) {
                incPollCount(CanbusController.this);
                if (getPollCount(CanbusController.this) == getPollPeriod(CanbusController.this) / 100) {
                    setPollCount(CanbusController.this, 0);
                    return;
                }
            }

            int accOn = DataMain.sAccOn;
            int mcuOn = DataMain.sMcuOn;
            int loopIndex = DataSound.sMuteSrc;

            // With ACC off, MCU off or mute source 1, the target is the first step, 0. Otherwise
            // the volume source is clamped to 0..36 and used as an index, so volume 5 gives 0xE.
            if (accOn == 0 || mcuOn == 0 || loopIndex == 1) {
                setTargetLevel(getLevelSteps()[0]);
            } else {
                setTargetLevel(getLevelSteps()[ToolkitMath.clamp(DataSound.sVolSrc, 0, 0x24)]);
            }
            // stepLevel moves the level one unit toward the target per call. The correction
            // repeats on later ticks until a 0x31 frame reports a currentLevel equal to the
            // target.
            if (CanbusController.this.settings.levelEnabled == 1 && getCurrentLevel() != getTargetLevel()) {
                updateLevel(CanbusController.this);
            }
            // paramW and valueB come from frame 0x31, while volume and valueD come from
            // setRearLevel. Each mismatch queues the desired value through the DelayedSender for
            // id 1 or id 2.
            if (CanbusController.this.settings.volumeEnabled == 1) {
                if (getValueA() != getVolume()) {
                    updateVolume(CanbusController.this);
                }

                if (getValueB() != getValueD()) {
                    updateValueD(CanbusController.this);
                }
            }
        }
    };
    /**
     * Only arrays longer than two bytes are written; null and shorter arrays are dropped without
     * notice.
     */
    public static void sendRaw(byte[] bytes) {
        if (bytes != null && bytes.length > 2) {
            ToolkitDev.writeCanbusDirect(bytes);
        }
    }
    /**
     * This method and the static helpers below let the anonymous tasks reach fields and methods;
     * each one only forwards to the named field or method.
     */
    public static void applyAux(CanbusController controller, int value) {
        controller.sendAux(value);
    }
    public static int getPollPeriod(CanbusController controller) {
        return controller.pollPeriod;
    }
    public static int getValueB() {
        return valueB;
    }
    public static int getValueD() {
        return valueD;
    }
    public static void updateValueD(CanbusController controller) {
        controller.sendValueD();
    }

    public static int getPollCount(CanbusController controller) {
        return controller.pollCount;
    }
    public static int setPollCount(CanbusController controller, int value) {
        return controller.pollCount = value;
    }
    public static int incPollCount(CanbusController controller) {
        // Post-increment, so it returns the value before the increment; pollTask ignores the
        // return.
        return controller.pollCount++;
    }
    public static int getTargetLevel() {
        return targetLevel;
    }

    public static int setTargetLevel(int value) {
        return targetLevel = value;
    }

    public static int[] getLevelSteps() {
        return LEVEL_STEPS;
    }

    public static int getCurrentLevel() {
        return currentLevel;
    }

    public static void updateLevel(CanbusController controller) {
        controller.stepLevel();
    }
    public static int getValueA() {
        return paramW;
    }

    public static int getVolume() {
        return volume;
    }

    public static void updateVolume(CanbusController controller) {
        controller.sendVolume();
    }

    /**
     * Looks up the sender registered for the id. Ids without a sender, which is every id before
     * init runs, are ignored.
     */
    public static void dispatch(int targetId, int value) {
        DelayedSender sender = handlers.get(targetId);
        if (sender != null) {
            sender.setAndSchedule(value);
        }
    }
    /**
     * Tick counter for pollTask's skip scheme.
     */
    public int pollCount = 0;
    /**
     * Bit 2 of byte 2 of frame 0x32, stored as 0 or 1; read by cmd case 1005.
     */
    public static int flagA;
    /**
     * Bit 3 of the same byte. It is also published as param 1013 and drives setArmBackCar.
     */
    public static int flagB;
    /**
     * Level reported by the adapter in frame 0x31, clamped to 0..63. Like the other statics here
     * it is shared by every instance.
     */
    public static int currentLevel;
    /**
     * Desired level, set from LEVEL_STEPS by pollTask or setTempValue.
     */
    public static int targetLevel;
    /**
     * High nibble of byte 2 of frame 0x31, clamped to 0..14; pollTask compares it with volume.
     */
    public static int paramW;
    /**
     * Low nibble of that byte, clamped to 0..14; pollTask compares it with valueD.
     */
    public static int valueB;
    /**
     * Desired value sent through dispatch id 1; setRearLevel sets it from LEVEL_TABLE.
     */
    public static int volume;
    /**
     * Desired value sent through dispatch id 2, also set by setRearLevel.
     */
    public static int valueD;
    /**
     * 37 entries, indexed 0..36 by a clamped volume source. Values rise in steps of 3 up to 12,
     * then 2 up to 50, then 1 up to 0x3F, so the top value 63 matches the clamp applied to
     * currentLevel.
     */
    public static final int[] LEVEL_STEPS = new int[]{
            0x0,
            0x3, 0x6, 0x9,
            0xC,
            0xE,
            0x10,
            0x12,
            0x14,
            0x16,
            0x18,
            0x1A,
            0x1C,
            0x1E,
            0x20,
            0x22,
            0x24,
            0x26,
            0x28,
            0x2A,
            0x2C,
            0x2E,
            0x30,
            0x32,
            0x33,
            0x34,
            0x35,
            0x36,
            0x37,
            0x38,
            0x39,
            0x3A,
            0x3B,
            0x3C,
            0x3D,
            0x3E,
            0x3F};
    /**
     * 17 entries, indexed 0..16 by the clamped fade or balance source. Entries 0 and 1 are both 0
     * and the last two are both 0xE, so results run 0..14, the same range as paramW and valueB.
     */
    public static final int[] LEVEL_TABLE = new int[]{
            0x0,
            0x0,
            0x1,
            0x2,
            0x3,
            0x4,
            0x5,
            0x6,
            0x7,
            0x8,
            0x9,
            0xA,
            0xB,
            0xC,
            0xD,
            0xE,
            0xE};
    /**
     * Keyed by dispatch id. init fills ids 1, 2 and 7; being static, the map is shared by all
     * instances.
     */
    public static final ConcurrentSparseArray<DelayedSender> handlers = new ConcurrentSparseArray<>();


    @Override
    public void onSwitchCommand(int[] arg) {
        // arg[0] is one of the switchIds set in onInit and arg[1] is the new state. A null or
        // one-element array is ignored.
        if (arg != null && arg.length >= 2) {
            switch (arg[0]) {
                // Action 20 is sent when the switch turns on while slot 21 reads 0. Action 1 is
                // sent when it turns off while slot 21 is above 0. If the slot already agrees,
                // nothing is sent.
                case 33:
                    if (arg[1] != 0) {
                        if (CanBusState.slotValues[21] == 0) {
                            triggerAction(20);
                        }
                    } else if (CanBusState.slotValues[21] > 0) {
                        triggerAction(1);
                    }
                    break;
                // Cases 34 to 37 send the same action for on and off, and only when their slot
                // shows the opposite state. Example: case 34 with arg[1] 1 and slot 11 at 0 sends
                // 0x10; with slot 11 at 1 it sends nothing.
                case 34:
                    if (arg[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            triggerAction(0x10);
                        }
                    } else if (CanBusState.slotValues[11] == 1) {
                        triggerAction(0x10);
                    }
                    break;

                case 35:
                    if (arg[1] != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            triggerAction(0x02);
                        }
                    } else if (CanBusState.slotValues[13] == 1) {
                        triggerAction(0x02);
                    }
                    break;

                case 36:
                    if (arg[1] != 0) {
                        if (CanBusState.slotValues[15] == 0) {
                            triggerAction(0x03);
                        }
                    } else if (CanBusState.slotValues[15] == 1) {
                        triggerAction(0x03);
                    }
                    break;
                case 37:
                    if (arg[1] != 0) {
                        if (CanBusState.slotValues[38] == 0) {
                            triggerAction(0x04);
                        }
                    } else if (CanBusState.slotValues[38] == 1) {
                        triggerAction(0x04);
                    }
                    break;
                // Here the test is reversed: 0x23 is sent only when arg[1] equals slot 12, both 0
                // or both 1. Any other arg[1] sends nothing.
                case 38:
                    if (arg[1] == 0) {
                        if (CanBusState.slotValues[12] == 0) {
                            triggerAction(0x23);
                        }
                    } else if (arg[1] == 1) {
                        if (CanBusState.slotValues[12] == 1) {
                            triggerAction(0x23);
                        }

                    }
                    break;
                // Cases 39, 41 and 42 ignore slot state and pick one of two actions from arg[1].
                // Case 39 tests for -1, not 0.
                case 39:
                    if (arg[1] == -1) {
                        triggerAction(20);
                    } else {
                        triggerAction(21);
                    }
                    break;

                case 41:
                    if (arg[1] != 0) {
                        triggerAction(9);
                    } else {
                        triggerAction(10);
                    }
                    break;

                case 42:
                    if (arg[1] != 0) {
                        triggerAction(11);
                    } else {
                        triggerAction(12);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * The argument is not read. Fade and balance sources are clamped to 0..16 and mapped through
     * LEVEL_TABLE, so fade 5 gives 4. pollTask later sends these values wherever they differ from
     * what the adapter reported.
     */
    @Override
    public void setRearLevel(int[] arg) {
        if (CanBusState.isEnabled() && settings.volumeEnabled == 1) {
            volume = LEVEL_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 0x10)];
            valueD = LEVEL_TABLE[ToolkitMath.clamp(DataSound.sBalSrc, 0, 0x10)];
        }
    }

    @Override
    public void onInit() {
        if (CanBusState.isEnabled()) {
            EventMain.NE_MCU_ON.addNotify(this.lateTask, 0x1);

        }
        // Both lockState branches below assign these four settings again with the same values, so
        // they hold whichever branch runs.
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.tool = 1;
        settings.mcu = 1;
        settings.statusEnabled = 1;
        settings.switchEnabled = 1;

        // Nine ids, exactly the cases handled in onSwitchCommand; 0x28 is absent.
        settings.switchIds = new int[]{0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2A};
        // Registered on both lockState paths, unlike the tasks registered further down.
        EventMain.NE_ARM_RESAT_ON.addNotify(this.tempTask, 1);

        if (CanBusState.lockState != 1) {
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            settings.tool = 1;
            settings.mcu = 1;
            settings.statusEnabled = 1;


            // The frame goes out three times through writeMcu with 0xE3 in front and three times
            // raw through sendRaw without it. All six copies carry the same seqBytes value,
            // because seqIndex flips only after the batch.
            ToolkitDev.writeMcu(0xE3, 0x33, 0x5, 0x0, this.seqBytes[this.seqIndex % 2], 0x25, 0x0C, 0xAA);
            ToolkitDev.writeMcu(0xE3, 0x33, 0x5, 0x0, this.seqBytes[this.seqIndex % 2], 0x25, 0x0C, 0xAA);
            ToolkitDev.writeMcu(0xE3, 0x33, 0x5, 0x0, this.seqBytes[this.seqIndex % 2], 0x25, 0x0C, 0xAA);
            sendRaw(new byte[]{0x33, 0x05, 0x00, (byte) this.seqBytes[this.seqIndex % 2], 0x25, 0x0C, (byte) 0xAA});
            sendRaw(new byte[]{0x33, 0x05, 0x00, (byte) this.seqBytes[this.seqIndex % 2], 0x25, 0x0C, (byte) 0xAA});
            sendRaw(new byte[]{0x33, 0x05, 0x00, (byte) this.seqBytes[this.seqIndex % 2], 0x25, 0x0C, (byte) 0xAA});
            // Flipping here makes the next batch, whether from here or from cmd case 22, use the
            // other seqBytes value.
            this.seqIndex = (this.seqIndex + 1) % 2;
        } else {
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            settings.tool = 1;
            settings.mcu = 1;
            settings.statusEnabled = 1;


            // Same six-copy batch, with 0x0D in place of 0x0C as the sixth byte.
            ToolkitDev.writeMcu(0xE3, 0x33, 0x5, 0x0, this.seqBytes[this.seqIndex % 2], 0x25, 0x0D, 0xAA);
            ToolkitDev.writeMcu(0xE3, 0x33, 0x5, 0x0, this.seqBytes[this.seqIndex % 2], 0x25, 0x0D, 0xAA);
            ToolkitDev.writeMcu(0xE3, 0x33, 0x5, 0x0, this.seqBytes[this.seqIndex % 2], 0x25, 0x0D, 0xAA);
            sendRaw(new byte[]{0x33, 0x05, 0x00, (byte) this.seqBytes[this.seqIndex % 2], 0x25, 0x0D, (byte) 0xAA});
            sendRaw(new byte[]{0x33, 0x05, 0x00, (byte) this.seqBytes[this.seqIndex % 2], 0x25, 0x0D, (byte) 0xAA});
            sendRaw(new byte[]{0x33, 0x05, 0x00, (byte) this.seqBytes[this.seqIndex % 2], 0x25, 0x0D, (byte) 0xAA});
            this.seqIndex = (this.seqIndex + 1) % 2;
            // Only on this path are the DelayedSenders created and pollTask and initTask
            // registered. On the other path dispatch finds no sender.
            if (CanBusState.isEnabled()) {
                init();
                CanbusKeys.registerListener(this.pollTask);
                // Seeds targetLevel, volume and valueD from the current sound state, so the first
                // poll already has targets to compare.
                refresh();
                CanbusKeys.registerRunnable(this.initTask);
            }
        }
    }

    /**
     * arg selects the command. Most cases read list[0], clamp or coerce it in place, which changes
     * the caller's array, and forward it through sendCommand under a different mode number. A null
     * or empty list makes those cases do nothing; cases 8 to 10 need no list, and case 22 reads
     * list[0] without checking.
     */
    @Override
    public void cmd(int arg, int[] list, float[] flist, String[] slist) {
        int round;

        switch (arg) {
            case 0:
                // Range cases clamp instead of rejecting: here 7 becomes 4 and -2 becomes 0.
                if (list != null && list.length > 0) {
                    if (list[0] < 0) {
                        list[0] = 0;
                    } else if (list[0] > 4) {
                        list[0] = 4;
                    }
                    this.sendCommand(6, list[0]);
                }
                return;

            case 1:
                if (list != null && list.length > 0) {
                    // In the on/off cases any value other than 0 or 1 becomes 1, so 5 is sent as
                    // 1.
                    if (list[0] != 0 && list[0] != 1) {
                        list[0] = 1;
                    }
                    this.sendCommand(0, list[0]);
                }
                return;

            case 2:
                if (list != null && list.length > 0) {
                    if (list[0] != 0 && list[0] != 1) {
                        list[0] = 1;
                    }
                    this.sendCommand(1, list[0]);
                }
                return;

            case 3:
                if (list != null && list.length > 0) {
                    if (list[0] != 0 && list[0] != 1) {
                        list[0] = 1;
                    }
                    this.sendCommand(2, list[0]);
                }
                return;

            case 4:
                if (list != null && list.length > 0) {
                    if (list[0] != 0 && list[0] != 1) {
                        list[0] = 1;
                    }
                    this.sendCommand(3, list[0]);
                }
                return;

            case 5:
                if (list != null && list.length > 0) {
                    if (list[0] != 0 && list[0] != 1) {
                        list[0] = 1;
                    }
                    this.sendCommand(4, list[0]);
                }
                return;

            case 6:
                if (list != null && list.length > 0) {
                    if (list[0] < 0) {
                        list[0] = 0;
                    } else if (list[0] > 6) {
                        list[0] = 6;
                    }
                    this.sendCommand(5, list[0]);
                }
                return;

            case 7:
                if (list != null && list.length > 0) {
                    if (list[0] < 0) {
                        list[0] = 0;
                    } else if (list[0] > 3) {
                        list[0] = 3;
                    }
                    this.sendCommand(7, list[0]);
                }
                return;

            case 8:
                this.sendCommand(8, 0);
                return;

            case 9:
                this.sendCommand(9, 0);
                return;

            case 10:
                this.sendCommand(10, 0);
                return;

            case 11:
                if (list != null && list.length > 0) {
                    // round keeps the value read, and list[0] is overwritten only when it falls
                    // outside 0..3.
                    round = list[0];
                    if (round < 0) {
                        list[0] = 0;
                    } else if (round > 0x3) {
                        list[0] = 0x3;
                    }
                    this.sendCommand(12, list[0]);
                }
                return;

            case 12:
                if (list != null && list.length > 0) {
                    if (list[0] != 0 && list[0] != 1) {
                        list[0] = 1;
                    }
                    this.sendCommand(13, list[0]);
                }
                return;

            case 13:
                if (list != null && list.length > 0) {
                    if (list[0] != 0 && list[0] != 1) {
                        list[0] = 1;
                    }
                    this.sendCommand(14, list[0]);
                }
                return;

            case 14:
                if (list == null || list.length <= 0) return;
                round = list[0];
                // Unlike the on/off cases, a value other than 0 or 1 is dropped here, not coerced.
                if (round == 0) {
                    sendCommand(15, 0);
                } else if (round == 1) {
                    sendCommand(15, 1);
                }
                return;

            case 15:
                if (list != null && list.length > 0) {
                    if (list[0] != 0x0 && list[0] != 1) {
                        list[0] = 1;
                    }
                    this.sendCommand(16, list[0]);
                }
                return;

            case 16:
                if (list != null && list.length > 0) {
                    if (list[0] != 0 && list[0] != 0x1) {
                        list[0] = 1;
                    }
                    this.sendCommand(17, list[0]);
                }
                return;

            case 17:
                if (list != null && list.length > 0) {
                    if (list[0] != 0x0 && list[0] != 1) {
                        list[0] = 1;
                    }
                    this.sendCommand(18, list[0]);
                }
                return;

            case 18:
                if (list != null && list.length > 0) {
                    if (list[0] != 0x0 && list[0] != 1) {
                        list[0] = 1;
                    }
                    this.sendCommand(19, list[0]);
                }
                return;
            case 19:
                if (list != null && list.length > 0) {
                    // Cases 19 and 21 forward list[0] without a range check; only its low eight
                    // bits survive the cast in sendCommand.
                    this.sendCommand(35, list[0]);
                }
                return;

            case 20:
                if (list == null || list.length <= 0) return;

                // 65 produces three writes ending in 1, 2 and 3, in that order. 31 produces one
                // write, and any other value produces none.
                if (list[0] == 65) {
                    ToolkitDev.writeMcu(227, -112, 2, 65, 1);
                    ToolkitDev.writeMcu(227, -112, 2, 65, 2);
                    ToolkitDev.writeMcu(227, -112, 2, 65, 3);
                    return;
                }

                if (list[0] == 31) {
                    ToolkitDev.writeMcu(227, -112, 2, 31, 0);
                    return;
                }

                return;

            case 21:
                if (list != null && list.length > 0) {
                    sendCommand(34, list[0]);
                }
                return;

            case 22:
                // list needs at least one element; triggerAction always passes exactly one.
                // list[0] becomes the third byte of the frame. The sixth byte is 0x0D for id 65928
                // and 0x0C for 392; any other id sends nothing but still flips seqIndex.
                int carId = DataCanbus.sCanbusId;
                if (carId == 65928) {
                    ToolkitDev.writeMcu(0xE3, 0x33, 0x5, list[0], this.seqBytes[this.seqIndex % 2], 0x25, 0x0D, 0xAA);
                    ToolkitDev.writeMcu(0xE3, 0x33, 0x5, list[0], this.seqBytes[this.seqIndex % 2], 0x25, 0x0D, 0xAA);
                    ToolkitDev.writeMcu(0xE3, 0x33, 0x5, list[0], this.seqBytes[this.seqIndex % 2], 0x25, 0x0D, 0xAA);
                    sendRaw(new byte[]{0x33, 0x05, (byte) list[0], (byte) this.seqBytes[this.seqIndex % 2], 0x25, 0x0D, (byte) 0xAA});
                    sendRaw(new byte[]{0x33, 0x05, (byte) list[0], (byte) this.seqBytes[this.seqIndex % 2], 0x25, 0x0D, (byte) 0xAA});
                    sendRaw(new byte[]{0x33, 0x05, (byte) list[0], (byte) this.seqBytes[this.seqIndex % 2], 0x25, 0x0D, (byte) 0xAA});
                } else if (carId == 392) {
                    ToolkitDev.writeMcu(0xE3, 0x33, 0x5, list[0], this.seqBytes[this.seqIndex % 2], 0x25, 0x0C, 0xAA);
                    ToolkitDev.writeMcu(0xE3, 0x33, 0x5, list[0], this.seqBytes[this.seqIndex % 2], 0x25, 0x0C, 0xAA);
                    ToolkitDev.writeMcu(0xE3, 0x33, 0x5, list[0], this.seqBytes[this.seqIndex % 2], 0x25, 0x0C, 0xAA);
                    sendRaw(new byte[]{0x33, 0x05, (byte) list[0], (byte) this.seqBytes[this.seqIndex % 2], 0x25, 0x0C, (byte) 0xAA});
                    sendRaw(new byte[]{0x33, 0x05, (byte) list[0], (byte) this.seqBytes[this.seqIndex % 2], 0x25, 0x0C, (byte) 0xAA});
                    sendRaw(new byte[]{0x33, 0x05, (byte) list[0], (byte) this.seqBytes[this.seqIndex % 2], 0x25, 0x0C, (byte) 0xAA});
                }
                this.seqIndex = (this.seqIndex + 1) % 2;
                return;

            case 1005:

                // Acts only when list[1] is nonzero, and list[0] picks the option. For lockState 6
                // or 7, flagB chooses between two mappings, so list[0] 2 with flagB 0 sends mode
                // 33 value 7. Otherwise flagA gates four mappings, and flagB separately lets
                // list[0] 4 send mode 32 value 0.
                int stateA = CanBusState.lockState;

                if (list != null && list.length > 1 && list[1] != 0) {
                    if (stateA == 6 || stateA == 7) {
                        if (flagB != 0) {
                            if (list[0] == 0) {
                                sendCommand(33, 2);
                            } else if (list[0] == 2) {
                                sendCommand(33, 1);
                            }
                        } else if (list[0] == 0) {
                            sendCommand(33, 4);
                        } else if (list[0] == 2) {
                            sendCommand(33, 7);
                        } else if (list[0] == 3) {
                            sendCommand(33, 3);
                        }
                    } else {
                        if (flagA != 0) {
                            if (list[0] == 0) {
                                sendCommand(33, 1);
                            } else if (list[0] == 1) {
                                sendCommand(33, 2);
                            } else if (list[0] == 3) {
                                sendCommand(33, 3);
                            } else if (list[0] == 2) {
                                sendCommand(33, 6);
                            }
                        }
                        if (flagB != 0) {
                            if (list[0] == 4) {
                                sendCommand(32, 0);
                            }
                        }
                    }
                }
                return;

            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        byte code;

        // Rejects null, a negative offset, frames shorter than two bytes and ranges past the array
        // end. After this, each branch reads fixed positions relative to offset, so the frame must
        // be long enough for that branch; only 0x55 checks its own minimum.
        if (frame == null || offset < 0 || length < 2 || offset + length > frame.length) {
            return;
        }

        code = frame[offset];
        switch (code) {
            case 0x1A:
                // Shifting a byte sign-extends it, but the mask keeps only bit 6, so the sign does
                // not matter.
                CanbusFactory.sendParam(133, frame[offset + 3] >> 6 & 0x01);
                return;

            case 0x1D:
                if (!CanBusState.isEnabled()) return;

                // Each sensor byte goes through mapAuxValue: 1 to 4 become 0, 3, 6 and 9, and any
                // other value becomes 15.
                HandlerMain.radarFl(mapAuxValue(frame[offset + 2] & 0xFF));
                HandlerMain.radarFml(mapAuxValue(frame[offset + 3] & 0xFF));
                HandlerMain.radarFmr(mapAuxValue(frame[offset + 4] & 0xFF));
                HandlerMain.radarFr(mapAuxValue(frame[offset + 5] & 0xFF));
                return;

            case 0x1E:
                if (!CanBusState.isEnabled()) return;

                HandlerMain.radarRl(mapAuxValue(frame[offset + 2] & 0xFF));
                HandlerMain.radarRml(mapAuxValue(frame[offset + 3] & 0xFF));
                HandlerMain.radarRmr(mapAuxValue(frame[offset + 4] & 0xFF));
                HandlerMain.radarRr(mapAuxValue(frame[offset + 5] & 0xFF));
                return;

            case 0x1F:
                code = frame[offset + 2];
                // Bit 7 comes out as 1 even for a negative byte, because sign extension fills the
                // shifted bits with ones before the mask.
                CanbusFactory.sendParam(97, code >> 0 & 0xF);
                CanbusFactory.sendParam(98, code >> 7 & 1);
                CanbusFactory.sendParam(99, frame[offset + 3] & 0xFF);
                return;

            case 0x20: {
                if (!CanBusState.isEnabled()) return;

                // The search stops at the first row whose code equals mode. If no row matches,
                // targetIdx ends at mappingTable.length and matchIndex keeps its earlier row.
                this.mode = frame[offset + 0x2] & 0xFF;
                int targetIdx = 0x0;
                for (; targetIdx < this.mappingTable.length; ++targetIdx) {
                    if (this.mode == this.mappingTable[targetIdx][0]) {
                        if (this.mode != 0) {
                            this.matchIndex = targetIdx;
                        }
                        break;
                    }
                }

                int keyState = frame[offset + 0x3] & 0xFF;
                // A nonzero key state sends state 0 for the key of the row just found, for example
                // code 0x13 matches row 8, giving key 3. A zero key state sends state 1 for the
                // key at matchIndex.
                if (keyState != 0) {
                    if (targetIdx < this.mappingTable.length) {
                        CanbusKeys.setKeyState(this.mappingTable[targetIdx][0x1], 0x0);
                    }
                    return;
                }

                if (targetIdx > this.mappingTable.length) {
                    return;
                }

                CanbusKeys.setKeyState(this.mappingTable[this.matchIndex][0x1], 0x1);
                return;
            }

            case 0x21: {
                // Byte 8 becomes the top byte and is ORed into params 100 and 102. Example: bytes
                // 2 and 3 of 0x01 0x2C with byte 8 of 1 give 0x0100012C. Param 101 carries no
                // unit.
                int unit = (frame[offset + 8] & 0xFF) << 24;
                CanbusFactory.sendParam(100, (frame[offset + 2] & 0xFF) << 8 | frame[offset + 3] & 0xFF | unit);
                CanbusFactory.sendParam(101, (frame[offset + 4] & 0xFF) << 8 | frame[offset + 5] & 0xFF);
                CanbusFactory.sendParams(102, new int[]{frame[offset + 7] & 0xFF | (frame[offset + 6] & 0xFF) << 8 | unit});
                return;
            }

            case 0x22: {
                int unit = (frame[offset + 2] & 0xFF) << 24;
                // Bytes 3 and 4 are read big-endian, and the sentinel becomes 0 before the unit
                // byte is ORed in.
                int value = frame[offset + 4] & 0xFF | (frame[offset + 3] & 0xFF) << 8;
                // 0xFFFF means no value
                CanbusFactory.sendParam(103, (value == 65535 ? 0 : value) | unit);
                return;
            }

            case 0x23: {
                int unit = (frame[offset + 2] & 0xFF) << 24;
                int value = (frame[offset + 3] & 0xFF) << 8 | frame[offset + 4] & 0xFF;
                CanbusFactory.sendParam(104, (value == 65535 ? 0 : value) | unit);
                // Five big-endian pairs follow from byte 5, entry k using bytes 5+2k and 6+2k, so
                // k 2 reads bytes 9 and 10. An entry is stored only when sendParamsIfChanged
                // returns true, so slotsA holds the last entry it accepted.
                for (int k = 0; k < 5; k++) {
                    int pos = offset + k * 2;
                    int[] entry = new int[]{k, frame[pos + 6] & 0xFF | (frame[pos + 5] & 0xFF) << 8 | unit};
                    if (CanbusFactory.sendParamsIfChanged(105, entry, this.slotsA[k])) {
                        this.slotsA[k] = entry;
                    }
                }
                return;
            }

            case 0x24: {
                // Bits 6 and 7 of byte 2 feed params 1 and 2, swapped when reverseFlag is nonzero.
                // Bits 4, 5 and 3 feed params 3, 4 and 5, and bit 7 of byte 3 feeds param 0.
                byte doors = frame[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(0x1, doors >> 6 & 1);
                    CanbusFactory.sendParam(0x2, doors >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(0x1, doors >> 7 & 1);
                    CanbusFactory.sendParam(0x2, doors >> 6 & 1);
                }
                CanbusFactory.sendParam(0x3, doors >> 4 & 1);
                CanbusFactory.sendParam(0x4, doors >> 5 & 1);
                CanbusFactory.sendParam(0x5, doors >> 3 & 1);
                CanbusFactory.sendParam(0x0, frame[offset + 3] >> 7 & 1);
                return;
            }

            case 0x25: {
                // Bits 7, 6, 5 and 2 go out as 0/1 flags for params 106 to 109. The low two bits
                // become the top byte of params 110 to 114.
                byte flags = frame[offset + 2];
                CanbusFactory.sendParam(106, (flags & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(107, (flags & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(108, (flags & 0x20) == 0 ? 0 : 1);
                CanbusFactory.sendParam(109, (flags & 4) == 0 ? 0 : 1);
                int unit = (flags & 3) << 24;
                // 0xFF means no value
                int value = frame[offset + 3] & 0xFF;
                // Example: unit bits 01 with byte 3 of 0x16 give 0x01000016, while 0xFF gives
                // 0x01FFFFFF.
                CanbusFactory.sendParam(110, (value == 255 ? 16777215 : value) | unit);
                value = frame[offset + 4] & 0xFF;
                CanbusFactory.sendParam(111, (value == 255 ? 16777215 : value) | unit);
                value = frame[offset + 5] & 0xFF;
                CanbusFactory.sendParam(112, (value == 255 ? 16777215 : value) | unit);
                value = frame[offset + 6] & 0xFF;
                CanbusFactory.sendParam(113, (value == 255 ? 16777215 : value) | unit);
                value = frame[offset + 7] & 0xFF;
                CanbusFactory.sendParam(114, unit | (value != 255 ? value : 16777215));
                return;
            }

            case 0x26: {
                // Byte 2 holds a flag in bit 7 and fields in bits 4 to 6, 2 to 3 and 0 to 1. Bytes
                // 3 and 4 hold single-bit flags above a three-bit field, and byte 5 adds two flags
                // and a two-bit field in bits 2 to 3.
                byte byte2 = frame[offset + 2];
                CanbusFactory.sendParam(115, (byte2 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(116, (byte2 & 0x70) >> 4);
                CanbusFactory.sendParam(117, (byte2 & 0xC) >> 2);
                CanbusFactory.sendParam(118, byte2 & 3);
                byte byte3 = frame[offset + 3];
                CanbusFactory.sendParam(119, (byte3 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(120, (byte3 & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(121, (byte3 & 0x20) == 0 ? 0 : 1);
                CanbusFactory.sendParam(122, (byte3 & 0x10) == 0 ? 0 : 1);
                CanbusFactory.sendParam(123, byte3 & 7);
                byte byte4 = frame[offset + 4];
                CanbusFactory.sendParam(124, (byte4 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(125, (byte4 & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(126, (byte4 & 0x20) == 0 ? 0 : 1);
                CanbusFactory.sendParam(127, (byte4 & 0x10) == 0 ? 0 : 1);
                CanbusFactory.sendParam(128, (byte4 & 8) == 0 ? 0 : 1);
                CanbusFactory.sendParam(129, byte4 & 7);
                byte byte5 = frame[offset + 5];
                CanbusFactory.sendParam(130, (byte5 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(131, (byte5 & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(132, byte5 >> 2 & 3);
                return;
            }

            case 0x27: {
                // Byte 2 is the unit for all fifteen entries. Entry k is the big-endian pair at
                // bytes 3+2k and 4+2k, up to bytes 31 and 32.
                int unit = (frame[offset + 2] & 0xFF) << 24;
                for (int k = 0; k < 15; k++) {
                    int pos = offset + k * 2;
                    int[] entry = new int[]{k, frame[pos + 4] & 0xFF | (frame[pos + 3] & 0xFF) << 8 | unit};
                    if (CanbusFactory.sendParamsIfChanged(134, entry, this.slotsB[k])) {
                        this.slotsB[k] = entry;
                    }
                }
                return;
            }

            case 0x29:
                // Bytes 2 and 3 are passed as signed bytes, without masking.
                CanbusFactory.sendKey(frame[offset + 2], frame[offset + 3], false, 320);
                return;

            case 0x30:
            case 0x61:
                // Decodes every byte after the two-byte header with the platform default charset,
                // so a two-byte frame gives an empty name.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                return;

            case 0x31:
                if (!CanBusState.isEnabled()) return;

                // These are the reported values pollTask checks against its targets. The clamps
                // keep them in the ranges LEVEL_TABLE and LEVEL_STEPS produce.
                paramW = ToolkitMath.clamp(frame[offset + 2] >> 4 & 0xF, 0, 14);
                valueB = ToolkitMath.clamp(frame[offset + 2] & 0xF, 0, 14);
                currentLevel = ToolkitMath.clamp(frame[offset + 5] & 0xFF, 0, 63);
                return;

            case 0x32:
                int mask = 0x4;
                int bitVal = frame[offset + 2] & mask;
                flagA = bitVal == 0 ? 0x0 : 0x1;

                mask = 0x8;
                bitVal = frame[offset + 2] & mask;
                flagB = bitVal == 0 ? 0x0 : 0x1;

                // Param 1013 is published before the enabled check, so it goes out even when CAN
                // bus is disabled. Only the reverse state waits for the check.
                CanbusFactory.sendParam(1013, flagB);
                if (!CanBusState.isEnabled()) return;

                if (flagB != 0) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0x0);
                }
                return;

            case 0x41:
                // Byte 2 picks the subtype; subtypes other than 1, 2 and 3 are ignored.
                code = frame[offset + 0x2];

                switch (code) {
                    case 0x01:
                        // Bits 0 to 5 of byte 3 feed the same door params as frame 0x24, with
                        // params 1 and 2 swapped under reverseFlag.
                        byte val7 = frame[offset + 0x3];
                        CanbusFactory.sendParam(0x0, val7 >> 5 & 1);
                        CanbusFactory.sendParam(0x5, val7 >> 4 & 1);
                        CanbusFactory.sendParam(0x4, val7 >> 3 & 1);
                        CanbusFactory.sendParam(0x3, val7 >> 2 & 1);
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(0x1, val7 >> 0 & 1);
                            CanbusFactory.sendParam(0x2, val7 >> 1 & 1);
                        } else {
                            CanbusFactory.sendParam(0x2, val7 >> 0 & 1);
                            CanbusFactory.sendParam(0x1, val7 >> 1 & 1);
                        }

                        byte val8 = frame[offset + 0x6];
                        byte val9 = frame[offset + 0x7];
                        CanbusFactory.sendParam(0x87, val8 >> 7 & 1);
                        CanbusFactory.sendParam(0x88, val8 >> 6 & 1);
                        CanbusFactory.sendParam(0x89, val8 >> 5 & 1);
                        CanbusFactory.sendParam(0x8A, val9 >> 7 & 1);
                        CanbusFactory.sendParam(0x8B, val9 >> 6 & 1);
                        CanbusFactory.sendParam(0x8C, val9 >> 5 & 1);
                        CanbusFactory.sendParam(0x8D, val9 >> 4 & 1);
                        CanbusFactory.sendParam(0x8E, val9 >> 3 & 1);
                        CanbusFactory.sendParam(0x8F, val9 >> 2 & 1);
                        CanbusFactory.sendParam(0x90, val9 >> 1 & 1);

                        byte val10 = frame[offset + 0x8];
                        byte val11 = frame[offset + 0x9];
                        // Two-bit fields come from bits 2 to 3 of byte 8 and bits 5 to 6 of byte
                        // 9.
                        CanbusFactory.sendParam(0x91, val10 >> 2 & 3);
                        CanbusFactory.sendParam(0x92, val10 >> 1 & 1);
                        CanbusFactory.sendParam(0x93, val10 & 1);
                        CanbusFactory.sendParam(0x94, val11 >> 5 & 3);
                        break;
                    case 0x02:
                        // 24-bit and 16-bit big-endian values are read from bytes 3 to 17; the
                        // final pair goes to param 0x61.
                        CanbusFactory.sendParam(0x95, (frame[offset + 3] & 0xff) << 16 | (frame[offset + 4] & 0xff) << 8 | (frame[offset + 5] & 0xff) << 0);
                        CanbusFactory.sendParam(0x96, (frame[offset + 6] & 0xff) << 8 | (frame[offset + 7] & 0xff) << 0);
                        CanbusFactory.sendParam(0x97, (frame[offset + 8] & 0xff) << 16 | (frame[offset + 9] & 0xff) << 8 | (frame[offset + 10] & 0xff) << 0);
                        CanbusFactory.sendParam(0x98, (frame[offset + 11] & 0xff) << 16 | (frame[offset + 12] & 0xff) << 8 | (frame[offset + 13] & 0xff) << 0);
                        CanbusFactory.sendParam(0x99, (frame[offset + 14] & 0xff) << 8 | (frame[offset + 15] & 0xff) << 0);
                        CanbusFactory.sendParam(0x61, (frame[offset + 17] & 0xff) << 0 | (frame[offset + 16] & 0xff) << 8);
                        break;
                    case 0x03: {
                        // Bytes 3 and 4 are read big-endian and sent as both 0x9A and 0x408. Byte
                        // 9 is sent raw as 0x9B before the conversion below.
                        int value = (frame[offset + 3] & 0xff) << 8 | (frame[offset + 4] & 0xff) << 0;
                        CanbusFactory.sendParam(0x9A, value);
                        CanbusFactory.sendParam(0x408, value);
                        CanbusFactory.sendParam(0x9B, frame[offset + 9] & 0xff);
                        // signed byte: 0..80 above zero, 216..255 below zero; scaled by 10 around 1000
                        int temperature = frame[offset + 9] & 0xff;
                        // Examples: 25 gives 1250, 250 gives 1000 - 6 * 10 = 940, and 216 gives
                        // 600. Values 81 to 215 reach tempOut unchanged.
                        if ((temperature & 0x80) == 0) {
                            if (temperature <= 80) {
                                temperature = temperature * 10 + 1000;
                            }
                        } else if (temperature >= 216) {
                            temperature = 1000 - (255 - temperature + 1) * 10;
                        }
                        HandlerMain.tempOut(temperature);
                        break;
                    }
                    default:
                        break;
                }
                return;

            case 0x55: {
                // Eight bytes cover the header, the length byte and payload bytes 2 to 7.
                if (length < 8) {
                    return;
                }
                byte byte2 = frame[offset + 2];
                byte byte3 = frame[offset + 3];
                byte byte4 = frame[offset + 4];
                byte byte5 = frame[offset + 5];
                byte byte6 = frame[offset + 6];
                byte byte7 = frame[offset + 7];
                // When this boolean system property is true, bytes 2 and 3 swap, so params 0x1B
                // and 0x1C trade sources.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte2 = frame[offset + 3];
                    byte3 = frame[offset + 2];
                }

                // 0x10 and 0x50 are special markers, below 0x10 is no value
                int temperature;
                // 0x10, 0x50 and values below 0x10 become -2, -3 and -1. Other values map as (t -
                // 0x24) * 5 + 180, so 0x24 gives 180 and 0x28 gives 200.
                temperature = byte2 & 0xFF;
                if (temperature == 0x10) {
                    CanbusFactory.sendParam(0x1B, -2);
                } else if (temperature == 0x50) {
                    CanbusFactory.sendParam(0x1B, -3);
                } else if (temperature < 0x10) {
                    CanbusFactory.sendParam(0x1B, -1);
                } else {
                    int[] args = new int[1];
                    args[0] = (temperature - 0x24) * 5 + 180;
                    CanbusFactory.sendParams(0x1B, args);
                }

                temperature = byte3 & 0xFF;
                if (temperature == 0x10) {
                    CanbusFactory.sendParam(0x1C, -2);
                } else if (temperature == 0x50) {
                    CanbusFactory.sendParam(0x1C, -3);
                } else if (temperature < 0x10) {
                    CanbusFactory.sendParam(0x1C, -1);
                } else {
                    int[] args = new int[1];
                    args[0] = (temperature - 0x24) * 5 + 180;
                    CanbusFactory.sendParams(0x1C, args);
                }

                // The low nibble of byte 4 goes to param 0x15; the high nibble is the mode
                // switched on below.
                CanbusFactory.sendParam(0x15, byte4 & 0x0F & 0xFF);
                int airMode = byte4 >> 4 & 0x0F;
                // Each mode from 1 to 7 sets a fixed combination of params 0x13, 0x14 and 0x12,
                // and any other value clears all three. The raw mode is also sent as 0x4D.
                switch (airMode) {
                    case 1:
                        CanbusFactory.sendParam(0x13, 1);
                        CanbusFactory.sendParam(0x14, 0);
                        CanbusFactory.sendParam(0x12, 0);
                        break;
                    case 2:
                        CanbusFactory.sendParam(0x13, 1);
                        CanbusFactory.sendParam(0x14, 1);
                        CanbusFactory.sendParam(0x12, 0);
                        break;
                    case 3:
                        CanbusFactory.sendParam(0x13, 0);
                        CanbusFactory.sendParam(0x14, 1);
                        CanbusFactory.sendParam(0x12, 0);
                        break;
                    case 4:
                        CanbusFactory.sendParam(0x13, 0);
                        CanbusFactory.sendParam(0x14, 1);
                        CanbusFactory.sendParam(0x12, 1);
                        break;
                    case 5:
                        CanbusFactory.sendParam(0x13, 1);
                        CanbusFactory.sendParam(0x14, 0);
                        CanbusFactory.sendParam(0x12, 1);
                        break;
                    case 6:
                        CanbusFactory.sendParam(0x13, 0);
                        CanbusFactory.sendParam(0x14, 0);
                        CanbusFactory.sendParam(0x12, 1);
                        break;
                    case 7:
                        CanbusFactory.sendParam(0x13, 1);
                        CanbusFactory.sendParam(0x14, 1);
                        CanbusFactory.sendParam(0x12, 1);
                        break;
                    default:
                        CanbusFactory.sendParam(0x13, 0);
                        CanbusFactory.sendParam(0x14, 0);
                        CanbusFactory.sendParam(0x12, 0);
                        break;
                }
                CanbusFactory.sendParam(0x4D, airMode);

                // Byte 5 holds four two-bit fields in bits 0 to 1, 2 to 3, 4 to 5 and 6 to 7, sent
                // in the order 0x1D, 0x1F, 0x1E and 0x20.
                CanbusFactory.sendParam(0x1D, byte5 & 3);
                CanbusFactory.sendParam(0x1F, byte5 >> 2 & 3);
                CanbusFactory.sendParam(0x1E, byte5 >> 4 & 3);
                CanbusFactory.sendParam(0x20, byte5 >> 6 & 3);

                // Byte 6 holds single-bit flags; bit 3 is not read.
                CanbusFactory.sendParam(0x0D, byte6 & 1);
                CanbusFactory.sendParam(0x0B, byte6 >> 1 & 1);
                CanbusFactory.sendParam(0x0E, byte6 >> 2 & 1);
                CanbusFactory.sendParam(0x35, byte6 >> 4 & 1);
                CanbusFactory.sendParam(0x41, byte6 >> 5 & 1);
                CanbusFactory.sendParam(0x10, byte6 >> 6 & 1);
                CanbusFactory.sendParam(0x0F, byte6 >> 7 & 1);

                // Byte 7 holds a two-bit field in bits 0 to 1 and flags in bits 2 and 3.
                CanbusFactory.sendParam(0x0C, byte7 >> 0 & 3);
                CanbusFactory.sendParam(0x21, byte7 >> 2 & 1);
                CanbusFactory.sendParam(0x43, byte7 >> 3 & 1);
                return;
            }

            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Mirrors the four registrations made in onInit.
        EventMain.NE_MCU_ON.removeNotify(this.lateTask);
        EventMain.NE_ARM_RESAT_ON.removeNotify(this.tempTask);
        CanbusKeys.unregisterListener(this.pollTask);
        CanbusKeys.unregisterRunnable(this.initTask);
    }

    @Override
    public void setTempValue(int arg) {
        // Same mapping as pollTask's normal branch: clamp to 0..36, then look up LEVEL_STEPS, so
        // 36 gives 0x3F.
        if (CanBusState.isEnabled() && settings.levelEnabled == 1) {
            targetLevel = LEVEL_STEPS[ToolkitMath.clamp(arg, 0, 0x24)];
        } else {
            return;
        }
    }


    /**
     * Collects received bytes and hands each frame starting with 0x55 to parseFrame.
     * @param data received bytes
     */
    @Override
    public void onReceive(byte[] data) {
        // Every non-null chunk is logged, even an empty one.
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        if (data == null || data.length <= 0) {
            return;
        }
        // If the chunk would not fit in the 1024-byte buffer, everything buffered, including a
        // partial frame, is discarded first.
        if (this.bufLength + data.length > 1024) {
            this.bufLength = 0;
            this.readPos = 0;
            this.expectLength = 0;
        }
        System.arraycopy(data, 0, this.buffer, this.bufLength, data.length);
        this.bufLength += data.length;
        // A frame left incomplete by the previous call sits at index 0 after compaction. Once
        // enough bytes have arrived it is parsed from there, and scanning resumes right after it.
        if (this.expectLength != 0) {
            if (this.expectLength > this.bufLength) {
                return;
            }
            parseFrame(this.buffer, 0, this.expectLength);
            this.readPos = this.expectLength;
            this.expectLength = 0;
        }
        // Scanning stops two bytes short of the end, so the length byte after a header is always
        // present.
        int end = this.bufLength - 2;
        while (this.readPos < end) {
            int pos = this.readPos;
            // 85 is the 0x55 header. The frame length is the length byte plus 2 for the header and
            // the length byte, so 55 03 followed by three bytes gives 5.
            if (this.buffer[pos] == 85) {
                if (this.expectLength > 512) {
                    this.expectLength = 0;
                } else {
                    this.expectLength = 2 + (this.buffer[pos + 1] & 0xFF);
                    // For an incomplete frame, expectLength stays set and readPos stays on the
                    // header, so compaction moves the header to index 0 for the next call.
                    if (pos + this.expectLength > this.bufLength) {
                        break;
                    }
                    parseFrame(this.buffer, pos, this.expectLength);
                    // The -1 offsets the increment below, so scanning resumes on the byte right
                    // after the frame. Bytes that are not a header are skipped one at a time.
                    this.readPos = pos + this.expectLength - 1;
                    this.expectLength = 0;
                }
            }
            this.readPos++;
        }
        // Shifts the unconsumed bytes to the front and reduces bufLength to their count.
        if (this.readPos != 0) {
            this.bufLength -= this.readPos;
            if (this.bufLength != 0) {
                System.arraycopy(this.buffer, this.readPos, this.buffer, 0, this.bufLength);
            }
            this.readPos = 0;
        }
    }

    public final void triggerAction(int id) {
        // Routes through cmd case 22, so id becomes the third byte of the frame and seqIndex
        // flips.
        cmd(22, new int[]{id}, null, null);
    }

    /**
     * Sends the aux state; 1 is sent as 0, anything else as 1.
     * @param level aux value
     */
    public final void sendAux(int level) {
        ToolkitDev.writeMcu(227, 131, 2, 36, level != 1 ? 1 : 0);
    }

    /**
     * Starts from 15 for any value outside 1 to 4, including 0 and negatives.
     */
    public final int mapAuxValue(int value) {
        int mapped = 0xF;
        switch (value) {
            case 1:
                return 0x0;
            case 2:
                return 0x3;
            case 3:
                return 0x6;
            case 4:
                return 0x9;
            default:
                return mapped;
        }
    }

    /**
     * Three senders for ids 1, 2 and 7, each passing a delay of 100 to postDelayed. put replaces
     * any earlier sender under the same id.
     */
    public final void init() {
        handlers.put(0x1, new DelayedSender(1, 100));
        handlers.put(0x2, new DelayedSender(2, 100));
        handlers.put(0x7, new DelayedSender(7, 100));
    }

    @Override
    public void register(IModuleCallback moduleCallback, int i, int mask) {
        // Ids outside 0..155 are ignored. Ids 105 and 134 replay one update per stored slot,
        // passing null for slots not yet received; other ids send the current slot value.
        if (i < 0 || i >= 156) {
            return;
        }
        switch (i) {
            case 105:
                for (int j = 0x0; j < 5; j++) {
                    ModuleCallbackList.update(moduleCallback, i, this.slotsA[j]);
                }
                return;
            case 134:
                for (int j = 0x0; j < 15; j++) {
                    ModuleCallbackList.update(moduleCallback, i, this.slotsB[j]);
                }
                return;
            default:
                ModuleCallbackList.update(moduleCallback, i, CanBusState.slotValues[i]);
        }
    }

    /**
     * Reads the current sound state in this order: target level, fan level through the inherited
     * setFanLevel, then rear values.
     */
    public final void refresh() {
        setTempValue(DataSound.sVolSrc);
        setFanLevel(null);
        setRearLevel(null);
    }




    /**
     * The byte casts keep only the low eight bits, so 200 is passed on as -56.
     */
    public final void sendCommand(int mode, int value) {

        ToolkitDev.writeMcu(227, -125, 2, (byte) mode, (byte) value);
    }

    /**
     * No values can be queried through this module; the result is always null.
     */
    @Override
    public ModuleObject get(int arg0, int[] list, float[] flist, String[] slist) {
        return null;
    }

    /**
     * Synchronized and skipped when volume handling is off. The value goes through the id 2
     * sender, so several calls within its delay produce one write.
     */
    public final synchronized void sendValueD() {
        if (this.settings.volumeEnabled == 0) {
            return;
        }
        dispatch(2, valueD);
    }

    /**
     * Same pattern as sendValueD, using the id 1 sender and volume.
     */
    public final synchronized void sendVolume() {
        if (this.settings.volumeEnabled == 0) {
            return;
        }
        dispatch(1, volume);
    }

    /**
     * Sends the level one step closer to the target; the current level itself is updated from received frames.
     */
    public final synchronized void stepLevel() {
        // Example: current 10 and target 14 dispatch 11. Equal levels dispatch the level
        // unchanged, but pollTask calls this only when they differ.
        if (this.settings.levelEnabled == 0) {
            return;
        }
        int level = currentLevel;
        int target = targetLevel;
        if (level < target){
            level += 1;
        } else if(level > target){
            level -= 1;
        }

        dispatch(0x07, level);
    }

    /**
     * Sends the latest value for an id after a delay, coalescing updates made in between.
     */
    public static class DelayedSender implements Runnable {
        /**
         * Sent as the fourth argument of the MCU write; it matches the key under which init stores
         * the sender.
         */
        public final int id;
        public final int delay;
        public int value;
        /**
         * True between scheduling and run. While it is true, setAndSchedule only overwrites value,
         * so 5 then 6 within the delay produce a single write of 6.
         */
        public boolean pending = false;

        public DelayedSender(int id, int delay) {
            this.id = id;
            this.delay = delay;
        }

        /**
         * Synchronized with run, so a value set during a write waits for it to finish. By then
         * pending is false, and a fresh run is scheduled.
         */
        public synchronized void setAndSchedule(int value) {
            this.value = value;
            if (!this.pending) {
                this.pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delay);
            }
        }

        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(227, 132, 2, this.id, this.value);
            // Cleared only after the write, so any set made before this point is already covered
            // by the value just sent.
            this.pending = false;
        }
    }
}
