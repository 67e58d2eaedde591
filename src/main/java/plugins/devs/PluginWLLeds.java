/*
 * Drives a vehicle grille LED unit over a serial link. It keeps the current mode, brightness,
 * color and enable values, sends them to the device and to registered listeners, and reads the
 * device's status replies. Client commands arrive through handleCmd, which clamps the value,
 * records it and reports it through HandlerTpms; while ACC is on, it also writes a 0x83 frame
 * holding all four values. While ACC is on, cmdRunner polls the device with a 0xC3 frame every 500
 * ms, and accOn restarts that loop each time ACC changes to on. onHandle collects four status
 * bytes plus a checksum byte from the reply stream and passes each verified set to handleData.
 */
package plugins.devs;

import android.util.Log;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;

import module.main.DataMain;
import module.main.EventMain;
import module.tpms.HandlerTpms;

import util.ModuleCallbackList;
import util.Print;
import util.Utils;

/**
 * 汽车中网络灯光
 *
 */
public class PluginWLLeds extends BaseDevice<PluginWLLeds.Pack> {

	// 灯光模式,亮度,颜色
	public static final int LED_INFO = 0;

	final boolean DEBUG = true;

	/**
	 * Last known LED state, which register replays to new callbacks. The defaults apply until the
	 * device reports or a command changes them.
	 */
	int mode = 0;
	int brightness = 5;
	int color = 1;
	int enable = 1;

	/**
	 * Status bytes collected by onHandle, filled in this order; null marks a slot not yet
	 * received. They are cleared on each ACC-on edge, so a partial reply left from before is
	 * dropped.
	 */
	Integer pendingMode = null;
	Integer pendingBrightness = null;
	Integer pendingColor = null;
	Integer pendingEnable = null;

	/**
	 * Framing rules for the base parser: frames start with the 0x55 header, and typeBefore fixes
	 * the length at 5.
	 */
	public class Pack extends DataPack {
		int[] mHeader = { 0x55 };

		@Override
		public boolean dataCount(int bite) {
			// Returns true whenever len has been set, which typeBefore does before this is asked.
			return len != null;
		}

		@Override
		public boolean checksum(int bite) {
			int val = 0;
			for (int i = 0; i < len; i++) {
				val += (data[i] & 0xFF);
			}

			val = (val & 0xFF00) >> ((val & 0x00FF) + 8);

			val = val & 0xFF;

			return val == (bite & 0xFF);

		}

		@Override
		public boolean typeBefore() {
			len = 5;
			return super.typeBefore();
		}

		@Override
		public int[] header() {
			return mHeader;
		}

	}

	public PluginWLLeds(int receicerId, int cmdid) {
		super(receicerId, cmdid);
		initHandler();
		pack = new Pack();
		(pack).ready();
		EventMain.NE_ACC_ON.addNotify(accOn, 1);
	}

	/**
	 * Sends a 0xC3 poll and reposts itself every 500 ms only while ACC stays on. The
	 * removeCallbacks call keeps at most one copy pending.
	 */
	Runnable cmdRunner = new Runnable() {
		@Override
		public void run() {
			sendCommand(0xC3, 0, 0, 0, 0);
			if (DataMain.sAccOn == 1 && H != null) {
				H.removeCallbacks(cmdRunner);
				H.postDelayed(cmdRunner, 500);
			}
		}
	};

	/**
	 * Registered on NE_ACC_ON. Every notification cancels the pending poll, and polling restarts
	 * only when ACC changes to on. Because state starts at -1, the first notification with ACC on
	 * also starts polling.
	 */
	final Runnable accOn = new Runnable() {

		@Override
		public void run() {

			H.removeCallbacks(cmdRunner);

			if (DataMain.sAccOn == 1) {
				if (state != DataMain.sAccOn && H != null) {
					pendingEnable = pendingColor = pendingBrightness = pendingMode = null;
					H.post(cmdRunner);
				}
			}

			state = DataMain.sAccOn;
		}

		int state = -1;

	};

	@Override
	public void onHandle(int[] data) {
		Log.e("Device", "==============  PluginWLLeds onHandle data: " + Print.hex(data, 0, data.length));
		if (data != null && data.length > 0) {
			for (int val : data) {
				// Each byte fills the first empty slot; a fifth byte is tested as the checksum of
				// the four collected.
				if (pendingMode == null) {
					pendingMode = val & 0xFF;
				} else if (pendingBrightness == null) {
					pendingBrightness = val & 0xFF;
				} else if (pendingColor == null) {
					pendingColor = val & 0xFF;
				} else if (pendingEnable == null) {
					pendingEnable = val & 0xFF;
				} else {

					if (checksum(val)) {
						Log.e("Device", String.format("DATA: %02X, %02X, %02X, %02X", pendingMode, pendingBrightness,
								pendingColor, pendingEnable));
						handleData();

						pendingMode = pendingBrightness = pendingColor = pendingEnable = null;
					} else {
						// On a mismatch the window slides by one byte, so the parser can realign
						// with a shifted stream. For example, slots A B C D with a bad byte E
						// become B C D E, and the next byte is tested as their checksum.
						pendingMode = pendingBrightness;
						pendingBrightness = pendingColor;
						pendingColor = pendingEnable;
						pendingEnable = val & 0xFF;
					}
				}
			}
		}
	}

	/**
	 * Adds the four status bytes and the 0xC3 command byte, feeding any carry out of the low byte
	 * back in. For example, 0xF0 + 0x20 = 0x110 wraps to 0x11.
	 */
	private boolean checksum(int checksum) {

		int[] offs = { pendingMode, pendingBrightness, pendingColor, pendingEnable, 0xC3 };

		int val = 0;

		for (int off : offs) {
			val += off;

			// carry out of the low byte wraps around
			if ((val & 0xFFF) > 0xFF) {
				val = (val + 1) & 0xFF;
			}
		}

		// Inverts the low byte, so 0x11 becomes 0xEE.
		val = (~(val & 0xFF)) & 0xFF;

		return val == (checksum & 0xFF);
	}

	/**
	 * Stores changed values and reports only those as [index, value], with index 0 mode, 1
	 * brightness, 2 color and 3 enable. Only bit 0 of the enable byte counts.
	 */
	private void handleData() {

		if (mode != pendingMode) {
			mode = pendingMode;
			HandlerTpms.updates(LED_INFO, new int[] { 0, mode });
		}

		if (brightness != pendingBrightness) {
			brightness = pendingBrightness;
			HandlerTpms.updates(LED_INFO, new int[] { 1, brightness });
		}

		if (color != pendingColor) {
			color = pendingColor;
			HandlerTpms.updates(LED_INFO, new int[] { 2, color });
		}

		if (enable != (pendingEnable & 0x01)) {
			enable = (pendingEnable & 0x01);
			HandlerTpms.updates(LED_INFO, new int[] { 3, enable });
		}
	}

	@Override
	public boolean handleCmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
		Log.e("Device", "==============  PluginWLLeds handleCmd cmdCode: " + cmdCode + "ints :  " + Arrays.toString(ints));

		boolean should = false;

		switch (cmdCode) {
		case LED_INFO: {
			// ints[0] selects the value to set, using the same 0..3 indexes as handleData, and
			// ints[1] holds the value. An unknown selector changes nothing but still returns true.
			if (Utils.checkIndex(ints, 1)) {
				switch (ints[0]) {
				case 0:
					// Accepted ranges are mode 0..3, brightness 0..5 and color 0..63; anything
					// else is stored as 0, so brightness 9 becomes 0. Enable is 1 only for exactly
					// 1.
					int mode = ints[1] >= 0 && ints[1] <= 3 ? ints[1] : 0;
					if (mode != this.mode) {
						this.mode = mode;
						should = true;

						HandlerTpms.updates(cmdCode, new int[] { 0, mode });
					}
					break;

				case 1:
					int brightness = ints[1] >= 0 && ints[1] <= 5 ? ints[1] : 0;
					if (brightness != this.brightness) {
						this.brightness = brightness;
						should = true;
						HandlerTpms.updates(cmdCode, new int[] { 1, brightness });
					}
					break;

				case 2:

					int color = ints[1] >= 0 && ints[1] <= 63 ? ints[1] : 0;
					if (color != this.color) {
						this.color = color;
						should = true;
						HandlerTpms.updates(cmdCode, new int[] { 2, color });
					}
					break;
				case 3:
					int enable = ints[1] == 1 ? 1 : 0;
					if (enable != this.enable) {
						this.enable = enable;
						should = true;
						HandlerTpms.updates(cmdCode, new int[] { 3, enable });
					}
					break;
				}

				// Only when something changed and ACC is on, writes the full state in one 0x83
				// frame and moves the next 0xC3 poll to 100 ms from now.
				if (should && DataMain.sAccOn == 1 && H != null) {
					H.removeCallbacks(cmdRunner);
					sendCommand(0x83, mode, brightness, color, enable);
					H.postDelayed(cmdRunner, 100);
				}
				break;
			}
		}
			// falls through to the default handling when the index check fails

		default:
			return super.handleCmd(cmdCode, ints, flts, strs);
		}
		return true;
	}

	/**
	 * For LED_INFO, pushes the four current values to the new callback in index order; any other
	 * code is passed to the base class.
	 */
	@Override
	public boolean register(IModuleCallback cb, int code, int req) {
		boolean ret = true;

		switch (code) {
		case LED_INFO:
			ModuleCallbackList.update(cb, code, new int[] { 0, mode });
			ModuleCallbackList.update(cb, code, new int[] { 1, brightness });
			ModuleCallbackList.update(cb, code, new int[] { 2, color });
			ModuleCallbackList.update(cb, code, new int[] { 3, enable });

			break;

		default:
			ret = false;
			break;
		}
		if (!ret) {
			ret = super.register(cb, code, req);
		}

		return ret;
	}

	/**
	 * 以 0x55 开头、校验字节结尾组帧后写入串口
	 */
	@Override
	public void sendCommand(int... values) {
		// The frame is the 0x55 header, the values, then one checksum byte, giving len + 2
		// entries.
		int len = values == null ? 0 : values.length;
		if (len == 0) {
			return;
		}

		int checksum = 0;
		int[] data = new int[len + 2];
		data[0] = 0x55;

		for (int i = 0; i < len; i++) {
			checksum += values[i];
			data[i + 1] = values[i];
		}

		// Adds the sum's second byte into its low byte. For 0x83,1,5,1,1 the sum 0x8B stays 0x8B;
		// a sum of 0x1F0 gives 0x01 + 0xF0 = 0xF1.
		checksum = ((checksum >> 8) & 0xFF) + (checksum & 0xFF);

		data[len + 1] = checksum & 0xFF;

		Log.e("Device", "==============  PluginWLLeds write serial:" + Print.hex(data, 0, data.length));
		// With no serial port attached, the frame is only logged.
		if (serial != null) {
			serial.write(data);
		}

	}

	@Override
	protected boolean isTransport() {
		return true;
	}

}
