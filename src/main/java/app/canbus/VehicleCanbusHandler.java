/*
 * Bridges a vehicle CAN module and the head unit. onInit sets the module settings, sends a setup
 * frame chosen by CanBusState.lastSource, registers a repeating task, queues initRunner and adds
 * modeWatcher to EventBus.channelA; onRelease removes each of these again. Incoming frames go to
 * parseFrame, which switches on their first byte: key frames become key press and release events
 * through codeTable and codeTable2, and the other frames are unpacked into numbered params or
 * AirControl values. Outgoing data goes through sendValues and sendInitFrame, and the lastIndex
 * fields carry state from a press frame to its release frame.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import bus.BusSender;
import bus.BusState;
import callback.BusBuffer;
import callback.CanResult;
import command.CommandSender;
import media.MediaState;
import protocol.CanProtocol;
import state.AirControl;
import state.EventBus;
import state.SourceState;

public class VehicleCanbusHandler extends BaseModule {

	/**
	 * Each row maps a key code, read from byte offset+2 of a 0x11 frame, to the key value passed
	 * to BusSender.sendKey. Codes 0x19 and 0x20 both give key 56.
	 */
	public int[][] codeTable = {
			{ 0x01, 25 },
			{ 0x02, 7 },
			{ 0x03, 8 },
			{ 0x04, 75 },
			{ 0x05, 74 },
			{ 0x06, 2 },
			{ 0x07, 22 },
			{ 0x08, 4 },
			{ 0x09, 3 },
			{ 0x10, 12 },
			{ 0x11, 67 },
			{ 0x12, 68 },
			{ 0x13, 40 },
			{ 0x14, 41 },
			{ 0x15, 42 },
			{ 0x16, 43 },
			{ 0x17, 44 },
			{ 0x18, 45 },
			{ 0x19, 56 },
			{ 0x20, 56 },
			{ 0x21, 1 },
			{ 0x22, 5 },
			{ 0x23, 38 },
			{ 0x24, 55 },
			{ 0x25, 63 },
			{ 0x26, 54 } };
	/**
	 * Same row layout as codeTable, but used for 0x20 frames.
	 */
	public int[][] codeTable2 = { { 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, 3 },
			{ 0x04, 4 },
			{ 0x07, 2 },
			{ 0x09, 18 },
			{ 0x0A, 26 },
			{ 0x15, 6 },
			{ 0x16, 29 } };
	public int lastCode = 0;
	/**
	 * Row of the last matched code, so a release frame sends the same key as its press. The value
	 * 0xFF means no press is pending, and it is set after each release.
	 */
	public int lastIndex = 0;
	public int lastCode2 = 0;
	public int lastIndex2 = 0;

	/**
	 * Taken from byte offset+2 of 0x1C frames; fillModeBytes reads it when the source is 13.
	 */
	public static int carType;
	/**
	 * Starts at 0xFF so the first modeWatcher run records the current source, unless that source
	 * is itself 0xFF.
	 */
	public static int lastMode = 0xFF;
	public Runnable modeWatcher = new Runnable() {
		@Override
		public void run() {
			if (lastMode != SourceState.currentSource) {
				// Sends the reset frame only when the source changes from 0x0D to another source;
				// every other change just updates lastMode.
				if (SourceState.currentSource != 0x0D
						&& lastMode == 0x0D) {
					CommandSender.sendMcuData(227, 202, 8, 0, 0, 0,
							0, 0, 0, 0, 0);
				}
				lastMode = SourceState.currentSource;
			}
		}
	};

	public Runnable initRunner = new Runnable() {
		@Override
		public void run() {
			sendInitFrame();
		}
	};

	@Override
	public void onInit() {
		settings.packageNames = (new String[] { "com.valdetra.canbus" });
		settings.enabled = 1;
		settings.active = 1;
		settings.visible = 1;
		settings.landscape = 1;
		settings.mode = 0;
		// Android orientation 1 is portrait, so the landscape flag is cleared there.
		int or = App.getInstance().getResources().getConfiguration().orientation;
		if (or == 1) {
			settings.landscape = 0;
		}
		int l = CanBusState.lastSource;
		// Each pair of lastSource values selects one of two setup frames; any other value sends no
		// setup frame.
		if (l == 12845495 || l == 5898693) {
			CommandSender.sendMcuData(227, 114, 9, 7, 3, 1, 1, 3,
					227, 243, 251, 251);
		} else if (l == 12779959 || l == 5833157) {
			CommandSender.sendMcuData(227, 114, 9, 7, 3, 2, 1, 3,
					227, 243, 247, 251);
		}
		// onRelease removes these three registrations and also stops BusState.repeatTask.
		EventBus.dispatcher.add(BusState.repeatStartTask,
				1);
		CanbusFactory.addToQueueJ(initRunner);
		EventBus.channelA.add(modeWatcher, 1);
	}

	@Override
	public void onRelease() {
		CanbusFactory.removeFromQueueJ(initRunner);
		EventBus.channelA.remove(modeWatcher);
		EventBus.dispatcher.remove(BusState.repeatStartTask);
		BusSender.stopTask(BusState.repeatTask);
	}

	@Override
	public void registerCallbackWithMask(BusBuffer busBuffer, int type,
			int command) {
		// Types outside 0 to 136 are ignored and nothing is sent; the params written in parseFrame
		// reach 136 at most.
		if (type >= 0 && type < 137) {
			CanProtocol.sendInts(busBuffer, type, CanBusState.slotValues[type]);
		}
	}

	public final void sendInitFrame() {
		// The frame is 227 followed by 192, 8, the two mode bytes from fillModeBytes and six
		// zeros, so 11 ints in all.
		int[] temp = new int[10];
		temp[0] = 192;
		temp[1] = 8;
		fillModeBytes(temp);
		int[] data = new int[11];
		int pos = 0;
		data[pos++] = 227;
		for (int i = 0; i < 10; i++) {
			data[pos++] = temp[i];
		}
		CommandSender.sendMcuData(data);
	}

	@Override
	public CanResult queryState(int command, int[] args, float[] values,
			String[] strings) {
		// No queries are answered; every command yields null.
		return null;
	}

	@Override
	public void sendValues(int command, int[] args, float[] values,
			String[] strings) {
		// Command 0 sends two args under 0x74, the same subcommand parseFrame uses to echo keys
		// when the source is 0x0D. Command 1 sends two args under 218, command 2 sends one arg
		// under 144, and any other command sends nothing. args must hold enough elements for the
		// chosen command.
		switch (command) {
		case 0:
			CommandSender.sendMcuData(0xE3, 0x74, 2, args[0], args[1]);
			break;
			case 1:
				CommandSender.sendMcuData(227, 218, 2,
						(int) args[0], (int) args[1]);
				break;
			case 2:
				CommandSender.sendMcuData(227, 144, 1,
						(int) args[0]);
				break;
		
		}

	}

	@Override
	public void parseFrame(byte[] data, int offset, int length) {
		// Byte offset+1 is read by no case; each payload starts at offset+2.
		int action = data[offset];
		int index;
		int state;
		int pos;

		switch (action) {
		case 0x20:
			index = data[offset + 2];
			state = data[offset + 3];
			lastCode2 = index & 0xFF;
			// After the loop, pos is the matching row, or codeTable2.length when no row matches.
			for (pos = 0; pos < codeTable2.length; pos++) {
				if (lastCode2 == codeTable2[pos][0]) {
					if (lastCode2 == 0) {
						break;
					}
					lastIndex2 = pos;
					break;
				}
			}
			// State 1 is a press and sends the key with 0. State 0 is a release and sends the key
			// of lastIndex2 with 1. For example, code 0x0A pressed finds row 6 and sends key 26
			// with 0, and its release sends key 26 with 1.
			if ((state & 0xFF) == 1) {
				if (pos < codeTable2.length) {
					BusSender.sendKey((int) codeTable2[pos][1],
							0);
				}
			} else if ((state & 0xFF) == 0) {
				if (lastIndex2 < codeTable2.length && lastIndex2 != 0xFF) {
					BusSender.sendKey(
							(int) codeTable2[lastIndex2][1], 1);
				}
				lastIndex2 = 0xFF;
			}
			break;
		case 0x11:
			index = data[offset + 2];
			state = data[offset + 3];
			lastCode = index & 0xFF;
			for (pos = 0; pos < codeTable.length; pos++) {
				if (lastCode == codeTable[pos][0]) {
					if (lastCode == 0) {
						break;
					}
					lastIndex = pos;
					break;
				}
			}
			// With source 0x0D, the raw code and state go back to the MCU and no key event is
			// raised.
			if (SourceState.currentSource == 0x0D) {
				CommandSender.sendMcuData(0xE3, 0x74, 2, index, state);
			} else if (lastCode == 0x05 || lastCode == 0x04) {
				if ((state & 0xFF) == 1) {
					openRadioPlayer();
				}
			} else if (lastCode == 0x02) {
				// Here state is a repeat count. State 3 sends three presses of key 7 and then one
				// release; state 0 sends only the release.
				for (int i = 0; i < (state & 0xFF); i++) {
					BusSender.sendKey(7, 0);
				}
				BusSender.sendKey(7, 1);
			} else if (lastCode == 0x03) {
				for (int i = 0; i < (state & 0xFF); i++) {
					BusSender.sendKey(8, 0);
				}
				BusSender.sendKey(8, 1);
			} else if (lastCode == 0x07) {
				if ((state & 0xFF) == 1) {
					openCdPlayer();
				}
			} else {
				if ((state & 0xFF) == 1) {
					if (pos < codeTable.length) {
						BusSender.sendKey(
								(int) codeTable[pos][1], 0);
					}
				} else if ((state & 0xFF) == 0) {
					if (lastIndex < codeTable.length && lastIndex != 0xFF) {
						BusSender.sendKey(
								(int) codeTable[lastIndex][1], 1);
					}
					lastIndex = 0xFF;
				}
			}
			break;
		case 0x29:
			// The two bytes form a signed 16-bit steering angle.
			CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3],
					true, 1700);
			break;
		case 0x2A:
			// Each flag is one bit of b2 or b3. Bit 3 of b2 is not sent, and param 21 takes the
			// low four bits of b3.
			int b2 = data[offset + 2] & 0xFF;
			int b3 = data[offset + 3] & 0xFF;
			int b6 = data[offset + 6] & 0xFF;

			CanbusFactory.sendParam(10, b2 >> 7 & 0x01);
			CanbusFactory.sendParam(11, b2 >> 6 & 0x01);
			CanbusFactory.sendParam(12, b2 >> 5 & 0x01);
			CanbusFactory.sendParam(13, b2 >> 4 & 0x01);
			CanbusFactory.sendParam(14, b2 >> 2 & 0x01);
			CanbusFactory.sendParam(15, b2 >> 1 & 0x01);
			CanbusFactory.sendParam(16, b2 >> 0 & 0x01);

			CanbusFactory.sendParam(18, b3 >> 7 & 0x01);
			CanbusFactory.sendParam(19, b3 >> 6 & 0x01);
			CanbusFactory.sendParam(20, b3 >> 5 & 0x01);
			CanbusFactory.sendParam(21, b3 >> 0 & 0x0F);
			int temp1 = data[offset + 4] & 0xff;
			int temp2 = data[offset + 5] & 0xff;
			// When the system property is true, bytes 4 and 5 swap, so they feed params 28 and 27
			// instead of 27 and 28.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				temp1 = data[offset + 5] & 0xff;
				temp2 = data[offset + 4] & 0xff;
			}
			// 0xFE and 0xFF are passed on as -2 and -3; every other byte is sent as is.
			if (temp1 == 0xfe) {
				CanbusFactory.sendParam(27, -2);
			} else if (temp1 == 0xff) {
				CanbusFactory.sendParam(27, -3);
			} else {
				CanbusFactory.sendParam(27, temp1);
			}
			if (temp2 == 0xfe) {
				CanbusFactory.sendParam(28, -2);
			} else if (temp2 == 0xff) {
				CanbusFactory.sendParam(28, -3);
			} else {
				CanbusFactory.sendParam(28, temp2);
			}

			// Two 2-bit fields of b6, taken from bits 4-5 and bits 0-1.
			CanbusFactory.sendParam(29, b6 >> 4 & 0x03);
			CanbusFactory.sendParam(30, b6 >> 0 & 0x03);
			break;
		case 0x30:
			// The text is everything after the two header bytes, decoded with the platform default
			// charset.
			CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
			break;
		case 0x24:
			// reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2. The & 1 mask removes
			// the sign extension of the byte shift.
			if (CanBusState.reverseFlag == 0) {
				CanbusFactory.sendParam(1, data[offset + 2] >> 6 & 1);
				CanbusFactory.sendParam(2, data[offset + 2] >> 7 & 1);
			} else {
				CanbusFactory.sendParam(2, data[offset + 2] >> 6 & 1);
				CanbusFactory.sendParam(1, data[offset + 2] >> 7 & 1);
			}
			CanbusFactory.sendParam(3, data[offset + 2] >> 4 & 1);
			CanbusFactory.sendParam(4, data[offset + 2] >> 5 & 1);
			CanbusFactory.sendParam(5, data[offset + 2] >> 3 & 1);
			CanbusFactory.sendParam(0, data[offset + 2] >> 2 & 1);
			break;
		case 0x22:
			AirControl.setFanLevel(BusState.encodeSpeedLevel(data[offset + 2] & 0xFF));
			AirControl.setAirFlow(BusState.encodeSpeedLevel(data[offset + 3] & 0xFF));
			AirControl.setRearLevel(BusState.encodeSpeedLevel(data[offset + 4] & 0xFF));
			AirControl.setAuxLevel(BusState.encodeSpeedLevel(data[offset + 5] & 0xFF));
			break;
		case 0x23:
			int av0 = data[offset + 2] & 0xFF;
			int av1 = data[offset + 3] & 0xFF;
			int av2 = data[offset + 4] & 0xFF;
			int av3 = data[offset + 5] & 0xFF;
			// Four zero bytes clear the mode flag. Any change from the saved zone values while
			// powerState is 0 sets the flag and starts the countdown task at 4. The saved zone
			// values are not updated here.
			if ((av0 == 0) && (av1 == 0) && (av2 == 0) && (av3 == 0)) {
				AirControl.setModeFlag(0);
			} else if (((BusState.savedZoneA != av0) || (BusState.savedZoneB != av1) || (BusState.savedZoneC != av2) || (BusState.savedZoneD != av3)) && (SourceState.powerState == 0)) {
				AirControl.setModeFlag(1);
				BusState.countdown = 4;
				BusSender.sendCommand(BusState.countdownTask);
			}
			AirControl.setZoneA(BusState.encodeSpeedLevel(data[(offset + 2)] & 0xFF));
			AirControl.setZoneB(BusState.encodeSpeedLevel(data[(offset + 3)] & 0xFF));
			AirControl.setZoneC(BusState.encodeSpeedLevel(data[(offset + 4)] & 0xFF));
			AirControl.setZoneD(BusState.encodeSpeedLevel(data[(offset + 5)] & 0xFF));
			break;
		case 0x33:
			// The values are big-endian; the masks drop sign extension from the signed bytes. For
			// example, bytes 0x01 0x02 0x03 give 66051.
			CanbusFactory.sendParam(120, ((data[(offset + 2)] << 16) & 0xFF0000)
					| ((data[(offset + 3)] << 8) & 0xFF00)
					| (data[(offset + 4)] & 0xFF));

			CanbusFactory.sendParam(121, ((data[(offset + 5)] << 16) & 0xFF0000)
					| ((data[(offset + 6)] << 8) & 0xFF00)
					| (data[(offset + 7)] & 0xFF));

			CanbusFactory.sendParam(122, data[offset + 8] & 0xFF);

			CanbusFactory.sendParam(123, ((data[(offset + 9)] << 8) & 0xFF00)
					| (data[(offset + 10)] & 0xFF));

			break;
		case 0x38:
			CanbusFactory.sendParam(133, data[offset + 6] & 0xFF);
			CanbusFactory.sendParam(134, data[offset + 7] & 0xFF);
			CanbusFactory.sendParam(135, data[offset + 8] & 0xFF);
			CanbusFactory.sendParam(136, data[offset + 9] & 0xFF);
			break;
		case 0x41:
			CanbusFactory.sendParam(124, data[offset + 2] >> 7 & 0x01);
			CanbusFactory.sendParam(125, data[offset + 2] >> 6 & 0x01);
			CanbusFactory.sendParam(126, data[offset + 2] >> 5 & 0x01);
			CanbusFactory.sendParam(127, ((data[(offset + 3)] << 8) & 0xFF00)
					| (data[(offset + 4)] & 0xFF));
			CanbusFactory.sendParam(128, ((data[(offset + 5)] << 8) & 0xFF00)
					| (data[(offset + 6)] & 0xFF));
			CanbusFactory.sendParam(129, ((data[(offset + 7)] << 8) & 0xFF00)
					| (data[(offset + 8)] & 0xFF));
			CanbusFactory.sendParam(130, ((data[(offset + 9)] << 8) & 0xFF00)
					| (data[(offset + 10)] & 0xFF));
			int offsetValue = ((data[(offset + 9)] << 8) & 0xFF00)
					| (data[(offset + 10)] & 0xFF);
			// Signed 16-bit value, shifted so that zero maps to 1000
			if ((offsetValue & 0x8000) != 0) {
				offsetValue = 1000 - (65536 - offsetValue);
			} else {
				offsetValue += 1000;
			}
			AirControl.setOffsetValue(offsetValue);
			CanbusFactory.sendParam(131, ((data[(offset + 11)] << 16) & 0xFF0000)
					| ((data[(offset + 12)] << 8) & 0xFF00)
					| (data[(offset + 13)] & 0xFF));
			CanbusFactory.sendParam(132, ((data[(offset + 14)] << 8) & 0xFF00)
					| (data[(offset + 15)] & 0xFF));
			break;
		case 0x1C:
			// Subtype 1 and subtype 2 fill different param sets; other subtypes only reach the
			// carType check below.
			int subType = data[offset + 2] & 0xFF;
			if (subType == 0x01) {
				CanbusFactory.sendParam(99, data[offset + 3] & 0xFF);

				CanbusFactory.sendParam(101, ((data[(offset + 4)] << 8) & 0xFF00)
						| (data[(offset + 5)] & 0xFF));

				CanbusFactory.sendParam(100, data[offset + 6] & 0xFF);
			} else if (subType == 0x02) {
				CanbusFactory.sendParam(104, data[offset + 3] & 0xFF);
				CanbusFactory.sendParam(105, data[offset + 4] & 0xFF);
				CanbusFactory.sendParam(106, data[offset + 6] >> 0 & 0x1);
				CanbusFactory.sendParam(107, data[offset + 6] >> 1 & 0x1);
				CanbusFactory.sendParam(108, data[offset + 7] & 0xFF);
				CanbusFactory.sendParam(109, data[offset + 8] & 0xFF);
			}
			// carType comes from the same byte as subType. Param 119 is sent only when that byte
			// changes.
			if (carType != (data[offset + 2] & 0xFF)) {
				carType = (data[offset + 2] & 0xFF);
				CanbusFactory.sendParam(119, data[offset + 2] & 0xFF);
			}
			break;
		case 0x31:
			// Each byte of offset+2 and offset+3 is split into its high and low nibble.
			CanbusFactory.sendParam(114, data[offset + 2] >> 4 & 0x0F);
			CanbusFactory.sendParam(115, data[offset + 2] >> 0 & 0x0F);
			CanbusFactory.sendParam(112, data[offset + 3] >> 4 & 0x0F);
			CanbusFactory.sendParam(113, data[offset + 3] >> 0 & 0x0F);
			CanbusFactory.sendParam(117, data[offset + 5] & 0xFF);
			CanbusFactory.sendParam(116, data[offset + 7] >> 7 & 0x01);
			break;
		}
	}

	public final void fillModeBytes(int[] temp) {
		// After this check, temp[2] is set from the current source and temp[3] is set to 0. For
		// source 4 with a mediaType other than 1 to 3, neither byte is written, and they keep
		// their earlier values.
		if ((temp == null) || (temp.length < 3)) {
			return;
		}
		switch (SourceState.currentSource) {
		case 1:
			temp[2] = 0x1;
			temp[3] = 0;
			break;
		case 13:
			if (carType == 1) {
				temp[2] = 1;
			} else if (carType == 2) {
				temp[2] = 0x11;
			} else {
				temp[2] = 0x7;
			}
			temp[3] = 0;
			break;
		case 4:
			if (MediaState.mediaType == 1) {
				temp[2] = 0x11;
				temp[3] = 0;
			} else if (MediaState.mediaType == 2) {
				temp[2] = 0x8;
				temp[3] = 0;
			} else if (MediaState.mediaType == 3) {
				temp[2] = 0x8;
				temp[3] = 0;
			}
			break;
		case 5:
			temp[2] = 0x7;
			temp[3] = 0;
			break;
		case 8:
		case 9:
		case 10:
			temp[2] = 0x8;
			temp[3] = 0;
			break;
		default:
			temp[2] = 0x7;
			temp[3] = 0;
		}
	}

	/**
	 * Starts the CD activity only when it is not already the top activity, so repeated presses do
	 * not launch it again.
	 */
	public final void openCdPlayer() {
		if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.daojun.tianlai.djTianlaiCd")) {
			Intent intent = new Intent();
			intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.daojun.tianlai.djTianlaiCd");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getInstance().startActivity(intent);
		}
	}

	/**
	 * Same as openCdPlayer, but for the radio activity.
	 */
	public final void openRadioPlayer() {
		if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.daojun.tianlai.djTianlaiRadio")) {
			Intent intent = new Intent();
			intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.daojun.tianlai.djTianlaiRadio");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getInstance().startActivity(intent);
		}
	}

}
