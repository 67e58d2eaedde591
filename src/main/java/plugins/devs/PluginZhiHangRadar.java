/*
 * Decodes front and rear parking radar frames and publishes each sensor's level to HandlerMain and
 * the NE_RADAR event. Frames start with 0x2E, carry their length in a byte and end with an
 * inverted-sum checksum. onHandle acts only on four-value frames and picks front or rear from the
 * first data byte. While DataMain.sHostBackcar is 0, front readings also update the shared
 * Type1Xp1Data values. sendCommand is empty, so nothing is sent to this device.
 */
package plugins.devs;

import android.util.Log;

import module.canbus.HandlerCanbus;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.Print;

public class PluginZhiHangRadar extends BaseDevice<PluginZhiHangRadar.Pack> {

	class Pack extends DataPack {
		final int[] headerData = { 0x2E };

		/**
		 * The first byte offered here is kept as the data length for the rest of the frame.
		 */
		@Override
		public boolean dataCount(int bite) {
			if (len == null) {
				len = bite & 0xFF;
			}
			return len != null;
		}

		/**
		 * Sums type, length and data bytes, then inverts the low byte. For example, type 0x01,
		 * length 4 and data summing to 0x10 give 0x15 ^ 0xFF = 0xEA.
		 */
		@Override
		public boolean checksum(int bite) {
			int val = 0;

			val += type & 0xff;
			val += len & 0xff;

			for (int i = 0; i < len; i++) {
				val += (data[i] & 0xFF);
			}

			val = (val ^ 0xFF) & 0xFF;

			return val == (bite & 0xFF);
		}

		@Override
		public int[] header() {
			return headerData;
		}

		@Override
		public boolean typeBefore() {
			return true;
		}
	}

	@Override
	protected void onRawData(byte[] arrData) {

	}

	final String TAG = "PluginZhiHangRadar";

	public PluginZhiHangRadar(int receicerId, int cmdid) {
		super(receicerId, cmdid);
		pack = new Pack();
		(pack).ready();
		initHandler();
	}

	final boolean DEBUG = true;

	@Override
	public void onHandle(int[] data) {

		Log.e("Device", "PluginZhiHangRadar onHandle DATA : " + Print.hex(data, 0, data.length));

		// data[0] selects rear (0x22) or front (0x23), and data[1..4] are the left, middle-left,
		// middle-right and right readings.
		if ((pack).len == 4) {
			int b0 = data[0] & 0xff;
			switch (b0) {
			case 0x22: {
				int _0 = data[1];
				int _1 = data[2];
				int _2 = data[3];
				int _3 = data[4];

				handleRadar(_0, _1, _2, _3, false, true);
			}
				break;

			case 0x23: {
				int _0 = data[1] & 0xff;
				int _1 = data[2] & 0xff;
				int _2 = data[3] & 0xff;
				int _3 = data[4] & 0xff;
				// A change in any front reading has one of two effects. If all four are 0 and
				// sRadar is 1, radarnum is set to 2 and CONTROL_CAR_RADAR is scheduled; otherwise
				// HandlerMain.radar(1) is called. The new values then become the baseline for the
				// next comparison.
				if (DataMain.sHostBackcar == 0) {
					if (Type1Xp1Data.RadarFl != _0 || Type1Xp1Data.RadarFml != _1 || Type1Xp1Data.RadarFmr != _2
							|| Type1Xp1Data.RadarFr != _3) {
						if (_0 == 0 && _1 == 0 && _2 == 0 && _3 == 0) {
							if (DataMain.sRadar == 1) {
								Type1Xp1Data.radarnum = 2;
								HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
							}
						} else {
							HandlerMain.radar(1);
						}
					}

					Type1Xp1Data.RadarFl = _0;
					Type1Xp1Data.RadarFml = _1;
					Type1Xp1Data.RadarFmr = _2;
					Type1Xp1Data.RadarFr = _3;
				}
				
				handleRadar(data[1], data[2], data[3], data[4], true, true);
				break;

			}
			}
		}
	}

	/**
	 * Publishes the readings under fixed indexes, left to right 14..17 for front and 18..21 for
	 * rear. When on is false each reading is sent as 0, which the overload below turns into 0xA.
	 */
	private void handleRadar(int l, int ml, int mr, int r, boolean isFornt, boolean on) {

		handleRadar(isFornt ? 16 : 20, on ? mr : 0);
		handleRadar(isFornt ? 15 : 19, on ? ml : 0);
		handleRadar(isFornt ? 17 : 21, on ? r : 0);
		handleRadar(isFornt ? 14 : 18, on ? l : 0);

	}

	/**
	 * Maps a raw reading of 1..10 to level 0..9, so 3 becomes 2; anything else, including 0,
	 * becomes 0xA. While sBackcarRadarEnable is 0 and no 360 system is present, every index, front
	 * ones included, is published as 0xA.
	 */
	private void handleRadar(int index, int val) {

		int color = val & 0xff;
		if (color > 0 && color <= 0xA) {
			color -= 1;
		} else {
			color = 0xA;
		}

		if (color >= 0) {
			// 当后雷达设置为关闭状态的时候
			if (DataMain.sBackcarRadarEnable == 0 && !HandlerCanbus.has360()) {
				HandlerMain.update(index, new int[] { 0xA });
				EventMain.NE_RADAR.onNotify(new int[] { index, 0xA });
			} else {
				HandlerMain.update(index, new int[] { color });
				EventMain.NE_RADAR.onNotify(new int[] { index, color });
			}
		}
	}

	@Override
	public void sendCommand(int... ints) {

	}

}
