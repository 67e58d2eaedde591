/*
 * Connects one vehicle bus protocol to the head unit. parseFrame decodes incoming frames by their
 * second byte into key events, radar distances, light states and numeric parameters. The setLevel
 * methods write seven levels to the MCU, publish them through sendParam and persist changed values
 * in stateCache. onInit hooks the reset and clock tasks into the factory queue and registers
 * notifiers for radio frequency, ignition and, when lockState is 2 and the bus is enabled, source
 * volume; onRelease removes each of these. An ignition notification starts countdownTask, which
 * re-sends the stored levels from stateCache for a fixed number of passes.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.ControlHub.DisplayFrames;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import dev.ToolkitDev;
import module.canbus.analysis.TypeRzcData;
import module.radio.EventRadio;
import app.canbus2.CommandPackets;
import module.sound.DataSound;
import module.sound.EventSound;

public class CanbusSettings5 extends BaseModule {
    public int currentCode = 0;
    /**
     * Last levels sent. Each initial value equals the default used when its stateCache slot is
     * read: A→3 (10), B→4 (10), C→5 (10), D→6 (7), E→7 (7), G→8 (0), I→9 (10).
     */
    public static int levelA = 10;
    public static int levelB = 10;
    public static int levelC = 10;
    public static int levelD = 7;
    public static int levelE = 7;
    public static int levelG = 0;
    public static int levelI = 10;
    /**
     * Index into codeTable of the key now held; 255 means none is held. It starts at 255 until the
     * first press.
     */
    public int lastIndex = 255;
    /**
     * These serve as stateCache slot numbers, and three of them are also cmd case labels; final
     * fields with constant initializers are constant expressions, so switch can use them.
     */
    public final int slotThree = 3;
    public final int slotFour = 4;
    public final int slotFive = 5;
    public final int slotSix = 6;
    public final int slotSeven = 7;
    public final int slotEight = 8;
    public final int slotNine = 9;
    /**
     * The setters below write here only when the stored value differs, using putDelay.
     */
    public SharedPreferencesHelper stateCache = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Runs on each ignition-on notification registered in onInit: it schedules countdownTask and
     * sets the counter that task counts down from.
     */
    class StartCountdownRunnable implements Runnable {
        @Override // java.lang.Runnable
        public void run() {
            BusSender.addTask(CanbusSettings5.this.countdownTask);
            CanbusSettings5.this.countdown = 7;
        }
    }

    // Re-sends the saved levels on every tick until the countdown runs out
    class CountdownRunnable implements Runnable {
        @Override // java.lang.Runnable
        public void run() {
            // Pre-decrement from 7 gives passes with 6, 5, 4, 3, 2 and 1, so six sends. The
            // seventh run reaches 0, removes the task and restores 7 for the next start.
            if (--CanbusSettings5.this.countdown > 0) {
                int sourceType = DataMain.sAccOn;
                // With sAccOn 1 it writes two fixed frames and then the stored levels; with 0 it
                // writes a single frame; any other value sends nothing on that pass.
                if (sourceType == 1) {
                    ToolkitDev.writeMcu(227, 5, 4, 0);
                    ToolkitDev.writeMcu(227, 5, 255, 127);
                    // Level G is re-sent in every state, the other six only when lockState is 2.
                    // The values come from stateCache, so each setter finds them equal to what is
                    // stored and writes nothing back; an empty store yields 0, 10, 10, 10, 7, 7
                    // and 10.
                    setLevelSeven(stateCache.get(8, 0));
                    if (CanBusState.lockState == 2) {
                        setLevelsThree(stateCache.get(3, 10), stateCache.get(4, 10), stateCache.get(5, 10));
                        setLevelsFourFive(stateCache.get(6, 7), stateCache.get(7, 7));
                        setLevelNine(stateCache.get(9, 10));
                    }
                } else if (sourceType == 0) {
                    ToolkitDev.writeMcu(227, 5, 4, 1);
                }
            } else {
                BusSender.removeTask(CanbusSettings5.this.countdownTask);
                CanbusSettings5.this.countdown = 7;
            }
        }
    }

    class ClockRunnable implements Runnable {
        @Override // java.lang.Runnable
        public void run() {
            Time today = new Time(Time.getCurrentTimezone());
            today.setToNow();
            // Hour 0–23 and minute 0–59 fit in the byte casts; the third value is 1 for 24-hour
            // format and 0 otherwise.
            int hour = today.hour;
            int minute = today.minute;
            int is24HourFormat;
            if (DateFormat.is24HourFormat(App.getInstance())) {
                is24HourFormat = 1;
            } else {
                is24HourFormat = 0;
            }
            ToolkitDev.writeMcu(227, 7, 6, (byte) minute, (byte) hour, is24HourFormat);
            // For lockState 0 or 2 a second fixed frame follows the time; other states send only
            // the time.
            switch (CanBusState.lockState) {
                case 0:
                case 2:
                    ToolkitDev.writeMcu(227, 7, 238, 32, 134, 0);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Runs from the factory queue and again on each radio frequency notification.
     */
    class ResetRunnable implements Runnable {
        @Override // java.lang.Runnable
        public void run() {
            DisplayFrames.CarDisNormal3();
        }
    }

    class LevelSyncRunnable implements Runnable {
        @Override // java.lang.Runnable
        public void run() {
            int level = DataSound.sVolSrc;
            // Forwards the source volume clamped to 35, e.g. 40 sends 35 and 20 sends 20. It uses
            // the same frame header as setLevelNine.
            if (level <= 35) {
                ToolkitDev.writeMcu(227, 5, 5, level);
            } else {
                ToolkitDev.writeMcu(227, 5, 5, 35);
            }
        }
    }

    /**
     * Rows are {incoming code, key passed to BusSender}, searched from the start. Column 0 has no
     * duplicates and no 0, so code 0 never matches. Several codes share a key, e.g. 20 and 25 both
     * give 7.
     */
    public int[][] codeTable = new int[][]{new int[]{16, 12}, new int[]{17, 2}, new int[]{18, 3}, new int[]{19, 4}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 18}, new int[]{23, 26}, new int[]{24, 0}, new int[]{25, 7}, new int[]{26, 8}, new int[]{27, 12}, new int[]{28, 5}, new int[]{29, 15}, new int[]{30, 38}, new int[]{31, 75}, new int[]{32, 4}, new int[]{33, 1}, new int[]{34, 16}, new int[]{35, 64}, new int[]{36, 3}, new int[]{37, 18}, new int[]{38, 19}, new int[]{39, 20}, new int[]{40, 13}, new int[]{41, 5}, new int[]{42, 74}, new int[]{43, 75}, new int[]{44, 55}, new int[]{45, 4}, new int[]{46, 74}, new int[]{47, 25}, new int[]{49, 1}, new int[]{50, 58}, new int[]{51, 18}, new int[]{52, 55}, new int[]{53, 18}, new int[]{54, 53}, new int[]{55, 22}, new int[]{56, 66}, new int[]{57, 65}, new int[]{58, 78}, new int[]{59, 64}, new int[]{60, 16}, new int[]{48, 13}, new int[]{132, 7}, new int[]{133, 8}};

    public CanbusSettings5() {

    }

    @Override
    public void initVolume() {
        // Only lockState 2 changes sVolDst; other states leave it as it is.
        if (CanBusState.lockState == 2) {
            DataSound.sVolDst = 36;
        }
    }

    @Override
    public void onInit() {
        stateCache.addTick();
        CanbusFactory.addToQueueJ(resetTask);
        EventRadio.NE_RADIO_FREQ.addNotify(resetTask, 1);
        CanbusFactory.addToQueueJ(clockTask);
        EventMain.NE_ACC_ON.addNotify(startCountdownTask, 1);
        // The two branches differ only in category (1 when lockState is 2) and in registering
        // levelSyncTask, which depends on the bus being enabled at the moment onInit runs.
        if (CanBusState.lockState != 2) {
            settings.packageNames = new String[] {"com.valdetra.canbus"};
            settings.enabledFlag = 0;
            settings.stateFlag = 0;
            settings.extraFlag = 0;
            settings.category = 0;
            settings.level = 0;
            settings.option = 0;
            settings.lastFlag = 0;
        } else {
            settings.packageNames = new String[] {"com.valdetra.canbus"};
            settings.enabledFlag = 0;
            settings.stateFlag = 0;
            settings.extraFlag = 0;
            settings.category = 1;
            settings.level = 0;
            settings.option = 0;
            settings.lastFlag = 0;
            if (CanBusState.isEnabled()) {
                EventSound.NE_VOL_SRC.addNotify(levelSyncTask, 1);
            }
        }
    }

    @Override
    public void onRelease() {
        // Undoes each registration from onInit and also removes countdownTask in case an ignition
        // countdown is still in progress.
        stateCache.removeTick();
        CanbusFactory.removeFromQueueJ(resetTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(resetTask);
        CanbusFactory.removeFromQueueJ(clockTask);
        EventSound.NE_VOL_SRC.removeNotify(levelSyncTask);
        EventMain.NE_ACC_ON.removeNotify(startCountdownTask);
        BusSender.removeTask(countdownTask);
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] flts, String[] strs) {
        // Code 2 sets A, B and C; 3 sets D and E; 5 sets I; 8 sets G. Null ints are ignored, but a
        // non-null array must hold at least as many values as the setter takes.
        switch (cmd) {
            case 2:
                if (ints != null) {
                    setLevelsThree(ints[0], ints[1], ints[2]);
                    return;
                }
                return;
            case slotThree /*3*/:
                if (ints != null) {
                    setLevelsFourFive(ints[0], ints[1]);
                    return;
                }
                return;
            case slotFive /*5*/:
                if (ints != null) {
                    setLevelNine(ints[0]);
                    return;
                }
                return;
            case slotEight /*8*/:
                if (ints != null) {
                    setLevelSeven(ints[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback callback, int key, int mask) {
        // Sends the current slot value only for keys 0 to 112; other keys return without any
        // callback.
        if (key >= 0 && key <= 112) {
            ModuleCallbackList.update(callback, key, CanBusState.slotValues[key]);
        }
    }

    @Override
    public ModuleObject get(int key, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    public final void setLevelsThree(int levela, int levelb, int levelc) {
        levelA = levela;
        levelB = levelb;
        levelC = levelc;
        // All three go to the MCU in one frame, then each is published as param 98, 99 or 100 and
        // saved to slot 3, 4 or 5 if it changed.
        ToolkitDev.writeMcu(227, 7, 8, levela, levelb, levelc);
        int incaseAmp = levelA;
        CanbusFactory.sendParam(98, incaseAmp);
        if (stateCache.get(3, 10) != levelA) {
            stateCache.putDelay(3, levelA);
        }
        incaseAmp = levelB;
        CanbusFactory.sendParam(99, incaseAmp);
        if (stateCache.get(4, 10) != levelB) {
            stateCache.putDelay(4, levelB);
        }
        incaseAmp = levelC;
        CanbusFactory.sendParam(100, incaseAmp);
        if (stateCache.get(slotFive, 10) != levelC) {
            stateCache.putDelay(slotFive, levelC);
        }
    }

    public final void setLevelsFourFive(int levelf, int levelj) {
        levelD = levelf;
        levelE = levelj;
        // The MCU frame carries D before E, but E is published and saved (param 102, slot 7)
        // before D (param 101, slot 6).
        ToolkitDev.writeMcu(227, 6, 7, levelf, levelj);
        int incaseAmp = levelE;
        CanbusFactory.sendParam(102, incaseAmp);
        if (stateCache.get(slotSeven, 7) != levelE) {
            stateCache.putDelay(slotSeven, levelE);
        }
        incaseAmp = levelD;
        CanbusFactory.sendParam(101, incaseAmp);
        if (stateCache.get(slotSix, 7) != levelD) {
            stateCache.putDelay(slotSix, levelD);
        }
    }

    public final void setLevelSeven(int levelg) {
        levelG = levelg;
        // The MCU frame puts a constant 1 before the value; the level is published as param 111
        // and saved to slot 8.
        ToolkitDev.writeMcu(227, 6, 3, 1, levelg);
        int incaseAmp = levelG;
        CanbusFactory.sendParam(111, incaseAmp);
        if (stateCache.get(slotEight, 0) != levelG) {
            stateCache.putDelay(slotEight, levelG);
        }
    }

    public final void setLevelNine(int leveli) {
        levelI = leveli;
        // Published as param 112 and saved to slot 9.
        ToolkitDev.writeMcu(227, 5, 5, leveli);
        int incaseAmp = levelI;
        CanbusFactory.sendParam(112, incaseAmp);
        if (stateCache.get(slotNine, 10) != levelI) {
            stateCache.putDelay(slotNine, levelI);
        }
    }

    @Override
    public void parseFrame(byte[] value, int index, int length) {
        // value[index+1] selects the decoder: 2 for keys, 4 for radar, 125 for status sub-frames.
        // For keys, value[index] further selects a press or release frame (5) or a knob frame (6).
        byte b = value[index + 1];
        int i;
        if (b == 2) {
            // Steering wheel keys
            if (CanBusState.isEnabled()) {
                int code = value[index + 2] & 255;
                currentCode = code;
                i = 0;
                // When the search ends, i holds the matched row, or codeTable.length if nothing
                // matched. lastIndex changes only on a match, so it keeps the last key pressed.
                while (i < codeTable.length) {
                    if (currentCode == codeTable[i][0]) {
                        if (currentCode != 0) {
                            lastIndex = i;
                            break;
                        }
                        break;
                    }
                    i++;
                }
                // In a type-5 frame, a nonzero code sends the mapped key with 0. Code 0 sends the
                // remembered key with 1 and clears lastIndex. For example, code 20 followed by 0
                // sends key 7 with 0 and then key 7 with 1.
                if (value[index] == 5) {
                    if (code != 0) {
                        if (i < codeTable.length) {
                            BusSender.sendKey(codeTable[i][1], 0);
                        }
                    } else {
                        if (lastIndex < codeTable.length && lastIndex != 255) {
                            BusSender.sendKey(codeTable[lastIndex][1], 1);
                        }
                        lastIndex = 255;
                    }
                } else if (value[index] == 6) {
                    // Knob codes repeat the key once per step
                    int num = value[index + 3] & 255;
                    // Each step sends the key with 0 and one final send uses 1, so num 3 gives
                    // three 0s and one 1. Codes 38 and 39 send keys 31 and 30 directly, not their
                    // codeTable keys 19 and 20.
                    switch (currentCode) {
                        case 25:
                        case 132:
                            for (i = 0; i < (num & 255); i++) {
                                BusSender.sendKey(7, 0);
                            }
                            BusSender.sendKey(7, 1);
                            break;
                        case 26:
                        case 133:
                            for (i = 0; i < (num & 255); i++) {
                                BusSender.sendKey(8, 0);
                            }
                            BusSender.sendKey(8, 1);
                            break;
                        case 38:
                            for (i = 0; i < (num & 255); i++) {
                                BusSender.sendKey(31, 0);
                            }
                            BusSender.sendKey(31, 1);
                            break;
                        case 39:
                            for (i = 0; i < (num & 255); i++) {
                                BusSender.sendKey(30, 0);
                            }
                            BusSender.sendKey(30, 1);
                            break;
                        default:
                            // Other codes use the step byte as a state: 0 releases lastIndex, 1
                            // presses the matched row, and any other count sends nothing.
                            switch (num & 255) {
                                case 0:
                                    if (lastIndex < codeTable.length && lastIndex != 255) {
                                        BusSender.sendKey(codeTable[lastIndex][1], 1);
                                    }
                                    lastIndex = 255;
                                    break;
                                case 1:
                                    if (i < codeTable.length) {
                                        BusSender.sendKey(codeTable[i][1], 0);
                                    }
                                    break;
                            }
                    }
                }
            }
        } else if (b == 4) {
            // Seat heating levels, two bits per seat
            if (CanBusState.isEnabled()) {
                byte first = value[index + 2];
                byte second = value[index + 3];
                // Each byte packs four sensors at two bits each, from the high bits to the low
                // bits; second is rear (RL, RML, RMR, RR) and first is front. For example, 0x9C
                // gives 2, 1, 3, 0. Masking after promotion to int keeps each result in 0..3 even
                // though the bytes are signed.
                HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance3((second & 192) >> 6));
                HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance3((second & 48) >> 4));
                HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance3((second & 12) >> 2));
                HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance3(second & 3));
                HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance3((first & 192) >> 6));
                HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance3((first & 48) >> 4));
                HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance3((first & 12) >> 2));
                HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance3(first & 3));
            }
        } else if (b == 125) {
            if ((value[index + 2] & 255) == 1) {
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    // Bits 3 and 4 of byte 3 become the two light flags; the system property
                    // selects which CommandPackets method receives them.
                    CommandPackets.updateLightTimers((value[index + 3] >> 3) & 1, (value[index + 3] >> 4) & 1, 0);
                } else {
                    CommandPackets.applyLightStates((value[index + 3] >> 3) & 1, (value[index + 3] >> 4) & 1, 0);
                }
            } else if ((value[index + 2] & 255) == 3) {
                // Little-endian 16-bit value from byte 3 (low) and byte 4 (high); the 65280 mask
                // drops sign extension. Bytes 0x10 and 0x27 give 10000, and dividing by 100 with
                // truncation gives 100, sent as param 1031 and to widget slot 1049 as {1, 100}.
                int calibrated = (((value[index + 4] << 8) & 65280) | (value[index + 3] & 255)) / 100;
                CanbusFactory.sendParam(1031, calibrated);
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[] {1, calibrated}, null, null);
            } else if ((value[index + 2] & 255) == 8) {
                CanbusFactory.sendSteerAngleSigned16(value[index + 3], value[index + 4], true, 540);
            } else if ((value[index + 2] & 255) == 10) {
                // Same unsigned 16-bit assembly as sub-type 3, without scaling, sent as a
                // one-element array.
                CanbusFactory.sendParamArray(1032, new int[] {((value[index + 4] << 8) & 65280) | (value[index + 3] & 255)});
            }
        }
    }

    /**
     * Instance field initializers run before the constructor body wherever they appear in the
     * class, so these tasks exist before onInit registers them.
     */
    public Runnable resetTask = new ResetRunnable();

    public int countdown = 0;

    public Runnable startCountdownTask = new StartCountdownRunnable();

    public Runnable countdownTask = new CountdownRunnable();

    public Runnable levelSyncTask = new LevelSyncRunnable();

    public Runnable clockTask = new ClockRunnable();
}
