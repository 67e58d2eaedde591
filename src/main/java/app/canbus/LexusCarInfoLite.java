/*
 * Turns incoming CAN bus packets into key presses, status values and a display name, and answers
 * requests for stored status values. configure turns on the key, info and door panel features and
 * registers a repeat-start listener; onStop removes that listener and the repeat task. onPacket
 * branches on the first byte: 32 maps button codes to key codes through fieldCodes, 40 unpacks
 * status bits and a temperature byte, and 48 takes text as the display name. The last pressed row
 * is kept in keyIndex so a later release can be sent for it.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

public class LexusCarInfoLite extends BaseModule {
	public int keyIndex;
	public int subCmd = 0;
	/**
	 * Each row pairs an incoming sub-command code with the key code passed to sendKey, for example
	 * code 3 gives key 4.
	 */
	public int[][] fieldCodes = {{1,7},{2,8},{3,4},{4,3},{5,0},{6,1},{7,2},{8,13},{9,18},{10,26},{11,12},{12,7},{13,8},{14,31},{15,30}};

	@Override
	public ModuleData createMenu(int action, int[] vals, float[] fvals, String[] svals) {
		return null;
	}

	@Override
	public void configure() {
		settings.packageNames = new String[]{"com.valdetra.canbus"};
		// onStop removes this same listener.
		ChannelTable.listeners.add(CommandPackets.repeatStartTask, 1);
		ModuleConfig config = settings;
		config.keysEnabled = 1;
		config.infoEnabled = 1;
		config.airPanelEnabled = 0;
		config.radarEnabled = 0;
		config.volumeEnabled = 0;
		config.doorPanelEnabled = 1;
	}

	@Override
	public void onStop() {
		ChannelTable.listeners.remove(CommandPackets.repeatStartTask);
		CanbusKeys.removeTask(CommandPackets.repeatTask);
	}

	@Override
	public void onControl(int action, int[] vals, float[] fvals, String[] svals) {
		if (action == 0) {
			SerialDeviceSetup.sendMcuData(227, 224, 1, vals[0]);
		}
	}

	@Override
	public void onPacket(byte[] data, int offset, int length) {
		byte cmd = data[offset];
		switch (cmd) {
			case 32:
				byte sub = data[offset + 2];
				byte val = data[offset + 3];
				subCmd = sub & 255;
				int i = 0;
				// The search ends with i at the matching row, or at fieldCodes.length when no row
				// matches; a match also stores the row in keyIndex.
				while (true) {
					if (i < fieldCodes.length) {
						if (subCmd == fieldCodes[i][0]) {
							if (subCmd != 0) {
								keyIndex = i;
							}
						} else {
							i++;
							continue;
						}
					}
					// For codes 12 to 15 the value byte is a repeat count: code 13 with value 3
					// sends key 8 with state 0 three times, then once with state 1.
					switch (subCmd) {
						case 12:
							for (int j = 0; j < (val & 255); j++) {
								CanbusKeys.sendKey(7, 0);
							}
							CanbusKeys.sendKey(7, 1);
							return;
						case 13:
							int j2 = 0;
							while (j2 < (val & 255)) {
								j2++;
								CanbusKeys.sendKey(8, 0);
							}
							CanbusKeys.sendKey(8, 1);
							return;
						case 14:
							int j3 = 0;
							while (j3 < (val & 255)) {
								j3++;
								CanbusKeys.sendKey(31, 0);
							}
							CanbusKeys.sendKey(31, 1);
							return;
						case 15:
							int j4 = 0;
							while (j4 < (val & 255)) {
								j4++;
								CanbusKeys.sendKey(30, 0);
							}
							CanbusKeys.sendKey(30, 1);
							return;
						default:
							// Value 1 presses the matched key with state 0, and value 0 releases
							// the remembered key with state 1. Resetting keyIndex to 255 stops a
							// second release from being sent; other values are ignored.
							int actionByte = val & 255;
							if (actionByte == 1) {
								if (i < fieldCodes.length) {
									CanbusKeys.sendKey(fieldCodes[i][1], 0);
									return;
								}
								return;
							} else if (actionByte == 0) {
								if (keyIndex < fieldCodes.length && keyIndex != 255) {
									CanbusKeys.sendKey(fieldCodes[keyIndex][1], 1);
								}
								keyIndex = 255;
								return;
							} else {
								return;
							}
					}
				}
			case 40:
				int b3 = data[offset + 2] & 255;
				int b4 = data[offset + 3] & 255;
				// Single bits of the two status bytes become flags, and the low three bits of b4
				// give a value from 0 to 7.
				CanbusUtil.updateValue(10, (b3 >> 7) & 1);
				CanbusUtil.updateValue(12, (b3 >> 5) & 1);
				CanbusUtil.updateValue(65, (b3 >> 1) & 1);
				CanbusUtil.updateValue(18, (b4 >> 7) & 1);
				CanbusUtil.updateValue(19, (b4 >> 6) & 1);
				CanbusUtil.updateValue(20, (b4 >> 5) & 1);
				CanbusUtil.updateValue(49, (b4 >> 4) & 1);
				CanbusUtil.updateValue(13, (b4 >> 3) & 1);
				CanbusUtil.updateValue(21, b4 & 7);
				int tempByte = data[offset + 4] & 255;
				// The raw bytes 0 and 255 are reported as -2 and -3, and any other byte is passed
				// on unchanged.
				if (tempByte == 0) {
					CanbusUtil.updateValue(27, -2);
					return;
				} else if (tempByte == 255) {
					CanbusUtil.updateValue(27, -3);
					return;
				} else {
					CanbusUtil.updateValue(27, tempByte);
					return;
				}
			case 48:
				// The text runs from offset + 2 to the end of the packet and is decoded with the
				// platform default charset.
				String mcuVersion = new String(data, offset + 2, length - 2);
				CanbusUtil.setDisplayName(mcuVersion);
				return;
			default:
				return;
		}
	}

	@Override
	public void onUpdateItem(Request request, int index, int value) {
		// Only indexes 0 to 97 are answered, each with its current CanbusState value.
		if (index < 0 || index >= 98) {
			return;
		} else {
			ModuleCallbackList.sendInts(request, index, CanbusState.values[index]);
		}
	}
}
