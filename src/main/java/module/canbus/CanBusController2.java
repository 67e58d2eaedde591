/*
 * Links the head unit's sound settings to a CAN bus. A periodic tick takes volume, three band
 * levels and fade/balance values from DataSound and sends them together as one coalesced MCU
 * frame. parseFrame turns incoming CAN frames into key events, a tempOut value and eight radar
 * readings. onInit must run first: it registers the event listeners, and only when
 * CanBusState.lockState is 2 does it set the three settings flags, create the type-1
 * DelayedCommand and add the tick task. The static level fields are shared by the tick, the
 * setters and the send methods, and onRelease undoes each registration.
 */
package module.canbus;

import module.main.HandlerMain;

import module.sound.DataSound;

import dev.ToolkitDev;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus2.CommandPackets;
import app.canbus2.ControlHub;
import module.canbus.analysis.HandlerAnalysis;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.radio.EventRadio;
import module.sound.EventSound;
import module.main.EventMain;
import module.main.DataMain;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ConcurrentSparseArray;

public class CanBusController2 extends BaseModule {
    /**
     * Band levels written into the sound frame, filled by setFanLevel through bandTable; the last*
     * copies hold what was last sent, so the tick resends only on a change.
     */
    public static int band1 = 0;
    public static int band2 = 0;
    public static int band3 = 0;
    /**
     * Filled by setRearLevel through trebleTable, eqBass from sFadeSrc and eqTreble from sBalSrc.
     */
    public static int eqBass = 0;
    public static int eqTreble = 0;
    public static int lastBand1 = 0;
    public static int lastBand2 = 0;
    public static int lastBand3 = 0;
    public static int lastEqBass = 0;
    public static int lastEqTreble = 0;
    /**
     * Pending frames keyed by command type; only init puts an entry (type 1), so dispatchCommand
     * does nothing until init has run.
     */
    public static final ConcurrentSparseArray<DelayedCommand> activeCommands = new ConcurrentSparseArray<>();
    /**
     * Each table is read after clamping to its own size: bandTable has 11 entries (index 0 to 10),
     * trebleTable 17 (0 to 16) and volumeTable 37 (0 to 36).
     */
    public static final int[] bandTable = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20};
    /**
     * currentVolume moves one unit per step towards targetVolume, in table values and not in
     * indexes, so going from 0 to volumeTable[5] = 12 takes twelve steps.
     */
    public static int currentVolume = 0;
    public static int targetVolume = 0;
    public static final int[] trebleTable = {0, 1, 2, 3, 4, 6, 8, 9, 10, 11, 12, 14, 16, 17, 18, 19, 20};
    public static final int[] volumeTable = {0, 3, 6, 8, 10, 12, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45};
    /**
     * Row of commandTable last matched by a key frame; release frames reuse it to choose the key
     * they send.
     */
    public int matchedIndex;
    /**
     * Counts ticks up to 10 for the full resend; each volume step resets it, so no full resend
     * happens while the volume is still moving.
     */
    public int tickCounter;
    // pairs of {CAN key code, system key}
    public int[][] commandTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 18}, new int[]{9, 26}, new int[]{129, 21}, new int[]{130, 54}, new int[]{131, 18}, new int[]{132, 68}, new int[]{133, 67}, new int[]{134, 1}, new int[]{135, 38}, new int[]{136, 5}, new int[]{137, 16}, new int[]{138, 25}, new int[]{139, 2}, new int[]{140, 12}, new int[]{141, 3}, new int[]{142, 4}, new int[]{145, 35}, new int[]{146, 34}};
    public int lastCommand = 0;
    /**
     * Sends the clock setting when a radio frequency, app id or MCU power notification fires, and
     * through its ControlHub registration.
     */
    public Runnable mainListener = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CommandPackets.sendClockSetting();
        }
    };
    /**
     * Above 100, the tick returns early once every periodMs / 100 ticks, after the full-resend
     * check; 300 skips one tick in three.
     */
    public int periodMs = 100;
    /**
     * Sends status A whenever the volume or mute source changes.
     */
    public Runnable secondaryListener = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CommandPackets.sendStatusA();
        }
    };
    public int slowTickCount = 0;
    /**
     * Runs only while CanBusState is enabled: every tenth tick it resends everything, then
     * recomputes the target volume, steps towards it, and sends the sound frame again when the
     * band or fade/balance values have changed.
     */
    public Runnable tickTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            if (CanBusState.isEnabled()) {
                tickCounter++;
                if (tickCounter == 10) {
                    tickCounter = 0;
                    sendAllStates();
                }
                if (periodMs > 100) {
                    slowTickCount++;
                    if (slowTickCount == periodMs / 100) {
                        slowTickCount = 0;
                        return;
                    }
                }
                // With accessory power off, the MCU off or the source muted, the target is
                // volumeTable[0] = 0; otherwise volume source 5 gives volumeTable[5] = 12.
                if (DataMain.sAccOn == 0 || DataMain.sMcuOn == 0 || DataSound.sMuteSrc == 1) {
                    targetVolume = volumeTable[0];
                } else {
                    targetVolume = volumeTable[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
                }
                if (settings.tempInUse == 1 && currentVolume != targetVolume) {
                    stepVolumeAndSend();
                }
                if (settings.fanSpeedInUse == 1) {
                    setFanLevel(null);
                    // setFanLevel and setRearLevel are called with null here only to refresh the
                    // statics, because neither reads its array argument.
                    if (lastBand1 != band1 || lastBand2 != band2 || lastBand3 != band3) {
                        lastBand1 = band1;
                        lastBand2 = band2;
                        lastBand3 = band3;
                        sendSoundState();
                    }
                }
                if (settings.eqInUse == 1) {
                    setRearLevel(null);
                    if (lastEqBass != eqBass || lastEqTreble != eqTreble) {
                        lastEqBass = eqBass;
                        lastEqTreble = eqTreble;
                        sendSoundState();
                    }
                }
            }
        }
    };

    /**
     * Coalesces fast updates: schedule only overwrites the six values while a post is pending, so
     * calls within delayMs produce one MCU write that carries the newest values.
     */
    public static class DelayedCommand implements Runnable {
        public int value1;
        public int value2;
        public int value3;
        public int value4;
        public int value5;
        public int value6;
        public final int delayMs;
        public boolean pending = false;
        public final int type;

        public DelayedCommand(int commandType, int delayMilliseconds) {
            this.type = commandType;
            this.delayMs = delayMilliseconds;
        }

        /**
         * Synchronized with run, so a write never sees half-updated values and a schedule during
         * run posts again once pending is cleared.
         */
        public synchronized void schedule(int v1, int v2, int v3, int v4, int v5, int v6) {
            this.value1 = v1;
            this.value2 = v2;
            this.value3 = v3;
            this.value4 = v4;
            this.value5 = v5;
            this.value6 = v6;
            if (!this.pending) {
                this.pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
            }
        }

        @Override
        public synchronized void run() {
            // value3 is written before value2, so with dispatchCommand's arguments the frame order
            // is volume, eqBass, eqTreble, band3, band2, band1.
            ToolkitDev.writeMcu(227, 133, 6, this.value1, this.value3, this.value2,
                    this.value4, this.value5, this.value6);

            this.pending = false;
        }
    }

    /**
     * Silently drops the values when no command of that type has been created.
     */
    public static void dispatchCommand(int type, int v1, int v2, int v3, int v4, int v5, int v6) {
        DelayedCommand cmd = activeCommands.get(type);
        if (cmd != null) {
            cmd.schedule(v1, v2, v3, v4, v5, v6);
        }
    }

    /**
     * get returns null, and cmd and register are no-ops; this module is driven only through the
     * listeners, the tick and parseFrame.
     */
    @Override // app.canbus.BaseModule
    public ModuleObject get(int i, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void cmd(int i, int[] iArr, float[] fArr, String[] strArr) {
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback event, int i, int i1) {
    }

    @Override // app.canbus.BaseModule
    public void setFanLevel(int[] iArr) {
        if (CanBusState.isEnabled() && settings.fanSpeedInUse == 1) {
            // The gain is halved, clamped, then looked up: gain 7 gives index 3 and level 6, while
            // gain 30 gives 15, which is clamped to 10 and yields 20.
            band1 = bandTable[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0] >> 1, 0, 10)];
            band2 = bandTable[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1] >> 1, 0, 10)];
            band3 = bandTable[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
        }
    }

    @Override // app.canbus.BaseModule
    public void setRearLevel(int[] iArr) {
        if (CanBusState.isEnabled() && settings.eqInUse == 1) {
            // Fade source 5 maps to trebleTable[5] = 6; values past 16 read entry 16 = 20.
            eqBass = trebleTable[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            eqTreble = trebleTable[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }

    @Override // app.canbus.BaseModule
    public void setTempValue(int i) {
        if (CanBusState.isEnabled() && settings.tempInUse == 1) {
            // The next tick that reaches the volume step recomputes targetVolume from DataSound
            // and replaces this value.
            targetVolume = volumeTable[ToolkitMath.clamp(i, 0, 36)];
        }
    }

    // moves the current volume one step towards the target
    public final synchronized void stepVolumeAndSend() {
        if (settings.tempInUse != 0) {
            if (currentVolume < targetVolume) {
                currentVolume++;
                this.tickCounter = 0;
            } else if (currentVolume > targetVolume) {
                currentVolume--;
                this.tickCounter = 0;
            } else {
                currentVolume = targetVolume;
            }
            dispatchCommand(1, currentVolume, eqTreble, eqBass, band3, band2, band1);
        }
    }

    public final void sendAllStates() {
        // Volume is stepped first, so the sound frame that follows carries the volume target.
        stepVolumeAndSend();
        sendSoundState();
    }

    public final synchronized void sendSoundState() {
        if (settings.fanSpeedInUse != 0) {
            // Sends targetVolume rather than currentVolume, gated by fanSpeedInUse instead of
            // tempInUse.
            dispatchCommand(1, targetVolume, eqTreble, eqBass, band3, band2, band1);
        }
    }

    /**
     * frame[start] selects the frame type, and fields are read at fixed offsets from start; the
     * length argument is not consulted.
     */
    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] frame, int start, int length) {
        if (frame[start] == 1) {
            if (CanBusState.isEnabled()) {
                // Type 1 is a key frame: the code at +2 is searched in column 0 of commandTable,
                // and the state at +3 chooses between press and release.
                int keyCode = frame[start + 2] & 0xff;
                int keyState = frame[start + 3] & 0xff;
                this.lastCommand = keyCode;
                int row = 0;
                int[][] table;
                while (true) {
                    table = this.commandTable;
                    if (row >= table.length) {
                        break;
                    }
                    int command = this.lastCommand;
                    if (command == table[row][0]) {
                        if (command != 0) {
                            this.matchedIndex = row;
                        }
                        break;
                    }
                    row++;
                }
                // A press sends the matched system key with state 0 and does nothing for unknown
                // codes; a release sends state 1 for the row in matchedIndex, the last code that
                // matched.
                if (keyState != 0) {
                    if (row < table.length) {
                        ControlHub.sendKey(table[row][1], 0);
                        return;
                    }
                    return;
                } else if (row <= table.length) {
                    // key released: repeat the last matched key with state 1
                    ControlHub.sendKey(table[this.matchedIndex][1], 1);
                }
            }
        } else if (frame[start] == 3) {
            if (CanBusState.isEnabled()) {
                // The value at +2 is converted in one of two ways, chosen by whether the byte at
                // +6 is below 82, and the result goes to tempOut.
                int temp = frame[start + 2] & 0xff;
                int byteToUnsigned4 = frame[start + 6] & 0xff;
                int belowLimit = 0;
                if (byteToUnsigned4 < 82) {
                    belowLimit = 1;
                } else if (byteToUnsigned4 < 82) {
                    belowLimit = byteToUnsigned4;
                }
                if (belowLimit != 0) {
                    if (temp >= 2) {
                        // Example: 10 gives (10/2 - 1) * 10 = 40, then 400 - 40 = 360, then 1000 -
                        // 360 = 640; values 0 and 1 pass unchanged.
                        temp = 1000 - (400 - ((temp / 2 - 1) * 10 + temp % 2 * 10));
                    }
                } else {
                    temp -= 82;
                    if (temp <= 160) {
                        // Example: 92 becomes 10 after subtracting 82, then 10/2 * 10 + 0 + 1000 =
                        // 1050.
                        temp = temp / 2 * 10 + temp % 2 * 10 + 1000;
                    }
                }
                HandlerMain.tempOut(temp);
            }
        } else if (frame[start] == 4) {
            if (CanBusState.isEnabled()) {
                // Bytes +2 to +9 are the rear then the front sensors, each passed through
                // CommandPackets.encodeVolume before being handed on.
                HandlerMain.radarRl(CommandPackets.encodeVolume(frame[start + 2] & 0xff));
                HandlerMain.radarRml(CommandPackets.encodeVolume(frame[start + 3] & 0xff));
                HandlerMain.radarRmr(CommandPackets.encodeVolume(frame[start + 4] & 0xff));
                HandlerMain.radarRr(CommandPackets.encodeVolume(frame[start + 5] & 0xff));
                HandlerMain.radarFl(CommandPackets.encodeVolume(frame[start + 6] & 0xff));
                HandlerMain.radarFml(CommandPackets.encodeVolume(frame[start + 7] & 0xff));
                HandlerMain.radarFmr(CommandPackets.encodeVolume(frame[start + 8] & 0xff));
                HandlerMain.radarFr(CommandPackets.encodeVolume(frame[start + 9] & 0xff));
            }
        } else if (frame[start] == 5 && CanBusState.isEnabled()) {
            int keyCode = frame[start + 2] & 0xff;
            int byteToUnsigned6 = frame[start + 3] & 0xff;
            this.lastCommand = keyCode;
            // Code 16 goes to volPlus and 15 to volMinus with the state byte; other codes are
            // searched with bit 7 set, so code 1 becomes 129 and maps to system key 21.
            if (keyCode == 16) {
                HandlerAnalysis.volPlus(byteToUnsigned6);
            } else if (keyCode != 15) {
                // these codes share the table with the high bit set
                this.lastCommand = 128 | keyCode;
                int row = 0;
                int[][] table;
                while (true) {
                    table = this.commandTable;
                    if (row >= table.length) {
                        break;
                    }
                    int command = this.lastCommand;
                    if (command == table[row][0]) {
                        if (command != 0) {
                            this.matchedIndex = row;
                        }
                        break;
                    }
                    row++;
                }
                if (byteToUnsigned6 != 0) {
                    if (row < table.length) {
                        ControlHub.sendKey(table[row][1], 0);
                        return;
                    }
                    return;
                } else if (row <= table.length) {
                    ControlHub.sendKey(table[this.matchedIndex][1], 1);
                }
            } else {
                HandlerAnalysis.volMinus(byteToUnsigned6);
            }
        }
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.addNotify(this.secondaryListener, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.secondaryListener, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.mainListener, 1);
            EventMain.NE_APP_ID.addNotify(this.mainListener, 1);
            EventMain.NE_APP_ID.addNotify(this.mainListener, 1);
            EventMain.NE_MCU_ON.addNotify(this.mainListener, 1);
            ControlHub.registerListener(this.mainListener);
        }
        if (CanBusState.lockState == 2) {
            this.settings.tempInUse = 1;
            this.settings.eqInUse = 1;
            this.settings.fanSpeedInUse = 1;
            if (CanBusState.isEnabled()) {
                // init runs before the tick task is added, so the first tick's dispatch finds the
                // type-1 command.
                init();
                ControlHub.addTickTask(this.tickTask);
            }
        }
    }

    public final void init() {
        // Replaces any earlier instance, and each entry has a fixed 100 ms coalescing delay.
        activeCommands.put(1, new DelayedCommand(1, 100));
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        EventSound.NE_VOL_SRC.removeNotify(this.secondaryListener);
        EventSound.NE_MUTE_SRC.removeNotify(this.secondaryListener);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.mainListener);
        EventMain.NE_APP_ID.removeNotify(this.mainListener);
        EventMain.NE_APP_ID.removeNotify(this.mainListener);
        EventMain.NE_MCU_ON.removeNotify(this.mainListener);
        ControlHub.unregisterListener(this.mainListener);
        ControlHub.removeTickTask(this.tickTask);
    }
}
