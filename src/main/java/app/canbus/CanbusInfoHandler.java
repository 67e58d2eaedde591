/*
 * Decodes incoming bus frames by their first byte. Key frames (0x02) become command calls, and
 * status frames (0x03, 0x08) become numbered parameters sent through CanbusTools. Frames 0x05 and
 * 127 carry a steering angle and a display name. lastCode and lastIndex persist between frames so
 * that a release frame can send the release command for the key pressed earlier. onInit's
 * registration is undone in onRelease, so the two come in pairs.
 */
package app.canbus;

import android.os.SystemProperties;

import bus.BusBuffer;
import bus.CanResult;
import control.Commands;
import control.ControlState;
import state.SystemState;
import state.Workers;
import util.Callbacks;
import util.NavState;

public class CanbusInfoHandler extends BaseModule{
	/**
	 * Key code byte of the latest 0x02 frame, stored even when the code is not in codeTable.
	 */
	public int lastCode = 0;
	// bus key code -> command sent for that key
	public int[][] codeTable = new int[][]{
			{1, 2},
			{2, 3},
			{3, 4},
			{4, 29},
			{5, 18},
			{6, 26},
			{7, 0},
			{8, 13},
			{9, 7},
			{10, 8},
			{11, 21},
			{12, 22},
			{13, 1},
			{14, -1},
			{15, 5},
			{16, 55},
			{17, 6},
			{18, 40},
			{19, 41},
			{20, 42},
			{21, 43},
			{22, 49},
			{23, 47},
			{24, 64},
			{25, 38},
			{26, 43},
			{27, 45}
	};
	/**
	 * Row of codeTable for the most recently matched nonzero key. It is set to 255 after a
	 * release, which fails the bound check so a repeated release sends nothing.
	 */
	public int lastIndex = 0;

	@Override
	public void onInit() {
		Workers.sender.register(ControlState.repeatStartTask, 1);
		settings.packages = new String[]{"com.valdetra.canbus"};
		settings.type = 1;
		settings.visible = 1;
		settings.autoStart = 0;
		settings.priority = 0;
		settings.timeout = 0;
		settings.flag = 0;
	}

	@Override
	public void parseFrame(byte[] buffer, int offsetStart, int length) {
		switch (buffer[offsetStart]) {
		case 0x02:
			lastCode = (buffer[offsetStart + 2] & 0xFF);
			// Declared outside the loop so that afterwards it holds the matching row, or
			// codeTable.length when the code is not listed; the default branch depends on this.
			int i;
			for (i = 0; i < codeTable.length; i++) {
				if (lastCode == codeTable[i][0]) {
					// Code 0 never moves lastIndex, so a release frame carrying code 0 still
					// refers to the earlier press. lastIndex is also set for codes handled by the
					// dedicated cases below.
					if (lastCode != 0) {
						lastIndex = i;
					}
					break;
				}
			}
			switch (lastCode) {
			case 19:
				// Status 1 is a press. These keys send press (0) and release (1) of one command at
				// once and ignore other status values. With navigation on top or workMode 11 the
				// first command is used, otherwise the second.
				if (((buffer[offsetStart + 3] & 0xFF) == 0x01)) {
					if (NavState.isNavTop() || SystemState.workMode == 11) {
						Commands.sendCommand(41, 0);
						Commands.sendCommand(41, 1);
					} else {
						Commands.sendCommand(25, 0);
						Commands.sendCommand(25, 1);
					}
				}
				return;
			case 20:
				if (((buffer[offsetStart + 3] & 0xFF) == 0x01)) {
					if (NavState.isNavTop() || SystemState.workMode == 11) {
						Commands.sendCommand(42, 0);
						Commands.sendCommand(42, 1);
					} else {
						Commands.sendCommand(66, 0);
						Commands.sendCommand(66, 1);
					}
				}
				return;
			case 18:
				if (((buffer[offsetStart + 3] & 0xFF) == 0x01)) {
					if (NavState.isNavTop() || SystemState.workMode == 11) {
						Commands.sendCommand(40, 0);
						Commands.sendCommand(40, 1);
					} else {
						Commands.sendCommand(65, 0);
						Commands.sendCommand(65, 1);
					}
				}
				return;
			case 22:
				if (((buffer[offsetStart + 3] & 0xFF) == 0x01)) {
					if (NavState.isNavTop() || SystemState.workMode == 11) {
						Commands.sendCommand(49, 0);
						Commands.sendCommand(49, 1);
					} else {
						Commands.sendCommand(35, 0);
						Commands.sendCommand(35, 1);
					}
				}
				return;
			case 21:
				if (((buffer[offsetStart + 3] & 0xFF) == 0x01)) {
					if (NavState.isNavTop() || SystemState.workMode == 11) {
						Commands.sendCommand(44, 0);
						Commands.sendCommand(44, 1);
					} else {
						Commands.sendCommand(34, 0);
						Commands.sendCommand(34, 1);
					}
				}
				return;
			case 23:
				if (((buffer[offsetStart + 3] & 0xFF) == 0x01)) {
					// Codes 23, 24, 25, 3 and 2 test only NavState, not workMode.
					if (NavState.isNavTop()) {
						Commands.sendCommand(47, 0);
						Commands.sendCommand(47, 1);
					} else {
						Commands.sendCommand(38, 0);
						Commands.sendCommand(38, 1);
					}
				}
				return;
			case 24:
				if (((buffer[offsetStart + 3] & 0xFF) == 0x01)) {
					if (NavState.isNavTop()) {
						Commands.sendCommand(50, 0);
						Commands.sendCommand(50, 1);
					} else {
						Commands.sendCommand(64, 0);
						Commands.sendCommand(64, 1);
					}
				}
				return;
			case 25:
				if (((buffer[offsetStart + 3] & 0xFF) == 0x01)) {
					if (NavState.isNavTop()) {
						Commands.sendCommand(51, 0);
						Commands.sendCommand(51, 1);
					} else {
						Commands.sendCommand(38, 0);
						Commands.sendCommand(38, 1);
					}
				}
				return;
			case 3:
				if (((buffer[offsetStart + 3] & 0xFF) == 0x01)) {
					if (NavState.isNavTop()) {
						Commands.sendCommand(48, 0);
						Commands.sendCommand(48, 1);
					} else {
						Commands.sendCommand(4, 0);
						Commands.sendCommand(4, 1);
					}
				}
				return;
			case 2:
				if (((buffer[offsetStart + 3] & 0xFF) == 0x01)) {
					if (NavState.isNavTop()) {
						Commands.sendCommand(46, 0);
						Commands.sendCommand(46, 1);
					} else {
						Commands.sendCommand(3, 0);
						Commands.sendCommand(3, 1);
					}
				}
				return;
			default:
				// Keys not handled above use codeTable. A press of code 8 matches row 7 and sends
				// command 13 with 0; an unlisted code leaves i at codeTable.length and sends
				// nothing.
				int status = buffer[offsetStart + 3] & 0xFF;
				if (status == 0x01) {
					if (i < codeTable.length) {
						Commands.sendCommand(codeTable[i][1], 0);
					}
				} else if (status == 0x00) {
					// 255 marks that no key is held
					if (lastIndex < codeTable.length && lastIndex != 255) {
						// The release uses the stored row, so after pressing code 8 a release with
						// code 0 or an unlisted code sends 13 with 1.
						Commands.sendCommand(codeTable[lastIndex][1], 1);
					}
					lastIndex = 255;
				}
				return;
			}
		// Reached only from the outer switch, because every path of the 0x02 case returns.
		// Example: byte 3 = 0xA5 gives parameters 18 = 1, 19 = 0, 20 = 1, 12 = 0 and 21 = 5.
		case 0x003:
			CanbusTools.sendParam(55, buffer[offsetStart + 2] & 0xFF);
			int[] ary = new int[1];
			// Shifting the signed byte and keeping one bit gives the right flag even when bit 7 is
			// set.
			ary[0] = (buffer[offsetStart + 3] >> 7) & 0x01;
			CanbusTools.sendParam(18, ary);
			CanbusTools.sendParam(19, (buffer[offsetStart + 3] >> 6) & 0x01);
			CanbusTools.sendParam(20, (buffer[offsetStart + 3] >> 5) & 0x01);
			CanbusTools.sendParam(12, (buffer[offsetStart + 3] >> 4) & 0x01);
			CanbusTools.sendParam(21, buffer[offsetStart + 3] & 0x0F);
			// When this system property is true, bytes 4 and 5 swap between parameters 27 and 28.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				CanbusTools.sendParam(27, buffer[offsetStart + 5] & 0xFF);
				CanbusTools.sendParam(28, buffer[offsetStart + 4] & 0xFF);
			} else {
				CanbusTools.sendParam(27, buffer[offsetStart + 4] & 0xFF);
				CanbusTools.sendParam(28, buffer[offsetStart + 5] & 0xFF);
			}
			int[] ary2 = new int[1];
			ary2[0] = (buffer[offsetStart + 6] >> 7) & 0x01;
			CanbusTools.sendParam(65, ary2);
			CanbusTools.sendParam(16, (buffer[offsetStart + 6] >> 6) & 0x01);
			int[] ary3 = new int[1];
			ary3[0] = (buffer[offsetStart + 7] >> 7) & 0x01;
			CanbusTools.sendParam(67, ary3);
			CanbusTools.sendParam(43, (buffer[offsetStart + 7] >> 6) & 0x01);
			CanbusTools.sendParam(44, buffer[offsetStart + 7] & 0x0F);
			return;
		case 0x005:
			CanbusTools.sendSteerAngleSigned16(buffer[offsetStart + 2] & 0xFF,
					buffer[offsetStart + 3] & 0xFF, true, 5100);
			return;
		case 127:
			// The name is decoded with the platform default charset from offsetStart+2, so length
			// counts the two leading bytes.
			CanbusTools.setDisplayName(new String(buffer, offsetStart + 2,
					length - 2));
			return;

		case 8:
			int position = buffer[offsetStart + 2];
			// reverseFlag swaps which of bits 7 and 6 goes to parameters 1 and 2; bits 5 to 3 map
			// the same way in both cases.
			if (CanbusData.reverseFlag == 0) {
				CanbusTools.sendParam(1, (position >> 7) & 0x01);
				CanbusTools.sendParam(2, (position >> 6) & 0x01);
			} else {
				CanbusTools.sendParam(1, (position >> 6) & 0x01);
				CanbusTools.sendParam(2, (position >> 7) & 0x01);
			}
			CanbusTools.sendParam(3, (position >> 5) & 0x01);
			CanbusTools.sendParam(4, (position >> 4) & 0x01);
			CanbusTools.sendParam(5, (position >> 3) & 0x01);
		}
	}

	@Override
	public void onRelease() {
		// Undoes onInit's registration and also drops any queued repeat task.
		Workers.sender.unregister(ControlState.repeatStartTask);
		Commands.removeTask(ControlState.repeatTask);
	}

	@Override
	public void registerCallbackWithMask(BusBuffer buffer, int index, int mask) {
		// Only slots 0 to 97 are replayed; other indexes and the mask are ignored.
		if (index >= 0 && index < 98) {
			Callbacks.sendInts(buffer, index, CanbusData.slotValues[index]);
		}
	}

	@Override
	public CanResult queryState(int type, int[] args, float[] unused,
			String[] unusedB) {
		// Returns null for every query.
		return null;
	}

	@Override
	public void sendValues(int type, int[] ints, float[] unused, String[] unusedB) {
	}

}
