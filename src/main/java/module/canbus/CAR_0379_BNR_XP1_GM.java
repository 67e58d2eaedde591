/*
 * Connects one vehicle's CAN frames to the head unit in both directions. parseFrame switches on
 * data[offset] and turns each frame into numbered params through CanbusFactory, key events through
 * CanbusKeys, or calls into HandlerMain, the dial decoder and handleCallState; the base parseFrame
 * then sees every frame. In the other direction, cmd, onSwitchCommand and the queued runnables
 * send MCU writes whose first value is 227. onInit registers the runnables and the ACC-on
 * listener, and onRelease removes them. sourceCode and tableIndex carry key lookups across frames,
 * and pendingFlag and savedMode carry the call flow.
 */
package module.canbus;

import module.sound.DataSound;
import app.canbus.*;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import module.customer.DataCustomer;
import dev.ToolkitDev;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.JumpPage;
import util.ModuleCallbackList;
import module.bt.DataBt;
import module.sound.HandlerSound;

public class CAR_0379_BNR_XP1_GM extends BaseModule {

	/**
	 * Holds the last dial string that decodeDialNumber accepted, and is passed back as the
	 * previous value on each new decode.
	 */
	public String phoneNumber;
	/**
	 * Is 1 from the first call state 1..4 that enters the call flow until state 0 arrives. While
	 * it is 1, later states 1..4 neither overwrite savedMode nor send command 186.
	 */
	public int pendingFlag = 0;
	/**
	 * Holds the DataMain.sAppId captured when pendingFlag goes from 0 to 1, and is read only when
	 * state 0 arrives.
	 */
	public int savedMode;
	/**
	 * Holds the code decoded from the last command 1 or 2 frame. It has bit 7 set after command 1
	 * and is the raw byte after command 2.
	 */
	public int sourceCode = 0;
	/**
	 * Each row is {code, key}: column 0 is matched against sourceCode and column 1 goes to
	 * CanbusKeys.sendKey. This table is used only when lastSource is 65561. The rows for codes
	 * 129..135 appear in all three tables, and only the key for 134 differs (18 in sourceTableC,
	 * 13 elsewhere).
	 */
	public int[][] sourceTableB = { { 129, 7 }, { 130, 8 }, { 131, 4 }, { 132, 3 }, { 133, 2 }, { 134, 13 }, { 135, 12 }, { 1, 41 }, { 2, 12 },
			{ 3, 6 }, { 5, 24 }, { 6, 4 }, { 7, 0 }, { 9, 1 }, { 10, 42 }, { 11, 43 }, { 12, 44 }, { 13, 45 }, { 16, 39 }, { 17, 11 }, { 20, 38 },
			{ 21, 40 }, { 22, 3 }, { 27, 36 }, { 54, 22 } };

	/**
	 * Used when lastSource is 196633 or 393241. Codes 14 and 15 share key 11, 25 and 52 share key
	 * 27, and 26 and 53 share key 28, so either code of a pair sends the same key.
	 */
	public int[][] sourceTableC = { { 129, 7 }, { 130, 8 }, { 131, 4 }, { 132, 3 }, { 133, 2 }, { 134, 18 }, { 135, 12 }, { 1, 8 }, { 2, 7 },
			{ 3, 4 }, { 4, 3 }, { 5, 2 }, { 6, 1 }, { 7, 12 }, { 8, 40 }, { 9, 41 }, { 10, 3 }, { 12, 6 }, { 13, 38 }, { 14, 11 }, { 15, 11 },
			{ 18, 13 }, { 19, 36 }, { 20, 24 }, { 21, 12 }, { 22, 45 }, { 23, 33 }, { 24, 32 }, { 25, 27 }, { 52, 27 }, { 26, 28 }, { 53, 28 } };

	/**
	 * Row of the most recent matching lookup. It starts at 0, is kept across frames and is shared
	 * by all three tables. A frame with state byte 0 sends the key at this row rather than the row
	 * found by the current lookup.
	 */
	public int tableIndex;
	/**
	 * Used for the long list of lastSource values in commands 1 and 2. Codes 16 and 17 share key
	 * 11, 25 and 52 share key 33, and 26 and 53 share key 32.
	 */
	public int[][] sourceTableA = { { 129, 7 }, { 130, 8 }, { 131, 4 }, { 132, 3 }, { 133, 2 }, { 134, 13 }, { 135, 12 }, { 1, 25 }, { 2, 3 },
			{ 3, 4 }, { 5, 38 }, { 6, 6 }, { 7, 21 }, { 8, 22 }, { 9, 12 }, { 10, 40 }, { 11, 41 }, { 12, 42 }, { 13, 43 }, { 14, 44 }, { 15, 45 },
			{ 16, 11 }, { 17, 11 }, { 18, 1 }, { 19, 56 }, { 20, 2 }, { 21, 39 }, { 22, 5 }, { 23, 7 }, { 24, 8 }, { 25, 33 }, { 26, 32 },
			{ 27, 16 }, { 28, 35 }, { 29, 34 }, { 52, 33 }, { 53, 32 }, { 64, 53 }, { 80, 5 }, { 81, 2 }, { 82, 36 }, { 84, 2 }, { 85, 1 } };

	/**
	 * Added with CanbusFactory.addToQueueH in onInit. It reads DataMain.sHostBackcar at the moment
	 * it runs, not when it was queued, and then writes command 144 with the single value 38.
	 */
	public Runnable sourceRunnable = new Runnable() {
		@Override
		public void run() {
			// The command goes out only while sHostBackcar is 1.
			if (DataMain.sHostBackcar != 1) {
				return;
			} else {
				ToolkitDev.writeMcu(227, 144, 1, 38);
				return;
			}
		}
	};

	/**
	 * Tick counter for tickRunnable. It starts at 0, but startRunnable sets it to 5 right after
	 * queuing tickRunnable, and tickRunnable sets it back to 5 when it removes itself.
	 */
	public int countdown = 0;
	/**
	 * Registered for NE_ACC_ON in onInit. Each ACC-on event queues tickRunnable with CanbusKeys
	 * and arms the count at 5, which starts a fresh burst of four state writes.
	 */
	public Runnable startRunnable = new Runnable() {
		@Override
		public void run() {
			CanbusKeys.addToQueue(CAR_0379_BNR_XP1_GM.this.tickRunnable);
			CAR_0379_BNR_XP1_GM.this.countdown = 5;
		}
	};

	/**
	 * Starting from 5, four ticks send the state (counts 4..1). The fifth reaches 0, removes this
	 * runnable and resets the count to 5 for the next start.
	 */
	public Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			CAR_0379_BNR_XP1_GM module = CAR_0379_BNR_XP1_GM.this;
			module.countdown--;
			if (module.countdown > 0) {
				// Command 129 carries the current sAccOn value on every counted tick, and command
				// 144 with 3 is added only on ticks where sAccOn is 1.
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					ToolkitDev.writeMcu(227, 144, 1, 3);
				}
			} else {
				CanbusKeys.removeFromQueue(CAR_0379_BNR_XP1_GM.this.tickRunnable);
				CAR_0379_BNR_XP1_GM.this.countdown = 5;
			}
		}
	};

	/**
	 * Added to queue J in onInit. It turns CanBusState.lastSource into a small index and sends it
	 * through applySourceIndex as command 226. Some lastSource values share an index: 590203 and
	 * 2359675 give 2, 655739 and 2425211 give 3, and 1900923 and 2490747 give 64.
	 */
	public Runnable mapSourceRunnable = new Runnable() {
		@Override
		public void run() {
			int value = 0;
			// Any lastSource not listed sends index 0.
			switch (CanBusState.lastSource) {
			case 524667:
				value = 1;
				break;
			case 590203:
			case 2359675:
				value = 2;
				break;
			case 655739:
			case 2425211:
				value = 3;
				break;
			case 721275:
				value = 4;
				break;
			case 786811:
				value = 5;
				break;
			case 852347:
				value = 6;
				break;
			case 917883:
				value = 7;
				break;
			case 983419:
				value = 8;
				break;
			case 1048955:
				value = 9;
				break;
			case 1114491:
				value = 10;
				break;
			case 1180027:
				value = 11;
				break;
			case 1245563:
				value = 12;
				break;
			case 1311099:
				value = 13;
				break;
			case 1376635:
				value = 14;
				break;
			case 1442171:
				value = 15;
				break;
			case 1507707:
				value = 16;
				break;
			case 1573243:
				value = 17;
				break;
			case 1638779:
				value = 18;
				break;
			case 1704315:
				value = 19;
				break;
			case 1769851:
				value = 20;
				break;
			case 1835387:
				value = 21;
				break;
			case 2031995:
				value = 22;
				break;
			case 2097531:
				value = 23;
				break;
			case 1900923:
			case 2490747:
				value = 64;
				break;
			case 1966459:
				value = 65;
				break;
			}
			// The write happens on every run, so an unlisted source still sends command 226 with 0
			// rather than nothing.
			CAR_0379_BNR_XP1_GM.applySourceIndex(CAR_0379_BNR_XP1_GM.this, value);
		}
	};

	/**
	 * Registers the ACC-on listener and the three runnables, and fills this.settings.
	 * settings.keyCodes holds the same command types that onSwitchCommand switches on, apart from
	 * 40. The orientation test runs after landscapeOnly is set to 1, so in portrait it ends at 0.
	 */
	@Override
	public void onInit() {
		EventMain.NE_ACC_ON.addNotify(this.startRunnable, 1);

		this.settings.keyCodes = new int[] { 33, 34, 35, 36, 37, 38, 39, 41, 42 };

		CanbusFactory.addToQueueJ(this.mapSourceRunnable);

		this.settings.packages = new String[] { "com.valdetra.canbus" };
		this.settings.enabled = 1;
		this.settings.visible = 1;
		this.settings.autoStart = 1;
		this.settings.landscapeOnly = 1;
		this.settings.persistent = 1;
		// Orientation 1 is Configuration.ORIENTATION_PORTRAIT, which clears landscapeOnly.
		if (App.getInstance().getResources().getConfiguration().orientation == 1) {
			this.settings.landscapeOnly = 0;
		}

		CanbusFactory.addToQueueH(this.sourceRunnable);
	}

	/**
	 * Static entry point that forwards the index to sendSourceSelect on the given module.
	 * mapSourceRunnable calls it with the index it computed.
	 */
	public static void applySourceIndex(CAR_0379_BNR_XP1_GM module, int index) {
		module.sendSourceSelect(index);
	}

	/**
	 * Returns null for every index, so this module gives callers no ModuleObject.
	 */
	@Override
	public ModuleObject get(int index, int[] q_array, float[] q_array_fl, String[] q_array_str) {
		return null;
	}

	/**
	 * Maps functionId to an MCU command value: 1 to 130, 3 to 131, 4 to 132, 5 to 133, 6 to 134
	 * through sendPacket, 7 to 136, 8 to 144, 9 to 139 and 10 to 224. Each case other than 6
	 * writes only when hasLength accepts values for the count that the command carries. Id 2 and
	 * unknown ids send nothing.
	 */
	@Override
	public void cmd(int functionId, int[] values, float[] t, String[] extras) {
		switch (functionId) {
		case 1:
			if (hasLength(values, 2)) {
				ToolkitDev.writeMcu(227, 130, 2, values[0], values[1]);
			}
			break;
		case 3:
			if (hasLength(values, 2)) {
				ToolkitDev.writeMcu(227, 131, 2, values[0], values[1]);
			}
			break;
		case 4:
			if (hasLength(values, 1)) {
				ToolkitDev.writeMcu(227, 132, 1, values[0]);
			}
			break;
		case 5:
			if (hasLength(values, 1)) {
				ToolkitDev.writeMcu(227, 133, 1, values[0]);
			}
			break;
		case 6:
			// Unlike the other functions, there is no length check here. sendPacket pads to 10
			// bytes and throws if more than 10 values are given.
			this.sendPacket(134, (byte) 10, values);
			break;
		case 7:
			if (hasLength(values, 1)) {
				ToolkitDev.writeMcu(227, 136, 1, values[0]);
			}
			break;
		case 8:
			if (hasLength(values, 1)) {
				ToolkitDev.writeMcu(227, 144, 1, values[0]);
			}
			break;
		case 9:
			if (hasLength(values, 1)) {
				ToolkitDev.writeMcu(227, 139, 1, values[0]);
			}
			break;
		case 10:
			if (hasLength(values, 2)) {
				ToolkitDev.writeMcu(227, 224, 2, values[0], values[1]);
			}
			break;
		}
	}

	@Override
	public void register(IModuleCallback outBuf, int index, int mask) {
		// Indices outside 0..206 are ignored without sending anything.
		if (index >= 0 && index < 207) {
			ModuleCallbackList.update(outBuf, index, CanBusState.slotValues[index]);
		}
	}

	@Override
	public void parseFrame(byte[] data, int offset, int length) {
		byte cmd = data[offset];
		switch (cmd) {
		case 1:
			if (CanBusState.isEnabled()) {
				// The byte at offset+2 carries the code and the byte at offset+3 is the state that
				// picks which sendKey form runs below.
				byte b1 = data[2 + offset];
				byte b2 = data[3 + offset];
				// OR-ing with -128 forces bit 7 on, so sourceCode is always 128..255 here: raw
				// 0x03 becomes 0x83 = 131. Only the 129..135 rows of the tables can match in this
				// branch.
				this.sourceCode = (b1 | -128) & 0xff;

				int lastSource = CanBusState.lastSource;

				// The lastSource lists of the three blocks do not overlap, so at most one table is
				// consulted per frame. For a lastSource in none of them, the frame only updates
				// sourceCode.
				if (lastSource == 253 || lastSource == 262462 || lastSource == 327998 || lastSource == 131097 || lastSource == 359
						|| lastSource == 65895 || lastSource == 131431 || lastSource == 379 || lastSource == 459131
						|| lastSource == 524667 || lastSource == 590203 || lastSource == 2359675 || lastSource == 655739
						|| lastSource == 2425211 || lastSource == 721275 || lastSource == 786811 || lastSource == 852347 || lastSource == 917883
						|| lastSource == 983419 || lastSource == 1048955 || lastSource == 1114491 || lastSource == 1180027 || lastSource == 1245563
						|| lastSource == 1311099 || lastSource == 1376635 || lastSource == 1442171 || lastSource == 1507707 || lastSource == 1573243
						|| lastSource == 1638779 || lastSource == 1704315 || lastSource == 1769851 || lastSource == 1835387 || lastSource == 1900923
						|| lastSource == 2490747 || lastSource == 1966459
						|| lastSource == 2031995 || lastSource == 2097531) {
					// Example: raw 0x03 becomes code 131, which matches row 2 of sourceTableA, so
					// this.tableIndex becomes 2. A frame with b2 = 1 then sends key 4 with 0, and
					// a following frame with b2 = 0 sends key 4 with 1 from the stored row.
					int tableIndex;
					// If nothing matches, the local tableIndex ends equal to the table length. The
					// field this.tableIndex keeps the last matched row across frames.
					for (tableIndex = 0; tableIndex < this.sourceTableA.length; tableIndex++) {
						if (this.sourceCode == this.sourceTableA[tableIndex][0]) {
							if (this.sourceCode != 0) {
								this.tableIndex = tableIndex;
							}
							break;
						}
					}
					// Codes 134 and 135 bypass the table key. They act only when b2 is 1, and then
					// send a 0-then-1 pair chosen by DataBt.sPhoneState.
					if (this.sourceCode != 134) {
						if (this.sourceCode != 135) {
							if ((b2 & 255) == 0) {
								// When b2 is 0, the key comes from the field, not the local index.
								// A frame whose code matched nothing still re-sends the key of the
								// last matched row, with state 1.
								if (tableIndex <= this.sourceTableA.length) {
									CanbusKeys.sendKey(this.sourceTableA[this.tableIndex][1], 1);
								}
							} else {
								// When b2 is non-zero, the local index is used, so the length
								// check drops codes that matched no row.
								if (tableIndex < this.sourceTableA.length) {
									CanbusKeys.sendKey(this.sourceTableA[tableIndex][1], 0);
								}
							}
						} else if ((b2 & 255) == 1) {
							// Phone states 3, 4 and 5 choose key 26 and every other state chooses
							// key 12. Code 135 never uses its table key.
							if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
								CanbusKeys.sendKey(26, 0);
								CanbusKeys.sendKey(26, 1);
							} else {
								CanbusKeys.sendKey(12, 0);
								CanbusKeys.sendKey(12, 1);
							}
						}
					} else if ((b2 & 255) == 1) {
						// Phone state 4 chooses key 18; any other state sends key 13, the same key
						// that sourceTableA holds for 134, reached here without the lookup.
						if (DataBt.sPhoneState == 4) {
							CanbusKeys.sendKey(18, 0);
							CanbusKeys.sendKey(18, 1);
						} else {
							CanbusKeys.sendKey(13, 0);
							CanbusKeys.sendKey(13, 1);
						}
					}
				}
				// Uses sourceTableB with the same state-byte rule as above, but codes 134 and 135
				// get no phone-state branch and go through the table like any other code.
				if (lastSource == 65561) {
					int tableIndex;
					for (tableIndex = 0; tableIndex < this.sourceTableB.length; tableIndex++) {
						if (this.sourceCode == this.sourceTableB[tableIndex][0]) {
							if (this.sourceCode != 0) {
								this.tableIndex = tableIndex;
							}
							break;
						}
					}
					if ((b2 & 255) == 0) {
						if (tableIndex <= this.sourceTableB.length) {
							CanbusKeys.sendKey(this.sourceTableB[this.tableIndex][1], 1);
						}
					} else {
						if (tableIndex < this.sourceTableB.length) {
							CanbusKeys.sendKey(this.sourceTableB[tableIndex][1], 0);
						}
					}
				}
				// Only a state byte of 0 or 1 acts here. Any other value, for example 2, sends
				// nothing, whereas the other two tables act on every non-zero value.
				if (lastSource == 196633 || lastSource == 393241) {
					int tableIndex;
					for (tableIndex = 0; tableIndex < this.sourceTableC.length; tableIndex++) {
						if (this.sourceCode == this.sourceTableC[tableIndex][0]) {
							if (this.sourceCode != 0) {
								this.tableIndex = tableIndex;
							}
							break;
						}
					}
					switch (b2 & 0xff) {
					case 0x00:
						if (tableIndex <= this.sourceTableC.length) {
							CanbusKeys.sendKey(this.sourceTableC[this.tableIndex][1], 1);
						}
						break;
					case 0x01:
						if (tableIndex < this.sourceTableC.length) {
							CanbusKeys.sendKey(this.sourceTableC[tableIndex][1], 0);
							break;
						}
					}
				}
			}
			break;
		// Repeats the command 1 key handling without the 134 and 135 phone branches, so those
		// codes send their table keys (13 and 12 in sourceTableA).
		case 0x02: {
			int b1 = data[2 + offset] & 0xff;
			int b2 = data[3 + offset] & 0xff;

			// The canbus app launch for b1 == 4 with b2 == 1 runs before, and regardless of, the isEnabled
			// check.
			if (b2 == 1 && b1 == 4) {
				JumpPage.canbus();
			}
			if (CanBusState.isEnabled()) {
				// b3 and b4 read the same two bytes as b1 and b2 again, kept as signed bytes for
				// the lookups below.
				byte b3 = data[2 + offset];
				byte b4 = data[3 + offset];
				// Unlike command 1, the code is taken unchanged (0..255), so the low-numbered rows
				// of each table can match as well.
				this.sourceCode = b3 & 0xff;

				int lastSource = CanBusState.lastSource;

				// This list matches the one for command 1 except that 1966459 is absent.
				if (lastSource == 253 || lastSource == 262462 || lastSource == 327998 || lastSource == 131097 || lastSource == 359
						|| lastSource == 65895 || lastSource == 131431 || lastSource == 379 || lastSource == 459131
						|| lastSource == 524667 || lastSource == 590203 || lastSource == 2359675 || lastSource == 655739
						|| lastSource == 2425211 || lastSource == 721275 || lastSource == 786811 || lastSource == 852347 || lastSource == 917883
						|| lastSource == 983419 || lastSource == 1048955 || lastSource == 1114491 || lastSource == 1180027 || lastSource == 1245563
						|| lastSource == 1311099 || lastSource == 1376635 || lastSource == 1442171 || lastSource == 1507707 || lastSource == 1573243
						|| lastSource == 1638779 || lastSource == 1704315 || lastSource == 1769851 || lastSource == 1835387 || lastSource == 1900923
						|| lastSource == 2490747
						|| lastSource == 2031995 || lastSource == 2097531) {
					int tableIndex;
					for (tableIndex = 0; tableIndex < this.sourceTableA.length; tableIndex++) {
						if (this.sourceCode == this.sourceTableA[tableIndex][0]) {
							if (this.sourceCode != 0) {
								this.tableIndex = tableIndex;
							}
							break;
						}
					}
					if ((b4 & 255) == 0) {
						if (tableIndex <= this.sourceTableA.length) {
							CanbusKeys.sendKey(this.sourceTableA[this.tableIndex][1], 1);
						}
					} else {
						if (tableIndex < this.sourceTableA.length) {
							CanbusKeys.sendKey(this.sourceTableA[tableIndex][1], 0);
						}
					}
				}
				if (lastSource == 65561) {
					int tableIndex;
					for (tableIndex = 0; tableIndex < this.sourceTableB.length; tableIndex++) {
						if (this.sourceCode == this.sourceTableB[tableIndex][0]) {
							if (this.sourceCode != 0) {
								this.tableIndex = tableIndex;
							}
							break;
						}
					}
					if ((b4 & 255) == 0) {
						if (tableIndex <= this.sourceTableB.length) {
							CanbusKeys.sendKey(this.sourceTableB[this.tableIndex][1], 1);
						}
					} else {
						if (tableIndex < this.sourceTableB.length) {
							CanbusKeys.sendKey(this.sourceTableB[tableIndex][1], 0);
						}
					}
				}
				// Same 0-or-1-only rule for the state byte as in command 1.
				if (lastSource == 196633 || lastSource == 393241) {
					int tableIndex;
					for (tableIndex = 0; tableIndex < this.sourceTableC.length; tableIndex++) {
						if (this.sourceCode == this.sourceTableC[tableIndex][0]) {
							if (this.sourceCode != 0) {
								this.tableIndex = tableIndex;
							}
							break;
						}
					}
					switch (b4 & 0xff) {
					case 0x00:
						if (tableIndex <= this.sourceTableC.length) {
							CanbusKeys.sendKey(this.sourceTableC[this.tableIndex][1], 1);
						}
						break;
					case 0x01:
						if (tableIndex < this.sourceTableC.length) {
							CanbusKeys.sendKey(this.sourceTableC[tableIndex][1], 0);
							break;
						}
					}
				}
			}
			break;
		}

		// Unpacks offset+2 through offset+8 in one pass. Flags come from offset+2, a mode nibble
		// and flags from offset+3, two mapped codes from offset+4 and offset+5, two nibbles from
		// offset+6, the signed value at offset+7 and three flags from offset+8.
		case 0x03: {
			int b1 = data[offset + 2];
			int b2 = data[offset + 3];
			int b3 = data[offset + 4];
			int b4 = data[offset + 5];
			int b5 = data[offset + 6];
			int b6 = data[offset + 8];

			// b1 is a sign-extended byte, but the &1 mask still isolates the intended bit, so
			// negative bytes decode correctly.
			CanbusFactory.sendParam(10, (b1 >> 7) & 1);
			CanbusFactory.sendParam(11, (b1 >> 6) & 1);
			CanbusFactory.sendParam(12, (b1 >> 5) & 1);

			CanbusFactory.sendParam(16, (b1 >> 4) & 1);
			CanbusFactory.sendParam(54, (b1 >> 3) & 1);

			// When bit 4 of b2 is clear, param 21 gets the low three bits of b1 (0..7). When it is
			// set, param 21 is forced to 8.
			boolean isExtEnabled = ((b2 >> 4) & 1) == 1;
			if (!isExtEnabled) {
				CanbusFactory.sendParam(21, b1 & 7);
			} else if (((b2 >> 4) & 1) == 1) {
				CanbusFactory.sendParam(21, 8);
			}

			CanbusFactory.sendParam(52, (b2 >> 6) & 1);
			CanbusFactory.sendParam(14, (b2 >> 5) & 1);

			// Example: b2 = 0x16 gives modeBits 6, which sets front and defrost to 1 and the other
			// three flags to 0. Bit 4 of the same byte sends param 21 = 8, and bits 6 and 5 send 0
			// for params 52 and 14.
			int modeBits = b2 & 15;

			int ac = 0, defrost = 0, front = 0, rear = 0, filter = 0;
			// modeBits is 0..15. Values 0 and 10..15 fall to the default and clear all five flags,
			// but the raw value still goes out as param 77.
			switch (modeBits & 0xff) {
			case 1:
				rear = 0;
				defrost = 0;
				front = 0;
				filter = 0;
				ac = 1;
				break;
			case 2:
				ac = 0;
				defrost = 0;
				front = 0;
				filter = 0;
				rear = 1;
				break;
			case 3:
				rear = 0;
				ac = 0;
				defrost = 0;
				front = 0;
				filter = 1;
				break;
			case 4:
				ac = 0;
				rear = 0;
				front = 0;
				defrost = 1;
				filter = 1;
				break;
			case 5:
				rear = 0;
				ac = 0;
				front = 0;
				filter = 0;
				defrost = 1;
				break;
			case 6:
				filter = 0;
				ac = 0;
				rear = 0;
				front = 1;
				defrost = 1;
				break;
			case 7:
				rear = 0;
				ac = 0;
				defrost = 0;
				filter = 0;
				front = 1;
				break;
			case 8:
				rear = 0;
				ac = 0;
				defrost = 0;
				front = 1;
				filter = 1;
				break;
			case 9:
				rear = 0;
				ac = 0;
				front = 1;
				// The chained assignments set defrost and filter to 1 along with front, so mode 9
				// raises three flags.
				defrost = front;
				filter = defrost;
				break;
			default:
				rear = 0;
				ac = 0;
				front = 0;
				defrost = 0;
				// filter takes defrost's value of 0, so every flag is 0 in this branch.
				filter = defrost;
				break;
			}

			CanbusFactory.sendParam(49, ac);
			CanbusFactory.sendParam(15, rear);
			CanbusFactory.sendParam(18, front);
			CanbusFactory.sendParam(19, defrost);
			CanbusFactory.sendParam(20, filter);
			CanbusFactory.sendParam(77, modeBits);

			// ================= reversetemp =================

			boolean reverse = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
			// With the property set, the bytes at offset+4 and offset+5 swap roles, so param 27 is
			// fed from offset+5 and param 28 from offset+4.
			if (reverse) {
				b3 = data[offset + 5];
				b4 = data[offset + 4];
			}

			// The same mapping is used for params 27, 28 and 40. Codes 0x01..0x1C map to b*5+165,
			// so 0x01 gives 170 and 0x1C gives 305. 0x00, 0xFF and 0x1D..0x22 are fixed special
			// values, and 0x23..0xFE send nothing.
			switch (b3 & 0xFF) {
			case 0x00:
				CanbusFactory.sendParam(27, -2);
				break;
			case 0xFF:
				CanbusFactory.sendParam(27, -1);
				break;
			case 0x1D:
				CanbusFactory.sendParam(27, 160);
				break;
			case 0x1E:
				CanbusFactory.sendParam(27, -3);
				break;
			case 0x1F:
				CanbusFactory.sendParam(27, 165);
				break;
			case 0x20:
				CanbusFactory.sendParam(27, 150);
				break;
			case 0x21:
				CanbusFactory.sendParam(27, 155);
				break;
			case 0x22:
				CanbusFactory.sendParam(27, 310);
				break;
			default:
				// Worked example: 0x0A (10) sends 10 * 5 + 165 = 215 as param 27.
				if ((b3 >= 0x01) && (b3 <= 0x1C)) {
					CanbusFactory.sendParam(27, b3 * 5 + 165);
				}
				break;
			}

			// This applies the same mapping as param 27 to the other byte, after the optional swap
			// above.
			switch (b4 & 0xFF) {
			case 0x00:
				CanbusFactory.sendParam(28, -2);
				break;
			case 0xFF:
				CanbusFactory.sendParam(28, -1);
				break;
			case 0x1D:
				CanbusFactory.sendParam(28, 160);
				break;
			case 0x1E:
				CanbusFactory.sendParam(28, -3);
				break;
			case 0x1F:
				CanbusFactory.sendParam(28, 165);
				break;
			case 0x20:
				CanbusFactory.sendParam(28, 150);
				break;
			case 0x21:
				CanbusFactory.sendParam(28, 155);
				break;
			case 0x22:
				CanbusFactory.sendParam(28, 310);
				break;
			default:
				if ((b4 >= 0x01) && (b4 <= 0x1C)) {
					CanbusFactory.sendParam(28, b4 * 5 + 165);
				}
				break;
			}

			// The byte at offset+6 splits into two nibbles of 0..15. The & 15 mask keeps the high
			// nibble correct even when b5 is negative.
			CanbusFactory.sendParam(29, (b5 >> 4) & 15);
			CanbusFactory.sendParam(30, b5 & 15);
			// offset+8 supplies the flags from bits 2, 1 and 0. offset+7 is read only by the block
			// below.
			CanbusFactory.sendParam(65, (b6 >> 2) & 1);
			CanbusFactory.sendParam(80, (b6 >> 1) & 1);
			CanbusFactory.sendParam(74, b6 & 1);

			// ================= outside temp =================

			if (CanBusState.isEnabled()) {
				byte tempRaw = data[offset + 7];
				// The result is in tenths with a 1000 offset, i.e. 1000 + signedByte * 10. Raw
				// 0x19 (25) gives 1250; raw 0xF6 (-10) gives neg = 10 and 900.
				int temp10 = (tempRaw & 0xFF) * 10;

				int tempTwosComp = tempRaw & 0xFF;

				// With bit 7 set, (~x + 1) & 0xFF equals 256 - x, the magnitude of the negative
				// byte.
				if ((tempRaw & 0x80) > 0) {
					int neg = (~tempTwosComp + 1) & 0xFF;
					temp10 = 1000 - neg * 10;
				} else {
					temp10 = temp10 + 1000;
				}

				HandlerMain.tempOut(temp10);
			}
		}
			break;

		case 0x0D:
			// The byte is passed signed, so 0x80..0xFF arrive as -128..-1.
			CanbusFactory.sendParam(131, data[2 + offset]);
			break;

		case 0x05: {
			// b1 and b2 are sign-extended, but each result is masked after the shift, so the
			// fields still come out correctly. For example, 0xB5 gives params 97 = 2, 98 = 3, 99 =
			// 1, 100 = 0 and 101 = 1.
			int b1 = data[2 + offset];
			int b2 = data[3 + offset];

			CanbusFactory.sendParam(97, (b1 >> 6) & 3);
			CanbusFactory.sendParam(98, (b1 >> 4 & 3));
			CanbusFactory.sendParam(99, (b1 >> 2 & 3));
			CanbusFactory.sendParam(100, (b1 >> 1 & 1));
			CanbusFactory.sendParam(101, b1 & 1);

			// Param 187 is written only when bit 6 of b2 is set; otherwise its previous value
			// stays.
			if (((b2 >> 6) & 1) == 1) {
				CanbusFactory.sendParam(187, (b2 >> 4) & 3);
			}
			// Param 188 takes bit 2 and 102 takes bit 3, and 103 takes bits 1..0 of b2.
			CanbusFactory.sendParam(188, (b2 >> 2) & 1);
			CanbusFactory.sendParam(102, (b2 >> 3) & 1);
			CanbusFactory.sendParam(103, b2 & 3);
		}
			break;

		case 0x06:
			// Each field is masked after shifting the signed byte, so the sign of data never
			// reaches the values sent.
			CanbusFactory.sendParam(104, (data[2 + offset] >> 7) & 1);
			CanbusFactory.sendParam(105, (data[2 + offset] >> 5) & 3);
			CanbusFactory.sendParam(106, (data[2 + offset] >> 4) & 1);
			CanbusFactory.sendParam(107, (data[2 + offset] >> 3) & 1);
			CanbusFactory.sendParam(108, (data[2 + offset] >> 1) & 3);
			CanbusFactory.sendParam(109, data[2 + offset] & 1);
			CanbusFactory.sendParam(110, (data[3 + offset] >> 7) & 1);
			CanbusFactory.sendParam(111, (data[3 + offset] >> 5) & 3);
			CanbusFactory.sendParam(112, (data[3 + offset] >> 4) & 1);
			CanbusFactory.sendParam(113, (data[3 + offset] >> 3) & 1);
			CanbusFactory.sendParam(114, data[3 + offset] & 1);
			break;

		case 0x07:
			CanbusFactory.sendParam(184, data[offset + 2] & 1);
			break;

		case 0x08:
			// Customer id 3 ignores dial frames. Otherwise the decoder gets the bytes after the
			// command byte and offset+1, with length - 2 taken as the payload size.
			if (isMode3()) {
				break;
			} else {
				decodeDialNumber(data, offset + 2, length - 2);
			}
			break;

		case 0x09:
			// Call-state frames need a customer id other than 3 and a non-zero
			// DataCanbus.sExistSync.
			if (isMode3() || DataCanbus.sExistSync == 0) {
				break;
			} else {
				// The state byte is passed signed, so 0x80..0xFF arrive negative. After param 116
				// is sent, they match none of the branches in handleCallState.
				handleCallState(data[2 + offset]);
				break;
			}

		case 0xA:
			// The fields come from offset+2 through offset+4. b1 is reused for the third byte once
			// the first byte has been sent.
			byte b1 = data[offset + 2];
			byte b2 = data[offset + 3];

			CanbusFactory.sendParam(117, (b1 >> 7) & 1);
			CanbusFactory.sendParam(118, (b1 >> 6) & 1);
			CanbusFactory.sendParam(119, (b1 >> 5) & 1);
			CanbusFactory.sendParam(120, (b1 >> 4) & 1);
			CanbusFactory.sendParam(121, (b1 >> 3) & 1);
			CanbusFactory.sendParam(122, (b1 >> 2) & 1);
			CanbusFactory.sendParam(123, b1 & 3);
			CanbusFactory.sendParam(124, (b2 >> 7) & 1);
			CanbusFactory.sendParam(125, (b2 >> 6) & 1);
			CanbusFactory.sendParam(126, (b2 >> 5) & 1);
			CanbusFactory.sendParam(127, (b2 >> 4) & 1);
			CanbusFactory.sendParam(128, (b2 >> 3) & 1);
			CanbusFactory.sendParam(129, (b2 >> 2) & 1);
			CanbusFactory.sendParam(185, b2 & 3);

			b1 = data[offset + 4];
			CanbusFactory.sendParam(189, (b1 >> 3) & 1);
			CanbusFactory.sendParam(190, (b1 >> 2) & 1);
			// Bit 1 of offset+4 is skipped; params 189, 190 and 191 take bits 3, 2 and 0.
			CanbusFactory.sendParam(191, (b1 >> 0) & 1);
			break;

		case 0xB:
			b1 = data[offset + 2];
			b2 = data[offset + 3];
			// The 16-bit big-endian value is divided by 16. 0x1F40 (8000) gives 500.
			int rpm = ((b1 & 255) << 8 | b2 & 255) / 16;
			// The same value goes out twice: as a one-element array to param 130 and as a plain
			// int to param 1031.
			CanbusFactory.sendParam(130, new int[] { rpm });
			CanbusFactory.sendParam(1031, rpm);
			break;

		case 0x13:
			b1 = data[offset + 2];
			b2 = data[offset + 3];
			int i2 = data[offset + 4];
			int i3 = data[offset + 5];
			CanbusFactory.sendParam(31, (b1 >> 4) & 3);
			CanbusFactory.sendParam(32, (b1 >> 0) & 3);
			// Uses the same code mapping as params 27 and 28 in command 3, written out as a case
			// list, so 35..254 send nothing. For example, 10 gives 215.
			switch (b2 & 255) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
				CanbusFactory.sendParam(40, (b2 & 255) * 5 + 165);
				break;
			case 0:
				CanbusFactory.sendParam(40, -2);
				break;
			case 29:
				CanbusFactory.sendParam(40, 160);
				break;
			case 30:
				CanbusFactory.sendParam(40, -3);
				break;
			case 31:
				CanbusFactory.sendParam(40, 165);
				break;
			case 32:
				CanbusFactory.sendParam(40, 150);
				break;
			case 33:
				CanbusFactory.sendParam(40, 155);
				break;
			case 34:
				CanbusFactory.sendParam(40, 310);
				break;
			case 255:
				CanbusFactory.sendParam(40, -1);
				break;
			}
			// Example: i2 = 0x43 gives upper nibble 4, which sends params 46 and 47 as 1 and 43 as
			// 0, and param 44 gets 3. The & 15 mask keeps the nibble in 0..15 even when i2 is
			// negative.
			int i5 = (i2 >> 4) & 15;

			CanbusFactory.sendParam(43, (i5 == 1) ? 1 : 0);
			// The upper nibble of i2 drives three flags. Param 46 is set for 4 or 5, and param 47
			// for 3 or 4, so 4 sets both.
			CanbusFactory.sendParam(46, (i5 == 5) ? 1 : (i5 == 4) ? 1 : 0);
			CanbusFactory.sendParam(47, (i5 == 4) ? 1 : (i5 == 3) ? 1 : 0);
			CanbusFactory.sendParam(44, i2 & 15);
			CanbusFactory.sendParam(85, i3 & 1);
			break;

		case 0x30:
			// This constructor decodes with the platform default charset, so byte sequences that
			// are invalid there are replaced rather than rejected.
			CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
			break;

		case 0x31:
			// Byte offset+2 is skipped, and the first field is at offset+3.
			byte b3 = data[offset + 3];
			byte b4 = data[offset + 4];
			byte b5 = data[offset + 6];
			byte b6 = data[offset + 7];
			byte b7 = data[offset + 8];
			byte b8 = data[offset + 9];
			CanbusFactory.sendParam(132, b3 & 255);
			// The low 7 bits are a magnitude. If bit 7 is set, the value sent is 255 minus it, so
			// 0x85 sends 250 and 0x05 sends 5.
			rpm = b4 & 127;
			if (((b4 >> 7) & 1) == 1) {
				rpm = 255 - rpm;
			}
			CanbusFactory.sendParam(133, rpm);
			// Bytes offset+6..+9 form a big-endian 32-bit value; offset+5 is not read. A top byte
			// of 0x80 or more yields a negative int.
			rpm = (b5 & 255) << 24 | (b6 & 255) << 16 | (b7 & 255) << 8 | (b8 & 255) << 0;
			CanbusFactory.sendParam(134, rpm);
			break;

		case 0x32:
			// Example: 0x01 0x2C in the first two bytes gives 300 for both param 135 and param
			// 1032.
			b1 = data[offset + 2];
			b2 = data[offset + 3];
			b3 = data[offset + 4];
			b4 = data[offset + 5];
			b5 = data[offset + 6];
			// Two 16-bit big-endian values and one unsigned byte. rpm is reused as a scratch
			// variable here.
			CanbusFactory.sendParam(135, new int[] { rpm = (b1 & 255) << 8 | (b2 & 255) << 0 });
			CanbusFactory.sendParam(1032, rpm);
			rpm = (b3 & 255) << 8 | (b4 & 255) << 0;
			CanbusFactory.sendParam(136, rpm);
			rpm = b5 & 255;
			CanbusFactory.sendParam(137, rpm);
			break;

		case 0x22:
			if (CanBusState.isEnabled()) {
				// Each byte from offset+2 to offset+5 is scaled by scaleVolume and then passed to
				// the matching HandlerMain rear call. Outside customer 21, a raw 7 becomes 9 and a
				// raw 0 becomes 10.
				int fan = this.scaleVolume(data[offset + 2] & 255);
				HandlerMain.radarRl(fan);
				int airFlow = this.scaleVolume(data[offset + 3] & 255);
				HandlerMain.radarRml(airFlow);
				int rearSpeed = this.scaleVolume(data[offset + 4] & 255);
				HandlerMain.radarRmr(rearSpeed);
				int seatLevel = this.scaleVolume(data[offset + 5] & 255);
				HandlerMain.radarRr(seatLevel);
			}
			break;

		case 0x23:
			if (CanBusState.isEnabled()) {
				// Applies the same scaling as command 0x22 and feeds the four front calls in the
				// same left-to-right order.
				int zoneA = this.scaleVolume(data[offset + 2] & 255);
				HandlerMain.radarFl(zoneA);
				int zoneB = this.scaleVolume(data[offset + 3] & 255);
				HandlerMain.radarFml(zoneB);
				int zoneC = this.scaleVolume(data[offset + 4] & 255);
				HandlerMain.radarFmr(zoneC);
				int zoneD = this.scaleVolume(data[offset + 5] & 255);
				HandlerMain.radarFr(zoneD);
			}
			break;

		case 0x24:
			b1 = data[offset + 2];
			// A non-zero reverseFlag swaps which of bits 7 and 6 feeds params 1 and 2.
			if (CanBusState.reverseFlag == 0) {
				CanbusFactory.sendParam(2, (b1 >> 7) & 1);
				CanbusFactory.sendParam(1, (b1 >> 6) & 1);
			} else {
				CanbusFactory.sendParam(2, (b1 >> 6) & 1);
				CanbusFactory.sendParam(1, (b1 >> 7) & 1);
			}

			CanbusFactory.sendParam(4, (b1 >> 5) & 1);
			CanbusFactory.sendParam(3, (b1 >> 4) & 1);
			CanbusFactory.sendParam(5, (b1 >> 3) & 1);

			// Param 0 comes from bit 7 of the following byte, offset+3.
			CanbusFactory.sendParam(0, (data[offset + 3] >> 7) & 1);
			break;

		case 0x26:
			HandlerCanbus.HandguijNew(data[offset + 2], data[offset + 3], false, 7700);
			break;

		case 0x63:
			b1 = data[offset + 2];
			b2 = data[offset + 3];
			CanbusFactory.sendParam(192, (b1 >> 6) & 3);
			CanbusFactory.sendParam(193, (b1 >> 4) & 3);
			CanbusFactory.sendParam(194, (b1 >> 2) & 3);
			CanbusFactory.sendParam(195, (b2 >> 7) & 1);
			CanbusFactory.sendParam(196, (b2 >> 6) & 1);
			CanbusFactory.sendParam(197, (b2 >> 5) & 1);
			CanbusFactory.sendParam(198, (b2 >> 3) & 3);
			CanbusFactory.sendParam(199, (b2 >> 2) & 1);
			CanbusFactory.sendParam(200, (b2 >> 1) & 1);
			CanbusFactory.sendParam(201, b2 & 1);
			break;

		case 0x64:
			// Decodes the payload like command 0x30, but publishes it as string param 202 instead
			// of a display name.
			CanbusFactory.sendStringParam(202, new String(data, offset + 2, length - 2));
			break;

		case 0x65:
			b1 = data[offset + 2];
			b2 = data[offset + 3];
			b3 = data[offset + 4];
			b4 = data[offset + 5];
			b5 = data[offset + 6];
			b6 = data[offset + 7];
			// Bits 6 and 4..2 of offset+2 are not sent. Params 138..141 and 206 each take a whole
			// unsigned byte, 0..255.
			CanbusFactory.sendParam(203, (b1 >> 7) & 1);
			CanbusFactory.sendParam(204, (b1 >> 5) & 1);
			CanbusFactory.sendParam(205, b1 & 3);
			CanbusFactory.sendParam(138, b2 & 255);
			CanbusFactory.sendParam(139, b3 & 255);
			CanbusFactory.sendParam(140, b4 & 255);
			CanbusFactory.sendParam(141, b5 & 255);
			CanbusFactory.sendParam(206, b6 & 255);
			break;
		}
		// The base class sees every frame, including command bytes that none of the cases above
		// handle.
		super.parseFrame(data, offset, length);
	}

	@Override
	public void onRelease() {
		CanbusFactory.removeFromQueueJ(this.sourceRunnable);
		CanbusFactory.removeFromQueueJ(this.mapSourceRunnable);

		EventMain.NE_ACC_ON.removeNotify(this.startRunnable);
		CanbusKeys.removeFromQueue(this.tickRunnable);
		CanbusFactory.removeFromQueueH(this.sourceRunnable);
	}

	/**
	 * mapSourceRunnable reaches this through applySourceIndex with 0..23, 64 or 65.
	 */
	public final void sendSourceSelect(int source) {
		ToolkitDev.writeMcu(227, 226, 1, source);
	}

	public final void sendKeyPress(int keyId) {
		// -32 is (byte) 224, the same command as function 10 in sendValues. A press (1) is always
		// followed by a release (0).
		ToolkitDev.writeMcu(227, -32, 2, keyId, 1);
		ToolkitDev.writeMcu(227, -32, 2, keyId, 0);
	}

	/**
	 * dataLength is read unsigned as the payload size. More values than that throws, and fewer are
	 * zero-padded. sendPacket(134, 10, a, b) builds 13 ints: -29, -122, 10, a, b and eight zeros.
	 */
	public final void sendPacket(int command, byte dataLength, int... values) {
		int arrayLength = dataLength & 255;
		if (arrayLength < values.length) {
			throw new IllegalArgumentException("params data length > size!");
		} else {
			int[] packet = new int[arrayLength + 3];
			// -29 is (byte) 227, the same first value the other ToolkitDev.send calls use.
			packet[0] = -29;
			packet[1] = (byte) command;
			// packet[2] keeps the signed byte while arrayLength uses the unsigned value, so a
			// dataLength of 200 would be stored as -56 here.
			packet[2] = dataLength;

			int i;
			for (i = 0; i < values.length; ++i) {
				// Each value is truncated to a signed byte, so 200 is stored as -56.
				packet[3 + i] = (byte) (values[i] & 255);
			}

			for (i = 3 + values.length; i < packet.length; ++i) {
				packet[i] = 0;
			}

			StringBuffer sb = new StringBuffer();

			for (i = 0; i < packet.length; ++i) {
				sb.append(packet[i] + "\n");
			}

			ToolkitDev.writeMcu(packet);
		}
	}

	/**
	 * Customer id 3 turns off both dial handling (command 8) and call-state handling (command 9)
	 * in parseFrame.
	 */
	public final boolean isMode3() {
		return DataCustomer.sCustomerId == 3;
	}

	// dial response parser
	public final void decodeDialNumber(byte[] data, int offset, int length) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int value = (data[offset + i] & 0xF0) >> 4;
			char c = ' ';
			if ((value & 0xFF) == 15) {
				break;
			}
			if ((value > -1) && (value < 10)) {
				c = (char) (value + 48);
				sb.append(c);
			} else if (value == 10) {
				c = '*';
				sb.append(c);
			} else if (value == 11) {
				c = '#';
				sb.append(c);
			}
			value = data[offset + i] & 0xF;
			if ((value & 0xFF) == 15) {
				break;
			}
			value &= 0xFF;
			if ((value > -1) && (value < 10)) {
				c = (char) (value + 48);
				sb.append(c);
			} else if (value == 10) {
				c = '*';
				sb.append(c);
			} else if (value == 11) {
				c = '#';
				sb.append(c);
			}
		}
		String str = sb.toString();
		// phoneNumber starts null and is replaced only when sendStringParamTrue returns true for
		// the new string against the stored one.
		if (CanbusFactory.sendStringParamTrue(115, str, this.phoneNumber)) {
			this.phoneNumber = str;
		}
	}

	/**
	 * Outside mode 21, 0 maps to 10 and other values map to value*10/7 - 1: 1 gives 0, 7 gives 9,
	 * 14 gives 19. In mode 21, values 1..7 give 0 and everything else gives 10.
	 */
	public final int scaleVolume(int value) {
		int level = 10;
		if (DataCustomer.sCustomerId == 21) {
			if ((value != 0) && (value < 8)) {
				level = 0;
			}
		} else if (value != 0) {
			level = value * 10 / 7 - 1;
		}
		return level;
	}

	// call state handler
	public final void handleCallState(int state) {
		// The raw state is always published first, whatever branch follows.
		CanbusFactory.sendParam(116, state);
		if (state == 0) {
			// State 0 restores the source saved when the call began, unless that source was
			// already 12. It always clears pendingFlag so the next call can save again.
			if ((this.pendingFlag == 1) && (this.savedMode != 12)) {
				DataMain.sCmd.appId(this.savedMode);
			}

			this.pendingFlag = 0;
		} else if (((state == 1) || (state == 2) || (state == 3) || (state == 4)) && DataBt.sPhoneWork == 0 && this.pendingFlag == 0) {
			this.pendingFlag = 1;
			// savedMode must be captured before the switch to 12 below, or the restore would
			// return to 12.
			this.savedMode = DataMain.sAppId;

			if (DataMain.sBlackScreen != 0) {
				HandlerMain.blackScreen(0);
			}

			// pendingFlag was set to 1 just above, so this test depends only on the current app id
			// being 12 and on sMuteSrc being non-zero.
			if ((DataMain.sAppId == 12) && (this.pendingFlag != 0) && (DataSound.sMuteSrc != 0)) {
				HandlerSound.volSrcCmd(-4);
			}

			if (DataMain.sAppId != 12) {
				DataMain.sCmd.appId(12);
			}

			// When the navigation package is on top, an ordered broadcast goes only to receivers
			// that hold the given permission, and no activity is started.
			if (JumpPage.isAppTop(DataMain.sNaviPackage)) {
				App.getInstance().sendOrderedBroadcast(new Intent("com.valdetra.onstar.xp.yinglang.showpip"), "com.valdetra.canbus");
			} else {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.xp.yinglang.YLOnStarAct"));
				intent.putExtra("onstar", "on");
				// This clears bit 0x200000 and sets FLAG_ACTIVITY_NEW_TASK (0x10000000), which
				// startActivity needs when the context is not an Activity.
				intent.setFlags(intent.getFlags() & -2097153 | 268435456);
				// Any failure to start the activity is swallowed, and pendingFlag stays 1, so the
				// next state 0 still restores savedMode.
				try {
					App.getInstance().startActivity(intent);
					return;
				} catch (Exception e) {
					return;
				}
			}
		} else if (((state == 1) || (state == 2) || (state == 3) || (state == 4))
				&& (DataBt.sPhoneWork != 0 && this.pendingFlag == 0)) {
			ToolkitDev.writeMcu(227, 186, 2, 3, 0);
		}
	}

	@Override
	public void onSwitchCommand(int[] values) {
		// Commands need at least a type and a value; shorter or null arrays are ignored.
		if ((values != null) && (values.length >= 2)) {
			int commandType = values[0];
			switch (commandType) {
			case 33:
				// A key press is sent only when the requested state differs from the current slot
				// value, so repeating the current state sends nothing.
				if (values[1] == 0) {
					if (CanBusState.slotValues[10] == 1) {
						this.sendKeyPress(1);
					}
				} else if (CanBusState.slotValues[10] == 0) {
					this.sendKeyPress(1);
				}
				break;
			case 34:
				if (values[1] == 0) {
					if (CanBusState.slotValues[11] == 1) {
						this.sendKeyPress(23);
					}
				} else if (CanBusState.slotValues[11] == 0) {
					this.sendKeyPress(23);
				}
				break;
			case 35:
				if (values[1] == 0) {
					if (CanBusState.slotValues[13] == 1) {
						this.sendKeyPress(21);
					}
				} else if (CanBusState.slotValues[13] == 0) {
					this.sendKeyPress(21);
				}
				break;
			case 36:
				break;
			case 37:
				if (values[1] == 0) {
					if (CanBusState.slotValues[16] == 1) {
						this.sendKeyPress(20);
					}
				} else if (CanBusState.slotValues[16] == 0) {
					this.sendKeyPress(20);
				}
				break;
			case 38:
				if (values[1] == 0) {
					if (CanBusState.slotValues[12] == 1) {
						this.sendKeyPress(35);
					}
				} else if (CanBusState.slotValues[12] == 0) {
					// The off and on directions use different keys here (35 and 34), unlike the
					// other toggles.
					this.sendKeyPress(34);
				}
				break;
			case 39:
				// Only -2 and -1 act here; any other value is ignored.
				switch (values[1]) {
				case -2:
					this.sendKeyPress(9);
					return;
				case -1:
					this.sendKeyPress(10);
					return;
				default:
					return;
				}
			case 40:
				break;
			case 41:
				// Commands 41 and 42 press a key every time, and whether values[1] is zero picks
				// one of the two keys.
				if (values[1] != 0) {
					this.sendKeyPress(3);
				} else {
					this.sendKeyPress(2);
				}
				break;
			case 42:
				if (values[1] != 0) {
					this.sendKeyPress(5);
				} else {
					this.sendKeyPress(4);
				}
				break;
			}
		}
	}
}
