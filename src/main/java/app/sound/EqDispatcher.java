/*
 * Debounces per-slot sound settings and forwards them to listeners and hardware. A dispatch method
 * hands the value to that slot's DelayedSender. After 100 ms the latest value reaches the matching
 * set*Value method through a set*Slot forwarder. Each set*Value clamps the value and notifies an
 * EqChannels listener set with {slot, value}. Volume may also send an MCU byte. Width and height,
 * when CarConfig.alarmState is 0, update EqState tables, persist changes through BootConfig and
 * refresh SoundManager. sendKeyPress skips the delay.
 */
package app.sound;

import android.util.Log;

import canbus.CarConfig;

import app.cache.store.BootConfig;

import app.control2.CameraModeHelper;

import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.ListenerSet;

import protocol.SerialDeviceSetup;

public class EqDispatcher {
    /**
     * One sender per slot. The array lengths (48 for volume, gain and level; 36 for height and
     * width) match the slot bounds checked in the corresponding set*Value methods.
     */
    public static final DelayedSender[] volumeSenders = new DelayedSender[48];
    public static final DelayedSender[] gainSenders;
    public static final DelayedSender[] levelSenders;
    public static final DelayedSender[] heightSenders;
    public static final DelayedSender[] widthSenders;

    static {
        // Each sender is bound to its own index and a 100 ms delay. Its callback routes the
        // debounced value to the matching set*Slot method, so slot i always updates slot i.
        for (int i = 0; i < volumeSenders.length; i++) {
            volumeSenders[i] = new DelayedSender(new DelayedSender.Callback() {
                @Override
                public void invoke(int index, int value) {
                    EqDispatcher.setVolumeSlot(index, value);
                }
            }, i, 100L);
        }
        gainSenders = new DelayedSender[48];
        for (int i = 0; i < gainSenders.length; i++) {
            gainSenders[i] = new DelayedSender(new DelayedSender.Callback() {
                @Override
                public void invoke(int index, int value) {
                    EqDispatcher.setGainSlot(index, value);
                }
            }, i, 100L);
        }
        levelSenders = new DelayedSender[48];
        for (int i = 0; i < levelSenders.length; i++) {
            levelSenders[i] = new DelayedSender(new DelayedSender.Callback() {
                @Override
                public void invoke(int index, int value) {
                    EqDispatcher.setLevelSlot(index, value);
                }
            }, i, 100L);
        }
        heightSenders = new DelayedSender[36];
        for (int i = 0; i < heightSenders.length; i++) {
            heightSenders[i] = new DelayedSender(new DelayedSender.Callback() {
                @Override
                public void invoke(int index, int value) {
                    EqDispatcher.setHeightSlot(index, value);
                }
            }, i, 100L);
        }
        widthSenders = new DelayedSender[36];
        for (int i = 0; i < widthSenders.length; i++) {
            widthSenders[i] = new DelayedSender(new DelayedSender.Callback() {
                @Override
                public void invoke(int index, int value) {
                    EqDispatcher.setWidthSlot(index, value);
                }
            }, i, 100L);
        }
    }

    // Coalesces rapid updates: only the latest value is delivered once the delay elapses.
    public static class DelayedSender implements Runnable {
        /**
         * pendingValue is overwritten by every submit. scheduled is true while a run is posted and
         * not yet executed, which keeps at most one post in flight per sender.
         */
        public int pendingValue;
        public boolean scheduled;
        public final Callback callback;
        public final int slot;
        public final long delayMillis;

        public interface Callback {
            void invoke(int slot, int value);
        }

        public DelayedSender(Callback callback2, int slot2, long delayMs) {
            this.callback = callback2;
            this.slot = slot2;
            this.delayMillis = delayMs;
        }

        /**
         * Example: submit(5) and then submit(9) within 100 ms post only once, and the single run
         * delivers 9. Both methods are synchronized, so a submit from another thread waits while
         * the callback runs.
         */
        public synchronized void submit(int value) {
            this.pendingValue = value;
            if (!this.scheduled) {
                this.scheduled = true;
                KeepAliveHandler.getInstance().postDelayed(this, this.delayMillis);
            }
        }

        @Override
        public synchronized void run() {
            this.scheduled = false;
            this.callback.invoke(this.slot, this.pendingValue);
        }
    }

    /**
     * These forwarders exist only as callback targets for the sender arrays. Each passes its
     * arguments straight to the matching set*Value method.
     */
    public static void setVolumeSlot(int slot, int value) {
        setVolumeValue(slot, value);
    }

    public static void setGainSlot(int slot, int value) {
        setGainValue(slot, value);
    }

    public static void setLevelSlot(int slot, int value) {
        setLevelValue(slot, value);
    }

    public static void setHeightSlot(int slot, int value) {
        setHeightValue(slot, value);
    }

    public static void setWidthSlot(int slot, int value) {
        setWidthValue(slot, value);
    }

    /**
     * An out-of-range slot is silently ignored. Otherwise the value is queued and applied by
     * setGainValue about 100 ms after the first submit.
     */
    public static void dispatchGain(int slot, int value) {
        if (slot >= 0 && slot < gainSenders.length) {
            gainSenders[slot].submit(value);
        }
    }

    /**
     * The lower bound depends on camera mode. When CameraModeHelper.isModeAtMost(7) is true, raw 5
     * becomes 20; otherwise it stays 5. The upper bound is always 20000. Listeners are only
     * notified when at least one is registered.
     */
    public static void setGainValue(int slot, int rawValue) {
        int clamped;
        if (slot >= 0 && slot < 48) {
            if (CameraModeHelper.isModeAtMost(7)) {
                clamped = IntClamp.clamp(rawValue, 20, 20000);
            } else {
                clamped = IntClamp.clamp(rawValue, 0, 20000);
            }
            Log.e("Brel", "eqCfSrcCmdInner -------->> index = " + slot + " value: " + clamped);
            ListenerSet ls = EqChannels.gainQueue;
            if (ls.getListenerCount() > 0) {
                ls.notifyListeners(new int[]{slot, clamped});
            }
        }
    }

    /**
     * Same debounce path as dispatchGain, ending in setVolumeValue.
     */
    public static void dispatchVolume(int slot, int value) {
        if (slot >= 0 && slot < volumeSenders.length) {
            volumeSenders[slot].submit(value);
        }
    }

    /**
     * The clamp ceiling is EqState.baseScale, so a raw value of 35 with the default scale of 20 is
     * sent as 20. When CarConfig.hornState is nonzero, slots 0 to 2 also send one MCU byte: half
     * the value (rounded up) plus a per-slot base of 96, 64 or 32. Example: slot 0 with 20 sends
     * 10 + 96 = 106; slot 1 with 7 sends 4 + 64 = 68. Other slots send nothing to the MCU.
     */
    public static void setVolumeValue(int slot, int rawValue) {
        if (slot >= 0 && slot < 48) {
            int clamped = IntClamp.clamp(rawValue, 0, EqState.baseScale);
            ListenerSet ls = EqChannels.offsetQueue;
            if (ls.getListenerCount() > 0) {
                ls.notifyListeners(new int[]{slot, clamped});
            }
            if (CarConfig.hornState != 0) {
                if (slot == 0) {
                    SerialDeviceSetup.sendMcuData(1, 74, ((clamped + 1) >> 1) + 96);
                } else if (slot == 1) {
                    SerialDeviceSetup.sendMcuData(1, 74, ((clamped + 1) >> 1) + 64);
                } else if (slot == 2) {
                    SerialDeviceSetup.sendMcuData(1, 74, ((clamped + 1) >> 1) + 32);
                }
            }
        }
    }

    /**
     * The tone byte goes to the MCU before listeners see the key. keyQueue receives a one-element
     * array holding only the key code.
     */
    public static void sendKeyPress(int keyCode) {
        playKeyTone(keyCode);
        ListenerSet ls = EqChannels.keyQueue;
        if (ls.getListenerCount() > 0) {
            ls.notifyListeners(new int[]{keyCode});
        }
    }

    /**
     * Key codes 0 to 8 send 32 plus the key code as the third argument. Any other code sends
     * nothing but still reaches keyQueue through sendKeyPress.
     */
    public static void playKeyTone(int keyCode) {
        switch (keyCode) {
            case 0:
                SerialDeviceSetup.sendMcuData(1, 10, 32);
                return;
            case 1:
                SerialDeviceSetup.sendMcuData(1, 10, 33);
                return;
            case 2:
                SerialDeviceSetup.sendMcuData(1, 10, 34);
                return;
            case 3:
                SerialDeviceSetup.sendMcuData(1, 10, 35);
                return;
            case 4:
                SerialDeviceSetup.sendMcuData(1, 10, 36);
                return;
            case 5:
                SerialDeviceSetup.sendMcuData(1, 10, 37);
                return;
            case 6:
                SerialDeviceSetup.sendMcuData(1, 10, 38);
                return;
            case 7:
                SerialDeviceSetup.sendMcuData(1, 10, 39);
                return;
            case 8:
                SerialDeviceSetup.sendMcuData(1, 10, 40);
                return;
            default:
                return;
        }
    }

    public static void dispatchLevel(int slot, int value) {
        if (slot >= 0 && slot < levelSenders.length) {
            levelSenders[slot].submit(value);
        }
    }

    /**
     * When CameraModeHelper.isModeAtMost(4) is true, 0 is raised to 1; otherwise 0 is allowed.
     * Values above 1000 are cut to 1000.
     */
    public static void setLevelValue(int slot, int rawValue) {
        if (slot >= 0 && slot < 48) {
            int clamped = CameraModeHelper.isModeAtMost(4) ? IntClamp.clamp(rawValue, 1, 1000) : IntClamp.clamp(rawValue, 0, 1000);
            ListenerSet ls = EqChannels.levelQueue;
            if (ls.getListenerCount() > 0) {
                ls.notifyListeners(new int[]{slot, clamped});
            }
        }
    }

    public static void dispatchWidth(int slot, int value) {
        if (slot >= 0 && slot < widthSenders.length) {
            widthSenders[slot].submit(value);
        }
    }

    /**
     * Clamped to 20..20000 and published on heightQueue. Storage happens only when
     * CarConfig.alarmState is 0. In that case SoundManager.syncDelayValues runs first, and the
     * value is saved to EqState.levelTable and persisted at BootConfig offset 302 + slot
     * (302..337) only if it changed. setSubLevel(0) and sendBalanceUpdate run even when the value
     * was unchanged.
     */
    public static void setWidthValue(int slot, int rawValue) {
        if (slot >= 0 && slot < 36) {
            int clamped = IntClamp.clamp(rawValue, 20, 20000);
            ListenerSet ls = EqChannels.heightQueue;
            if (ls.getListenerCount() > 0) {
                ls.notifyListeners(new int[]{slot, clamped});
            }
            if (CarConfig.alarmState == 0) {
                SoundManager.syncDelayValues();
                if (EqState.levelTable[slot] != clamped) {
                    EqState.levelTable[slot] = clamped;
                    if (slot < 36) {
                        BootConfig.writeByte(slot + 302, clamped);
                    }
                }
                SoundManager.setSubLevel(0);
                SoundManager.sendBalanceUpdate();
            }
        }
    }

    public static void dispatchHeight(int slot, int value) {
        if (slot >= 0 && slot < heightSenders.length) {
            heightSenders[slot].submit(value);
        }
    }

    /**
     * Clamped to 0..20 and published on widthQueue. It follows the same alarmState-gated steps as
     * setWidthValue, but stores into EqState.sizeTable and persists at offset 266 + slot
     * (266..301), which ends just below the range used by setWidthValue.
     */
    public static void setHeightValue(int slot, int rawValue) {
        if (slot >= 0 && slot < 36) {
            int clamped = IntClamp.clamp(rawValue, 0, 20);
            ListenerSet ls = EqChannels.widthQueue;
            if (ls.getListenerCount() > 0) {
                ls.notifyListeners(new int[]{slot, clamped});
            }
            if (CarConfig.alarmState == 0) {
                SoundManager.syncDelayValues();
                if (EqState.sizeTable[slot] != clamped) {
                    EqState.sizeTable[slot] = clamped;
                    if (slot < 36) {
                        BootConfig.writeByte(slot + 266, clamped);
                    }
                }
                SoundManager.setSubLevel(0);
                SoundManager.sendBalanceUpdate();
            }
        }
    }
}
