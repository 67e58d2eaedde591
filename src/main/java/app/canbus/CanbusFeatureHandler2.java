/*
 * Sets up a CAN bus module and turns its frames and commands into parameter updates, key events
 * and writes to the MCU. onInit fills the shared settings and registers the repeat start task for
 * ACC on, which onRelease removes again. cmd turns a one-byte code into an MCU frame through
 * sendFrame, swapping some codes when the reverse flag is set. parseFrame switches on the byte at
 * offset and passes decoded fields to CanbusFactory or BusSender. register replays a stored slot
 * value to one callback.
 */
package app.canbus;

import android.content.res.Configuration;
import android.os.SystemProperties;

import app.App;
import app.canbus2.BusSender;
import app.canbus2.CommandPackets;
import dev.ToolkitDev;
import module.main.EventMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;

public class CanbusFeatureHandler2 extends BaseModule {
	/**
	 * Last code byte read from a type 17 frame, kept between frames.
	 */
	public int currentValue = 0;

	/**
	 * Each row pairs a received code (column 0) with the key code passed to BusSender.sendKey
	 * (column 1).
	 */
	public int[][] KeyCanKeyTable = { { 0x01, 0x03 }, { 0x02, 0x04 } };

	/**
	 * Row of KeyCanKeyTable remembered from the last matching code; 0xFF means no row is
	 * remembered.
	 */
	public int selectedIndex = 0xFF;

	/**
	 * Starts at -1 so the first sendFrame call makes it 0, and it alternates 0, 1, 0 after that.
	 */
	public int toggle = -1;

	@Override
	public void onInit() {
		EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);

		settings.packageNames = new String[] { "com.valdetra.canbus", };

		settings.overlayEnabled = 0;

		settings.keysEnabled = 1;
		settings.radarEnabled = 0;
		// Any orientation other than portrait, including undefined, gives displayMode 1.
		final int orient = App.getInstance().getResources().getConfiguration().orientation;
		if (orient != Configuration.ORIENTATION_PORTRAIT) {
			settings.displayMode = 1;
		} else {
			settings.displayMode = 0;
		}
		settings.startMode = 0;

		settings.startDelay = 0;

		settings.startOption = 0;

		settings.infoEnabled = 0;

		settings.panelEnabled = 0;

		settings.settingsEnabled = 1;

	}

	@Override
	public ModuleObject get(int cmd, int[] iv, float[] fv, String[] sv) {
		return null;
	}

	@Override
	public void cmd(int cmd, int[] iv, float[] fv, String[] sv) {
		// A null or empty iv, or any cmd other than 0, sends nothing.
		if (cmd == 0 && iv != null && iv.length > 0) {
			// With reverseFlag 1, codes 9 and 11 are swapped and so are 10 and 12; for example
			// iv[0] = 10 sends 12, and every other code is sent unchanged.
			if (CanBusState.reverseFlag == 1) {
				if (iv[0] == 9) {
					sendFrame(11);
				} else if (iv[0] == 10) {
					sendFrame(12);
				} else if (iv[0] == 11) {
					sendFrame(9);
				} else if (iv[0] == 12) {
					sendFrame(10);
				} else {
					sendFrame(iv[0]);
				}
			} else {
				sendFrame(iv[0]);
			}
		}
	}

	@Override
	public void parseFrame(byte[] message, int offset, int length) {
		// The type byte sits at offset and the payload starts two bytes later, at offset + 2.
		int i = offset;

		switch (message[i]) {

		case 16:
			CanbusFactory.sendParam(145, message[i + 2] & 3);
			break;

		case 17: {
			currentValue = message[i + 2] & 0xFF;
			int index;
			// When the loop ends, index points at the matching row, or equals the table length if
			// no code matched; the press branch below depends on this.
			for (index = 0; index < KeyCanKeyTable.length; index++) {
				if (currentValue == KeyCanKeyTable[index][0]) {
					if (currentValue != 0) {
						selectedIndex = index;
					}
					break;
				}
			}

			// A nonzero byte at +3 sends the row just matched with 0. A zero byte sends the
			// remembered row with 1 and clears it, even if this frame carried a different code.
			if ((message[i + 3] & 0xFF) != 0) {
				if (index < KeyCanKeyTable.length) {
					BusSender.sendKey(KeyCanKeyTable[index][1], 0);
				}
			} else {
				if (selectedIndex < KeyCanKeyTable.length && selectedIndex != 0xFF) {
					BusSender.sendKey(KeyCanKeyTable[selectedIndex][1], 1);
				}
				selectedIndex = 0xFF;
			}
			break;
		}

		case 127:
			// The name is the payload after the two header bytes, length - 2 bytes, decoded with
			// the platform default charset.
			CanbusFactory.setDisplayName(new String(message, i + 2,
					(length - 2)));
			break;

		case 2: {
			int leftTemp = message[i + 2] & 0xFF;
			int rightTemp = message[i + 3] & 0xFF;
			int modeByte = message[i + 4] & 0xFF;
			int flags = message[i + 5] & 0xFF;

			// Raw temperatures 0, 1 and 29 are passed on as -1, -2 and -3
			if (leftTemp == 0) {
				leftTemp = -1;
			} else if (leftTemp == 1) {
				leftTemp = -2;
			} else if (leftTemp == 29) {
				leftTemp = -3;
			}
			if (rightTemp == 0) {
				rightTemp = -1;
			} else if (rightTemp == 1) {
				rightTemp = -2;
			} else if (rightTemp == 29) {
				rightTemp = -3;
			}

			// When the property is true, the left and right values trade places between slots 27
			// and 28.
			final boolean reverseTemp = SystemProperties.getBoolean(
					"persist.fyt.reversetemp", false);
			if (!reverseTemp) {
				CanbusFactory.sendParam(27, leftTemp);
				CanbusFactory.sendParam(28, rightTemp);
			} else {
				CanbusFactory.sendParam(27, rightTemp);
				CanbusFactory.sendParam(28, leftTemp);
			}

			// Example: modeByte 0x1C gives fan (0x1C >> 3) & 7 = 3 and blowMode 4, so window 1,
			// body 0, foot 1.
			int fanSpeed = (modeByte >> 3) & 0x07;
			CanbusFactory.sendParam(21, fanSpeed);

			int blowMode = modeByte & 0x07;
			int blowWindow = (blowMode == 4 || blowMode == 5) ? 1 : 0;
			int blowBody = (blowMode == 1 || blowMode == 2) ? 1 : 0;
			int blowFoot = (blowMode == 2 || blowMode == 3 || blowMode == 4) ? 1 : 0;

			CanbusFactory.sendParam(18, blowWindow);
			CanbusFactory.sendParam(19, blowBody);
			CanbusFactory.sendParam(20, blowFoot);
			CanbusFactory.sendParam(77, blowMode);

			CanbusFactory.sendParam(16, (flags >> 6) & 1);
			CanbusFactory.sendParam(65, (flags >> 5) & 1);
			CanbusFactory.sendParam(14, (flags >> 4) & 1);

			// Bit 3 wins over bit 2; if neither is set, param 12 is not sent and keeps its earlier
			// value.
			if (((flags >> 3) & 1) == 1) {
				CanbusFactory.sendParam(12, 1);
			} else if (((flags >> 2) & 1) == 1) {
				CanbusFactory.sendParam(12, 0);
			}
			CanbusFactory.sendParam(13, (flags >> 1) & 1);
			CanbusFactory.sendParam(11, flags & 1);

			break;
		}

		case 3:
			// Sign extension of the byte does no harm because each shift is masked with 1; bits 7
			// down to 3 go to params 100 to 104.
			CanbusFactory.sendParam(100,
					new int[] { (message[i + 2] >> 7) & 1 });
			CanbusFactory.sendParam(101, (message[i + 2] >> 6) & 1);
			CanbusFactory.sendParam(102, (message[i + 2] >> 5) & 1);
			CanbusFactory.sendParam(103, (message[i + 2] >> 4) & 1);
			CanbusFactory.sendParam(104, (message[i + 2] >> 3) & 1);
			break;

		case 4: {
			CanbusFactory.sendParam(105, message[i + 2] & 0xFF);
			CanbusFactory.sendParam(106, new int[] { message[i + 3] & 0xFF });
			int dataValue;
			// Selectors 0 to 6 map to params 107 to 113. The value is a big-endian 16-bit number,
			// so bytes 0x01, 0x2C give 300. Any other selector sends only 105 and 106.
			switch (message[i + 3]) {
			case 0:
				dataValue = (((message[i + 4] & 0xFF) << 8) + (message[i + 5] & 0xFF));
				CanbusFactory.sendParam(107, new int[] { dataValue & 0xffff });
				break;

			case 1:
				dataValue = (((message[i + 4] & 0xFF) << 8) + (message[i + 5] & 0xFF));
				CanbusFactory.sendParam(108, new int[] { dataValue & 0xffff });
				break;

			case 2:
				dataValue = (((message[i + 4] & 0xFF) << 8) + (message[i + 5] & 0xFF));
				CanbusFactory.sendParam(109, new int[] { dataValue & 0xffff });
				break;

			case 3:
				dataValue = (((message[i + 4] & 0xFF) << 8) + (message[i + 5] & 0xFF));
				CanbusFactory.sendParam(110, new int[] { dataValue & 0xffff });
				break;

			case 4:
				dataValue = (((message[i + 4] & 0xFF) << 8) + (message[i + 5] & 0xFF));
				CanbusFactory.sendParam(111, new int[] { dataValue & 0xffff });
				break;

			case 5:
				dataValue = (((message[i + 4] & 0xFF) << 8) + (message[i + 5] & 0xFF));
				CanbusFactory.sendParam(112, new int[] { dataValue & 0xffff });
				break;

			case 6:
				dataValue = (((message[i + 4] & 0xFF) << 8) + (message[i + 5] & 0xFF));
				CanbusFactory.sendParam(113, new int[] { dataValue & 0xffff });
				break;

			default:
				break;
			}
			break;
		}

		case 5:
			// Always reads exactly 16 bytes from offset + 2, whatever length says.
			CanbusFactory.sendString(114, new String(message, i + 2, 16));
			break;

		case 6:
			CanbusFactory.sendParam(118,
					new int[] { (message[i + 2] >> 7) & 1 });
			CanbusFactory.sendParam(119, (message[i + 2] >> 6) & 1);
			CanbusFactory.sendParam(120, (message[i + 2] >> 5) & 1);
			CanbusFactory.sendParam(121, (message[i + 2] >> 4) & 1);
			CanbusFactory.sendParam(122, (message[i + 2] >> 3) & 1);
			// The low three bits form one value from 0 to 7, while bits 7 to 3 are sent as single
			// flags above.
			CanbusFactory.sendParam(134, message[i + 2] & 7);

			// Bytes +3 and +4 hold two-bit fields, from the high pair down; each is a value from 0
			// to 3.
			CanbusFactory.sendParam(124,
					new int[] { (message[i + 3] >> 6) & 3 });
			CanbusFactory.sendParam(125, (message[i + 3] >> 4) & 3);
			CanbusFactory.sendParam(126, (message[i + 3] >> 2) & 3);
			CanbusFactory.sendParam(127, message[i + 3] & 3);

			CanbusFactory.sendParam(128,
					new int[] { (message[i + 4] >> 6) & 3 });
			CanbusFactory.sendParam(129, (message[i + 4] >> 4) & 3);
			break;

		case 7:
			CanbusFactory.sendParam(130, message[i + 2] & 0xFF);
			CanbusFactory.sendParam(131, message[i + 3] & 0xFF);
			CanbusFactory.sendParam(132, message[i + 4] & 0xFF);
			CanbusFactory.sendParam(133, message[i + 5] & 0xFF);
			CanbusFactory.sendParam(123, message[i + 6] & 0xFF);
			break;

		case 8:
			CanbusFactory.sendString(135, new String(message, i + 2, 16));
			break;

		case 9: {
			// The top three bits select which value the low bits carry
			int frameNum = (message[i + 2] >> 5) & 7;
			switch (frameNum) {
			case 1:
				CanbusFactory.sendParam(138, message[i + 2] & 0x1F);
				break;
			case 2:
				CanbusFactory.sendParam(139, message[i + 2] & 0x1F);
				break;
			case 3:
				CanbusFactory.sendParam(140, message[i + 2] & 0x1F);
				break;
			case 4:
				CanbusFactory.sendParam(141, message[i + 2] & 0x1F);
				break;
			case 5:
				CanbusFactory.sendParam(142, message[i + 2] & 1);
				break;
			default:
				break;
			}
			break;
		}

		case 10:
			// Example: 0x8A has bit 7 set, so 0x0A (10) goes to param 143; if bit 7 is clear,
			// nothing is sent.
			if (((message[i + 2] >> 7) & 1) == 1) {
				CanbusFactory.sendParam(143, message[i + 2] & 0x7F);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onRelease() {
		EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);

		BusSender.remove(CommandPackets.repeatTask);
	}


	public final void sendFrame(int idx) {
		// Successive frames alternate the fifth byte 0x22, 0xCC, 0x22, starting with 0x22.
		toggle = (toggle + 1) % 2;
		ToolkitDev.writeMcu(227, 51, 4, (byte) idx,
				0 == toggle ? 0x22 : 0xCC, 0, 0);
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) {
		// Only codes 0 to 145 are reported; any other updateCode gets no callback.
		if (updateCode >= 0 && updateCode < 146) {
			ModuleCallbackList.update(callback, updateCode,
					CanBusState.slotValues[updateCode]);
		}
	}

}
