/*
 * Turns CAN frames relayed by the MCU into host parameters, radar readings, key events and screen
 * launches, and turns numbered UI commands into MCU writes. parseFrame switches on buffer[offset]
 * and reads fields from offset+2 onward, forwarding them through CanbusFactory, HandlerMain and
 * CanCommands.BusSender. Some state lasts between calls: matchedIndex links a key press frame to
 * its release frame, lastMode tracks the mode frame, toggleIndex alternates cmd task 6, and the
 * static lastSource tracks app id changes. onInit registers the ACC-on and app-id notifications,
 * and onRelease removes them using the same objects.
 */
package app.canbus;

import module.canbus.analysis.Type1Xp1Data;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;

public class XcTuleCanbusModule extends BaseModule {
	/**
	 * 255 means no key is held. A press frame whose code is in remapTable stores the row index
	 * here, and the release frame uses that row and then resets it to 255.
	 */
	public int matchedIndex = 255;
	/**
	 * Holds the low three bits of the last type 96 frame. It starts at 0, so the first frame
	 * carrying mode 1, 2 or 3 takes the change path.
	 */
	public int lastMode;
	/**
	 * Static, so it is shared by every instance. Starting at 255 means the first notification
	 * whose app id differs from 255 runs the change logic.
	 */
	public static int lastSource = 255;
	/**
	 * cmd task 6 sends these two values in turn, indexed by toggleIndex, which always stays 0 or
	 * 1.
	 */
	public int[] toggleValues;
	public int toggleIndex;
	public int sourceCode = 0;
	/**
	 * Each row is {incoming key code, key passed to sendKey}. The search takes the first row that
	 * matches; the first column has no duplicates, but several rows share an output key, for
	 * example 67 and 80 both map to 32.
	 */
	public int[][] remapTable = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {6, 13}, {7, 2}, {9, 18}, {10, 26}, {21, 6}, {22, 29}, {135, 0}, {33, 40}, {34, 41}, {35, 42}, {36, 43}, {37, 44}, {38, 45}, {39, 21}, {40, 22}, {41, 53}, {43, 64}, {46, 39}, {48, 54}, {49, 11}, {50, 37}, {51, 65}, {67, 32}, {68, 33}, {70, 58}, {71, 55}, {73, 72}, {74, 71}, {78, 5}, {79, 62}, {80, 32}, {81, 35}, {82, 34}, {83, 33}, {84, 25}, {87, 1}};

	public XcTuleCanbusModule() {
		this.lastMode = 0;
		this.toggleValues = new int[]{34, 204};
		this.toggleIndex = 0;
	}

	/**
	 * Both notifications registered here must be removed in onRelease with the same Runnable
	 * objects.
	 */
	@Override
	public void onInit() {
		this.settings.packageNames = new String[]{"com.valdetra.canbus"};
		this.settings.autoStart = 1;
		this.settings.showOnBoot = 1;
		this.settings.landscapeOnly = 1;
		this.settings.hideNavBar = 0;
		this.settings.keepAlive = 0;
		this.settings.muteOnStart = 0;
		EventMain.NE_ACC_ON.addNotify(CanCommands.CanbusState.repeatStartTask, 1);
		EventMain.NE_APP_ID.addNotify(this.sourceChangeListener, 1);
		// In Android's Configuration, an orientation of 1 is portrait, so the landscape-only
		// setting is cleared on portrait screens.
		if (App.getInstance().getResources().getConfiguration().orientation == 1) {
			this.settings.landscapeOnly = 0;
		}
	}

	/**
	 * Maps taskId 0 to 9 to MCU writes. The third argument equals the number of data values that
	 * follow it. Any other taskId is ignored. intValues must hold as many entries as the case
	 * reads, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	@Override
	public void cmd(int taskId, int[] intValues, float[] floatValues, String[] strValues) {
		int i;
		switch (taskId) {
			case 0:
				ToolkitDev.writeMcu(227, 52, 1, intValues[0]);
				break;
			case 1:
				ToolkitDev.writeMcu(227, 53, 1, intValues[0]);
				break;
			case 2:
				ToolkitDev.writeMcu(227, 131, 2, intValues[0], intValues[1]);
				break;
			case 3:
				ToolkitDev.writeMcu(227, 54, 1, intValues[0]);
				break;
			case 4:
				ToolkitDev.writeMcu(227, 55, 1, intValues[0]);
				break;
			case 5:
				ToolkitDev.writeMcu(227, 144, 2, intValues[0], intValues[1]);
				break;
			case 6:
				// Sends intValues[0], then the current toggle value, then two zeros. Successive
				// calls alternate the second value: 34, then 204, then 34 again.
				ToolkitDev.writeMcu(227, 51, 4, intValues[0], this.toggleValues[this.toggleIndex % 2], 0, 0);
				i = this.toggleIndex + 1;
				this.toggleIndex = i;
				this.toggleIndex = i % 2;
				break;
			case 7:
				ToolkitDev.writeMcu(227, 143, 2, intValues[0], intValues[1]);
				break;
			case 8:
				ToolkitDev.writeMcu(227, 163, 2, intValues[0], intValues[1]);
				break;
			case 9:
				ToolkitDev.writeMcu(227, 161, 2, intValues[0], intValues[1]);
				break;
		}
	}

	/**
	 * Every case reads fixed positions starting at offset+2 without checking length, so a short
	 * frame throws. Frame types not listed here are ignored.
	 */
	@Override
	public void parseFrame(byte[] buffer, int offset, int length) {
		byte type = buffer[offset];
		switch (type) {
			case (byte) 29: {
				int level1 = buffer[offset + 2] & 255;
				int level2 = buffer[offset + 3] & 255;
				int level3 = buffer[offset + 4] & 255;
				int level4 = buffer[offset + 5] & 255;
				// All four front levels at zero hides the radar. Otherwise it is shown only when
				// some level changed and no overlay is up.
				if (level1 == 0 && level2 == 0 && level3 == 0 && level4 == 0) {
					HandlerMain.radar(0);
				} else if ((CanCommands.CanbusState.RadarFl != level1 || CanCommands.CanbusState.RadarFml != level2
						|| CanCommands.CanbusState.RadarFmr != level3 || CanCommands.CanbusState.RadarFr != level4)
						&& DataMain.sHostBackcar == 0) {
					// Show the radar display only when a value changed
					HandlerMain.radar(1);
					CanCommands.CanbusState.radarnum = 4;
					CanCommands.BusSender.post(CanCommands.CanbusState.countdownTask);
				}
				// The cached levels are updated only after the comparison above, so the next frame
				// is compared with this one.
				CanCommands.CanbusState.RadarFl = level1;
				CanCommands.CanbusState.RadarFml = level2;
				CanCommands.CanbusState.RadarFmr = level3;
				CanCommands.CanbusState.RadarFr = level4;
				// Each raw level goes through CarGetRadarDistance34 before it reaches the display
				// handler.
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance34(buffer[offset + 2] & 255));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance34(buffer[offset + 3] & 255));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance34(buffer[offset + 4] & 255));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance34(buffer[offset + 5] & 255));
				break;
			}
			// Rear levels are forwarded without caching and without any show or hide logic.
			case (byte) 30:
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance34(buffer[offset + 2] & 255));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance34(buffer[offset + 3] & 255));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance34(buffer[offset + 4] & 255));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance34(buffer[offset + 5] & 255));
				break;
			case (byte) 32:
				// Key frame: byte 3 is 1 on press and 0 on release
				this.sourceCode = buffer[offset + 2] & 255;
				// If no row matches, i ends equal to remapTable.length, and a press of that code
				// sends nothing.
				int i = 0;
				while (i < this.remapTable.length) {
					if (this.sourceCode == this.remapTable[i][0]) {
						if (this.sourceCode != 0) {
							this.matchedIndex = i;
						}
						break;
					} else {
						i++;
					}
				}
				// Example: a press of code 49 matches row 23, stores matchedIndex 23 and sends
				// sendKey(11, 0). The release frame then sends sendKey(11, 1) and resets
				// matchedIndex. A release frame carrying a different code that is in the table
				// overwrites matchedIndex first, so that code's key is the one released. Any other
				// value in byte 3 does nothing.
				if ((buffer[offset + 3] & 255) == 1) {
					if (i < this.remapTable.length) {
						CanCommands.BusSender.sendKey(this.remapTable[i][1], 0);
					}
				} else if ((buffer[offset + 3] & 255) == 0) {
					if ((this.matchedIndex < this.remapTable.length) && (this.matchedIndex != 255)) {
						CanCommands.BusSender.sendKey(this.remapTable[this.matchedIndex][1], 1);
					}
					this.matchedIndex = 255;
				}
				break;
			case (byte) 33:
				// Byte 2 gives bit 7 and the low three bits. Bytes 3 (high) and 4 (low) form a
				// big-endian 16-bit value; for example 0x01, 0x2C gives 300.
				CanbusFactory.sendParam(112, new int[]{(buffer[offset + 2] >> 7) & 1});
				CanbusFactory.sendParam(113, (buffer[offset + 2] >> 0) & 7);
				// The mask 65280 removes sign extension. Byte 0x81 is -127, and shifting left 8
				// gives -32512, but the mask turns that into 0x8100.
				CanbusFactory.sendParam(114, new int[]{(buffer[offset + 4] & 255) + ((buffer[offset + 3] << 8) & 65280)});
				break;
			case (byte) 34:
				// Six big-endian 16-bit values follow, read from the byte pairs 3-4 through 13-14.
				CanbusFactory.sendParam(115, (buffer[offset + 2] >> 0) & 7);
				CanbusFactory.sendParam(116, (buffer[offset + 4] & 255) + ((buffer[offset + 3] << 8) & 65280));
				CanbusFactory.sendParam(117, (buffer[offset + 6] & 255) + ((buffer[offset + 5] << 8) & 65280));
				CanbusFactory.sendParam(118, (buffer[offset + 8] & 255) + ((buffer[offset + 7] << 8) & 65280));
				CanbusFactory.sendParam(119, (buffer[offset + 10] & 255) + ((buffer[offset + 9] << 8) & 65280));
				CanbusFactory.sendParam(120, (buffer[offset + 12] & 255) + ((buffer[offset + 11] << 8) & 65280));
				CanbusFactory.sendParam(121, new int[]{(buffer[offset + 14] & 255) + ((buffer[offset + 13] << 8) & 65280)});
				break;
			case 35:
				// Byte 2 is sent unsigned, bits 1 and 0 of byte 3 are sent separately, and byte
				// pairs 4-5 through 10-11 are big-endian 16-bit values.
				CanbusFactory.sendParam(122, buffer[offset + 2] & 255);
				CanbusFactory.sendParam(123, new int[]{(buffer[offset + 3] >> 1) & 1});
				CanbusFactory.sendParam(124, (buffer[offset + 3] >> 0) & 1);
				CanbusFactory.sendParam(125, (buffer[offset + 5] & 255) + ((buffer[offset + 4] << 8) & 65280));
				CanbusFactory.sendParam(126, (buffer[offset + 7] & 255) + ((buffer[offset + 6] << 8) & 65280));
				CanbusFactory.sendParam(127, (buffer[offset + 9] & 255) + ((buffer[offset + 8] << 8) & 65280));
				CanbusFactory.sendParam(128, new int[]{(buffer[offset + 11] & 255) + ((buffer[offset + 10] << 8) & 65280)});
				break;
			case 36:
				// Each bit is shifted down and masked with 1, so the sign extension of the byte
				// does not matter. A nonzero reverseFlag swaps which of bits 6 and 7 feeds
				// parameters 1 and 2.
				int doorBits = buffer[offset + 2];
				if (0 == CanBusState.reverseFlag) {
					CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
					CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
				} else {
					CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
					CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
				}
				CanbusFactory.sendParam(3, (doorBits >> 4) & 1);
				CanbusFactory.sendParam(4, (doorBits >> 5) & 1);
				CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
				break;
			case (byte) 41:
				// A raw pair with byte 2 equal to 0 and byte 3 equal to 128 has zeros sent in its
				// place. All other pairs are passed on unchanged with the same flag and constant.
				if ((buffer[offset + 3] & 255) == 128) {
					if ((buffer[offset + 2] & 255) == 0) {
						CanbusFactory.sendSteerAngleSigned16((byte) 0, (byte) 0, true, 5696);
					} else {
						CanbusFactory.sendSteerAngleSigned16(buffer[offset + 2], buffer[offset + 3], true, 5696);
					}
				} else {
					CanbusFactory.sendSteerAngleSigned16(buffer[offset + 2], buffer[offset + 3], true, 5696);
				}
				break;
			case (byte) 48:
				// Decodes length-2 bytes starting at offset+2 using the platform default charset,
				// so length counts from offset, including the type byte and the byte after it.
				CanbusFactory.sendString(new String(buffer, offset + 2, length - 2));
				break;
			case (byte) -109:
				// Bytes 3, 4, 5, 6 and 9 are sent without masking, so 0xFF arrives as -1. The
				// other bytes are sent unsigned (0 to 255).
				CanbusFactory.sendParam(140, buffer[offset + 2] & 255);
				CanbusFactory.sendParam(141, buffer[offset + 3]);
				CanbusFactory.sendParam(142, buffer[offset + 4]);
				CanbusFactory.sendParam(143, buffer[offset + 5]);
				CanbusFactory.sendParam(144, buffer[offset + 6]);
				CanbusFactory.sendParam(145, buffer[offset + 7] & 255);
				CanbusFactory.sendParam(146, buffer[offset + 8] & 255);
				CanbusFactory.sendParam(147, buffer[offset + 9]);
				CanbusFactory.sendParam(148, buffer[offset + 10] & 255);
				break;
			case (byte) 85:
				// Byte 5 is not read, and sixParam3 comes from byte 6. When the system property is
				// true, bytes 2 and 3 swap roles.
				int sixParam0 = buffer[offset + 2] & 255;
				int sixParam1 = buffer[offset + 3] & 255;
				int sixParam2 = buffer[offset + 4] & 255;
				int sixParam3 = buffer[offset + 6] & 255;
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					sixParam0 = buffer[offset + 3] & 255;
					sixParam1 = buffer[offset + 2] & 255;
				}
				// The raw values 16 and 80 are replaced by -2 and -3; for example byte 0x10 sends
				// -2. Every other value is sent as it is.
				if (sixParam0 == 16) {
					CanbusFactory.sendParam(27, 0 - 2);
				} else if (sixParam0 == 80) {
					CanbusFactory.sendParam(27, 0 - 3);
				} else {
					CanbusFactory.sendParam(27, sixParam0);
				}
				if (sixParam1 == 16) {
					CanbusFactory.sendParam(28, 0 - 2);
				} else if (sixParam1 == 80) {
					CanbusFactory.sendParam(28, 0 - 3);
				} else {
					CanbusFactory.sendParam(28, sixParam1);
				}
				// The high nibble of byte 4 chooses which of the four flags are set; for example 2
				// sets ac_inout and bl3. Values 8 to 15 leave all four flags at 0. The low nibble
				// goes to parameter 21.
				int dfdfg1 = (sixParam2 >> 4) & 15;
				int bl1 = 0;
				int bl2 = 0;
				int ac_inout = 0;
				int bl3 = 0;
				switch (dfdfg1) {
					case 0:
						bl1 = 1;
						break;
					case 1:
						ac_inout = 1;
						break;
					case 2:
						ac_inout = 1;
						bl3 = 1;
						break;
					case 3:
						bl3 = 1;
						break;
					case 4:
						bl2 = 1;
						bl3 = 1;
						break;
					case 5:
						bl2 = 1;
						ac_inout = 1;
						break;
					case 6:
						bl2 = 1;
						break;
					case 7:
						bl2 = 1;
						ac_inout = 1;
						bl3 = 1;
						break;
				}
				CanbusFactory.sendParam(49, bl1);
				CanbusFactory.sendParam(18, bl2);
				CanbusFactory.sendParam(19, ac_inout);
				CanbusFactory.sendParam(20, bl3);
				CanbusFactory.sendParam(21, (sixParam2 >> 0) & 15);
				// Bits 7 down to 0 of byte 6 each go to a separate parameter.
				CanbusFactory.sendParam(15, (sixParam3 >> 7) & 1);
				CanbusFactory.sendParam(16, (sixParam3 >> 6) & 1);
				CanbusFactory.sendParam(65, (sixParam3 >> 5) & 1);
				CanbusFactory.sendParam(53, (sixParam3 >> 4) & 1);
				CanbusFactory.sendParam(12, (sixParam3 >> 3) & 1);
				CanbusFactory.sendParam(14, (sixParam3 >> 2) & 1);
				CanbusFactory.sendParam(11, (sixParam3 >> 1) & 1);
				CanbusFactory.sendParam(13, (sixParam3 >> 0) & 1);
				// Example: byte 7 equal to 25 gives time 250, so 850 is sent. A zero byte sends 0
				// instead of 600.
				int time = (buffer[offset + 7] & 255) * 10;
				int result = 600 + time;
				if (time == 0) {
					HandlerMain.tempOut(0);
				} else {
					HandlerMain.tempOut(result);
				}
				CanbusFactory.sendParam(72, new int[]{(buffer[offset + 8] >> 1) & 1});
				CanbusFactory.sendParam(38, (buffer[offset + 8] >> 0) & 1);
				break;
			case (byte) 107:
				// A little-endian 32-bit value, byte 2 lowest; for example 0x10, 0x27, 0, 0 gives
				// 10000. The 16-bit pairs here are also little-endian, the reverse of frame types
				// 33 to 35.
				CanbusFactory.sendParam(108, (buffer[offset + 5] << 24) & -16777216 | ((buffer[offset + 4] << 16) & 16711680) | ((buffer[offset + 3] << 8) & 65280) | (buffer[offset + 2] & 255));
				CanbusFactory.sendParam(109, (buffer[offset + 6] & 255) + ((buffer[offset + 7] << 8) & 65280));
				CanbusFactory.sendParam(110, new int[]{(buffer[offset + 8] & 255) + ((buffer[offset + 9] << 8) & 65280)});
				break;
			case (byte) 104:
				CanbusFactory.sendParam(111, new int[]{(buffer[offset + 2] & 255) + ((buffer[offset + 3] << 8) & 65280)});
				break;
			case (byte) 110:
				// Four little-endian 16-bit values follow. Then each nibble of bytes 10 and 11 is
				// sent separately, the high nibble to the larger parameter number.
				CanbusFactory.sendParam(99, (buffer[offset + 2] & 255) + ((buffer[offset + 3] << 8) & 65280));
				CanbusFactory.sendParam(100, (buffer[offset + 4] & 255) + ((buffer[offset + 5] << 8) & 65280));
				CanbusFactory.sendParam(101, (buffer[offset + 6] & 255) + ((buffer[offset + 7] << 8) & 65280));
				CanbusFactory.sendParam(102, new int[]{(buffer[offset + 8] & 255) + ((buffer[offset + 9] << 8) & 65280)});
				CanbusFactory.sendParam(104, new int[]{(buffer[offset + 10] >> 4) & 15});
				CanbusFactory.sendParam(103, (buffer[offset + 10] >> 0) & 15);
				CanbusFactory.sendParam(106, new int[]{(buffer[offset + 11] >> 4) & 15});
				CanbusFactory.sendParam(105, (buffer[offset + 11] >> 0) & 15);
				break;
			case (byte) 108:
				CanbusFactory.sendParam(130, buffer[offset + 2] & 255);
				CanbusFactory.sendParam(131, buffer[offset + 3] & 255);
				CanbusFactory.sendParam(132, buffer[offset + 4] & 255);
				break;
			case (byte) 109:
				// Bits 4 down to 0 of byte 2 are sent one by one, followed by bytes 3 and 4 as
				// unsigned values.
				CanbusFactory.sendParam(133, new int[]{(buffer[offset + 2] >> 4) & 1});
				CanbusFactory.sendParam(134, (buffer[offset + 2] >> 3) & 1);
				CanbusFactory.sendParam(135, (buffer[offset + 2] >> 2) & 1);
				CanbusFactory.sendParam(136, (buffer[offset + 2] >> 1) & 1);
				CanbusFactory.sendParam(137, (buffer[offset + 2] >> 0) & 1);
				CanbusFactory.sendParam(138, buffer[offset + 3] & 255);
				CanbusFactory.sendParam(139, buffer[offset + 4] & 255);
				break;
			case (byte) 96:
				// When the mode changes, mode 1 opens the radio screen and mode 2 the CD screen.
				// Mode 3 sends key 5 with 0 and then with 1, then sets the app id to 0. Other
				// modes are only recorded.
				CanbusFactory.sendParam(129, new int[]{buffer[offset + 2] & 7});
				if ((buffer[offset + 2] & 7) != this.lastMode) {
					this.lastMode = buffer[offset + 2] & 7;
					if (this.lastMode == 1) {
						launchRadio();
					} else if (this.lastMode == 2) {
						launchCdPlayer();
					} else if (this.lastMode == 3) {
						CanCommands.BusSender.sendKey(5, 0);
						CanCommands.BusSender.sendKey(5, 1);
						DataMain.sCmd.appId(0);
					}
				} else if ((buffer[offset + 2] & 7) == 2 && DataMain.sAppId != 13) {
					launchCdPlayer();
				} else if ((buffer[offset + 2] & 7) == 1 && DataMain.sAppId != 11) {
					launchRadio();
				} else if ((buffer[offset + 2] & 7) == 3) {
					int currentAppId = DataMain.sAppId;
					if (currentAppId == 13 || currentAppId == 11) {
						launchCdPlayer();
					}
				}
				break;
			case (byte) 112:
				CanbusFactory.sendParam(162, buffer[offset + 2] & 255);
				CanbusFactory.sendParam(163, buffer[offset + 3] & 255);
				CanbusFactory.sendParam(164, buffer[offset + 4] & 255);
				CanbusFactory.sendParam(165, buffer[offset + 5] & 255);
				CanbusFactory.sendParam(166, buffer[offset + 6] & 255);
				break;
			case (byte) 113:
				CanbusFactory.sendParam(167, new int[]{(buffer[offset + 2] >> 5) & 1});
				CanbusFactory.sendParam(168, (buffer[offset + 2] >> 4) & 1);
				CanbusFactory.sendParam(169, (buffer[offset + 2] >> 3) & 1);
				CanbusFactory.sendParam(170, (buffer[offset + 2] >> 2) & 1);
				CanbusFactory.sendParam(171, (buffer[offset + 2] >> 1) & 1);
				CanbusFactory.sendParam(172, (buffer[offset + 2] >> 0) & 1);
				break;
			case (byte) 114:
				// Three two-bit fields are read from bits 7-6, 5-4 and 3-2 of byte 2, followed by
				// bits 1 and 0, then bits 7 and 6 of byte 3.
				CanbusFactory.sendParam(149, new int[]{(buffer[offset + 2] >> 6) & 3});
				CanbusFactory.sendParam(150, (buffer[offset + 2] >> 4) & 3);
				CanbusFactory.sendParam(151, (buffer[offset + 2] >> 2) & 3);
				CanbusFactory.sendParam(152, (buffer[offset + 2] >> 1) & 1);
				CanbusFactory.sendParam(153, (buffer[offset + 2] >> 0) & 1);
				CanbusFactory.sendParam(154, new int[]{(buffer[offset + 3] >> 7) & 1});
				CanbusFactory.sendParam(155, (buffer[offset + 3] >> 6) & 1);
				break;
			case (byte) 115:
				// Sends bit 7 and the two-bit field in bits 6-5 of byte 2.
				CanbusFactory.sendParam(156, new int[]{(buffer[offset + 2] >> 7) & 1});
				CanbusFactory.sendParam(157, (buffer[offset + 2] >> 5) & 3);
				break;
		}
	}

	/**
	 * Besides removing both notifications registered in onInit, this removes any pending
	 * repeatTask from BusSender.
	 */
	@Override
	public void onRelease() {
		EventMain.NE_ACC_ON.removeNotify(CanCommands.CanbusState.repeatStartTask);
		CanCommands.BusSender.remove(CanCommands.CanbusState.repeatTask);
		EventMain.NE_APP_ID.removeNotify(this.sourceChangeListener);
	}

	/**
	 * Starts the CD screen only when it is not already the top activity. Any exception, including
	 * a NullPointerException if the class name is null, is printed and then ignored.
	 */
	public final void launchCdPlayer() {
		try {
			if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xc.tule.XCTuleCDCarCD")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xc.tule.XCTuleCDCarCD");
				intent.addCategory("android.intent.category.DEFAULT");
				// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
				// context such as the application.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same check-then-start pattern as launchCdPlayer, but for the radio screen.
	 */
	public final void launchRadio() {
		try {
			if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xc.tule.XCTuleCDCarRadio")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xc.tule.XCTuleCDCarRadio");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on each app id notification. When the id changes to anything other than 13, 11 or 5, it
	 * sends the same MCU write as cmd task 7, with the values 4 and 0. lastSource is updated on
	 * every change, including changes to those three ids.
	 */
	public Runnable sourceChangeListener = new Runnable() {
		@Override
		public void run() {
			int current = DataMain.sAppId;
			if (lastSource != current) {
				if (current != 13 && current != 11 && current != 5) {
					ToolkitDev.writeMcu(227, 143, 2, 4, 0);
				}
				lastSource = DataMain.sAppId;
			}
		}
	};

	@Override
	public void register(IModuleCallback callback, int taskId, int mask) {
		// The bound keeps the slotValues index within 0 to 172. Out-of-range task ids get no
		// callback update.
		if (taskId >= 0 && taskId < 173) {
			ModuleCallbackList.update(callback, taskId, CanBusState.slotValues[taskId]);
		}
	}

	/**
	 * Always returns null; no state is looked up.
	 */
	@Override
	public ModuleObject get(int taskId, int[] outInts, float[] outFloats, String[] outStrings) {
		return null;
	}
}
