/*
 * Decodes vehicle frames from the serial link and republishes their fields as numbered parameters,
 * vehicle status values and key events, and sends one fixed MCU command on request. parseFrame
 * switches on the type byte at headerLen and reads the payload from headerLen + 3 onward. Most
 * cases mask single bits or join bytes into 16- or 24-bit values, and several are gated on
 * CanBusState flags or persisted system properties. Steering-wheel key frames share sendCount,
 * matchIndex and resetTask so that a held key is reported once as pressed and once as released.
 * The 0x26 and 0x7D cases share the disabled flag.
 */
package app.canbus;

import android.os.SystemProperties;

import app.util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.bluetooth.BtState;
import protocol.SerialDeviceSetup;
import status.StatusFlags;
import status.VehicleStatus;

//车身控制设定
public class CarSettingsHandler2 extends BaseModule {
	
	@Override
	public void onInit() {
		settings.packages = new String[] { "com.valdetra.canbus" };
		settings.type = 1;
		settings.level = 1;
		settings.order = 0;
		settings.count = 0;
		settings.index = 0;
		settings.offset = 0;
	}

	/**
	 * Reused across 0x27 frames. Slots beyond the count in the current frame keep values from
	 * earlier frames, and the whole 101-slot array is dispatched each time.
	 */
	public int[] valueBuffer = new int[101];

	@Override
	public void sendValues(int cmd, int[] ints, float[] data, String[] str) {		
		// Only cmd 6 does anything: it writes a fixed five-value packet to the MCU, and every
		// other cmd is ignored.
		switch (cmd) {
		case 6:
			SerialDeviceSetup.sendMcuData(227, 167, 2, 0, 4);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void parseFrame(byte[] frame, int headerLen, int totalLen) {
		byte type = frame[headerLen + 0];
		switch (type) {
		case (byte)0x30:
			// The text starts after the three header bytes and is decoded with the platform
			// default charset.
			CanbusFactory.setDisplayName(new String(frame, headerLen + 0 + 3, totalLen - 2));
			break;
		case (byte)0x41:
			switch (frame[headerLen + 0 + 3]) {
			case (byte)3:
				CanbusFactory.sendParam(1, ((frame[headerLen + 0 + 4] >> 7) & 1) & 0xFFFF);
				CanbusFactory.sendParam(2, ((frame[headerLen + 0 + 4] >> 6) & 1) & 0xFFFF);			
				break;
			case (byte)2:
				// Bytes 4 and 5 form a big-endian 16-bit value. Masking with 65280 and 255 drops
				// the sign extension Java applies to bytes, so 0x12, 0x34 gives 4660 rather than a
				// negative number.
				CanbusFactory.sendParamArray(12, new int[] { ((frame[headerLen + 0 + 4] << 8) & 65280) | ((frame[headerLen + 0 + 5] << 0) & 255) });	
				CanbusFactory.sendParam(1032, (((frame[headerLen + 0 + 4] << 8) & 65280) | ((frame[headerLen + 0 + 5] << 0) & 255)) & 0xFFFF);
				CanbusFactory.sendParam(11, (((frame[headerLen + 0 + 6] << 8) & 65280) | ((frame[headerLen + 0 + 7] << 0) & 255)) & 0xFFFF);	
				CanbusFactory.sendParam(7, (((frame[headerLen + 0 + 8] << 8) & 65280) | ((frame[headerLen + 0 + 9] << 0) & 255)) & 0xFFFF);
				CanbusFactory.sendParamArray(45, new int[] { ((frame[headerLen + 0 + 10] << 8) & 65280) | ((frame[headerLen + 0 + 11] << 0) & 255) });
				// Three bytes form a 24-bit big-endian value, e.g. 0x01, 0x00, 0x02 gives 65538.
				CanbusFactory.sendParam(8, ((frame[headerLen + 0 + 12] << 16) & 16711680) | ((frame[headerLen + 0 + 13] << 8) & 65280) | ((frame[headerLen + 0 + 14] << 0) & 255));
				CanbusFactory.sendParamArray(6, new int[] { frame[headerLen + 0 + 15] & 255 });
				
				if (CanBusState.isEnabled()) {
					// 有符号16位值，以1000为中心
					byte offsetHigh = frame[headerLen + 0 + 10];
					int offsetReading = (frame[headerLen + 0 + 11] & 255) | ((offsetHigh << 8) & 65280);
					// Two's-complement decode: bytes 0xFF, 0xF6 give 65526, the high bit is set,
					// so the result is 1000 - 10 = 990; bytes 0x00, 0x0A give 1010.
					if ((offsetHigh & 0x80) != 0) {
						offsetReading = 1000 - (65535 - offsetReading + 1);
					} else {
						offsetReading += 1000;
					}
					VehicleStatus.setOffsetReading(offsetReading);
				}
				break;
			case (byte)1:
				CanbusFactory.sendParam(3, ((frame[headerLen + 0 + 4] >> 7) & 1) & 0xFFFF);
				CanbusFactory.sendParam(5, ((frame[headerLen + 0 + 4] >> 5) & 1) & 0xFFFF);
				CanbusFactory.sendParam(48, ((frame[headerLen + 0 + 4] >> 6) & 1) & 0xFFFF);
				CanbusFactory.sendParam(53, ((frame[headerLen + 0 + 4] >> 4) & 1) & 0xFFFF);
				CanbusFactory.sendParam(52, ((frame[headerLen + 0 + 4] >> 3) & 1) & 0xFFFF);
				CanbusFactory.sendParam(51, ((frame[headerLen + 0 + 4] >> 2) & 1) & 0xFFFF);
				
				// A nonzero reverseFlag swaps which of bits 0 and 1 feeds parameters 49 and 50.
				if (CanBusState.reverseFlag == 0){
					CanbusFactory.sendParam(49, ((frame[headerLen + 0 + 4] >> 0) & 1) & 0xFFFF);
					CanbusFactory.sendParam(50, ((frame[headerLen + 0 + 4] >> 1) & 1) & 0xFFFF);
				} else {
					CanbusFactory.sendParam(49, ((frame[headerLen + 0 + 4] >> 1) & 1) & 0xFFFF);
					CanbusFactory.sendParam(50, ((frame[headerLen + 0 + 4] >> 0) & 1) & 0xFFFF);
				}
				break;
			}
			break;
		case (byte)0x20:
			if (CanBusState.isEnabled()) {
				byte keyState = frame[headerLen + 0 + 4];
				currentMode = (int) (frame[headerLen + 0 + 3] & 255);
				// Look up the mode byte in the first column of mapping; i stops at the matching
				// row, or at mapping.length when none matches. A mode with no row, such as 0,
				// leaves matchIndex unchanged, so a release frame relies on the row saved at press
				// time.
				int i = 0;
				while (i < mapping.length) {
					if (currentMode != mapping[i][0]) {
						i++;
						continue;
					}
					if (currentMode != 0) {
						matchIndex = i;
					}
					break;
				}

				// Modes 5 and 6 are handled only in these two branches; a frame with either mode
				// never reaches the generic press or release branches below.
				if (currentMode == 5) {
					if ((keyState & 255) == 1) {
						// sendCount guards against repeated press frames so the key-down is sent
						// once; it reopens when a release clears it or resetTask has run enough
						// times.
						if (sendCount == 0) {
							sendCount = (byte) (sendCount + 1);
							// Before the mapped key, a full press and release of key 26 is sent
							// when phoneState is 3 or 5, and of key 18 otherwise.
							switch (BtState.phoneState) {
							case 3:
								CanbusKeys.sendKey(26, 0);
								CanbusKeys.sendKey(26, 1);
								break;
							case 4:
								CanbusKeys.sendKey(18, 0);
								CanbusKeys.sendKey(18, 1);
								break;
							case 5:
								CanbusKeys.sendKey(26, 0);
								CanbusKeys.sendKey(26, 1);
								break;
							default:
								CanbusKeys.sendKey(18, 0);
								CanbusKeys.sendKey(18, 1);
								break;
							}
							CanbusKeys.sendKey(mapping[i][1], 0);
							CanbusKeys.postTask(resetTask);
						}
					}
				} else if (currentMode == 6) {
					if ((keyState & 255) == 1) {
					// lockState 0x21 sends a press and release of key 13 and returns at once; any
					// other state sends key 12 instead.
					if(CanBusState.lockState == 0x21){
						CanbusKeys.sendKey(13, 0);
						CanbusKeys.sendKey(13, 1);
						
						return;
					}else{
						CanbusKeys.sendKey(12, 0);
						CanbusKeys.sendKey(12, 1);
					}		
					}
				} else if ((keyState & 255) == 1) {
					// i equals mapping.length when the mode had no row, so unknown modes send
					// nothing.
					if (i < mapping.length) {
						if (sendCount == 0) {
							sendCount = (byte) (sendCount + 1);
							CanbusKeys.sendKey(mapping[i][1], 0);
							CanbusKeys.postTask(resetTask);
						}
					}
				} else if ((keyState & 255) == 0) {
					// 255 marks that no press is pending, so a second release frame sends nothing.
					if (matchIndex < mapping.length && matchIndex != 255) {
						CanbusKeys.sendKey(mapping[matchIndex][1], 1);
						CanbusKeys.removeTask(resetTask);
						sendCount = (byte) 0;
					}
					matchIndex = (int) 255;
				}
			}

			break;
		case (byte)0x21:
			// Outside these three lastSource values the frame is a layout of plain bit flags; for
			// them the else branch decodes a packed layout with a three-bit position field.
			if (CanBusState.lastSource != 196659 && CanBusState.lastSource != 458803 && CanBusState.lastSource != 262195) {
				CanbusFactory.sendParam(25, (((int) (frame[headerLen + 0 + 3] >> 7)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(28, (((int) (frame[headerLen + 0 + 3] >> 6)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(30, (((int) (frame[headerLen + 0 + 3] >> 5)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(26, (((int) (frame[headerLen + 0 + 3] >> 4)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(27, (((int) (frame[headerLen + 0 + 3] >> 3)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(31, (((int) (frame[headerLen + 0 + 3] >> 2)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(29, (((int) (frame[headerLen + 0 + 3] >> 1)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(32, (((int) (frame[headerLen + 0 + 3] >> 0)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(33, (((int) (frame[headerLen + 0 + 4] >> 7)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(34, (((int) (frame[headerLen + 0 + 4] >> 6)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(36, (((int) (frame[headerLen + 0 + 4] >> 5)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(37, (((int) (frame[headerLen + 0 + 4] >> 0)) & 15) & 0xFFFF);

				// The persisted boolean swaps which of bytes 5 and 6 feeds parameters 38 and 39;
				// it is read again on every frame.
				@SuppressWarnings("static-access")
				boolean reverseTempParam = SystemProperties.getBoolean("persist.fyt.reversetemp", false);

				if (reverseTempParam) {
					CanbusFactory.sendParam(38, (int) (frame[headerLen + 0 + 6] & 255));
					CanbusFactory.sendParam(39, (int) (frame[headerLen + 0 + 5] & 255));
				} else {
					CanbusFactory.sendParam(38, (int) (frame[headerLen + 0 + 5] & 255));
					CanbusFactory.sendParam(39, (int) (frame[headerLen + 0 + 6] & 255));
				}

				CanbusFactory.sendParam(40, (((int) (frame[headerLen + 0 + 7] >> 7)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(41, (((int) (frame[headerLen + 0 + 7] >> 4)) & 3) & 0xFFFF);
				CanbusFactory.sendParam(42, (((int) (frame[headerLen + 0 + 7] >> 3)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(43, (((int) (frame[headerLen + 0 + 7] >> 2)) & 1) & 0xFFFF);
				CanbusFactory.sendParam(44, (((int) (frame[headerLen + 0 + 7] >> 0)) & 3) & 0xFFFF);
				break;
			} else {
				int gear = (int) (frame[headerLen + 0 + 3] & 255);
				// Bits 7 to 5 select the left, center and right flags. For example, byte 0x41
				// gives state 2, so center and right are 1, and its bit 0 is set, so parameter 25
				// is sent as 0. States 0, 6 and 7 leave all three flags at 0.
				int state = (gear >> 5) & 7;
				int leftFlag = 0;
				int centerFlag = 0;
				int rightFlag = 0;

				switch (state) {
				case 1:
					centerFlag = 1;
					break;
				case 2:
					centerFlag = 1;
					rightFlag = 1;
					break;
				case 3:
					rightFlag = 1;
					break;
				case 4:
					leftFlag = 1;
					rightFlag = 1;
					break;
				case 5:
					leftFlag = 1;
					break;
				}

				CanbusFactory.sendParam(33, (leftFlag) & 0xFFFF);
				CanbusFactory.sendParam(34, (centerFlag) & 0xFFFF);
				CanbusFactory.sendParam(36, (rightFlag) & 0xFFFF);
				CanbusFactory.sendParam(55, state & 0xFFFF);
				CanbusFactory.sendParam(46, ((gear >> 4) & 1) & 0xFFFF);


				// Bit 3 takes priority and sends 0, and bit 2 alone sends 1; with neither set,
				// parameter 30 is not sent for this frame.
				if (((gear >> 3) & 1) == 1) {
					CanbusFactory.sendParam(30, 0);
				} else if (((gear >> 2) & 1) == 1) {
					CanbusFactory.sendParam(30, 1);
				}

				CanbusFactory.sendParam(28, ((gear >> 1) & 1) & 0xFFFF);

				if (((gear >> 0) & 1) == 1) {
					CanbusFactory.sendParam(25, 0);
				} else {
					CanbusFactory.sendParam(25, 1);
				}

				gear = (int) (frame[headerLen + 0 + 4] & 255);
				CanbusFactory.sendParam(37, (gear >> 4) & 0xF);
				CanbusFactory.sendParam(29, (gear >> 3) & 1);
				CanbusFactory.sendParam(54, (gear >> 2) & 1);
				CanbusFactory.sendParam(32, (gear >> 1) & 1);
				CanbusFactory.sendParam(31, (gear >> 0) & 1);

				@SuppressWarnings("static-access")
				boolean reverseTempParam = SystemProperties.getBoolean("persist.fyt.reversetemp", false);

				// In this layout the upper six bits of bytes 5 and 6 carry the values, and the
				// lower two bits go to parameters 41 and 44 below, which the property does not
				// swap.
				if (reverseTempParam) {
					CanbusFactory.sendParam(38, (int) ((frame[headerLen + 0 + 6] >> 2) & 63));
					CanbusFactory.sendParam(39, (int) ((frame[headerLen + 0 + 5] >> 2) & 63));
				} else {
					CanbusFactory.sendParam(38, (int) ((frame[headerLen + 0 + 5] >> 2) & 63));
					CanbusFactory.sendParam(39, (int) ((frame[headerLen + 0 + 6] >> 2) & 63));
				}

				CanbusFactory.sendParam(41, (((frame[headerLen + 0 + 5] >> 0) & 3)) & 0xFFFF);
				CanbusFactory.sendParam(44, (((frame[headerLen + 0 + 6] >> 0) & 3)) & 0xFFFF);
			}
			break;
		case (byte)0x22:
			if (CanBusState.isEnabled()) {
				VehicleStatus.setReadingFirst(CommandPackets.convertReading(frame[headerLen + 0 + 3] & 255));
				VehicleStatus.setReadingSecond(CommandPackets.convertReading(frame[headerLen + 0 + 4] & 255));
				VehicleStatus.setReadingThird(CommandPackets.convertReading(frame[headerLen + 0 + 5] & 255));
				VehicleStatus.setReadingFourth(CommandPackets.convertReading(frame[headerLen + 0 + 6] & 255));
			}
			break;
		case (byte)0x23:
			if (CanBusState.isEnabled()) {
				int alertFirst = frame[headerLen + 0 + 3] & 255;
				int alertSecond = frame[headerLen + 0 + 4] & 255;
				int alertThird = frame[headerLen + 0 + 5] & 255;
				int alertFourth = frame[headerLen + 0 + 6] & 255;
				// All four bytes zero hides the alert. Otherwise it is shown only when some byte
				// differs from the previous frame and suppressFlag is 0, with alertTicks set to 4
				// before alertTask is scheduled. An unchanged nonzero frame leaves the shown state
				// as it was.
				if (alertFirst == 0 && alertSecond == 0 && alertThird == 0 && alertFourth == 0) {
					VehicleStatus.setAlertShown(0);
				} else if ((CommandPackets.lastAlertFirst != alertFirst || CommandPackets.lastAlertSecond != alertSecond
						|| CommandPackets.lastAlertThird != alertThird || CommandPackets.lastAlertFourth != alertFourth)
						&& StatusFlags.suppressFlag == 0) {
					// 数值变化时显示提示
					VehicleStatus.setAlertShown(1);
					CommandPackets.alertTicks = 4;
					CanbusKeys.scheduleTask(CommandPackets.alertTask);
				}
				// The last-seen values are stored after the comparison on every enabled frame, so
				// the next frame compares against this one.
				CommandPackets.lastAlertFirst = alertFirst;
				CommandPackets.lastAlertSecond = alertSecond;
				CommandPackets.lastAlertThird = alertThird;
				CommandPackets.lastAlertFourth = alertFourth;
				VehicleStatus.setAlertFirst(CommandPackets.convertReading(frame[headerLen + 0 + 3] & 255));
				VehicleStatus.setAlertSecond(CommandPackets.convertReading(frame[headerLen + 0 + 4] & 255));
				VehicleStatus.setAlertThird(CommandPackets.convertReading(frame[headerLen + 0 + 5] & 255));
				VehicleStatus.setAlertFourth(CommandPackets.convertReading(frame[headerLen + 0 + 6] & 255));
			}
			break;
		case (byte)0x26:
			if (CanBusState.isEnabled()){
				// Once a 0x7D subtype 8 frame has set disabled, these frames are ignored; this
				// class never clears the flag.
				if (!disabled){
					CanbusFactory.sendSteerAngleSigned16((frame[headerLen + 0 + 3] & 255), (frame[headerLen + 0 + 4] & 255), false, 540);
				}		
			}
			break;
		case (byte)0x27:
			// The list is decoded only while lastSource has this one value.
			if (CanBusState.lastSource == 2621491) {
				CanbusFactory.sendParamArray(22, new int[] { frame[headerLen + 0 + 4] & 255 });

				int count = frame[headerLen + 0 + 4];
				// Each entry is a big-endian pair starting at byte 5. The loop stops at the
				// frame's count, the buffer size or the end of the frame, whichever comes first.
				for(int index = 0; index < count && index < this.valueBuffer.length
						&& headerLen + 0 + 6 + index * 2 < frame.length; ++index) {
					this.valueBuffer[index] = ((frame[headerLen + 0 + 5 + index * 2] << 8) & 0xff00) | (frame[headerLen + 0 + 6 + index * 2] & 255);
				}

				ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 23, this.valueBuffer);
			}

			break;
		case (byte)0x25:
			CanbusFactory.sendParam(9, (((int) (frame[headerLen + 0 + 3] >> 1)) & 1) & 0xFFFF);
			CanbusFactory.sendParam(10, (((int) (frame[headerLen + 0 + 3] >> 0)) & 1) & 0xFFFF);
			break;
		case (byte)0x24:
			CanbusFactory.sendParam(15, (((int) (frame[headerLen + 0 + 4] >> 7)) & 1) & 0xFFFF);
			CanbusFactory.sendParam(14, (((int) (frame[headerLen + 0 + 4] >> 6)) & 1) & 0xFFFF);
			CanbusFactory.sendParam(16, (((int) (frame[headerLen + 0 + 4] >> 5)) & 1) & 0xFFFF);
			CanbusFactory.sendParam(18, (((int) (frame[headerLen + 0 + 4] >> 4)) & 1) & 0xFFFF);
			CanbusFactory.sendParam(19, (((int) (frame[headerLen + 0 + 4] >> 3)) & 1) & 0xFFFF);
			CanbusFactory.sendParam(20, (((int) (frame[headerLen + 0 + 4] >> 2)) & 1) & 0xFFFF);
			CanbusFactory.sendParam(17, (((int) (frame[headerLen + 0 + 4] >> 1)) & 1) & 0xFFFF);
			CanbusFactory.sendParam(24, (((int) (frame[headerLen + 0 + 4] >> 0)) & 1) & 0xFFFF);
			CanbusFactory.sendParam(21, (((int) (frame[headerLen + 0 + 5] >> 0)) & 7) & 0xFFFF);
			break;
		case (byte)0x7D:
			long smallData1 = (long) (frame[headerLen + 0 + 3] & 255);
			switch ((int)smallData1) {
			case 3:
				// Byte 5 is the high byte here, the opposite order to the 0x41 frames. The value
				// is divided by 100 with truncation, e.g. 0x10 and 0x27 in bytes 4 and 5 give
				// 10000 and then 100.
				CanbusFactory.sendParam(1031, (int) (((frame[headerLen + 0 + 5] << 8) & 65280) | (frame[headerLen + 0 + 4] & 255)) / 100);
				ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[] { 1, (((frame[headerLen + 0 + 5] << 8) & 65280) | (frame[headerLen + 0 + 4] & 255)) / 100 }, null, null);
				break;
			case 1:
				// The persisted integer property chooses between two CommandPackets handlers for
				// bits 3 and 4 of byte 4; both get 0 as the third value.
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
					CommandPackets.updateLightTimers(frame[headerLen + 0 + 4] >> 3 & 1, frame[headerLen + 0 + 4] >> 4 & 1, 0);
				} else {
					CommandPackets.applyLightStates(frame[headerLen + 0 + 4] >> 3 & 1, frame[headerLen + 0 + 4] >> 4 & 1, 0);
				}
				break;
			case 8:
				// Unlike 0x26, raw signed bytes are passed with true, and this frame sets disabled
				// so later 0x26 frames are dropped.
				CanbusFactory.sendSteerAngleSigned16(frame[headerLen + 0 + 4], frame[headerLen + 0 + 5], true, 540);
				disabled = true;
				break;
			default:
				break;
			}
		default:
			break;
		}
	}
	
	public byte sendCount = 0;
	
	public int currentMode = 0;
	
	/**
	 * Each row pairs an incoming mode byte with the key code sent for it. matchIndex holds a row
	 * index, with 255 meaning no press is pending.
	 */
	public int[][] mapping = new int[][]{{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2}, {8, 13}};
	public int matchIndex;
	
	public boolean disabled = false;
	
	/**
	 * Each run increments sendCount; once it passes 5, the task removes itself and clears
	 * sendCount, which reopens the press guard in the key handler.
	 */
	public Runnable resetTask = new Runnable() {
		@Override
		public void run() {
			++sendCount;
			if (sendCount > 5) {
				CanbusKeys.removeTask(resetTask);
				sendCount = 0;
			}
		}
	};
	
	@Override
	public ModuleData queryState(int cmd, int[] ints, float[] data, String[] str) {
		return null;
	}
	
	@Override
	public void registerCallbackWithMask(Request request, int type, int value) {
		// Replays the stored slot value for types 0 to 55 to the new request; other types get
		// nothing.
		if (type >= 0 && type < 56) {
			ModuleCallbackList.sendInts(request, type, CanBusState.slotValues[type]);
		}
	}
	
	@Override
	public void onRelease() {
	}
}
