/*
 * Drives a serially attached LED device and keeps six settings for it: power, mode, brightness,
 * color, speed enable and speed. The settings are loaded from HandlerStore keys 217 to 222 at
 * construction. handleCmd checks and applies incoming changes, writes each one to the device
 * through sendCommand, stores it back under its key and reports it with HandlerTpms.updates. When
 * ACC switches on, cmdRunner is posted after one second to resend the whole state. register pushes
 * the current values to a new callback, and Pack checks incoming frames with the same checksum
 * that sendCommand writes.
 */
package plugins.devs;

import android.graphics.Color;
import android.util.Log;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;

import module.main.DataMain;
import module.main.EventMain;
import module.tpms.HandlerTpms;

import store.HandlerStore;

import util.ModuleCallbackList;
import util.Print;
import util.Utils;

public class SnnavLed extends BaseDevice<SnnavLed.Pack> {
	
	final boolean DEBUG = true;
	
	public static final int LED_INFO = 0;
	
	/**
	 * These initial values are overwritten in the constructor by the stored ones; the default
	 * passed for each key matches the value here, except color.
	 */
	int powerOn = 1;
	int mode = 0;
	int brightness = 50;
	int color = -1;
	int speed = 50;
	int speedEnable = 0;
	
	public SnnavLed(int receicerId, int cmdid) {
		super(receicerId, cmdid);
		
		initHandler();
		pack = new Pack();
		pack.ready();
		
		EventMain.NE_ACC_ON.addNotify(accOn, 1);
		
		powerOn = HandlerStore.armLoad(217, 1);
        mode = HandlerStore.armLoad(218, 0);
        brightness = HandlerStore.armLoad(219, 50);
        // 0xFF00FF00 is opaque green in Android's ARGB layout; only its red, green and blue bytes
        // are ever sent.
        color = HandlerStore.armLoad(220, 0xFF00FF00);
        speedEnable = HandlerStore.armLoad(222, 0);
        speed = HandlerStore.armLoad(221, 50);
	}
	
	@Override
	public void onHandle(int[] data) {
		// Incoming device data is only logged; it changes none of the settings.
		Log.e("Device", "==============  SnnavLed onHandle data: " + Print.hex(data, 0, data.length));
	}
	
	/**
	 * Resends the full state in a fixed order: power, mode, brightness, color, then speed. When
	 * powered off, it sends only the 0x02 command with zeros.
	 */
	Runnable cmdRunner = new Runnable() {
        @Override
        public void run() {
        	if(powerOn == 1) {
        		sendCommand(0x02, 0x42, 0x42);
        		sendCommand(0x03, mode, mode);
        		sendCommand(0x02, brightness, brightness);
        		int R = Utils.byteIndex(color, 2);
        		int G = Utils.byteIndex(color, 1);
        		int B = Utils.byteIndex(color, 0);
        		sendCommand(0x04, R, G, B, R, G, B);
        		sendCommand(0x05, speedEnable, speed);
        	} else {
        		sendCommand(0x02, 0x00, 0x00);
        	}
        }
    };
	
    /**
     * state starts at -1 and remembers the last ACC value seen, so cmdRunner is scheduled only
     * when ACC changes to 1, including the first notification if ACC is already on. Each call
     * first cancels any pending cmdRunner, so ACC going off within the one second drops the
     * resend.
     */
    Runnable accOn = new Runnable() {
        private int state = -1;
        @Override
        public void run() {
            H.removeCallbacks(cmdRunner);
            
            if(DataMain.sAccOn == 1
            	&& state != DataMain.sAccOn
            	&& H != null) {
            	H.postDelayed(cmdRunner, 1000);
            }
            state = DataMain.sAccOn;
        }
    };
	
	@Override
	public boolean handleCmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
		if(DEBUG) Log.e("Device", "==============  SnnavLed handleCmd cmdCode: " + cmdCode + " ints :  " + Arrays.toString(ints));
		if(DEBUG) Log.e("Device", "==============  SnnavLed "+ 
				" powerOn : " + powerOn +
				" mode:" + mode +
				" color:" + String.format("%08X", color) +
				" speed :" + speed +
				" speedEnable: " + speedEnable);
		boolean result = true;
		switch(cmdCode) {
		case LED_INFO:
			// ints[0] selects the setting (0 to 4) and ints[1] carries its value; the same
			// numbering is used in updates and in register.
			if(Utils.checkIndex(ints, 1)) {
				switch(ints[0]) {
				case 0:
					// Any value other than 1 turns the LED off. Power is the only setting applied
					// while the LED is off.
					int enable = ints[1] == 1 ? ints[1] : 0;
					if(enable != powerOn) {
						powerOn = enable;
						if(powerOn == 1) {
							sendCommand(0x02, 0x42, 0x42);
						} else {
							sendCommand(0x02, 0x00, 0x00);
						}
						HandlerStore.armStore(217, powerOn);
						HandlerTpms.updates(cmdCode, new int[]{0, powerOn});
					}
					break;
				case 1:
					// While the LED is off, settings 1 to 4 are ignored entirely: nothing is sent,
					// stored or reported.
					if(powerOn == 1) {
						// A mode outside 0 to 5 becomes 0; for example, 7 is applied as mode 0.
						int value = ints[1] >= 0 && ints[1] <= 5 ? ints[1] : 0;
						if(value != mode) {
							mode = value;
							sendCommand(0x03, mode, mode);
							HandlerStore.armStore(218, mode);
							HandlerTpms.updates(cmdCode, new int[]{1, mode});
						}
					}
					break;
				case 2:
					if(powerOn == 1) {
						// Brightness outside 0 to 100 falls back to 50, not to the nearest limit;
						// for example, 150 becomes 50.
						int value = ints[1] >= 0 && ints[1] <= 100 ? ints[1] : 50;
						if(value != brightness) {
							brightness = value;
							sendCommand(0x02, brightness, brightness);
							HandlerStore.armStore(219, brightness);
							HandlerTpms.updates(cmdCode, new int[]{2, brightness});
						}
					}
					break;
				case 3:
					if(powerOn == 1) {
						int value = ints[1];
						// An unchanged value causes no serial write, store or update, which holds
						// for every setting.
						if(value != color) {
							color = value;
							// Any alpha byte in the ARGB value is dropped; the RGB triple is sent
							// twice in one frame.
							int R = Color.red(color);
							int G = Color.green(color);
							int B = Color.blue(color);
							sendCommand(0x04, R, G, B, R, G, B);
							HandlerStore.armStore(220, color);
							HandlerTpms.updates(cmdCode, new int[]{3, color});
						}
					}
					break;
				case 4:
					if(powerOn == 1) {
						if(Utils.checkIndex(ints, 2)) {
							int enable_tmp = ints[1] == 1 ? ints[1] : 0;
							// The enable flag is 1 or 0, and a speed outside 0 to 100 becomes 50.
							// A change in either one resends and stores both.
							int speed_tmp = ints[2] >= 0 && ints[2] <= 100 ? ints[2] : 50;
							if(speed_tmp != speed
								|| enable_tmp != speedEnable) {
								speed = speed_tmp;
								speedEnable = enable_tmp;
								sendCommand(0x05, speedEnable, speed);
								HandlerStore.armStore(221, speed);
								HandlerStore.armStore(222, speedEnable);
								HandlerTpms.updates(cmdCode, new int[]{4, enable_tmp});
							}
						}
					}
					break;
				}
				// This break skips the default branch once the sub-command has been handled.
				break;
			}
			// too few ints: let the base device handle it
		default:
			result = super.handleCmd(cmdCode, ints, flts, strs);
			break;
		}
		return result;
	}
	
	@Override
	public boolean register(IModuleCallback callback, int cmd, int type) {
		boolean result = false;
		// Only LED_INFO is answered here, with five updates in the same sub-index order as
		// handleCmd; any other cmd goes to the base device.
		switch (cmd) {
		case LED_INFO:
			ModuleCallbackList.update(callback, cmd, new int[]{0, powerOn});
			ModuleCallbackList.update(callback, cmd, new int[]{1, mode});
			ModuleCallbackList.update(callback, cmd, new int[]{2, brightness});
			ModuleCallbackList.update(callback, cmd, new int[]{3, color});
			ModuleCallbackList.update(callback, cmd, new int[]{4, speedEnable, speed});
			result = true;
			break;
		}
		if(!result) {
			result = super.register(callback, cmd, type);
		}
		return result;
	}
	
	@Override
	public void sendCommand(int... bytes) {
		// A null or empty payload sends nothing.
		int length = bytes == null ? 0 : bytes.length;
		if(length == 0) return;
		int[] datas = new int[length + 4];
		datas[0] = 0x55;
		datas[1] = length;
		int crc = datas[1] & 0xFF;
		for(int i = 0; i<length; i++) {
			crc = crc + (0xFF & bytes[i]);
			datas[i + 2] = bytes[i];
		}
		// The frame is 0x55, the length, the payload, the checksum, then 0xAA. The checksum is
		// 0xFF minus the low byte of length plus payload. For example, sendCommand(0x02, 0x42,
		// 0x42) gives 3+0x42+0x42 = 0x87, checksum 0x78, and the frame 55 03 02 42 42 78 AA.
		crc = 0xFF - (crc & 0xFF);
		datas[length + 2] = 0xFF & crc;
		datas[length + 3] = 0xAA;
		Log.e("Device", "==============  PluginWLLeds write serial:" + Print.hex(datas, 0, datas.length));
		// Each frame is written twice, 20 ms apart.
		if(serial != null) {
			serial.write(datas);
			Utils.sleep(20);
			serial.write(datas);
		}
	}
	
	public class Pack extends DataPack {

		/**
		 * Incoming frames are recognised by the same 0x55 start byte that sendCommand writes.
		 */
		int[] mHeader = new int[] {
				0x55
		};

		@Override
		public boolean checksum(int bite) {
			// Recomputes the sendCommand checksum over the length byte and the len data bytes.
			// Masking after the subtraction gives the same low byte as masking before it.
			int crc = (0xFF & len);
			for (int i = 0; i < len; i++) {
				crc = crc + (0xFF & data[i]);
			}
			crc = 0xFF - crc;
			crc = 0xFF & crc;
			return (bite & 0xFF) == crc;
		}

		@Override
		public int[] header() {
			return mHeader;
		}

		@Override
		public boolean dataCount(int bite) {
			// The count byte becomes len, which sets how many data bytes checksum sums.
			len = bite;
			return len != null;
		}
	}

}
