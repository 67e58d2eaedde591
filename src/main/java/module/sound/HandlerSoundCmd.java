/*
 * Takes per-band commands for EQ gain, EQ centre frequency, EQ Q, SRS gain and SRS centre
 * frequency, and passes each band's value through its own ReduceAction so a burst of updates
 * becomes one delayed apply. When the delay ends, the matching Inner method clamps the value and
 * notifies EventSound listeners. EQ gain for bands 0 to 2 is also written to the MCU when
 * DataCanbus.sUseCarEq is set. SRS values are copied into the DataSound custom arrays and stored
 * when car SRS is off. EQ mode commands skip the delay and go to the MCU at once.
 */
package module.sound;

import android.util.Log;

import chip.HandlerChip;

import dev.ToolkitDev;

import module.canbus.DataCanbus;

import store.HandlerStore;

import util.HandlerNotRemove;
import util.ToolkitMath;

public class HandlerSoundCmd {
	// Coalesces rapid updates: only the latest value is applied after the delay.
	private static class ReduceAction implements Runnable {
		private interface Action {
			void doAction(int index, int value);
		}
		private final Action action;
		private final int index;
		private final long delay;
		private boolean wait;
		private int value;
		public ReduceAction(Action action, int index, long delay) {
			this.action = action;
			this.index = index;
			this.delay = delay;
		}
		public synchronized void doAction(int value) {
			this.value = value;
			if (!wait) {
				wait = true;
				HandlerNotRemove.getInstance().postDelayed(this, delay);
			}
		}
		@Override
		public synchronized void run() {
			wait = false;
			action.doAction(index, value);
		}
	}

	/**
	 * Each slot is bound to its own band index and a 100 ms delay. The public entry points check
	 * indexes against these array lengths.
	 */
	private static final ReduceAction[] REDUCE_ACTION_EQ_GAIN = new ReduceAction[48];
	private static final ReduceAction[] REDUCE_ACTION_EQ_CF;
	private static final ReduceAction[] REDUCE_ACTION_EQ_Q;
	private static final ReduceAction[] REDUCE_ACTION_SRS_GAIN;
	private static final ReduceAction[] REDUCE_ACTION_SRS_CF;
	static {
		for (int index = 0; index < REDUCE_ACTION_EQ_GAIN.length; ++index) {
			REDUCE_ACTION_EQ_GAIN[index] = new ReduceAction(new ReduceAction.Action() {
				@Override
				public void doAction(int index, int value) {
					eqGainSrcCmdInner(index, value);
				}
			}, index, 100L);
		}
		REDUCE_ACTION_EQ_CF = new ReduceAction[48];
		for (int index = 0; index < REDUCE_ACTION_EQ_CF.length; ++index) {
			REDUCE_ACTION_EQ_CF[index] = new ReduceAction(new ReduceAction.Action() {
				@Override
				public void doAction(int index, int value) {
					eqCfSrcCmdInner(index, value);
				}
			}, index, 100L);
		}
		REDUCE_ACTION_EQ_Q = new ReduceAction[48];
		for (int index = 0; index < REDUCE_ACTION_EQ_Q.length; ++index) {
			REDUCE_ACTION_EQ_Q[index] = new ReduceAction(new ReduceAction.Action() {
				@Override
				public void doAction(int index, int value) {
					eqQSrcCmdInner(index, value);
				}
			}, index, 100L);
		}
		REDUCE_ACTION_SRS_GAIN = new ReduceAction[36];
		for (int index = 0; index < REDUCE_ACTION_SRS_GAIN.length; ++index) {
			REDUCE_ACTION_SRS_GAIN[index] = new ReduceAction(new ReduceAction.Action() {
				@Override
				public void doAction(int index, int value) {
					srsGainSrcCmdInner(index, value);
				}
			}, index, 100L);
		}
		REDUCE_ACTION_SRS_CF = new ReduceAction[36];
		for (int index = 0; index < REDUCE_ACTION_SRS_CF.length; ++index) {
			REDUCE_ACTION_SRS_CF[index] = new ReduceAction(new ReduceAction.Action() {
				@Override
				public void doAction(int index, int value) {
					srsCfSrcCmdInner(index, value);
				}
			}, index, 100L);
		}
	}

	/**
	 * The value stays unclamped while queued and is clamped here. Listeners are notified only when
	 * at least one is registered.
	 */
	private static void eqGainSrcCmdInner(int index, int value) {
		if (index < 0 || index >= 48) {
			return;
		}

		value = ToolkitMath.clamp(value, 0, DataSound.EQ_GAIN_SRC_MAX);
		if (EventSound.NEP_EQ_GAIN_SRC_CMD.notifyCnt() > 0) {
			EventSound.NEP_EQ_GAIN_SRC_CMD.onNotify(new int[] { index, value });
		}
		if (DataCanbus.sUseCarEq != 0) {
				switch (index) {
					case 0:
						// Precedence is (value + 1) >> 1, which halves the gain and rounds up. For
						// example, value 5 gives 6 >> 1 = 3, so band 0 sends 96 + 3 = 99. Band 1
						// uses base 64 and band 2 uses base 32. Other bands make no MCU write.
						ToolkitDev.writeMcu(1, 74, 96 + (value + 1 >> 1));
						break;
					case 1:
						ToolkitDev.writeMcu(1, 74, 64 + (value + 1 >> 1));
						break;
					case 2:
						ToolkitDev.writeMcu(1, 74, 32 + (value + 1 >> 1));
						break;
					default:
						break;
				}
		}
	}
	/**
	 * An index out of range is dropped silently. Otherwise the raw value waits 100 ms in the
	 * band's ReduceAction.
	 */
	public static void eqGainSrcCmd(int index, int value) {
		if (index < 0 || index >= REDUCE_ACTION_EQ_GAIN.length) {
			return;
		}
		REDUCE_ACTION_EQ_GAIN[index].doAction(value);
	}

	private static void eqCfSrcCmdInner(int index, int value) {
		if (index < 0 || index >= 48) {
			return;
		}

		// The lower bound depends on the chip: 20 when beforeChip(7) is true, else 0. With value 5
		// the result is 20 or 5. The upper bound is 20000 either way. The only output is the
		// listener notification.
		if (HandlerChip.beforeChip(7)) {
			value = ToolkitMath.clamp(value, 20, 20000);
		} else {
			value = ToolkitMath.clamp(value, 0, 20000);
		}
		Log.e("Qin", "eqCfSrcCmdInner -------->> index = " + index+ " value: " + value );
		if (EventSound.NEP_EQ_CF_SRC_CMD.notifyCnt() > 0) {
			EventSound.NEP_EQ_CF_SRC_CMD.onNotify(new int[] { index, value });
		}
	}
	public static void eqCfSrcCmd(int index, int value) {
		if (index < 0 || index >= REDUCE_ACTION_EQ_CF.length) {
			return;
		}
		REDUCE_ACTION_EQ_CF[index].doAction(value);
	}

	private static void eqQSrcCmdInner(int index, int value) {
		if (index < 0 || index >= 48) {
			return;
		}

		// The lower bound is 1 when beforeChip(4) holds, else 0. The value is then capped at 1000.
		if (HandlerChip.beforeChip(4)) {
			value = ToolkitMath.clamp(value, 1, 1000);
		} else {
			value = ToolkitMath.clamp(value, 0, 1000);
		}
		if (EventSound.NEP_EQ_Q_SRC_CMD.notifyCnt() > 0) {
			EventSound.NEP_EQ_Q_SRC_CMD.onNotify(new int[] { index, value });
		}
	}
	public static void eqQSrcCmd(int index, int value) {
		if (index < 0 || index >= REDUCE_ACTION_EQ_Q.length) {
			return;
		}
		REDUCE_ACTION_EQ_Q[index].doAction(value);
	}

	/**
	 * Not debounced. The MCU write happens before listeners are notified.
	 */
	public static void eqModeCmd(int mode) {
		eqModeCmd2Mcu(mode);
		if (EventSound.NEP_EQ_MODE_CMD.notifyCnt() > 0) {
			EventSound.NEP_EQ_MODE_CMD.onNotify(new int[] { mode });
		}
	}
	/**
	 * Modes 0 to 8 map to 32 + mode, which gives 32 to 40. Any other mode sends nothing.
	 */
	public static void eqModeCmd2Mcu(int mode) {
			switch (mode) {
				case 0:
					ToolkitDev.writeMcu(1, 10, 32);
					break;
				case 1:
					ToolkitDev.writeMcu(1, 10, 33);
					break;
				case 2:
					ToolkitDev.writeMcu(1, 10, 34);
					break;
				case 3:
					ToolkitDev.writeMcu(1, 10, 35);
					break;
				case 4:
					ToolkitDev.writeMcu(1, 10, 36);
					break;
				case 5:
					ToolkitDev.writeMcu(1, 10, 37);
					break;
				case 6:
					ToolkitDev.writeMcu(1, 10, 38);
					break;
				case 7:
					ToolkitDev.writeMcu(1, 10, 39);
					break;
				case 8:
					ToolkitDev.writeMcu(1, 10, 40);
					break;
				default:
					break;
		}

	}

	private static void srsGainSrcCmdInner(int index, int value) {
		if (index < 0 || index >= 36) {
			return;
		}

		// The value is clamped to 0 to 20 and listeners are notified even when car SRS is in use.
		// Local state changes only when sUseCarSrs is 0.
		value = ToolkitMath.clamp(value, 0, 20);
		if (EventSound.NEP_SRS_GAIN_SRC_CMD.notifyCnt() > 0) {
			EventSound.NEP_SRS_GAIN_SRC_CMD.onNotify(new int[] { index, value });
		}

		if (DataCanbus.sUseCarSrs == 0) {
			HandlerSound.srsSrc2Custom();

			// A value is written and stored only when it differs. The slot is index + 266, so
			// index 3 stores at 269. srsMode(0) and fixSrsSrcBySrsMode run even when nothing
			// changed.
			if (DataSound.SRS_GAIN_SRC_CUSTOM[index] != value) {
				DataSound.SRS_GAIN_SRC_CUSTOM[index] = value;

				if (index >= 0 && index < 36) {
					HandlerStore.armStoreDelay(index + 266, value);
				}
			}

			HandlerSound.srsMode(0);
			HandlerSound.fixSrsSrcBySrsMode();
		}
	}
	public static void srsGainSrcCmd(int index, int value) {
		if (index < 0 || index >= REDUCE_ACTION_SRS_GAIN.length) {
			return;
		}
		REDUCE_ACTION_SRS_GAIN[index].doAction(value);
	}

	private static void srsCfSrcCmdInner(int index, int value) {
		if (index < 0 || index >= 36) {
			return;
		}

		// The value is clamped to 20 to 20000. The rest follows the SRS gain path.
		value = ToolkitMath.clamp(value, 20, 20000);
		if (EventSound.NEP_SRS_CF_SRC_CMD.notifyCnt() > 0) {
			EventSound.NEP_SRS_CF_SRC_CMD.onNotify(new int[] { index, value });
		}

		if (DataCanbus.sUseCarSrs == 0) {
			HandlerSound.srsSrc2Custom();

			if (DataSound.SRS_CF_SRC_CUSTOM[index] != value) {
				DataSound.SRS_CF_SRC_CUSTOM[index] = value;

				if (index >= 0 && index < 36) {
					// The slot is index + 302. The 36 bands take 302 to 337, right after the gain
					// slots 266 to 301.
					HandlerStore.armStoreDelay(index + 302, value);
				}
			}

			HandlerSound.srsMode(0);
			HandlerSound.fixSrsSrcBySrsMode();
		}
	}
	public static void srsCfSrcCmd(int index, int value) {
		if (index < 0 || index >= REDUCE_ACTION_SRS_CF.length) {
			return;
		}
		REDUCE_ACTION_SRS_CF[index].doAction(value);
	}
}
