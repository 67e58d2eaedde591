/*
 * pollTask is the main loop. Each tick it sets targetLevel from the volume, or to step 0 when ACC
 * or MCU is off or the mute source is 1. It then moves currentLevel one step toward that target
 * and recomputes the front levels from EQ gains and the rear levels from fade and balance. Only
 * levels that changed are sent, and every tenth tick all of them are sent again. Each send goes
 * through sendLevel, which hands the value to the DelayedSender registered under that key in
 * pendingSenders. The level fields are static, so every instance shares them. onInit reads the
 * source mode from the upper 16 bits of lastSource and sets which level groups and flags are
 * enabled.
 */
package app.canbus;

import module.canbus.HandlerCanbus;
import android.content.res.Configuration;
import android.os.SystemProperties;

import app.App;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.sound.DataSound;
import app.canbus2.BusSender;
import dev.ToolkitDev;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ConcurrentSparseArray;

/**
 * Drives level outputs from volume state through per-key delayed senders. It also replays a timed
 * command burst when its EventMain listener fires, and decodes incoming frames by their type in
 * data[start].
 */
public class LevelControlModule extends BaseModule {
    /**
     * 37 entries indexed by a volume clamped to 0..36. For example, volume 5 gives 12.
     */
    public static final int[] levelSteps = {0, 3, 6, 8, 10, 12, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45};
    /**
     * 11 entries indexed by an EQ gain halved and clamped to 0..10. For example, gain 9 gives
     * index 4 and level 5.
     */
    public static final int[] levelMap    = {0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
    /**
     * 17 entries indexed by fade or balance clamped to 0..16. For example, 7 gives 10.
     */
    public static final int[] levelMapAlt = {0, 2, 3, 5, 6, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 20, 22};
    public int matchIndex = 255;
    public int lastCode = 0;
    /**
     * Pairs of {incoming code, key sent}. The incoming codes are unique, so the first match is the
     * only match.
     */
    public int[][] codeTable = {
        {1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 2}, {6, 13},
        {7, 2}, {8, 13}, {9, 18}, {10, 26}, {32, 18}, {33, 26}
    };
    public int sourceMode = 0;
    /**
     * cmd alternates between these two codes on successive calls.
     */
    public int[] alternateCodes = {34, 204};
    public int alternateIndex = 0;
    /**
     * Above 100, pollTask skips every (pollThreshold/100)th tick. For example, 300 lets ticks 1
     * and 2 run and returns early on tick 3. At 100 no tick is skipped.
     */
    public int pollThreshold = 100;
    /**
     * The target that currentLevel moves toward, one step per stepLevel call.
     */
    public static int targetLevel = 0;
    public static int currentLevel = 0;
    /**
     * The lastLevel fields hold the values last sent, so pollTask only resends a level when it
     * differs from this.
     */
    public static int lastLevelA = 0;
    public static int lastLevelB = 0;
    public static int lastLevelC = 0;
    public static int lastLevelD = 0;
    public static int lastLevelE = 0;
    public static int levelA = 0;
    public static int levelB = 0;
    public static int levelC = 0;
    public static int levelD = 0;
    public static int levelE = 0;
    /**
     * Counts poll ticks. It triggers a full resend at 10 and is reset whenever stepLevel moves the
     * level.
     */
    public int tickCount;
    public int pollCounter = 0;

    /**
     * Coalesces rapid updates for one key. The first scheduleSend posts this runnable after
     * delayMs; later calls before it runs only overwrite value, so one MCU write carries the
     * latest value. Both methods are synchronized, so value and pending change together.
     */
    public static class DelayedSender implements Runnable {
        public int key;
        public int delayMs;
        public boolean pending;
        public int value;

        public synchronized void scheduleSend(int newValue) {
            this.value = newValue;
            if (!this.pending) {
                this.pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
            }
        }

        @Override
        public synchronized void run() {
            int zone = 0;
            ToolkitDev.writeMcu(227, 144, 2, this.key, this.value);
            int currentKey = this.key;
            // Keys 3, 4 and 5 also write a zone derived from sEqMode under key 7: mode 2 gives 3,
            // 5 gives 2, 6 gives 4 and 7 gives 1. Mode 4 and any other mode give 0.
            if (currentKey == 3 || currentKey == 4 || currentKey == 5) {
                switch (DataSound.sEqMode) {
                    case 2:
                        zone = 3;
                        break;
                    case 4:
                        break;
                    case 5:
                        zone = 2;
                        break;
                    case 6:
                        zone = 4;
                        break;
                    case 7:
                        zone = 1;
                        break;
                    default:
                        zone = 0;
                        break;
                }
                ToolkitDev.writeMcu(227, 144, 2, 7, zone);
            }
            // Cleared only after the writes, so a scheduleSend made before this point does not
            // post a second run.
            this.pending = false;
        }
    }

    /**
     * Keyed by level key: 0 is the current level, 1 is E, 2 is D, 3 is A, 4 is C and 5 is B.
     * sendLevel does nothing for a key with no entry.
     */
    public static final ConcurrentSparseArray<DelayedSender> pendingSenders = new ConcurrentSparseArray<>();

    /**
     * stepLevel runs first, so a full resend also moves the current level one step. Each send
     * after it is still gated by its own enable flag.
     */
    public final void sendAllLevels() {
        stepLevel();
        sendLevelD();
        sendLevelE();
        sendLevelA();
        sendLevelB();
        sendLevelC();
    }

    /**
     * Rear levels D and E are sent only when rearEnabled is nonzero.
     */
    public final synchronized void sendLevelE() {
        if (this.settings.rearEnabled == 0) {
            return;
        }
        sendLevel(1, levelE);
    }

    /**
     * Front levels A, B and C are sent only when frontEnabled is nonzero.
     */
    public final synchronized void sendLevelA() {
        if (this.settings.frontEnabled == 0) {
            return;
        }
        sendLevel(3, levelA);
    }

    public final synchronized void sendLevelB() {
        if (this.settings.frontEnabled == 0) {
            return;
        }
        sendLevel(5, levelB);
    }

    public final synchronized void sendLevelD() {
        if (this.settings.rearEnabled == 0) {
            return;
        }
        sendLevel(2, levelD);
    }

    public final synchronized void sendLevelC() {
        if (this.settings.frontEnabled == 0) {
            return;
        }
        sendLevel(4, levelC);
    }

    // Moves the current level one step toward the target level and sends it
    public final synchronized void stepLevel() {
        // Example: current 4 and target 6 give 5. When the two are equal, the value is still sent.
        if (this.settings.levelEnabled == 0) {
            return;
        }
        int current = currentLevel;
        int target = targetLevel;
        if (current < target) {
            currentLevel = current + 1;
            // Resetting tickCount delays the ten-tick full resend while the level is still moving.
            this.tickCount = 0;
        } else if (current > target) {
            currentLevel = current - 1;
            this.tickCount = 0;
        } else {
            currentLevel = target;
        }
        sendLevel(0, currentLevel);
    }

    @Override
    public void setFanLevel(int[] values) {
        // The values argument is not read. Gains come from EQ_GAIN_SRC[0..2]; for example, gain 20
        // halves to 10 and maps to 12.
        if (CanBusState.isEnabled() && this.settings.frontEnabled == 1) {
            levelA = levelMap[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0] >> 1, 0, 10)];
            levelB = levelMap[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1] >> 1, 0, 10)];
            levelC = levelMap[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
        }
    }

    @Override
    public void setRearLevel(int[] values) {
        // The values argument is not read. Fade drives D and balance drives E; for example, a fade
        // of 20 clamps to 16 and maps to 22.
        if (CanBusState.isEnabled() && this.settings.rearEnabled == 1) {
            levelD = levelMapAlt[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            levelE = levelMapAlt[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int length) {
        // Choice is made on the frame type in data[start]. Payload bytes begin at start+2.
        switch (data[start]) {
            case 3:
                // Bytes start+2 to start+9 each pass through mapLevelCode to the eight radar
                // handlers in the order shown.
                HandlerMain.radarFl(mapLevelCode(data[start + 2] & 255));
                HandlerMain.radarFml(mapLevelCode(data[start + 3] & 255));
                HandlerMain.radarFmr(mapLevelCode(data[start + 4] & 255));
                HandlerMain.radarFr(mapLevelCode(data[start + 5] & 255));
                HandlerMain.radarRl(mapLevelCode(data[start + 6] & 255));
                HandlerMain.radarRml(mapLevelCode(data[start + 7] & 255));
                HandlerMain.radarRmr(mapLevelCode(data[start + 8] & 255));
                HandlerMain.radarRr(mapLevelCode(data[start + 9] & 255));
                return;
            case 32:
                if (CanBusState.isEnabled()) {
                    byte code = data[start + 2];
                    byte action = data[start + 3];
                    // Byte start+3 is the action: 1 presses, 0 releases and any other value is
                    // ignored. A nonzero code found in the table also updates matchIndex, even on
                    // a release frame.
                    this.lastCode = code & 255;
                    int index = 0;
                    while (index < this.codeTable.length) {
                        int current = this.lastCode;
                        if (current != this.codeTable[index][0]) {
                            index++;
                            continue;
                        }
                        if (current != 0) {
                            this.matchIndex = index;
                        }
                        break;
                    }
                    int actionValue = action & 255;
                    if (actionValue == 1) {
                        int[][] table = this.codeTable;
                        if (index < table.length) {
                            // Example: code 9 matches index 8, so key 18 is sent with 0. A later
                            // release sends key 18 with 1.
                            BusSender.sendKey(table[index][1], 0);
                            return;
                        }
                        return;
                    } else if (actionValue != 0) {
                        return;
                    } else {
                        int previous = this.matchIndex;
                        if (previous < this.codeTable.length && previous != 255) {
                            BusSender.sendKey(this.codeTable[previous][1], 1);
                        }
                        this.matchIndex = 255;
                        return;
                    }
                }
                return;
            case 36: {
                byte bits = data[start + 2];
                // Bits 5, 4, 3 and 2 go to parameters 0, 5, 4 and 3. Bits 0 and 1 go to parameters
                // 1 and 2, or are swapped when reverseFlag is set. For example, bits 0x21 set
                // parameter 0 and parameter 1, or parameter 0 and parameter 2 when reversed.
                CanbusFactory.sendParam(0, (bits >> 5) & 1);
                CanbusFactory.sendParam(5, (bits >> 4) & 1);
                CanbusFactory.sendParam(4, (bits >> 3) & 1);
                CanbusFactory.sendParam(3, (bits >> 2) & 1);
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, bits & 1);
                    CanbusFactory.sendParam(2, (bits >> 1) & 1);
                } else {
                    CanbusFactory.sendParam(1, (bits >> 1) & 1);
                    CanbusFactory.sendParam(2, bits & 1);
                }
                return;
            }
            case 38:
                // Forwards bytes start+2 and start+3 to the handler together with the fixed
                // arguments false and 1350.
                HandlerCanbus.HandguijNew(data[start + 2], data[start + 3], false, 1350);
                return;
            case 65:
                // Two big-endian 16-bit values: bytes 2 and 3 go to parameter 1032, bytes 4 and 5
                // to 1031. Masking with 65280 drops the sign extension of the high byte; for
                // example, 0x01 and 0x2C give 300.
                CanbusFactory.sendParam(1032, ((data[start + 2] << 8) & 65280) + (data[start + 3] & 255));
                CanbusFactory.sendParam(1031, ((data[start + 4] << 8) & 65280) + (data[start + 5] & 255));
                return;
            case 85: {
                int firstTempPos = start + 2;
                byte firstTemp = data[firstTempPos];
                int secondTempPos = start + 3;
                byte secondTemp = data[secondTempPos];
                byte byteAt4 = data[start + 4];
                byte byteAt5 = data[start + 5];
                byte byteAt6 = data[start + 6];
                byte byteAt7 = data[start + 7];
                byte byteAt9 = data[start + 9];
                // Optionally swap the two temperature bytes
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // Reading from data rather than the locals lets the swap use the original
                    // bytes without a temporary.
                    firstTemp = data[secondTempPos];
                    secondTemp = data[firstTempPos];
                }
                // 16 sends -2, 80 sends -3 and anything below 10 sends -1. Other values map
                // linearly: 36 gives 180 and 40 gives 200.
                int firstValue = firstTemp & 255;
                if (firstValue == 16) {
                    CanbusFactory.sendParam(27, -2);
                } else if (firstValue == 80) {
                    CanbusFactory.sendParam(27, -3);
                } else if (firstValue < 10) {
                    CanbusFactory.sendParam(27, -1);
                } else {
                    CanbusFactory.sendParam(27, (firstValue - 36) * 5 + 180);
                }
                int secondValue = secondTemp & 255;
                if (secondValue == 16) {
                    CanbusFactory.sendParam(28, -2);
                } else if (secondValue == 80) {
                    CanbusFactory.sendParam(28, -3);
                } else if (secondValue < 10) {
                    CanbusFactory.sendParam(28, -1);
                } else {
                    CanbusFactory.sendParam(28, (secondValue - 36) * 5 + 180);
                }
                // The low nibble of byte 4 goes to parameter 21 and the high nibble to parameter
                // 77.
                int lowNibble = byteAt4 & 15;
                CanbusFactory.sendParam(21, lowNibble & 255);
                CanbusFactory.sendParam(77, (byteAt4 >> 4) & 15);
                // Byte 5 holds two 2-bit fields, at bits 0-1 and bits 4-5.
                CanbusFactory.sendParam(29, byteAt5 & 3);
                CanbusFactory.sendParam(30, (byteAt5 >> 4) & 3);
                CanbusFactory.sendParam(13, byteAt6 & 1);
                CanbusFactory.sendParam(11, (byteAt6 >> 1) & 1);
                // Parameter 14 receives the inverse of bit 2.
                CanbusFactory.sendParam(14, ((byteAt6 >> 2) & 1) == 0 ? 1 : 0);
                CanbusFactory.sendParam(16, (byteAt6 >> 6) & 1);
                CanbusFactory.sendParam(12, byteAt7 & 3);
                // byteAt9 is signed, so scaled runs from -1280 to 1270. Both branches give scaled
                // + 600, and values above 1250 leave 0.
                int scaled = byteAt9 * 10;
                int outsideValue = 0;
                if (scaled < 400) {
                    outsideValue = 1000 - (400 - scaled);
                } else if (scaled >= 400 && scaled <= 1250) {
                    scaled += 1000;
                    outsideValue = scaled - 400;
                }
                // Only results above 600 are reported, which means byteAt9 from 1 to 125. For
                // example, 25 gives 850.
                if (outsideValue > 600) {
                    HandlerMain.tempOut(outsideValue);
                }
                return;
            }
            case 87:
                // Bytes from start+2 to the end of the frame are decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(data, start + 2, length - 2));
                return;
            default:
                return;
        }
    }

    /**
     * 0 maps to 10, 1 to 0, 2 to 3, 3 to 6 and 4 to 9. Every other code maps to 10.
     */
    public int mapLevelCode(int code) {
        if (code != 0) {
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        return code != 4 ? 10 : 9;
                    }
                    return 6;
                }
                return 3;
            }
            return 0;
        }
        return 10;
    }

    @Override
    public void setTempValue(int value) {
        // pollTask sets targetLevel again from the volume on each tick it does not skip, so this
        // value lasts only until then.
        if (CanBusState.isEnabled() && this.settings.levelEnabled == 1) {
            targetLevel = levelSteps[ToolkitMath.clamp(value, 0, 36)];
        }
    }

    @Override
    public void onInit() {
        // The source mode is the upper 16 bits; for example, 0x00030000 gives 3. flagO is set to 1
        // for every source.
        int source = (CanBusState.lastSource >> 16) & 65535;
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.flagO = 1;
        if (source != 2) {
            if (source == 3) {
                Configuration configuration = App.getInstance().getResources().getConfiguration();
                // Orientation 1 is Configuration.ORIENTATION_PORTRAIT, which is the only case that
                // gets a package list.
                if (configuration.orientation == 1) {
                    moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
                } else {
                    moduleConfig.packageNames = null;
                }
                // Sources 3 and 4 set sourceMode to 1 and 2, which cmd sends. Both leave the
                // level, rear and front enable flags as they were.
                this.sourceMode = 1;
                ModuleConfig moduleConfig2 = this.settings;
                moduleConfig2.flagE = 1;
                moduleConfig2.flagF = 1;
                moduleConfig2.flagG = 1;
                return;
            } else if (source != 4) {
                // Any source other than 2, 3 or 4 turns off every flag and level group and
                // registers no listener.
                moduleConfig.flagE = 0;
                moduleConfig.flagF = 0;
                moduleConfig.flagG = 0;
                moduleConfig.levelEnabled = 0;
                moduleConfig.rearEnabled = 0;
                moduleConfig.frontEnabled = 0;
                return;
            } else {
                Configuration configuration2 = App.getInstance().getResources().getConfiguration();
                if (configuration2.orientation == 1) {
                    moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
                } else {
                    moduleConfig.packageNames = null;
                }
                this.sourceMode = 2;
                ModuleConfig moduleConfig3 = this.settings;
                moduleConfig3.flagE = 1;
                moduleConfig3.flagF = 1;
                moduleConfig3.flagG = 1;
                return;
            }
        }
        moduleConfig.flagE = 0;
        moduleConfig.flagF = 0;
        moduleConfig.flagG = 0;
        moduleConfig.levelEnabled = 0;
        moduleConfig.rearEnabled = 0;
        moduleConfig.frontEnabled = 0;
        // Only source 2 registers idleTask, so only that source runs the ACC-on command burst.
        if (CanBusState.isEnabled()) {
            EventMain.NE_ACC_ON.addNotify(this.idleTask, 1);
        }
    }

    /**
     * Each ACC-on notification restarts the burst from step 0 and adds cycleTask to the loop.
     */
    public Runnable idleTask = () -> {
        this.cycleStep = 0;
        BusSender.addLoopTask(this.cycleTask);
    };

    /**
     * -1 means no burst is running. Values from 0 upward count loop runs.
     */
    public int cycleStep = -1;

    public Runnable cycleTask = new Runnable() {

        @Override
        public void run() {
            // cycleStep advances even while ACC is off, so the burst can finish without sending
            // its commands.
            if (LevelControlModule.this.cycleStep >= 0) {
                LevelControlModule.this.cycleStep++;
            }
            if (DataMain.sAccOn == 1) {
                ToolkitDev.writeMcu(227, 132, 2, 9, 1);

                if (LevelControlModule.this.cycleStep >= 0) {
                    // Steps 1 to 4 of each group of five send their pairs and multiples of 5 send
                    // nothing. Steps 1 through 20 therefore send each pair four times.
                    if (LevelControlModule.this.cycleStep % 5 == 1) {
                        ToolkitDev.writeMcu(227, 132, 2, 4, 7);
                        ToolkitDev.writeMcu(227, 132, 2, 1, 11);
                    }
                    if (LevelControlModule.this.cycleStep % 5 == 2) {
                        ToolkitDev.writeMcu(227, 132, 2, 5, 7);
                        ToolkitDev.writeMcu(227, 132, 2, 2, 11);
                    }
                    if (LevelControlModule.this.cycleStep % 5 == 3) {
                        ToolkitDev.writeMcu(227, 132, 2, 6, 7);
                        ToolkitDev.writeMcu(227, 132, 2, 8, 20);
                    }
                    if (LevelControlModule.this.cycleStep % 5 == 4) {
                        ToolkitDev.writeMcu(227, 132, 2, 7, 5);
                    }
                    // After step 20 the burst ends. The task stays in the loop and keeps writing
                    // the ACC state under key 9.
                    if (LevelControlModule.this.cycleStep == 20) {
                        LevelControlModule.this.cycleStep = -1;
                    }
                }
            } else {
                ToolkitDev.writeMcu(227, 132, 2, 9, 0);
            }
        }
    };

    @Override
    public void cmd(int type, int[] values, float[] floats, String[] strings) {
        if (type == 1) {
            int[] codes = this.alternateCodes;
            int index = this.alternateIndex;
            // For type 1, the same frame is written three times with values[0], which must exist.
            // Other types do nothing.
            ToolkitDev.writeMcu(227, 51, 5, values[0], codes[index % 2], 37, this.sourceMode, 170);
            ToolkitDev.writeMcu(227, 51, 5, values[0], this.alternateCodes[this.alternateIndex % 2], 37, this.sourceMode, 170);
            ToolkitDev.writeMcu(227, 51, 5, values[0], this.alternateCodes[this.alternateIndex % 2], 37, this.sourceMode, 170);
            // Flips between alternateCodes 34 and 204 for the next call.
            this.alternateIndex = (this.alternateIndex + 1) % 2;
        }
    }

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            // Every tenth enabled tick triggers a full resend, which also steps currentLevel.
            LevelControlModule.incrementTickCount(LevelControlModule.this);
            if (LevelControlModule.getTickCount(LevelControlModule.this) == 10) {
                LevelControlModule.setTickCount(LevelControlModule.this, 0);
                LevelControlModule.flushAllLevels(LevelControlModule.this);
            }
            if (LevelControlModule.getPollThreshold(LevelControlModule.this) > 100) {
                LevelControlModule.incrementPollCounter(LevelControlModule.this);
                if (LevelControlModule.getPollCounter(LevelControlModule.this) == LevelControlModule.getPollThreshold(LevelControlModule.this) / 100) {
                    LevelControlModule.setPollCounter(LevelControlModule.this, 0);
                    return;
                }
            }
            int accOn = DataMain.sAccOn;
            int mcuOn = DataMain.sMcuOn;
            int loopIndex = DataSound.sMuteSrc;
            // Any of three conditions sends the target to step 0: ACC off, MCU off, or a mute
            // source of 1.
            if (accOn != 0 && mcuOn != 0 && loopIndex != 1) {
                LevelControlModule.setTargetLevel(LevelControlModule.getLevelSteps()[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
            } else {
                LevelControlModule.setTargetLevel(LevelControlModule.getLevelSteps()[0]);
            }
            // Stepping happens only when the levels differ, so a move of n steps takes n ticks.
            if (LevelControlModule.this.settings.levelEnabled == 1 && LevelControlModule.getCurrentLevel() != LevelControlModule.getTargetLevel()) {
                LevelControlModule.stepCurrentLevel(LevelControlModule.this);
            }
            if (LevelControlModule.this.settings.frontEnabled == 1) {
                LevelControlModule.this.setFanLevel(null);
                // The last value is updated before sending, so each change is sent once.
                if (LevelControlModule.getLastLevelA() != LevelControlModule.getLevelA()) {
                    LevelControlModule.setLastLevelA(LevelControlModule.getLevelA());
                    LevelControlModule.flushLevelA(LevelControlModule.this);
                }
                if (LevelControlModule.getLastLevelB() != LevelControlModule.getLevelB()) {
                    LevelControlModule.setLastLevelB(LevelControlModule.getLevelB());
                    LevelControlModule.flushLevelB(LevelControlModule.this);
                }
                if (LevelControlModule.getLastLevelC() != LevelControlModule.getLevelC()) {
                    LevelControlModule.setLastLevelC(LevelControlModule.getLevelC());
                    LevelControlModule.flushLevelC(LevelControlModule.this);
                }
            }
            if (LevelControlModule.this.settings.rearEnabled == 1) {
                LevelControlModule.this.setRearLevel(null);
                if (LevelControlModule.getLastLevelD() != LevelControlModule.getLevelD()) {
                    LevelControlModule.setLastLevelD(LevelControlModule.getLevelD());
                    LevelControlModule.flushLevelD(LevelControlModule.this);
                }
                if (LevelControlModule.getLastLevelE() != LevelControlModule.getLevelE()) {
                    LevelControlModule.setLastLevelE(LevelControlModule.getLevelE());
                    LevelControlModule.flushLevelE(LevelControlModule.this);
                }
            }
        }
    };

    /**
     * Static accessors let the anonymous runnables reach instance and static fields. The increment
     * helpers return the value from before the increment.
     */
    public static int getPollCounter(LevelControlModule module) { return module.pollCounter; }
    public static int setPollCounter(LevelControlModule module, int value) { module.pollCounter = value; return value; }
    public static int incrementPollCounter(LevelControlModule module) { return module.pollCounter++; }
    public static int getTargetLevel() { return targetLevel; }
    public static int setTargetLevel(int value) { targetLevel = value; return value; }
    public static int[] getLevelSteps() { return levelSteps; }
    public static int getCurrentLevel() { return currentLevel; }
    public static void stepCurrentLevel(LevelControlModule module) { module.stepLevel(); }
    public static int getLastLevelA() { return lastLevelA; }
    public static int setLastLevelA(int value) { lastLevelA = value; return value; }
    public static int getLevelA() { return levelA; }
    public static void flushLevelA(LevelControlModule module) { module.sendLevelA(); }
    public static int getLastLevelB() { return lastLevelB; }
    public static int setLastLevelB(int value) { lastLevelB = value; return value; }
    public static int getLevelB() { return levelB; }
    public static void flushLevelB(LevelControlModule module) { module.sendLevelB(); }
    public static int getLastLevelC() { return lastLevelC; }
    public static int setLastLevelC(int value) { lastLevelC = value; return value; }
    public static int getLevelC() { return levelC; }
    public static void flushLevelC(LevelControlModule module) { module.sendLevelC(); }
    public static int getLastLevelD() { return lastLevelD; }
    public static int setLastLevelD(int value) { lastLevelD = value; return value; }
    public static int getLevelD() { return levelD; }
    public static void flushLevelD(LevelControlModule module) { module.sendLevelD(); }
    public static int getLastLevelE() { return lastLevelE; }
    public static int setLastLevelE(int value) { lastLevelE = value; return value; }
    public static int getLevelE() { return levelE; }
    public static void flushLevelE(LevelControlModule module) { module.sendLevelE(); }
    public static int getPollThreshold(LevelControlModule module) { return module.pollThreshold; }
    public static int incrementTickCount(LevelControlModule module) { return module.tickCount++; }
    public static int getTickCount(LevelControlModule module) { return module.tickCount; }
    public static int setTickCount(LevelControlModule module, int value) { module.tickCount = value; return value; }
    public static void flushAllLevels(LevelControlModule module) { module.sendAllLevels(); }
    public static Runnable getCycleTask(LevelControlModule module) { return module.cycleTask; }

    /**
     * Values are handed to the key's DelayedSender, which coalesces them and writes after its
     * delay.
     */
    public static void sendLevel(int key, int value) {
        DelayedSender sender = LevelControlModule.pendingSenders.get(key);
        if (sender != null) {
            sender.scheduleSend(value);
        }
    }

    @Override
    public void onRelease() {
        // Removes the poll timer, the burst loop task and the ACC listener together.
        BusSender.removeTimer(this.pollTask);
        BusSender.removeLoopTask(this.cycleTask);
        EventMain.NE_ACC_ON.removeNotify(this.idleTask);
    }

    @Override
    public ModuleObject get(int type, int[] values, float[] floats, String[] strings) {
        // No state can be queried, so null is returned for every type.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Indices outside 0..97 are ignored. Any other index gets its current slotValues entry.
        if (index >= 0 && index < 98) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }
}
