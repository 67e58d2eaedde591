/*
 * Parses frames of 88 55, a length high byte, a length low byte, the payload and an XOR checksum
 * byte through DataPack.loading.
 */
package plugins.devs;

public class McuPackTest extends DataPack {

	/**
	 * HEX: <br>
	 * 88 55 [LenH] [LenL] [Data...] [Checksum] <br>
	 */
	final int[] headerData = { 0x88, 0x55 };
	Integer lenH = null;
	Integer lenL = null;

	@Override
	public boolean dataCount(int ch) {
		if (len == null) {
			if (lenH == null) {
				lenH = ch;
			} else if (lenL == null) {
				lenL = ch;
			}
			if (lenH != null && lenL != null) {
				// Combines high then low byte. Example: 0x01 then 0x02 gives 258.
				len = (lenH << 8) & 0xFF00 | (lenL) & 0xFF;
			}
		}
		return len != null;
	}
	
	@Override
	public void clear() {
		// Without this, stale lenH and lenL would stay set, no new length byte would be taken, and
		// the next frame's length would be rebuilt from the old one.
		lenH = null;
		lenL = null;
		super.clear();
	}

	@Override
	public int[] header() {
		return headerData;
	}

	@Override
	public boolean checksum(int ch) {
		// XOR of both length bytes and every payload byte, compared on the low 8 bits. Example:
		// length 00 01 with payload 0x10 needs checksum 0x11.
		int ck = lenH ^ lenL;
		for (int i = 0; i < len; i++) {
			ck ^= data[i];
		}
		if ((ch & 0xFF) == (ck & 0xFF)) {
			return true;
		}
		return false;
	}
}
