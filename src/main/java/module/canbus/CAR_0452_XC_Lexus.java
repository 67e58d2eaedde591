/*
 * Turns packets from the car into key events, stored values, radar output and screen launches, and
 * sends commands back to the MCU. onHandle switches on the first packet byte. Packets 0x10 and
 * 0x20 go through fieldCodesAlt or fieldCodes to press and release pairs in CanbusKeys. Status
 * packets are split into bits and written by CanbusUtil.updateValue under indices 0 to 146, and
 * register answers a listener from DataCanbus.DATA over that same range. keyIndex, altKeyIndex and
 * lastAction carry state between packets, so a release or a screen launch depends on the packet
 * before it. in() arms the ACC-driven resend burst and out() disarms it.
 */
package module.canbus;

import app.canbus2.CanbusState;
import app.canbus.*;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.canbus.analysis.Type1Xp1Data;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import dev.ToolkitDev;

/**
 * Decodes packets for the full Lexus variant into CanbusState values, key events, air and alert
 * state. It also runs a short resend burst toward the MCU whenever the channel listener fires.
 */
public class CAR_0452_XC_Lexus extends BaseModule {
	/**
	 * 255 means no 0x20 key is waiting for its release. Every value-0 packet of that type, other
	 * than sub code 16, sets it back to 255.
	 */
	public int keyIndex = 255;
	/**
	 * Same role as keyIndex, for packet 0x10. Codes 14 and 15 can leave it set, as noted in
	 * onHandle.
	 */
	public int altKeyIndex = 255;
	/**
	 * Unsigned sub code of the latest 0x20 packet. It is only read within the call that set it.
	 */
	public int subCmd = 0;
	/**
	 * Each row is {sub code of packet 0x20, key code}. keyIndex remembers the row of the last key
	 * sent with state 0, so the release can name the same key.
	 */
	public int[][] fieldCodes = {{1,7},{2,8},{3,4},{4,3},{5,13},{6,6},{7,29},{8,34},{9,35},{10,12},{12,2},{17,18},{18,26}};
	/**
	 * Unsigned sub code of the latest 0x10 packet, read only within the same call.
	 */
	public int lastCode = 0;
	/**
	 * Same layout as fieldCodes, for packet 0x10, with the row kept in altKeyIndex.
	 */
	public int[][] fieldCodesAlt = {{6,3},{7,4},{8,29},{9,6},{11,38},{12,1},{14,30},{15,31},{16,32},{17,33},{18,34},{19,35},{32,54},{49,40},{50,41},{51,42},{52,43},{53,44},{54,45},{63,13},{65,25},{66,72},{67,71},{77,5}};
	/**
	 * Last mode byte of packet 0x79, kept as the signed byte value so the comparison in onHandle
	 * matches it. Because it starts at 0, a first packet with mode 0 counts as unchanged.
	 */
	public int lastAction = 0;

	/**
	 * Returns null for every action, so this module answers no queries through get.
	 */
	@Override
	public ModuleObject get(int action, int[] vals, float[] fvals, String[] svals) {
		return null;
	}

	/**
	 * Posts repeatTask and then resets its counter, so every trigger starts a fresh burst.
	 */
	public Runnable initTask = new Runnable() {
		@Override
		public void run() {
			CanbusKeys.postTask(repeatTask);
			repeatCount = 5;
		}
	};

	/**
	 * Shared by initTask and repeatTask. It is 0 until the first trigger, and a run that finds it
	 * at 1 or below only removes the task and restores 5.
	 */
	public int repeatCount = 0;

	/**
	 * Each run sends the ACC state and, for a listed canbus id, a per-id car-type value. It counts
	 * repeatCount down to end the burst.
	 */
	public Runnable repeatTask = new Runnable() {
		@Override
		public void run() {
			// The pre-decrement from 5 gives four sends (counts 4, 3, 2, 1). The fifth run removes
			// the task and restores 5 for the next trigger.
			if (--repeatCount > 0) {
				// The ACC state goes out on every pass. The car-type byte is sent only while accOn
				// is 1, and only for the listed car types.
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					// Each listed id maps to its own value from 1 to 6. An unlisted id sends only
					// the ACC write.
					switch (DataCanbus.sCanbusId) {
						case 8520132:
							ToolkitDev.writeMcu(227, 226, 1, 1);
							break;
						case 8585668:
							ToolkitDev.writeMcu(227, 226, 1, 4);
							break;
						case 14418372:
							ToolkitDev.writeMcu(227, 226, 1, 2);
							break;
						case 14483908:
							ToolkitDev.writeMcu(227, 226, 1, 3);
							break;
						case 14549444:
							ToolkitDev.writeMcu(227, 226, 1, 5);
							break;
						case 14614980:
							ToolkitDev.writeMcu(227, 226, 1, 6);
							break;
						default:
							break;
					}
				}
			} else {
				CanbusKeys.removeTask(repeatTask);
				repeatCount = 5;
			}
		}
	};

	@Override
	public void in() {
		// Registered here and removed in onStop. Keep the two paired, or a stopped module keeps
		// reacting to the channel.
		EventMain.NE_ACC_ON.addNotify(initTask, 1);
		// config is the same object as settings, so these assignments change the module's settings
		// directly.
		ModuleConfig config = settings;
		config.packageNames = new String[]{"com.valdetra.canbus"};
		config.keysEnabled = 1;
		config.infoEnabled = 1;
		config.airPanelEnabled = 1;
		config.doorPanelEnabled = 0;
		config.startMode = 0;
		config.keyMode = 0;
		config.panelMode = 0;
	}

	@Override
	public void out() {
		// removeNotify is given the same initTask instance that in() added.
		EventMain.NE_ACC_ON.removeNotify(initTask);
		// Also cancels a burst in progress, so no sends follow a stop.
		CanbusKeys.removeTask(repeatTask);
	}

	/**
	 * In every MCU write here, the third argument equals the number of values that follow, for
	 * example 2 with vals[0] and vals[1]. Unknown actions send nothing.
	 */
	@Override
	public void cmd(int action, int[] vals, float[] fvals, String[] svals) {
		// Actions 0 and 1 need vals to hold two entries and action 2 needs one. A shorter array
		// throws.
		switch (action) {
			case 0:
				ToolkitDev.writeMcu(227, 130, 2, vals[0], vals[1]);
				break;
			case 1:
				ToolkitDev.writeMcu(227, 131, 2, vals[0], vals[1]);
				break;
			case 2:
				ToolkitDev.writeMcu(227, 144, 1, vals[0]);
				break;
			default:
				break;
		}
	}

	/**
	 * The command byte is data[offset] and payloads start at offset + 2, so data[offset + 1] is
	 * not read. Each case assumes the packet holds every byte it reads, and only case 48 uses
	 * length.
	 */
	@Override
	public void onHandle(byte[] data, int offset, int length) {
		// cmd stays signed, which does not matter here because every case label is below 128.
		byte cmd = data[offset];
		int actionByte;
		switch (cmd) {
			case 16: {
				byte sub = data[offset + 2];
				byte val = data[offset + 3];
				lastCode = sub & 255;
				int i = 0;
				// If nothing matches, i ends at fieldCodesAlt.length, and the later press uses
				// that as a "no match" guard. Code 0 is never stored as a key index.
				while (true) {
					// Linear search for the sub code. For example, code 12 matches row 5, so
					// altKeyIndex becomes 5 and key 1 is chosen.
					if (i < fieldCodesAlt.length) {
						if (lastCode == fieldCodesAlt[i][0]) {
							if (lastCode != 0) {
								altKeyIndex = i;
							}
							break;
						}
						i++;
					} else {
						break;
					}
				}
				// Codes 14 and 15 repeat a full state 0 then 1 pair val times. val 0 sends
				// nothing.
				if (lastCode == 14) {
					// Code 14 is also row 6 of fieldCodesAlt and 15 is row 7, so the lookup above
					// has already pointed altKeyIndex at them. The early return leaves it there
					// until a value-0 packet resets it.
					for (int j = 0; j < (val & 255); j++) {
						CanbusKeys.sendKey(8, 0);
						CanbusKeys.sendKey(8, 1);
					}
					return;
				}
				if (lastCode == 15) {
					for (int j = 0; j < (val & 255); j++) {
						CanbusKeys.sendKey(7, 0);
						CanbusKeys.sendKey(7, 1);
					}
					return;
				}
				// A value of 1 sends the mapped key with state 0. A value of 0 sends state 1 for
				// the remembered row, then parks the index at 255 so a second 0 sends nothing.
				int actionByte2 = val & 255;
				if (actionByte2 == 1) {
					// The press uses i from this packet's lookup and the release uses altKeyIndex.
					// Sub 12 with value 1 sends key 1 state 0, and sub 12 with value 0 then sends
					// key 1 state 1. An unknown code with value 0 releases whatever row was
					// remembered.
					if (i < fieldCodesAlt.length) {
						CanbusKeys.sendKey(fieldCodesAlt[i][1], 0);
					}
					return;
				}
				// Values other than 0 and 1 send nothing and leave altKeyIndex as the lookup set
				// it.
				if (actionByte2 == 0) {
					if (altKeyIndex < fieldCodesAlt.length && altKeyIndex != 255) {
						CanbusKeys.sendKey(fieldCodesAlt[altKeyIndex][1], 1);
					}
					altKeyIndex = 255;
				}
				break;
			}
			// Same press and release scheme as 0x10, using fieldCodes and keyIndex. For example,
			// sub 4 with value 1 finds row 3 and sends key 3 state 0.
			case 32: {
				byte sub = data[offset + 2];
				byte val = data[offset + 3];
				subCmd = sub & 255;
				int i = 0;
				while (true) {
					if (i < fieldCodes.length) {
						if (subCmd == fieldCodes[i][0]) {
							if (subCmd != 0) {
								keyIndex = i;
							}
							break;
						}
						i++;
					} else {
						break;
					}
				}
				// Sub code 16 is not in the table. Its key depends on the phone state, and only
				// the value 1 acts on it.
				if (subCmd == 16) {
					if ((val & 255) == 1) {
						int state = DataBt.sPhoneState;
						// Unlike table keys, sub 16 sends a full state 0 then 1 pair at once.
						// Phone states 3 and 5 pick key 26 and any other state picks key 18; both
						// keys are also reachable through sub codes 18 and 17.
						if (state == 3 || state == 5) {
							CanbusKeys.sendKey(26, 0);
							CanbusKeys.sendKey(26, 1);
						} else {
							CanbusKeys.sendKey(18, 0);
							CanbusKeys.sendKey(18, 1);
						}
						return;
					}
					return;
				}
				int actionByte2 = val & 255;
				if (actionByte2 == 1) {
					if (i < fieldCodes.length) {
						CanbusKeys.sendKey(fieldCodes[i][1], 0);
						return;
					}
					return;
				}
				if (actionByte2 == 0) {
					if (keyIndex < fieldCodes.length && keyIndex != 255) {
						CanbusKeys.sendKey(fieldCodes[keyIndex][1], 1);
					}
					keyIndex = 255;
				}
				break;
			}
			// Reads six payload bytes, offset + 2 to offset + 7, so the packet needs at least
			// eight bytes from offset.
			case 33: {
				int b3 = data[offset + 2] & 255;
				int b4 = data[offset + 3] & 255;
				int b5 = data[offset + 4] & 255;
				int b6 = data[offset + 5] & 255;
				int b7 = data[offset + 6] & 255;
				int b8 = data[offset + 7] & 255;
				// Each field is a bit or bit group of b3 and b4. For example, (b3 >> 4) & 3 takes
				// bits 5..4, so b3 = 0x30 gives 3.
				CanbusUtil.updateValue(10, (b3 >> 7) & 1);
				CanbusUtil.updateValue(11, (b3 >> 6) & 1);
				CanbusUtil.updateValue(12, (b3 >> 4) & 3);
				CanbusUtil.updateValue(13, (b3 >> 3) & 1);
				CanbusUtil.updateValue(14, (b3 >> 2) & 1);
				CanbusUtil.updateValue(65, (b3 >> 1) & 1);
				CanbusUtil.updateValue(16, (b3 >> 0) & 1);
				CanbusUtil.updateValue(18, (b4 >> 7) & 1);
				CanbusUtil.updateValue(19, (b4 >> 6) & 1);
				CanbusUtil.updateValue(20, (b4 >> 5) & 1);
				// Only the low nibble of b4 is read, so bit 4 never reaches a value.
				CanbusUtil.updateValue(21, b4 & 15);
				// Optionally swap the left and right temperature bytes
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					// Takes b5 from offset + 5 and b6 from offset + 4, the reverse of the default.
					// b7 and b8 are unaffected.
					b5 = data[offset + 5] & 255;
					b6 = data[offset + 4] & 255;
				}
				int temp1 = b5 & 255;
				int temp2 = b6 & 255;
				// Raw 0 and 127 are reserved. They become the negative codes -2 and -3 so they
				// cannot be mistaken for a real reading.
				if (temp1 == 0) {
					CanbusUtil.updateValue(27, -2);
				} else if (temp1 == 127) {
					CanbusUtil.updateValue(27, -3);
				} else {
					CanbusUtil.updateValue(27, temp1);
				}
				if (temp2 == 0) {
					CanbusUtil.updateValue(28, -2);
				} else if (temp2 == 127) {
					CanbusUtil.updateValue(28, -3);
				} else {
					CanbusUtil.updateValue(28, temp2);
				}
				// Bit 3 is the only bit of b7 that is read.
				CanbusUtil.updateValue(76, (b7 >> 3) & 1);
				// Signed byte scaled by 10 around an offset of 1000; 0x80 means no value
				if (b8 == 128) {
					HandlerMain.tempOut(0);
				} else {
					// Worked example: b8 = 0x05 gives 1050, b8 = 0xFB gives 1000 - 5*10 = 950, and
					// 0x80 sends 0.
					int speedVal = b8 & 128;
					// speedVal holds the sign bit of b8. When it is set, 256 - b8 is the size of
					// the negative value, so the two branches together compute 1000 + 10 * (signed
					// b8).
					if (speedVal != 0) {
						HandlerMain.tempOut(1000 - ((256 - b8) * 10));
					} else {
						HandlerMain.tempOut((b8 * 10) + 1000);
					}
				}
				break;
			}
			case 34: {
				// Each payload byte holds two 4-bit readings, and masking after the shift removes
				// sign extension, so 0xF3 gives 15 and 3. Each reading passes through
				// CommandPackets.encodeTurbo before HandlerMain.
				int nibble1 = (data[offset + 2] >> 4) & 15;
				int nibble2 = (data[offset + 2] >> 0) & 15;
				int nibble3 = (data[offset + 3] >> 4) & 15;
				int nibble4 = (data[offset + 3] >> 0) & 15;
				HandlerMain.radarRl(CommandPackets.encodeTurbo(nibble1));
				HandlerMain.radarRml(CommandPackets.encodeTurbo(nibble2));
				HandlerMain.radarRmr(CommandPackets.encodeTurbo(nibble3));
				HandlerMain.radarRr(CommandPackets.encodeTurbo(nibble4));
				break;
			}
			case 35: {
				int nibble1 = (data[offset + 2] >> 4) & 15;
				int nibble2 = (data[offset + 2] >> 0) & 15;
				int nibble3 = (data[offset + 3] >> 4) & 15;
				int nibble4 = (data[offset + 3] >> 0) & 15;
				// All-zero nibbles clear the popup. Any change from the last set shows it for a
				// countdown of 4, unless popups are blocked. An unchanged nonzero set leaves the
				// popup alone.
				if (nibble1 == 0 && nibble2 == 0 && nibble3 == 0 && nibble4 == 0) {
					HandlerMain.radar(0);
				} else if (Type1Xp1Data.RadarFl != nibble1 || Type1Xp1Data.RadarFml != nibble2 || Type1Xp1Data.RadarFmr != nibble3 || Type1Xp1Data.RadarFr != nibble4) {
					// A nonzero sHostBackcar skips the popup, yet the stored values below still
					// update. The same readings therefore do not raise it once sHostBackcar
					// returns to 0.
					if (DataMain.sHostBackcar == 0) {
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum = 4;
						CanbusKeys.postTask(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				}
				// The stored values are written only after the comparison above. Moving them
				// earlier would hide every change.
				Type1Xp1Data.RadarFl = nibble1;
				Type1Xp1Data.RadarFml = nibble2;
				Type1Xp1Data.RadarFmr = nibble3;
				Type1Xp1Data.RadarFr = nibble4;
				HandlerMain.radarFl(CommandPackets.encodeTurbo(nibble1));
				HandlerMain.radarFml(CommandPackets.encodeTurbo(nibble2));
				HandlerMain.radarFmr(CommandPackets.encodeTurbo(nibble3));
				HandlerMain.radarFr(CommandPackets.encodeTurbo(nibble4));
				break;
			}
			case 36: {
				int bits = data[offset + 2] & 255;
				// A nonzero doorSwap exchanges which of bits 7 and 6 feeds indices 1 and 2.
				if (DataCanbus.sDriverOnRight == 0) {
					CanbusUtil.updateValue(2, (bits >> 7) & 1);
					CanbusUtil.updateValue(1, (bits >> 6) & 1);
				} else {
					CanbusUtil.updateValue(2, (bits >> 6) & 1);
					CanbusUtil.updateValue(1, (bits >> 7) & 1);
				}
				CanbusUtil.updateValue(4, (bits >> 5) & 1);
				CanbusUtil.updateValue(3, (bits >> 4) & 1);
				CanbusUtil.updateValue(5, (bits >> 3) & 1);
				CanbusUtil.updateValue(0, (bits >> 2) & 1);
				break;
			}
			case 41: {
				byte angleValue = data[offset + 2];
				// The raw signed byte is passed on, and sendSteerAngleDelta does any scaling.
				CanbusUtil.sendSteerAngleDelta(angleValue, 0, 128, true, 128);
				break;
			}
			case 48: {
				// Everything after the two header bytes is read as text in the platform default
				// charset. A length below 2 throws.
				String mcuVersion = new String(data, offset + 2, length - 2);
				CanbusUtil.setDisplayName(mcuVersion);
				break;
			}
			case 114: {
				// The byte at offset + 2 picks the target. Type 1 splits offset + 3 into bit 7 for
				// index 98 and the low seven bits for 99, so 0x85 gives 1 and 5. Types 2 to 7
				// store the whole byte at 100 to 105, and other types store nothing.
				byte actionType = data[offset + 2];
				switch (actionType) {
					case 1: {
						int b3 = data[offset + 3] & 255;
						int[] tmpVal1 = new int[1];
						tmpVal1[0] = (b3 >> 7) & 1;
						CanbusUtil.updateValue(98, tmpVal1);
						CanbusUtil.updateValue(99, b3 & 127);
						break;
					}
					case 2: {
						int b3 = data[offset + 3] & 255;
						CanbusUtil.updateValue(100, b3);
						break;
					}
					case 3: {
						int b3 = data[offset + 3] & 255;
						CanbusUtil.updateValue(101, b3);
						break;
					}
					case 4: {
						int b3 = data[offset + 3] & 255;
						CanbusUtil.updateValue(102, b3);
						break;
					}
					case 5: {
						int b3 = data[offset + 3] & 255;
						CanbusUtil.updateValue(103, b3);
						break;
					}
					case 6: {
						int b3 = data[offset + 3] & 255;
						CanbusUtil.updateValue(104, b3);
						break;
					}
					case 7: {
						int b3 = data[offset + 3] & 255;
						CanbusUtil.updateValue(105, b3);
						break;
					}
					default:
						break;
				}
				break;
			}
			case 115: {
				// Splits four bytes into nibbles and bits for indices 106 to 113, so b3 = 0x3A
				// gives 3 at 106 and 10 at 107. Bits 2 to 0 of b5 are not read.
				int b3 = data[offset + 2] & 255;
				int b4 = data[offset + 3] & 255;
				int b5 = data[offset + 4] & 255;
				int b6 = data[offset + 5] & 255;
				int[] tmpVal1 = new int[1];
				tmpVal1[0] = (b3 >> 4) & 15;
				CanbusUtil.updateValue(106, tmpVal1);
				CanbusUtil.updateValue(107, (b3 >> 0) & 15);
				int[] tmpVal2 = new int[1];
				tmpVal2[0] = (b4 >> 4) & 15;
				CanbusUtil.updateValue(108, tmpVal2);
				CanbusUtil.updateValue(109, (b4 >> 0) & 15);
				int[] tmpVal3 = new int[1];
				tmpVal3[0] = (b5 >> 4) & 15;
				CanbusUtil.updateValue(110, tmpVal3);
				CanbusUtil.updateValue(111, (b5 >> 3) & 1);
				int[] tmpVal4 = new int[1];
				tmpVal4[0] = (b6 >> 7) & 1;
				CanbusUtil.updateValue(112, tmpVal4);
				CanbusUtil.updateValue(113, (b6 >> 0) & 127);
				break;
			}
			case 120: {
				// Bits 0 to 5 of offset + 2 go to indices 114 to 119 in order, and the two nibbles
				// of offset + 3 go to 120 and 121.
				int[] tmpVal1 = new int[1];
				tmpVal1[0] = (data[offset + 2] >> 0) & 1;
				CanbusUtil.updateValue(114, tmpVal1);
				CanbusUtil.updateValue(115, (data[offset + 2] >> 1) & 1);
				CanbusUtil.updateValue(116, (data[offset + 2] >> 2) & 1);
				CanbusUtil.updateValue(117, (data[offset + 2] >> 3) & 1);
				CanbusUtil.updateValue(118, (data[offset + 2] >> 4) & 1);
				CanbusUtil.updateValue(119, (data[offset + 2] >> 5) & 1);
				int[] tmpVal2 = new int[1];
				tmpVal2[0] = (data[offset + 3] >> 4) & 15;
				CanbusUtil.updateValue(120, tmpVal2);
				CanbusUtil.updateValue(121, (data[offset + 3] >> 0) & 15);
				break;
			}
			case 121:
				// The unsigned mode byte is stored at 122 before any screen launch or page
				// decoding.
				int[] tmpVal = new int[1];
				tmpVal[0] = data[offset + 2] & 255;
				CanbusUtil.updateValue(122, tmpVal);
				// A screen opens only when the mode byte changes. If the mode repeats while
				// currentAppId is not 11, the same screen opens again.
				if (data[offset + 2] != lastAction) {
					actionByte = data[offset + 2];
					lastAction = actionByte;
					// Modes other than 1, 2 and 4 still update lastAction but open nothing.
					if (actionByte == 1) {
						launchRadioActivity();
					} else if (actionByte == 2) {
						launchCdActivity();
					} else if (actionByte == 4) {
						launchCarUsbActivity();
					}
				} else if (data[offset + 2] == 2 && DataMain.sAppId != 11) {
					launchCdActivity();
				} else if (data[offset + 2] == 1 && DataMain.sAppId != 11) {
					launchRadioActivity();
				} else if (data[offset + 2] == 4 && DataMain.sAppId != 11) {
					launchCarUsbActivity();
				}
				// The byte at offset + 3 picks the page layout. Other page values are ignored for
				// mode 1.
				switch (data[offset + 2] & 255) {
					// Page 0 reads up to offset + 7 and page 1 up to offset + 16. Any other page
					// returns, which ends the call just as the outer break would.
					case 1:
						if (data[offset + 3] == 0) {
							CanbusUtil.updateValue(123, data[offset + 4] & 255);
							int[] tmpVal1 = new int[1];
							tmpVal1[0] = (data[offset + 5] >> 7) & 1;
							CanbusUtil.updateValue(124, tmpVal1);
							CanbusUtil.updateValue(125, (data[offset + 5] >> 5) & 1);
							CanbusUtil.updateValue(126, (data[offset + 5] >> 0) & 15);
							int[] tmpVal2 = new int[1];
							// Fields are big-endian 16-bit values. For example, bytes 0x01, 0x2C
							// give 300.
							tmpVal2[0] = ((data[offset + 6] & 255) << 8) | (data[offset + 7] & 255);
							CanbusUtil.updateValue(127, tmpVal2);
							break;
						} else if (data[offset + 3] == 1) {
							// Page 1 holds six big-endian 16-bit fields from offset + 5 to offset
							// + 16, stored at 128 to 133.
							CanbusUtil.updateValue(123, data[offset + 4] & 255);
							CanbusUtil.updateValue(128, ((data[offset + 5] & 255) << 8) | (data[offset + 6] & 255));
							CanbusUtil.updateValue(129, ((data[offset + 7] & 255) << 8) | (data[offset + 8] & 255));
							CanbusUtil.updateValue(130, ((data[offset + 9] & 255) << 8) | (data[offset + 10] & 255));
							CanbusUtil.updateValue(131, ((data[offset + 11] & 255) << 8) | (data[offset + 12] & 255));
							CanbusUtil.updateValue(132, ((data[offset + 13] & 255) << 8) | (data[offset + 14] & 255));
							int[] tmpVal3 = new int[1];
							tmpVal3[0] = ((data[offset + 15] & 255) << 8) | (data[offset + 16] & 255);
							CanbusUtil.updateValue(133, tmpVal3);
							break;
						} else {
							return;
						}

					// Modes 2 and 4 share one page layout. A page other than 0 or 1 stores nothing
					// here.
					case 2:
					case 4:
						if (data[offset + 3] == 0) {
							CanbusUtil.updateValue(134, data[offset + 4] & 255);
							CanbusUtil.updateValue(135, data[offset + 5] & 255);
							// The shift sign-extends the byte, so the mask 65280 (0xFF00) keeps
							// only bits 15..8. Example: 0x81, 0x00 gives 33024.
							CanbusUtil.updateValue(136, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
							CanbusUtil.updateValue(137, ((data[offset + 8] << 8) & 65280) | (data[offset + 9] & 255));
							// Ascending bytes go to descending indices: offset + 10 to 140, offset
							// + 11 to 139 and offset + 12 to 138.
							CanbusUtil.updateValue(140, data[offset + 10] & 255);
							CanbusUtil.updateValue(139, data[offset + 11] & 255);
							CanbusUtil.updateValue(138, data[offset + 12] & 255);
						} else if (data[offset + 3] == 1) {
							int[] tmpVal1 = new int[1];
							// Bits 7 to 5 form a three-bit value, and the later bytes again fill
							// indices in descending order.
							tmpVal1[0] = (data[offset + 4] >> 5) & 7;
							CanbusUtil.updateValue(141, tmpVal1);
							CanbusUtil.updateValue(142, (data[offset + 4] >> 4) & 1);
							CanbusUtil.updateValue(143, (data[offset + 4] >> 3) & 1);
							CanbusUtil.updateValue(146, data[offset + 5] & 255);
							CanbusUtil.updateValue(145, data[offset + 6] & 255);
							CanbusUtil.updateValue(144, data[offset + 7] & 255);
						}
						break;
					// Other modes, such as 0 or 3, keep only the value stored at 122.
					default:
						return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Skips the launch when this screen is already on top. Any exception, including a null class
	 * name, is only printed.
	 */
	public final void launchCdActivity() {
		try {
			// The comparison uses the full class name, the same one set on the intent below.
			String currentClass = CanbusUtil.getTopActivityClassName();
			if (!currentClass.equals("com.valdetra.carinfo.xc.lexus.XCLexusCd")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xc.lexus.XCLexusCd");
				intent.addCategory("android.intent.category.DEFAULT");
				// 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(268435456);
				// Android requires FLAG_ACTIVITY_NEW_TASK for startActivity calls made from a
				// context that is not an Activity.
				App.getInstance().startActivity(intent);
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Same check and launch as launchCdActivity, for the radio screen that mode 1 of packet 0x79
	 * opens.
	 */
	public final void launchRadioActivity() {
		try {
			String currentClass = CanbusUtil.getTopActivityClassName();
			if (!currentClass.equals("com.valdetra.carinfo.xc.lexus.XCLexusRadio")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xc.lexus.XCLexusRadio");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.setFlags(268435456);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Same check and launch as launchCdActivity, for the USB screen that mode 4 of packet 0x79
	 * opens.
	 */
	public final void launchCarUsbActivity() {
		try {
			String currentClass = CanbusUtil.getTopActivityClassName();
			if (!currentClass.equals("com.valdetra.carinfo.xc.lexus.XCLexusCarUSB")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xc.lexus.XCLexusCarUSB");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.setFlags(268435456);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Replies through ModuleCallbackList.update with the DATA entry at index. The bound 147 is one
	 * past 146, the highest index onHandle writes.
	 */
	@Override
	public void register(IModuleCallback request, int index, int value) {
		// Indices outside 0..146 are dropped without a reply.
		if (index < 0 || index >= 147) {
			return;
		} else {
			ModuleCallbackList.update(request, index, DataCanbus.DATA[index]);
		}
	}
}
