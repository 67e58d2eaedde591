/*
 * Decodes status frames from a four-sensor parking radar and forwards each sensor reading to
 * HandlerMain. Pack reads frames that start with 0xAA and carry nine data bytes, checked by a
 * 16-bit sum. onHandle unpacks four 4-bit distances from two bytes, using validity flags in a
 * third. sendCommand is empty, so no commands are sent.
 */
package plugins.devs;

import android.util.Log;

import module.main.HandlerMain;

import util.Print;
import util.Utils;

public class PluginXZhanRadar extends BaseDevice<PluginXZhanRadar.Pack> {

	class Pack extends DataPack {
		final int[] headerData = { 0xAA };

		@Override
		public boolean dataCount(int bite) {
			return len != null;

		}

		/**
		 * Adds the 0xAA header and the first eight data bytes. The total is compared with the
		 * 16-bit value built from the ninth data byte and the incoming byte.
		 */
		@Override
		public boolean checksum(int bite) {
			int val = 0;

			val += header[0] & 0xFF;

			for (int i = 0; i < len - 1; i++) {
				val += (data[i] & 0xFF);
			}

			// 16 位校验和: 最后一个数据字节为高字节
			int check = Utils.make16Int(data[len - 1], bite);
			return val == check;
		}

		@Override
		public int[] header() {
			return headerData;
		}

		@Override
		public boolean typeBefore() {
			len = 9;

			return super.typeBefore();
		}
	}

	public PluginXZhanRadar(int receicerId, int cmdid) {
		super(receicerId, cmdid);
		pack = new Pack();
		(pack).ready();

	}

	@Override
	public void onHandle(int[] data) {
		Log.e("Device", "onHandle ===== " + Print.hex(data, 0, data.length));

		int r1 = data[1];
		int r2 = data[2];
		int avl = data[5];

		int r1_h = 0xF;
		int r1_l = 0xF;
		int r2_h = 0xF;
		int r2_l = 0xF;

		// Bits 0..3 of data[5] flag which nibble is valid, and an unflagged sensor stays 0xF. For
		// example, data[1] = 0x35 with flags 0x03 gives 3 and 5 for the first two sensors and 0xF
		// for the other two.
		if ((avl & 0x01) == 0x01) {
			r1_h = (r1 >> 4) & 0xF;
		}

		if ((avl & 0x02) != 0) {
			r1_l = r1 & 0xF;
		}

		if ((avl & 0x04) != 0) {
			r2_h = (r2 >> 4) & 0xF;
		}

		if ((avl & 0x08) != 0) {
			r2_l = r2 & 0xF;
		}

		Log.e("Device", String.format("r1 : %d, r2 : %d, r3 : %d, r4 : %d", r1_h, r1_l, r2_h, r2_l));

		// Readings above 9 are also replaced by 0xF before reaching HandlerMain.
		if (r1_h < 0 || r1_h > 9) {
			r1_h = 0xF;
		}
		HandlerMain.radarRl(r1_h);

		if (r1_l < 0 || r1_l > 9) {
			r1_l = 0xF;
		}
		HandlerMain.radarRml(r1_l);

		if (r2_h < 0 || r2_h > 9) {
			r2_h = 0xF;
		}
		HandlerMain.radarRmr(r2_h);

		if (r2_l < 0 || r2_l > 9) {
			r2_l = 0xF;
		}
		HandlerMain.radarRr(r2_l);
	}

	@Override
	public void sendCommand(int... ints) {

	}

}
