/*
 * Maps EQ gain, fade and balance values onto level codes and sends them to the MCU, and turns
 * incoming CAN frames into key events, an outside temperature, radar sector distances and a
 * steering angle. onInit registers refresh tasks on sound, radio and playback notifications,
 * creates the per-channel senders and installs tickTask; onRelease undoes this. setFanLevel and
 * setRearLevel write static level fields that tickTask compares with the last dispatched values,
 * and dispatchValue hands changed values to a ClimateSender that coalesces writes per channel.
 * init must have run before dispatchValue does anything.
 */
package module.canbus;

import module.sound.EventSound;

import module.sound.DataSound;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.sound.EqChannels;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.radio.EventRadio;
import module.main.EventMain;
import module.main.HandlerMain;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ConcurrentSparseArray;
import module.customer.DataCustomer;
import dev.ToolkitDev;

public class ClimateCanModule extends BaseModule {
    /**
     * Current level codes: level2 to level4 come from the first three EQ gain sources via
     * levelValues, level5 from balance and level6 from fade via levelIndexMap. They are static, so
     * every instance shares them.
     */
    public static int level2;
    public static int level3;
    public static int level4;
    public static int level5;
    public static int level6;
    /**
     * Last values dispatched by tickTask's change checks; a level is resent only when it differs
     * from its entry here.
     */
    public static int lastLevel2;
    public static int lastLevel3;
    public static int lastLevel4;
    public static int lastLevel5;
    public static int lastLevel6;
    /**
     * Rows of {incoming command byte, key code for CanbusKeys.sendKey}. parseFrame takes the first
     * row whose first column matches, so row order decides the key; key codes 32, 34 and 35 appear
     * for several commands. Command 0 has no row.
     */
    public int[][] commandTable = {
        {0x01, 7},
        {0x02, 8},
        {0x03, 3},
        {0x04, 4},
        {0x05, 18},
        {0x06, 12},
        {0x07, 2},
        {0x08, 68},
        {0x09, 67},
        {0x0A, 26},
        {0x0B, 6},
        {0x0C, 29},
        {0x0E, 34},
        {0x0F, 35},
        {0x16, 32},
        {0x10, 33},
        {0x11, 34},
        {0x12, 35},
        {0x13, 32},
        {0x14, 35},
        {0x15, 1}
    };
    /**
     * Registered in onInit on radio frequency, band, play time, track and app id notifications,
     * and removed in onRelease.
     */
    public Runnable refreshLevelsTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendTimerFrame();
        }
    };
    /**
     * Registered on volume and mute notifications.
     */
    public Runnable refreshSettingsTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendRegisterFrame();
        }
    };
    /**
     * Registered on EqChannels.timerI.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendSourcePacket();
        }
    };
    /**
     * Above 100, tickTask skips one tick out of every timeoutTicks / 100; at the default 100
     * nothing is skipped. Example: 300 runs two ticks and skips the third.
     */
    public int timeoutTicks = 100;
    // Periodic task: resends every level each 10 ticks and sends levels that changed.
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) return;
            // The counter advances before the skip check, so the full resend of all levels on
            // every tenth tick happens even on a skipped tick.
            int i = tickCounter + 1;
            tickCounter = i;
            if (i == 10) {
                tickCounter = 0;
                sendAllLevels();
            }
            int timeout = timeoutTicks;
            if (timeout > 100) {
                int elapsed = elapsedSeconds + 1;
                elapsedSeconds = elapsed;
                if (elapsed == timeout / 100) {
                    elapsedSeconds = 0;
                    return;
                }
            }
            // setFanLevel(null) recomputes level2 to level4 first; only changed channels are
            // dispatched, and the last value is recorded before the send.
            if (settings.fanLevelEnabled == 1) {
                setFanLevel(null);
                if (getLastLevel2() != getLevel2()) {
                    setLastLevel2(getLevel2());
                    sendLevel2();
                }
                if (getLastLevel3() != getLevel3()) {
                    setLastLevel3(getLevel3());
                    sendLevel3();
                }
                if (getLastLevel4() != getLevel4()) {
                    setLastLevel4(getLevel4());
                    sendLevel4();
                }
            }
            if (settings.rearLevelEnabled == 1) {
                setRearLevel(null);
                if (getLastLevel6() != getLevel6()) {
                    setLastLevel6(getLevel6());
                    sendLevel6();
                }
                // level5 has no getter and is read directly; the check works like the others.
                if (getLastLevel5() != level5) {
                    setLastLevel5(level5);
                    sendLevel5();
                }
            }
        }
    };
    /**
     * Counts ticks for the timeoutTicks skip and is reset to 0 on each skipped tick.
     */
    public int elapsedSeconds = 0;

    /**
     * Maps an EQ gain, halved and clamped to 0..10, onto a level code. Example: gain 7 gives 7 >>
     * 1 = 3, giving 5; gain 25 gives 12, clamped to 10, giving 14.
     */
    public static final int[] levelValues = {0, 2, 3, 5, 6, 7, 8, 9, 11, 12, 14};
    /**
     * Maps a fade or balance value clamped to 0..16 onto 0..14: index 0 gives 0, 1..15 give value
     * − 1 (1 gives 0, 15 gives 14) and 16 gives 14.
     */
    public static final int[] levelIndexMap = {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14};
    /**
     * One sender per channel 2 to 6, created by init; before that dispatchValue finds nothing and
     * drops the value.
     */
    public static final ConcurrentSparseArray<ClimateSender> senders = new ConcurrentSparseArray<>();
    public int tickCounter = 0;

    public int lastCommand = 0;
    /**
     * Row of the last matched command, or 255 when none is pending. A state-0 frame with an
     * unknown command falls back to this row.
     */
    public int tableIndex = 255;

    @Override
    public void register(IModuleCallback request, int targetValue, int updateMask) {

    }

    @Override
    public void cmd(int counters, int[] params, float[] states, String[] floats) {

    }

    @Override
    public ModuleObject get(int maxCounters, int[] allCounters, float[] allParams, String[] allStates) {
        // Returns null; this module exposes no state object through this call.
        return null;
    }

    /**
     * Dispatches all five levels whether or not they changed; tickTask calls it every tenth tick.
     * Each send method still checks its own enable flag.
     */
    public final void sendAllLevels() {
        sendLevel6();
        sendLevel5();
        sendLevel2();
        sendLevel3();
        sendLevel4();
    }

    /**
     * Channels 5 and 6 need rearLevelEnabled, channels 2 to 4 need fanLevelEnabled.
     */
    public final synchronized void sendLevel5() {
        if (settings.rearLevelEnabled == 0) return;
        dispatchValue(5, level5);
    }

    public final synchronized void sendLevel2() {
        if (settings.fanLevelEnabled == 0) return;
        dispatchValue(2, level2);
    }

    public final synchronized void sendLevel6() {
        if (settings.rearLevelEnabled == 0) return;
        dispatchValue(6, level6);
    }

    public final synchronized void sendLevel3() {
        if (settings.fanLevelEnabled == 0) return;
        dispatchValue(3, level3);
    }

    public final synchronized void sendLevel4() {
        if (settings.fanLevelEnabled == 0) return;
        dispatchValue(4, level4);
    }

    @Override
    public void setFanLevel(int[] fanLevel) {
        // The bus and the fan flag must both be on, otherwise level2 to level4 keep their old
        // values. The parameter is ignored.
        if (!CanBusState.isEnabled()) return;
        if (settings.fanLevelEnabled != 1) return;
        level2 = levelValues[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0] >> 1, 0, 10)];
        level3 = levelValues[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1] >> 1, 0, 10)];
        level4 = levelValues[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2] >> 1, 0, 10)];
    }

    @Override
    public void setRearLevel(int[] rearLevel) {
        if (!CanBusState.isEnabled()) return;
        if (settings.rearLevelEnabled != 1) return;
        // The parameter is ignored; values come from DataSound.sFadeSrc and sBalSrc.
        level6 = levelIndexMap[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
        level5 = levelIndexMap[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
    }

    @Override
    public void onInit() {
        // Notifications are registered only with the bus enabled, matching the same check in
        // onRelease.
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.addNotify(refreshSettingsTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(refreshSettingsTask, 1);
            EqChannels.timerI.addNotify(refreshTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(refreshLevelsTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(refreshLevelsTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(refreshLevelsTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(refreshLevelsTask, 1);
            EventMain.NE_APP_ID.addNotify(refreshLevelsTask, 1);
        }
        // rearLevelEnabled is forced on even with the bus disabled; fanLevelEnabled isn't touched
        // here.
        settings.rearLevelEnabled = 1;
        if (CanBusState.isEnabled()) {
            // init must run before addPeriodicTask, since tickTask sends through the senders that
            // init creates.
            sendControl(1);
            init();
            CanbusKeys.addPeriodicTask(tickTask);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Frame types 0x20, 0x22 and 0x24 need the bus enabled; 0x23 is handled regardless.
        switch (data[offset] & 0xFF) {
            case 0x20:
                if (!CanBusState.isEnabled()) break;
                // Byte 2 is the command and byte 3 the state: state 1 sends the row's key with 0,
                // state 0 sends it with 1, and any other state is ignored.
                byte b2 = data[offset + 2];
                byte b3 = data[offset + 3];
                lastCommand = b2 & 0xFF;
                int j = 0;
                // The loop stops with j at the first matching row or at commandTable.length. With
                // no match, state 1 sends nothing and state 0 uses tableIndex, so an unmatched
                // state-0 frame completes the key of the last matched command. tableIndex then
                // returns to 255, and with no row pending nothing is sent.
                while (true) {
                    if (j < commandTable.length) {
                        if (lastCommand != commandTable[j][0]) {
                            j++;
                        } else {
                            if (lastCommand != 0) tableIndex = j;
                            if ((b3 & 0xFF) != 1) {
                                if ((b3 & 0xFF) != 0) break;
                                if (j == commandTable.length) {
                                    j = tableIndex;
                                }
                                if (j < commandTable.length && j != 255) {
                                    CanbusKeys.sendKey(commandTable[j][1], 1);
                                }
                                tableIndex = 255;
                            } else {
                                if (j < commandTable.length) CanbusKeys.sendKey(commandTable[j][1], 0);
                            }
                            break;
                        }
                    } else {
                        if ((b3 & 0xFF) != 1) {
                            if ((b3 & 0xFF) != 0) break;
                            if (j == commandTable.length) {
                                j = tableIndex;
                            }
                            if (j < commandTable.length && j != 255) {
                                CanbusKeys.sendKey(commandTable[j][1], 1);
                            }
                            tableIndex = 255;
                        } else {
                            if (j < commandTable.length) CanbusKeys.sendKey(commandTable[j][1], 0);
                        }
                        break;
                    }
                }
                break;
            case 0x22:
                if (!CanBusState.isEnabled()) break;
                // Byte 8 is centred on 40 at 10 per step around 1000: 65 gives 1250, 30 gives 900,
                // 40 gives 1000.
                int x = data[offset + 8] & 0xFF;
                HandlerMain.tempOut(x > 40 ? ((x - 40) * 10) + 1000 : 1000 - ((40 - x) * 10));
                break;
            case 0x24:
                if (!CanBusState.isEnabled()) break;
                byte b = data[offset + 2];
                // Bytes 2 to 9 are eight radar sectors, each passed through previousIndex.
                HandlerMain.radarRl(previousIndex(b & 0xFF));
                byte b2b = data[offset + 3];
                HandlerMain.radarRml(previousIndex(b2b & 0xFF));
                // For customer id 0x1F the rear-middle-right sector reuses byte 3, the same byte
                // as rear-middle-left, and byte 4 is not read.
                if (DataCustomer.sCustomerId == 0x1F) {
                    HandlerMain.radarRmr(previousIndex(data[offset + 3] & 0xFF));
                } else {
                    HandlerMain.radarRmr(previousIndex(data[offset + 4] & 0xFF));
                }
                HandlerMain.radarRr(previousIndex(data[offset + 5] & 0xFF));
                HandlerMain.radarFl(previousIndex(data[offset + 6] & 0xFF));
                HandlerMain.radarFml(previousIndex(data[offset + 7] & 0xFF));
                HandlerMain.radarFmr(previousIndex(data[offset + 8] & 0xFF));
                HandlerMain.radarFr(previousIndex(data[offset + 9] & 0xFF));
                break;
            default:
                break;
            case 0x23:
                // Byte 8 is passed on whether or not the bus is enabled.
                CanbusFactory.sendSteerAngleDelta(data[offset + 8], 0, 0x1E, true, 0x1E);
                break;
        }
    }

    @Override
    public void onRelease() {
        // Removes the notifications and the periodic task only when the bus is enabled, mirroring
        // onInit; sendControl(0) follows the task removal.
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.removeNotify(refreshSettingsTask);
            EventSound.NE_MUTE_SRC.removeNotify(refreshSettingsTask);
            EqChannels.timerI.removeNotify(refreshTask);
            EventRadio.NE_RADIO_FREQ.removeNotify(refreshLevelsTask);
            EventRadio.NE_RADIO_BAND.removeNotify(refreshLevelsTask);
            EventMain.NE_PLAY_TIME.removeNotify(refreshLevelsTask);
            EventMain.NE_PLAY_TRACK.removeNotify(refreshLevelsTask);
            EventMain.NE_APP_ID.removeNotify(refreshLevelsTask);
        }
        if (CanBusState.isEnabled()) {
            CanbusKeys.removePeriodicTask(tickTask);
            sendControl(0);
        }
    }

    /**
     * Turns a raw radar byte into a sector value: 0 gives 10, any other value drops by one (5
     * gives 4).
     */
    public final int previousIndex(int value) {
        if (value == 0) {
            return 10;
        }
        return value - 1;
    }

    public final void sendControl(int value) {
        // onInit sends 1 and onRelease sends 0 through ToolkitDev.writeMcu.
        ToolkitDev.writeMcu(227, 129, 1, value);
    }

    /**
     * Creates a sender for each of the five level channels, each with a delay of 100.
     */
    public final void init() {
        senders.put(6, new ClimateSender(6, 100));
        senders.put(5, new ClimateSender(5, 100));
        senders.put(2, new ClimateSender(2, 100));
        senders.put(4, new ClimateSender(4, 100));
        senders.put(3, new ClimateSender(3, 100));
    }

    /**
     * Drops the value silently when no sender exists for the channel, for example before init has
     * run.
     */
    public static void dispatchValue(int i, int param) {
        ClimateSender s = senders.get(i);
        if (s != null) {
            s.schedule(param);
        }
    }

    /**
     * Coalesces writes for one channel. The first schedule posts the sender with a delay, and
     * later calls before it runs only replace pendingValue. run then writes the newest value and
     * clears scheduled. Example: schedule(3) then schedule(5) within the delay writes only 5.
     */
    public static class ClimateSender implements Runnable {
        public final int command;
        public final int delayMs;
        public int pendingValue;
        public boolean scheduled = false;

        public ClimateSender(int command, int delayMs) {
            this.command = command;
            this.delayMs = delayMs;
        }

        public synchronized void schedule(int value) {
            pendingValue = value;
            if (!scheduled) {
                scheduled = true;
                HandlerNotRemove.getInstance().postDelayed(this, delayMs);
            }
        }

        @Override
        public synchronized void run() {
            // scheduled is cleared after the write, under the lock that schedule also takes. A
            // value that arrives during the write is therefore posted as a new run and not lost.
            ToolkitDev.writeMcu(227, 132, 2, command, pendingValue);
            scheduled = false;
        }
    }

    /**
     * Static accessors for tickTask's change checks.
     */
    private static int getLastLevel2() {
        return lastLevel2;
    }

    private static void setLastLevel2(int value) {
        lastLevel2 = value;
    }

    private static int getLevel2() {
        return level2;
    }

    private static int getLastLevel3() {
        return lastLevel3;
    }

    private static void setLastLevel3(int value) {
        lastLevel3 = value;
    }

    private static int getLevel3() {
        return level3;
    }

    private static int getLastLevel4() {
        return lastLevel4;
    }

    private static void setLastLevel4(int value) {
        lastLevel4 = value;
    }

    private static int getLevel4() {
        return level4;
    }

    private static int getLastLevel6() {
        return lastLevel6;
    }

    private static void setLastLevel6(int value) {
        lastLevel6 = value;
    }

    private static int getLevel6() {
        return level6;
    }

    private static int getLastLevel5() {
        return lastLevel5;
    }

    private static void setLastLevel5(int value) {
        lastLevel5 = value;
    }
}
