package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import appcontext.AirControl;
import appcontext.EventBus;
import appcontext.SourceState;
import app.bluetooth.BtState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import app.canbus2.CanbusKeys;
import messagesender.CommandSender;
import servicehub.CanProtocol;

/**
 * Module that decodes door states, steering-wheel keys, knob rotations and radar
 * levels from the MCU and sends the clock and settings back.
 *
 * <ul>
 *   <li>{@code timeSyncTask} sends year/month/day/hour/minute and the 24-hour flag.</li>
 *
 *   <li>Key frames ({@code 0x11}) are looked up in {@code levelTable}; a press sends the
 *       mapped key and starts {@code repeatTask}, a release sends the key release.</li>
 *
 *   <li>Knob frames ({@code 0x22}) turn level changes of two knobs into key pulses.</li>
 * </ul>
 */
public class ClimateMessageHandler2 extends BaseModule {

	/** Set while {@code SourceState.state} is 1, cleared when it is 0. */
	public boolean isResetCommandSent = false;

	/**
	 * Updates {@code isResetCommandSent} from {@code SourceState.state} and sets both
	 * knob levels back to 0.
	 */
	public Runnable resetTask = new Runnable() {

		@Override
		public void run()
		{
			if (SourceState.state == 0) {
				ClimateMessageHandler2.this.isResetCommandSent = false;
			} else if (SourceState.state == 1 && !ClimateMessageHandler2.this.isResetCommandSent) {
				ClimateMessageHandler2.this.isResetCommandSent = true;
			}
			// Both knob levels are zeroed on every run, whatever the state.
			ClimateMessageHandler2.this.zoneOneLevel = 0;
			ClimateMessageHandler2.this.zoneTwoLevel = 0;
		}
	};

	/** Last reported level of the first knob. */
	public int zoneOneLevel = 0;

	/** Last reported level of the second knob. */
	public int zoneTwoLevel = 0;

	public int unusedLevel = 0;

	/** Last incoming raw key value. */
	public int lastRawValue = 255;

	/**
	 * Maps a raw key value ({@code [0]}) to the key code that is sent ({@code [1]}).
	 */
	public int[][] levelTable = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {8, 4}, {9, 3}, {10, 55}, {11, 18}, {12, 5},
			{13, 32}, {14, 33}, {15, 29}, {16, 6}, {17, 27}, {18, 28}, {19, 1}, {20, -1}, {21, -1}, {22, 25}};

	/** Row of {@code levelTable} of the key that is held down (255 = none). */
	public int selectedIndex;

	public static Runnable getRepeatTask(ClimateMessageHandler2 n) {
		return n.repeatTask;
	}

	/**
	 * Maps an unsigned byte to a level: {@code (i + 1) * 10 / 8 - 1}, values above 9 become 15.
	 *
	 * @param i unsigned byte in 0..255
	 * @return the level
	 */
	public static int quantizeLevel(int i) {
		// Integer division: 0 → 0, 3 → 4, 7 → 9, and 8 → 10, which is clamped to 15. Every input
		// from 8 up ends at 15, so only 0..7 yield distinct levels.
		int v = (i + 1) * 10 / 8 - 1;
		if (v > 9) {
			v = 15;
		}
		return v;
	}

	@Override
	public void onInit()
	{
		this.settings.packageNames = new String[]{"com.valdetra.canbus"};
		this.settings.doorEnabled = 1;
		this.settings.airEnabled = 0;
		this.settings.keyEnabled = 1;

		this.settings.pageMode = 0;
		CanbusFactory.addToQueueJ(this.timeSyncTask);

		// onRelease() removes this listener and the clock task again.
		EventBus.listeners.add(this.resetTask, 1);
	}

	/**
	 * Counts runs while a key is held; after more than 5 runs it removes itself and
	 * resets {@code repeatCount}.
	 */
	public Runnable repeatTask = new Runnable() {

		@Override
		public void run() {
			ClimateMessageHandler2 n = ClimateMessageHandler2.this;
			// A press leaves repeatCount at 1, so the task runs five times (count 2..6) before it
			// removes itself. Resetting to 0 lets the next press start a new cycle.
			if (++n.repeatCount > 5) {
				CanbusKeys.removeTask(ClimateMessageHandler2.getRepeatTask(ClimateMessageHandler2.this));
				ClimateMessageHandler2.this.repeatCount = 0;
			}
		}
	};

	public byte repeatCount = 0;

	/**
	 * Sends commands to the MCU.
	 *
	 * <ul>
	 *   <li>{@code type==1}: on/off value, anything but 0 is sent as 1</li>
	 *
	 *   <li>{@code type==24}: one value sent with {@link #sendParam4(int)}</li>
	 * </ul>
	 *
	 * @param type action selector
	 * @param ints values
	 * @param floats unused
	 * @param strings unused
	 */
	@Override
	public void sendValues(int type, int[] ints, float[] floats, String[] strings)
	{
		switch (type) {
		case 1:
        if (ints != null && ints.length > 0)
        {
            // Changes the caller's array in place: any non-zero value becomes 1 before it is sent.
            if (ints[0] != 0) {
                ints[0] = 1;
            }
                sendParam2(2, ints[0]);
            }
			break;
		case 24:
			if ((ints != null) && (ints.length > 0)) {
				sendParam4(ints[0]);
			}
			break;
		}
	}

	/**
	 * Parses incoming frames; the frame type is at {@code data[start + 1]}.
	 *
	 * <ul>
	 *   <li>{@code 0xF0}: text for the display name</li>
	 *   <li>{@code 0x41}: eight radar levels</li>
	 *   <li>{@code 0x42}: 16-bit value for slot 114</li>
	 *   <li>{@code 0x76}: one bit for slot 108</li>
	 *   <li>{@code 0x22}: knob levels, turned into key pulses</li>
	 *   <li>{@code 0x31}: track value</li>
	 *   <li>{@code 0x12}: door bits</li>
	 *   <li>{@code 0x13/0x14/0x15}: three 16-bit values each</li>
	 *   <li>{@code 0x11}: key value and press state</li>
	 * </ul>
	 *
	 * @param data byte array containing the frame
	 * @param start index of the frame in {@code data}
	 * @param length number of bytes in the frame
	 */
	@Override
	public void parseFrame(byte[] data, int start, int length)
	{
		int temp;
		int temp2;
		int value;
		int top;

		switch (data[(start + 1)]) {
		// The type byte is signed, so 0xF0 appears here as -16.
		case -16:
			// The name text is every byte after the type byte, decoded with the platform default
			// charset.
			CanbusFactory.setDisplayName(new String(data, start + 2, length - 2));
			break;
		case 66:
			// The high byte is shifted and masked to 0xFF00, so its sign bits drop. For example,
			// 0x01, 0x2C gives 300.
			temp2 = data[(start + 2)];
			temp = data[(start + 3)];
			value = temp2 << 8 & 0xFF00;
			CanbusFactory.sendParam(114, (temp & 0xFF) | value);
			break;
		case 65:
			if (CanBusState.isEnabled()) {
				// Masking with 0xFF keeps each raw byte in 0..255 before quantizeLevel.
				AirControl.setFrontLeftRadar(quantizeLevel((data[(start + 2)] & 0xFF)));
				AirControl.setFrontLeftMidRadar(quantizeLevel((data[(start + 3)] & 0xFF)));
				AirControl.setFrontRightMidRadar(quantizeLevel((data[(start + 4)] & 0xFF)));
				AirControl.setFrontRightRadar(quantizeLevel((data[(start + 5)] & 0xFF)));
				AirControl.setRearLeftRadar(quantizeLevel((data[(start + 6)] & 0xFF)));
				AirControl.setRearLeftMidRadar(quantizeLevel((data[(start + 7)] & 0xFF)));
				AirControl.setRearRightMidRadar(quantizeLevel((data[(start + 8)] & 0xFF)));
				AirControl.setRearRightRadar(quantizeLevel((data[(start + 9)] & 0xFF)));
			}
			break;
		case 118:
			CanbusFactory.sendParam(108, data[(start + 3)] >> 6 & 0x1);
			break;
		case 34:
			if (CanBusState.isEnabled()) {
				// Knob number and new level are both read as signed bytes.
				value = data[(start + 2)];
				top = data[(start + 3)];
				switch (value) {
				case 1:
					// Sends one press (0) per level step and a single release (1) at the end. For
					// example, level 2 → 5 sends key 7 pressed three times, then key 7 released.
					if (top != this.zoneOneLevel) {
						if (top > this.zoneOneLevel) {
							for (int step = 0; step < top - this.zoneOneLevel; step++) {
								CanbusKeys.sendKey(7, 0);
							}
							CanbusKeys.sendKey(7, 1);
						} else if (top < this.zoneOneLevel) {
							for (int step = 0; step < this.zoneOneLevel - top; step++) {
								CanbusKeys.sendKey(8, 0);
							}
							CanbusKeys.sendKey(8, 1);
						}
						// The stored level makes the next frame relative to this one. resetTask
						// zeroes it, so the first frame after a reset counts from 0.
						this.zoneOneLevel = top;
					}
					break;
				case 2:
					if (top != this.zoneTwoLevel) {
						if (top > this.zoneTwoLevel) {
							for (int step = 0; step < top - this.zoneTwoLevel; step++) {
								CanbusKeys.sendKey(31, 0);
							}
							CanbusKeys.sendKey(31, 1);
						} else if (top < this.zoneTwoLevel) {
							for (int step = 0; step < this.zoneTwoLevel - top; step++) {
								CanbusKeys.sendKey(30, 0);
							}
							CanbusKeys.sendKey(30, 1);
						}
						this.zoneTwoLevel = top;
					}
					break;
				}
			}
			break;
		case 49:
			if (CanBusState.isEnabled()) {
				value = data[(start + 13)] & 0xFF;
				// Both branches reduce to 600 + 5 * value, so a raw 0 gives 600 and is dropped by
				// the next check; 80 gives 1000 and 255 gives 1875.
				value = value >= 80 ? 1000 + 5 * value - 400 : 1000 - (400 - 5 * value);
				if (value > 600) {
					AirControl.setTrackValue(value);
				}
			}
			break;
		case 18:
			value = data[(start + 4)];
			// reverseFlag swaps which of bits 7 and 6 goes to slot 1 and which to slot 2. Bits
			// 5..3 always go to slots 3..5.
			if (CanBusState.reverseFlag == 0) {
				CanbusFactory.sendParam(1, value >> 7 & 0x1);
				CanbusFactory.sendParam(2, value >> 6 & 0x1);
			} else {
				CanbusFactory.sendParam(1, value >> 6 & 0x1);
				CanbusFactory.sendParam(2, value >> 7 & 0x1);
			}
			CanbusFactory.sendParam(3, value >> 5 & 0x1);
			CanbusFactory.sendParam(4, value >> 4 & 0x1);
			CanbusFactory.sendParam(5, value >> 3 & 0x1);
			break;
		case 19:
			CanbusFactory.sendParam(102, (data[(start + 2)] & 0xFF) << 8 | data[(start + 3)] & 0xFF);
			CanbusFactory.sendParam(103, (data[(start + 4)] & 0xFF) << 8 | data[(start + 5)] & 0xFF);
			CanbusFactory.sendParam(98, new int[] { (data[(start + 6)] & 0xFF) << 8 | data[(start + 7)] & 0xFF });
			break;
		case 20:
			CanbusFactory.sendParam(104, (data[(start + 2)] & 0xFF) << 8 | data[(start + 3)] & 0xFF);
			CanbusFactory.sendParam(99, (data[(start + 4)] & 0xFF) << 8 | data[(start + 5)] & 0xFF);
			CanbusFactory.sendParam(100, new int[] { (data[(start + 6)] & 0xFF) << 8 | data[(start + 7)] & 0xFF });
			break;
		case 21:
			CanbusFactory.sendParam(101, (data[(start + 2)] & 0xFF) << 8 | data[(start + 3)] & 0xFF);
			CanbusFactory.sendParam(105, (data[(start + 4)] & 0xFF) << 8 | data[(start + 5)] & 0xFF);
			CanbusFactory.sendParam(106, new int[] { (data[(start + 6)] & 0xFF) << 8 | data[(start + 7)] & 0xFF });
			break;
		case 17:
			int type = data[(start + 4)];
			int b = data[(start + 5)];
			// Phone and slot 115/116 actions run on any press, even when CanBusState.isEnabled()
			// is false.
			if (b == 1) {
				if (type == 11) {
					// phoneState 4 answers, 5 hangs up, and any other state goes to
					// AirControl.handlePhoneKey().
					switch (BtState.phoneState) {
					case 4:
						BtState.btListener.answerCall();
						break;
					case 5:
						BtState.btListener.hangUp();
						break;
					default:
						AirControl.handlePhoneKey();
					}

				} else if (type == 20) {
					CanBusState.widgetSlots[115].dispatch(115, new int[] { 0x1 }, null, null);
				} else if (type == 21) {
					CanBusState.widgetSlots[116].dispatch(116, new int[] { 0x1 }, null, null);
				}
			}
			if (CanBusState.isEnabled()) {
				// The key value is taken unsigned here, while type above is the signed byte.
				this.lastRawValue = (data[(start + 4)] & 0xFF);
				int i = 0;
				// After the loop, i is the matching row, or levelTable.length when nothing
				// matched. A raw 0 is never stored in selectedIndex.
				for (i = 0; i < this.levelTable.length; i++) {
					if (this.lastRawValue == this.levelTable[i][0]) {
						if (this.lastRawValue != 0) {
							this.selectedIndex = i;
							break;
						}

						break;
					}

				}

				if (b == 1) {
					// A new press starts only when no repeat cycle is running (repeatCount 0) and
					// the raw value has a row. Any other press is ignored until repeatTask or a
					// release resets the count.
					if ((i < this.levelTable.length) && (this.repeatCount == 0)) {
						this.repeatCount = ((byte) (this.repeatCount + 1));
						CanbusKeys.sendKey(this.levelTable[i][1], 0);
						CanbusKeys.addTask(this.repeatTask);
					}

				} else if (b == 0) {
					// 255 marks no held key. The release goes out for the row stored at press
					// time, not for the key value in this frame.
					if ((this.selectedIndex < this.levelTable.length) && (this.selectedIndex != 255)) {
						CanbusKeys.sendKey(this.levelTable[this.selectedIndex][1], 1);

						CanbusKeys.removeTask(this.repeatTask);
						this.repeatCount = 0;
					}
					// Cleared on every release frame, so a second release in a row sends nothing.
					this.selectedIndex = 255;
				}
			}
			break;
		}
	}

	/**
	 * Removes the clock task and the reset listener.
	 */
	@Override
	public void onRelease()
	{
		CanbusFactory.removeFromQueueJ(this.timeSyncTask);

		EventBus.listeners.remove(this.resetTask);
	}

	/**
	 * Sends the current year (minus 2000), month, day, hour, minute and the 24-hour flag
	 * to the MCU. Seconds are not sent.
	 */
	public Runnable timeSyncTask = new Runnable() {

		@Override
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			int format24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
			// Time.month is 0-based, hence the +1. The year goes out in one byte as an offset from
			// 2000, and the flag is 1 when the device uses 24-hour format.
			CommandSender.sendMcuData(227, 10, -53, (byte) (time.year - 2000), (byte) (1 + time.month), (byte) time.monthDay, (byte) time.hour, (byte) time.minute, format24Hour, 0, 0, 0, 0);
		}
	};

	/**
	 * Sends a command with two values.
	 *
	 * @param type first value
	 * @param kind second value
	 */
	public final void sendParam2(int type, int kind) {
		CommandSender.sendMcuData(227, 2, 123, (byte) type, (byte) kind);
	}

	/**
	 * Sends a command that carries {@code mask} twice.
	 *
	 * @param mask value to send
	 */
	public final void sendParam4(int mask)
	{
		// The byte cast keeps only the low 8 bits, so for example 200 goes out as -56.
		CommandSender.sendMcuData(new int[] { 227, 4, 27, (byte) mask, (byte) mask, 1, -1 });
	}

	@Override
	public CanResult queryState(int indexQuery, int[] arg7, float[] arg8, String[] arg9) {
		return null;
	}

	@Override
	public void registerCallbackWithMask(BusBuffer callback, int index, int arg8) {
		// Only slots 0..116 are read from slotValues; other indices are ignored.
		if ((index >= 0) && (index < 117)) {
			CanProtocol.updateCallback(callback, index, CanBusState.slotValues[index]);
		}
	}

}
