/*
 * Decodes key, door, reverse, steering-angle and name frames by their first byte and sends touch
 * positions and touch-mode frames to the MCU. startTask, run from ChannelTable's event bus, queues
 * tickTask, which sends the ACC state on four runs and then removes itself; onRelease unregisters
 * startTask and removes tickTask. Key events use codeMap and tableIndex to pair each release with
 * the key pressed before it.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.core.SystemServices;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.util.BroadcastSlotTable;
import protocol.CanSender;
import util.log.LogType;

public class TouchModule extends BaseModule {
	/**
	 * Row of codeMap for the held key; 255 means no press awaits release.
	 */
	public int tableIndex;
	public int lastCode = 0;
	/**
	 * Pairs of {incoming key code, app key code}, scanned in order with the first match winning.
	 */
	public int[][] codeMap = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 12}, {6, 2}, {7, 18}};
	public int countdown = 0;
	public Runnable startTask = new Runnable() {
		@Override
		public void run() {
			CanbusKeys.addToQueue(TouchModule.this.tickTask);
			TouchModule.this.countdown = 5;
		}
	};
	/**
	 * Counts down from 5, sends ACC state while the count stays positive, then removes itself and
	 * rearms the count.
	 */
	public Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			TouchModule.this.countdown--;
			if (TouchModule.this.countdown > 0) {
				CanSender.sendMcuData(227, 129, 1, DataState.accOn);
			} else {
				CanbusKeys.removeFromQueue(TouchModule.this.tickTask);
				TouchModule.this.countdown = 5;
			}
		}
	};

	@Override
	public void onInit() {
		this.settings.packageNames = null;
		this.settings.inputMode = 1;
		this.settings.outputMode = 0;
		this.settings.initialState = 0;
		this.settings.priority = 0;
		this.settings.reserved = 0;
		this.settings.flags = 0;
		// lockState 192 selects variant 2; any other value selects 0.
		if (CanBusState.lockState == 192) {
			this.settings.variant = 2;
		} else {
			this.settings.variant = 0;
		}

		ChannelTable.eventBus.register(this.startTask, 1);
	}

	@Override
	public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
		switch (cmd) {
			case 1003:
				// Sends 0 when touchMode is 1 and 1 otherwise; the value in ints is only checked
				// for presence.
				if (ints != null && ints.length > 0) {
					if (DataState.touchMode == 1) {
						CanSender.sendMcuData(227, -91, 1, 0);
					} else {
						CanSender.sendMcuData(227, -91, 1, 1);
					}
				}
				break;
			case 1029:
				if (hasLength(ints, 2)) {
					// scale screen coordinates to 1280x720
					int touchX = ints[1] * 1280 / SystemServices.getWidth();
					int touchY = ints[2] * 720 / SystemServices.getHeight();
					SystemServices.getSettingsStore().log(LogType.CANBUS, " touch_x = " + touchX + "touch_y ==" + touchY + " ObjApp.getHeight()" + SystemServices.getHeight());
					// ints[0] of 0 sends flag 1 and 1 sends flag 0; other values send nothing.
					if (ints[0] == 0) {
						CanSender.sendMcuData(227, 164, 5, 1, touchX >> 8 & 255, touchX & 255, touchY >> 8 & 255, touchY & 255);
					} else if (ints[0] == 1) {
						CanSender.sendMcuData(227, 164, 5, 0, touchX >> 8 & 255, touchX & 255, touchY >> 8 & 255, touchY & 255);
					}
				}
		}

	}

	@Override
	public void parseFrame(byte[] data, int offset, int length) {
		int index;
		if (data[offset] == 48) {
			// Type 48: steering angle with byte 3 passed first and byte 2 second.
			CanbusFactory.sendSteerAngleSigned16(data[offset + 3] & 255, data[offset + 2] & 255, false, 5445);
		} else if (data[offset] == 34) {
			// Type 34: bits 7 and 6 fill slots 1 and 2, and swap when reverseFlag is nonzero; bits
			// 5–2 fill slots 3, 4, 5 and 0.
			int flags = data[offset + 2] & 255;
			if (CanBusState.reverseFlag == 0) {
				CanbusFactory.sendParam(1, flags >> 7 & 1);
				CanbusFactory.sendParam(2, flags >> 6 & 1);
			} else {
				CanbusFactory.sendParam(1, flags >> 6 & 1);
				CanbusFactory.sendParam(2, flags >> 7 & 1);
			}

			CanbusFactory.sendParam(3, flags >> 5 & 1);
			CanbusFactory.sendParam(4, flags >> 4 & 1);
			CanbusFactory.sendParam(5, flags >> 3 & 1);
			CanbusFactory.sendParam(0, flags >> 2 & 1);
		} else if (data[offset] == 127) {
			CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
		} else if (data[offset] == 49) {
			// Type 49: any nonzero byte 2 means reverse is on.
			if ((data[offset + 2] & 255) != 0) {
				CanbusFactory.setArmBackCar(1);
			} else {
				CanbusFactory.setArmBackCar(0);
			}
		} else if (data[offset] == 32) {
			// Type 32: state 1 presses the matched key and state 0 releases the remembered one,
			// then clears tableIndex. Example: code 5 is row 4, so key 12 goes down on press and
			// up on release.
			byte keyCode = data[offset + 2];
			byte keyState = data[offset + 3];
			this.lastCode = keyCode & 255;
			index = 0;

			for (; index < this.codeMap.length; ++index) {
				if (this.lastCode == this.codeMap[index][0]) {
					if (this.lastCode != 0) {
						this.tableIndex = index;
					}
					break;
				}
			}

			if ((keyState & 255) == 1) {
				if (index < this.codeMap.length) {
					CanbusKeys.sendKey(this.codeMap[index][1], 0);
				}
			} else if ((keyState & 255) == 0) {
				if (this.tableIndex < this.codeMap.length && this.tableIndex != 255) {
					CanbusKeys.sendKey(this.codeMap[this.tableIndex][1], 1);
				}
				this.tableIndex = 255;
			}
		}

	}

	@Override
	public void onRelease() {
		ChannelTable.eventBus.unregister(this.startTask);
		CanbusKeys.removeFromQueue(this.tickTask);
	}

	@Override
	public void registerCallbackWithMask(Request callback, int index, int mask) {
		// Indexes 0 to 6 replay the current slot value; other indexes send nothing.
		if (index >= 0 && index < 7) {
			BroadcastSlotTable.sendInts(callback, index, CanBusState.slotValues[index]);
		}

	}

	@Override
	public ModuleData queryState(int cmd, int[] ints, float[] floats, String[] strings) {
		return null;
	}
}
