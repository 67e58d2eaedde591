/*
 * Decodes incoming frames by their first byte into key events, on/off parameters, screen values
 * and a display name. Button codes are looked up in codeTable. A press records the matching row so
 * that the later release can report the same key. After startTask runs from the event bus,
 * countdownTask sends the ACC state to the MCU a few times and then removes itself.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;
import app.settings.ChannelTable;
import app.settings.DataState;

public class RearAirPanel extends BaseModule {

	public int airCode = 0;
	/**
	 * Each row pairs a received button code with the key id passed to CanbusKeys.setKeyState. The
	 * search stops at the first matching code.
	 */
	public int[][] codeTable = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 5, 2 },
			{ 6, 12 }, { 7, 18 }, { 8, 18 }, { 9, 26 }, { 10, 34 }, { 11, 35 },
			{ 13, 29 }, { 25, 13 } };
	/**
	 * Row of the last matched code. Set to 0xFF once a release has been handled.
	 */
	public int matchedIndex;
	public int countdown = 0;
	public Runnable startTask = new Runnable() {
		@Override
		public void run() {
			CanbusKeys.addTask(countdownTask);
			// The task decrements before it tests, so a count of 5 sends on four runs (4 down to
			// 1) and removes the task on the fifth.
			countdown = 5;
		}
	};
	public Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			if (--countdown > 0) {
				SerialDeviceSetup.sendMcuData(0xE3, 0x81, 1,
						DataState.accOn);
				if (DataState.accOn == 1) {
					SerialDeviceSetup.sendMcuData(0xE3, 0xFF, 1, 0x7F);
				}
			} else {
				CanbusKeys.removeTask(countdownTask);
				// Restored so that the next start gets the same number of sends.
				countdown = 5;
			}
		}
	};

	@Override
	public void onInit() {
		ChannelTable.EventBus.addRunnable(this.startTask, 1);
		this.settings.allowedPackages = null;
		this.settings.modeE = 1;
		this.settings.modeF = 0;
		this.settings.enabled = 0;
		this.settings.modeB = 0;
		this.settings.modeC = 0;
		this.settings.modeD = 0;
		this.settings.modeO = 0;
		this.settings.priority = 0;
		this.settings.modeP = 0;
	}

	@Override
	public void sendValues(int cmdId, int[] values, float[] floats,
			String[] strings) {
	}

	@Override
	public void parseFrame(byte[] data, int offset, int length) {
		int command = data[offset] & 0xFF;
		switch (command) {
		case 0x02:
			int code = data[offset + 2] & 0xFF;
			int action = data[offset + 3] & 0xFF;
			this.airCode = code;
			int btnIndex = 0;
			// If no row matches, btnIndex ends equal to the table length, and the press branch
			// then skips the key.
			while (btnIndex < this.codeTable.length) {
				if (this.airCode == this.codeTable[btnIndex][0]) {
					if (this.airCode != 0) {
						this.matchedIndex = btnIndex;
					}
					break;
				}
				btnIndex++;
			}
			// Example: code 9 with action 1 matches row 8 and sets key 26 to 0. A following action
			// 0 sets key 26 to 1 and clears matchedIndex.
			if (action == 1) {
				if (btnIndex < this.codeTable.length) {
					CanbusKeys.setKeyState(this.codeTable[btnIndex][1], 0);
				}
			} else if (action == 0) {
				if (this.matchedIndex < this.codeTable.length && this.matchedIndex != 0xFF) {
					CanbusKeys.setKeyState(this.codeTable[this.matchedIndex][1], 1);
				}
				this.matchedIndex = 0xFF;
			}
			break;
		case 0x06:
			// reverseFlag swaps whether bit 7 or bit 6 feeds parameter 2 and parameter 1.
			if (CarConfig.reverseFlag == 0) {
				CanbusUtil.setParam(2, (data[offset + 2] >> 7) & 1);
				CanbusUtil.setParam(1, (data[offset + 2] >> 6) & 1);
			} else {
				CanbusUtil.setParam(2, (data[offset + 2] >> 6) & 1);
				CanbusUtil.setParam(1, (data[offset + 2] >> 7) & 1);
			}
			CanbusUtil.setParam(4, (data[offset + 2] >> 5) & 1);
			CanbusUtil.setParam(3, (data[offset + 2] >> 4) & 1);
			CanbusUtil.setParam(5, (data[offset + 2] >> 3) & 1);
			break;
		case 0x0a:
			CanbusUtil.setScreen(data[offset + 3], data[offset + 4],
					(data[offset + 2] & 1) != 1 ? 1 : 0, 480);
			break;
		case 0x7f:
			// The name starts after the command and one more byte, and is decoded with the default
			// charset.
			CanbusUtil.setDisplayName(new String(data, offset + 2, length - 2));
			break;
		}
	}

	@Override
	public void onRelease() {
		ChannelTable.EventBus.removeRunnable(this.startTask);
		CanbusKeys.removeTask(this.countdownTask);
	}

	@Override
	public ModuleData queryState(int query, int[] args, float[] floatArgs, String[] stringArgs) {
		return null;
	}

	@Override
	public void registerCallbackWithMask(Request request, int slot,
			int flags) {
			// Only slots 0 to 6 get a reply carrying their config value.
			if( slot >= 0 ) {
				if( slot < 7 ) {
					ModuleCallbackList.sendInts(request, slot, CarConfig.configValues[slot]);
					return;
				}
			}
	}
}
