/*
 * Parses frames that start with 0xfd and end in a two-byte big-endian sum, from a byte stream that
 * may split a frame across calls, and builds outgoing frames with the same layout. onReceive
 * buffers up to 1024 bytes, validates each frame, forwards its body to
 * DataCanbus.sCanbus.onHandle, and compacts the buffer. A frame whose checksum has not fully
 * arrived is resumed on the next call through mChecksumIndex.
 */
package module.canbus.analysis;

import app.ObjApp;

import chip.HandlerChip;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

/**
 * canbusTypeXP2
 *
 */
public class CanbusTypeXP2 extends AnalysisBase {

	private final byte[] DATA_MISC = new byte[1024];
	private int mSize = 0;
	private int mFrameStartIndex = 0;
	/**
	 * Offset of a pending frame's high checksum byte, with its header at index 0, or 0 when no
	 * frame is pending.
	 */
	private int mChecksumIndex = 0;

	@Override
	public void onReceive(byte[] data) {
		super.onReceive(data);
		if (data != null && data.length > 0) {
			if (mSize + data.length > DATA_MISC.length) {
				mSize = 0;
				mFrameStartIndex = 0;
				mChecksumIndex = 0;
			}
			System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
			mSize += data.length;
			if (mChecksumIndex != 0) {
				// Both checksum bytes, at mChecksumIndex and the index after it, must be present.
				if (mChecksumIndex + 1 >= mSize) {
					return;
				}
				// Summing unsigned values in an int keeps the carries that form the high checksum
				// byte.
				int checkSum = DATA_MISC[1] & 0xff;
				for (int i = 2; i < mChecksumIndex; i++) {
					checkSum += DATA_MISC[i] & 0xff;
				}
				if (((checkSum >> 8) & 0xff) == (DATA_MISC[mChecksumIndex] & 0xff)
						&& (checkSum & 0xff) == (DATA_MISC[mChecksumIndex + 1] & 0xff)) {
					if (HandlerChip.fromChip(12)) {
						ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, 0, mChecksumIndex + 1));
					}
					DataCanbus.sCanbus.onHandle(DATA_MISC, 1, mChecksumIndex - 1);
					// Resume after both checksum bytes.
					mFrameStartIndex = mChecksumIndex + 2;
				} else {
					mFrameStartIndex = 1;
				}
				mChecksumIndex = 0;
			}
			final int end = mSize - 3;
			while (mFrameStartIndex < end) {
				if (DATA_MISC[mFrameStartIndex] == (byte) 0xfd) {
					// L counts the bytes after 0xfd through the low checksum byte, so the high
					// checksum byte is at header + L - 1. For FD 04 10 00 14, L is 4 and 04+10 =
					// 0x0014, which matches 00 14.
					mChecksumIndex = DATA_MISC[mFrameStartIndex + 1] & 0xff;
					// Length values below 2 are treated as no frame.
					if (mChecksumIndex >= 2 && mChecksumIndex <= 512) {
						mChecksumIndex += mFrameStartIndex - 1;
						// Wait until the low checksum byte at mChecksumIndex + 1 has arrived.
						if (mChecksumIndex >= mSize - 1) {
							mChecksumIndex -= mFrameStartIndex;
							break;
						}
						int checkSum = DATA_MISC[mFrameStartIndex + 1] & 0xff;
						for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
							checkSum += DATA_MISC[i] & 0xff;
						}
						if (((checkSum >> 8) & 0xff) == (DATA_MISC[mChecksumIndex] & 0xff)
								&& (checkSum & 0xff) == (DATA_MISC[mChecksumIndex + 1] & 0xff)) {
							if (HandlerChip.fromChip(12)) {
								ObjApp.getMsgView().msg(LogType.CANBUS,
										Print.hex(DATA_MISC, mFrameStartIndex, mChecksumIndex - mFrameStartIndex + 1));
							}
							// The handler gets L-2 bytes from the length byte, which is 04 10 in
							// the example above.
							DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
							// With the loop increment, scanning resumes after the low checksum
							// byte; on a mismatch only the 0xfd is skipped.
							mFrameStartIndex = mChecksumIndex + 1;
						}
						mChecksumIndex = 0;
					} else {
						mChecksumIndex = 0;
					}
				}
				mFrameStartIndex++;
			}
			// Compaction runs only when the scan position lies within both the buffer and the
			// filled length; a position at or past capacity clears all state.
			if (mFrameStartIndex != 0 && mFrameStartIndex < DATA_MISC.length && mSize >= mFrameStartIndex) {
				mSize -= mFrameStartIndex;
				if (mSize > 0) {
					System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
				}
				mFrameStartIndex = 0;
			} else if (mFrameStartIndex != 0 && mFrameStartIndex >= DATA_MISC.length) {
				mSize = 0;
				mFrameStartIndex = 0;
				mChecksumIndex = 0;
			}
		}
	}

	/**
	 * Sends 0xe9, 0xfd, bytes[1..n-1], then the high and low bytes of their sum. write(0, 0x04,
	 * 0x10) gives E9 FD 04 10 00 14, the frame parsed above.
	 */
	@Override
	public void write(int... bytes) {
		final int len = bytes.length + 3;
		final int[] buffer = new int[len];
		buffer[0] = 0xe9;
		buffer[1] = 0xfd;
		int k = 1;
		for (int i = 2; i < len - 2 && k < bytes.length; i++, k++) {
			buffer[i] = bytes[k];
		}
		int checkSum = 0;
		for (int i = 1; i < bytes.length; i++) {
			checkSum += bytes[i];
		}
		buffer[len - 2] = (checkSum >> 8) & 0xff;
		buffer[len - 1] = checkSum & 0xff;
		realWrite(buffer);
		ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(buffer, 1, len - 1));
	}
}
