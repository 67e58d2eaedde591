/*
 * Bridges a CAN bus adapter and the head unit: it decodes incoming frames by command byte into key
 * events, parameter slots and a display name, and moves an external volume level toward the head
 * unit's volume. in() registers tasks on event notifiers and timers, and out() removes them.
 * mainTask and vol2Ic set a static target level, frame 0x31 reports the current level, and
 * stepCurrent sends one step at a time through a DelayedSender, which merges rapid updates into
 * one MCU write.
 */
package module.canbus;

import module.sound.EventSound;

import module.radio.EventRadio;

import module.canbus.analysis.TypeRzcData;

import module.sound.DataSound;

import app.canbus.ModuleConfig;

import app.canbus.BaseModule;

import module.main.EventMain;
import module.main.DataMain;
import app.canbus2.CanbusKeys;
import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import module.canbus.CanbusInfo;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.NotifyEvent;
import util.ConcurrentSparseArray;

public class CanBusModule3 extends BaseModule {
    /**
     * Set only from frame 0x31 (byte 6, clamped to 0..63), so stepping works from the level the
     * device last reported.
     */
    public static int currentLevel;
    public static int targetLevel;
    public static int countdown;
    /**
     * Has 37 entries, indexed by source volume clamped to 0..36: volume 10 maps to 24, and volume
     * 36 or more maps to 63.
     */
    public static final int[] levelTable = {0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};
    /**
     * Senders by key; key 7 exists only after init(), so sendValue(7, ...) does nothing before
     * then.
     */
    public static final ConcurrentSparseArray<DelayedSender> senders = new ConcurrentSparseArray<>();
    public int lastCode = 0;
    /**
     * 255 means no key is held; otherwise it is the codeMap row of the last pressed code, used to
     * send the release.
     */
    public int matchIndex = 255;
    /**
     * Each row is {incoming code from frame 0x12, key sent to CanbusKeys}, e.g. code 19 becomes
     * key 3.
     */
    public int[][] codeMap = {
            {17, 2}, {18, 4}, {19, 3}, {20, 7},
            {21, 8}, {22, 12}, {48, 18}, {49, 26}
    };
    public Runnable firstTask = new Runnable() {
        @Override
        public void run() {
            TypeRzcData.CarDisNormal();
        }
    };
    public Runnable secondTask = new Runnable() {
        @Override
        public void run() {
            TypeRzcData.CarDisVolume2();
        }
    };
    /**
     * Runs on each source-volume notification, which sends a step even when the level already
     * equals the target.
     */
    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            CanBusModule3.this.stepCurrent();
        }
    };
    public int period = 100;
    public int step = 0;
    /**
     * Timer task that recomputes the target each run and moves one step toward it.
     */
    public Runnable mainTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            // With a period above 100, every (period / 100)-th run is skipped
            if (period > 100) {
                step++;
                if (step == (period / 100)) {
                    step = 0;
                    return;
                }
            }
            int accOn = DataMain.sAccOn;
            int mcuOn = DataMain.sMcuOn;
            int loopIndex = DataSound.sMuteSrc;
            // When ACC or MCU is off, or the mute source equals 1, the target falls to table entry
            // 0.
            if (accOn == 0 || mcuOn == 0 || loopIndex == 1) {
                targetLevel = levelTable[0];
            } else {
                int clamped = ToolkitMath.clamp(DataSound.sVolSrc, 0, 36);
                targetLevel = levelTable[clamped];
            }
            // Nothing is sent unless the module was enabled in in() and the reported level differs
            // from the target.
            if (settings.enabled != 1 || currentLevel == targetLevel) {
                return;
            }
            stepCurrent();
        }
    };
    /**
     * On ACC on, starts ticker with a budget of five ticks.
     */
    public static Runnable tickStarter = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.addTickTask(ticker);
            countdown = 5;
        }
    };
    /**
     * The MCU write happens on four ticks (countdown 4, 3, 2, 1) while ACC is on; on the fifth
     * tick it removes itself and resets the countdown.
     */
    public static Runnable ticker = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown > 0) {
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(0xE3, 4, 0xE2, 0);
                    return;
                }
                return;
            }
            CanbusKeys.removeTickTask(ticker);
            countdown = 5;
        }
    };

    @Override
    public void in() {
        CanbusFactory.addToQueueJ(firstTask);
        NotifyEvent timerD = EventSound.NE_VOL_SRC;
        timerD.addNotify(secondTask, 1);
        EventSound.NE_MUTE_SRC.addNotify(secondTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(firstTask, 1);
        // Defaults are written on every in(); enabled is set to 1 only when the lock state is 1.
        ModuleConfig config = this.settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.type = 1;
        config.priority = 0;
        config.delay = 0;
        config.enabled = 0;
        config.mode = 0;
        config.flags = 0;
        if (CanBusState.lockState == 1) {
            config.enabled = 1;
            // The sender, timer and volume listener are set up only here, so the level stepping
            // stays idle if the bus was not enabled when in() ran.
            if (CanBusState.isEnabled()) {
                init();
                CanbusKeys.addTimerTask(mainTask);
                syncLevel();
                timerD.addNotify(updateTask, 1);
            }
        }
        EventMain.NE_ACC_ON.addNotify(tickStarter, 1);
    }

    @Override
    public void cmd(int event, int[] data, float[] values, String[] strings) {
        // Event 0 forwards data[0] and data[1], so callers must pass at least two values.
        if (event == 0) {
            ToolkitDev.writeMcu(0xE3, 5, 0x84, data[0], data[1]);
        }
    }

    @Override
    public void register(IModuleCallback request, int index, int mask) {
        // Only slots 0..20 are answered; other indexes are ignored without calling back.
        if (index >= 0 && index < 21) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleObject get(int dataType, int[] argsInt, float[] argsFloat, String[] argsStr) {
        return null;
    }

    @Override
    public void onHandle(byte[] data, int offset, int length) {
        // Rejects frames shorter than two bytes or ones whose offset+length would run past the
        // array.
        if (data == null || offset < 0 || length < 2 || offset > data.length - length) {
            return;
        }
        // Byte 1 of the frame selects the command; byte 0 is not read.
        byte cmd = data[offset + 1];
        switch (cmd) {
            // Key frame: a nonzero code sends the mapped key with 0 and remembers its row, and a
            // following code 0 sends the remembered key with 1. For example, 19 then 0 sends key 3
            // with 0, then key 3 with 1. Unknown nonzero codes send nothing and keep the earlier
            // row.
            case 0x12:
                if (!CanBusState.isEnabled() || length < 3) {
                    return;
                }
                lastCode = data[offset + 2] & 0xFF;
                int idx = 0;
                while (idx < codeMap.length) {
                    if (lastCode == codeMap[idx][0]) {
                        if (lastCode != 0) {
                            matchIndex = idx;
                        }
                        break;
                    }
                    idx++;
                }
                if (lastCode != 0) {
                    if (idx < codeMap.length) {
                        CanbusKeys.sendKey(codeMap[idx][1], 0);
                        return;
                    }
                    return;
                }
                // The 255 check keeps a release with no earlier press from indexing codeMap.
                if (matchIndex < codeMap.length && matchIndex != 255) {
                    CanbusKeys.sendKey(codeMap[matchIndex][1], 1);
                }
                matchIndex = 255;
                return;
            case 0x24:
                if (length < 3) {
                    return;
                }
                byte b2 = data[offset + 2];
                // With reverseFlag set, bits 6 and 7 swap between params 1 and 2; the other bits
                // map the same either way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (b2 >> 6) & 1);
                    CanbusFactory.sendParam(2, (b2 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b2 >> 7) & 1);
                    CanbusFactory.sendParam(2, (b2 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (b2 >> 4) & 1);
                CanbusFactory.sendParam(4, (b2 >> 5) & 1);
                CanbusFactory.sendParam(5, (b2 >> 3) & 1);
                CanbusFactory.sendParam(0, (b2 >> 2) & 1);
                return;
            case 0x25:
                if (length < 10) {
                    return;
                }
                // Each pair is a big-endian 16-bit value: bytes 0x01, 0x2C give 300.
                CanbusFactory.sendParam(7, ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
                CanbusFactory.sendParam(8, ((data[offset + 4] & 0xFF) << 8) | (data[offset + 5] & 0xFF));
                CanbusFactory.sendParam(9, ((data[offset + 6] & 0xFF) << 8) | (data[offset + 7] & 0xFF));
                CanbusFactory.sendParam(10, new int[]{((data[offset + 8] & 0xFF) << 8) | (data[offset + 9] & 0xFF)});
                return;
            case 0x30:
                // The rest of the frame after the command byte becomes the name, decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 0x31:
                if (length < 8) {
                    return;
                }
                CanbusFactory.sendParam(15, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(16, data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(17, data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(18, data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(19, new int[]{data[offset + 6] & 0xFF});
                CanbusFactory.sendParam(20, (data[offset + 7] >> 0) & 1);
                // Byte 6 is both published as param 19 and taken as the device's current level for
                // stepping.
                currentLevel = ToolkitMath.clamp(data[offset + 6] & 0xFF, 0, 63);
                return;
            case 0x33:
                if (length < 9) {
                    return;
                }
                // Same big-endian pairing as frame 0x25, for params 11..13, with byte 8 as a plain
                // byte for param 14.
                CanbusFactory.sendParam(11, ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
                CanbusFactory.sendParam(12, ((data[offset + 4] & 0xFF) << 8) | (data[offset + 5] & 0xFF));
                CanbusFactory.sendParam(13, ((data[offset + 6] & 0xFF) << 8) | (data[offset + 7] & 0xFF));
                CanbusFactory.sendParam(14, data[offset + 8] & 0xFF);
                return;
        }
    }

    @Override
    public void out() {
        CanbusFactory.removeFromQueueJ(firstTask);
        NotifyEvent timerD = EventSound.NE_VOL_SRC;
        timerD.removeNotify(secondTask);
        EventSound.NE_MUTE_SRC.removeNotify(secondTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(firstTask);
        CanbusKeys.removeTimerTask(mainTask);
        EventMain.NE_ACC_ON.removeNotify(tickStarter);
        // Stops ticker as well, in case out() runs before its five ticks end.
        CanbusKeys.removeTickTask(ticker);
        timerD.removeNotify(updateTask);
    }

    public final void init() {
        senders.put(7, new DelayedSender(7, 100));
    }

    public final void syncLevel() {
        vol2Ic(DataSound.sVolSrc);
    }

    @Override
    public void vol2Ic(int rawVal) {
        if (!CanBusState.isEnabled()) {
            return;
        }
        if (settings.enabled == 1) {
            // Volumes outside 0..36 are clamped first, so the table index cannot go out of range.
            int clamped = ToolkitMath.clamp(rawVal, 0, 36);
            targetLevel = levelTable[clamped];
        }
    }

    // Sends a level one step closer to the target; currentLevel itself is only updated from frame 0x31
    public final synchronized void stepCurrent() {
        if (settings.enabled == 0) {
            return;
        }
        // Reads the static levels into locals once, so a 0x31 frame arriving mid-call cannot mix
        // two values; synchronized keeps timer and notifier calls from interleaving.
        int level = currentLevel;
        int target = targetLevel;
        if (level < target) {
            level++;
        } else if (level > target) {
            level--;
        }
        // Example: current 20, target 24 sends 21; the next call sends 21 again until a 0x31 frame
        // reports the new level.
        sendValue(7, level);
    }

    public static void sendValue(int key, int value) {
        DelayedSender sender = senders.get(key);
        if (sender != null) {
            sender.scheduleSend(value);
        }
    }

    /**
     * Holds the latest value for one key and writes it to the MCU after delayMs, merging values
     * that arrive in the meantime.
     */
    public static class DelayedSender implements Runnable {
        public final int key;
        public final int delayMs;
        public int value;
        public boolean pending = false;

        public DelayedSender(int id, int ms) {
            key = id;
            delayMs = ms;
        }

        public synchronized void scheduleSend(int val) {
            value = val;
            // Only the first value in a window posts the runnable; later values overwrite value,
            // so 21 then 22 within 100 ms produce one write of 22.
            if (!pending) {
                pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, delayMs);
            }
        }

        @Override
        public synchronized void run() {
            // Sends whatever value is current when the delay ends, then clears pending so the next
            // scheduleSend posts again.
            ToolkitDev.writeMcu(0xE3, 5, 0x84, key, value);
            pending = false;
        }
    }
}
