/*
 * Sends screen touches to a serial device and accepts 0x2e frames whose contents it ignores. The
 * constructor subscribes the touchevet listener to EventMain.NE_VIEW_TOUCH. Each touch position is
 * scaled from an 800x480 screen to 0..255 and, for action 0, written by sendtouch as a nine-byte
 * packet carrying cmdId0 and cmdId1. sendCommand writes arbitrary bytes behind 0x2e, followed by
 * an inverted-sum trailer.
 */
package plugins.devs;

import android.util.Log;

import bsp.EventBsp;

import module.main.EventMain;

import util.INotify;
import util.Print;

public class PluginCommonZhiHangTV extends BaseDevice<PluginCommonZhiHangTV.Pack> {
	final boolean DEBUG = true;
	public static long touchSpace = 80;
	EventBsp.TouchEvent touchEvent = new EventBsp.TouchEvent(0, 0, 0);
	public int cmdId0 = 2;
	public int cmdId1 = 2;
	long flushCnt = 0;

	public PluginCommonZhiHangTV(int receicerId, int cmdid) {
		super(receicerId, cmdid);
		// Field initializers run before this body, so touchevet is already set when it is
		// subscribed.
		EventMain.NE_VIEW_TOUCH.addNotify(touchevet);
		Log.e("Device", "PluginCommonZhiHangTV");
	}

	INotify touchevet = new INotify() {
		EventBsp.TouchEvent touchEvent = new EventBsp.TouchEvent(0, 0, 0);
		@Override
		public void onNotify(Object object) {
			if (object != null) {
				touchEvent = (EventBsp.TouchEvent) object;
				Log.e("Device", "sx=" + touchEvent.x + " sy=" + touchEvent.y);
				int sx = touchEvent.x;
				int sy = touchEvent.y;
				// scale the 800x480 screen position to 0..255
				int x = sx * 255 / 800;
				// Integer division truncates: an x of 400 gives 127 and a y of 480 gives 255.
				int y = sy * 255 / 480;
				Log.e("Device", "x=" + x + " y=" + y);
				// Only action 0 sends a touch; other actions are just logged.
				if (touchEvent.action == 0) {
					sendtouch(x, y);
				}
			}
		}
	};

	@Override
	public void onHandle(int[] data) {
	}

	@Override
	public void sendCommand(int... data) {
		int len = data == null ? 0 : data.length;
		if (len == 0)
			return;
		int[] temp = new int[len + 2];
		temp[0] = 0x2e;
		temp[1] = 136;
		temp[2] = 2;
		if (temp.length > 3)
			temp[3] = 2;
		int mChecksum = 0;
		for (int i = 0; i < len; i++) {
			mChecksum += data[i];
			temp[i + 1] = data[i];
		}
		// The trailer is 255 XOR the plain sum of the data bytes; for 0x10, 0x20 it is 0xCF.
		temp[len + 1] = 255 ^ mChecksum;
		if (DEBUG)
			Log.e("Device", "write serial:" + Print.hex(data, 0, data.length));
		if (null != serial) {
			serial.write(temp);
		}

	}

	public void sendtouch(int x, int y) {
		int[] temp = new int[9];
		temp[0] =0x01;
		temp[1] =136;
		temp[2] =cmdId0;
		temp[3] =cmdId1;
		temp[4] =x;
		temp[5] =y;
		temp[6] =0x03;
		temp[7] =0x00;
		temp[8] =0x00;
		if (DEBUG)
			Log.e("Device", "serial:" + Print.hex(temp, 0, temp.length));
		if (null != serial) {
			serial.write(temp);
		}
	}

	class Pack extends DataPack {
		final int[] headerData = { 0x2e };

		@Override
		public boolean checksum(int bite) {

			int checksum = ((type & 0xFF) + (len & 0xFF));
			for (int i = 0; i < len; i++) {
				checksum += (data[i] & 0xFF);
			}

			return ((checksum ^ 0xFF) & 0xFF) == (bite & 0xFF);
		}

		@Override
		public int[] header() {
			return headerData;
		}

		@Override
		public boolean dataCount(int bite) {
			// len is taken from the first length byte only and kept for as long as it is non-null.
			if (len == null) {
				len = bite & 0xFF;
			}
			return len != null;
		}

		@Override
		public boolean typeBefore() {
			return true;
		}
	}

}
