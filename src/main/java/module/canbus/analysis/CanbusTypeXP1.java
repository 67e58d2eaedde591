/*
 * Parses frames that start with a single 0x2e byte from a byte stream that may split them, and
 * sends commands in that format. onReceive keeps bytes in a 1024-byte buffer and checks each
 * frame's inverted-sum checksum. It answers each valid frame with ack() before forwarding the
 * frame body to DataCanbus.sCanbus.onHandle, then compacts the buffer. A frame cut short is
 * finished on the next call through mChecksumIndex, and write adds the 0x2e header and checksum.
 */
package module.canbus.analysis;

import app.ObjApp;

import chip.HandlerChip;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

/**
 * canbusTypeXP1
 *
 */
public class CanbusTypeXP1 extends AnalysisBase {

	private final byte[] DATA_MISC = new byte[1024];
	private int mSize = 0;
	private int mFrameStartIndex = 0;
	/**
	 * Non-zero while a frame's header is at index 0 and its checksum byte is still missing.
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
				if (mChecksumIndex >= mSize) {
					return;
				}
				// For a pending frame the header is at 0, so summing starts at index 1.
				byte checkSum = DATA_MISC[1];
				for (int i = 2; i < mChecksumIndex; i++) {
					checkSum += DATA_MISC[i];
				}
				// The checksum is the bitwise NOT of the byte-wrapped sum from the byte after 0x2e
				// to the byte before the checksum. For 2E 01 02 AA BB ?, the sum wraps to 0x68, so
				// the checksum is 0x97.
				checkSum = (byte) ~checkSum;
				if (checkSum == DATA_MISC[mChecksumIndex]) {
					ack();
					if (HandlerChip.fromChip(12)) {
						ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, 0, mChecksumIndex + 1));
					}
					// The handler gets every byte between the header and the checksum, which is 01
					// 02 AA BB above.
					DataCanbus.sCanbus.onHandle(DATA_MISC, 1, mChecksumIndex - 1);
					mFrameStartIndex = mChecksumIndex + 1;
				} else {
					// Mismatch: rescan from just after the header.
					mFrameStartIndex = 1;
				}
				mChecksumIndex = 0;
			}
			// Stopping two short of mSize keeps the length byte at header + 2 in range.
			final int end = mSize - 2;
			while (mFrameStartIndex < end) {
				if (DATA_MISC[mFrameStartIndex] == 0x2e) {
					// The third byte is the length L, and the checksum lies at header + 3 + L.
					mChecksumIndex = DATA_MISC[mFrameStartIndex + 2] & 0xff;
					if (mChecksumIndex <= 512) {
						mChecksumIndex += mFrameStartIndex + 3;
						if (mChecksumIndex >= mSize) {
							mChecksumIndex -= mFrameStartIndex;
							break;
						}
						byte checkSum = DATA_MISC[mFrameStartIndex + 1];
						for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
							checkSum += DATA_MISC[i];
						}
						checkSum = (byte) ~checkSum;
						if (checkSum == DATA_MISC[mChecksumIndex]) {
							ack();
							if (HandlerChip.fromChip(12)) {
								ObjApp.getMsgView().msg(LogType.CANBUS,
										Print.hex(DATA_MISC, mFrameStartIndex, mChecksumIndex - mFrameStartIndex + 1));
							}
							DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
							// The loop increment then resumes scanning after the checksum; on a
							// mismatch only that increment runs, which moves one byte past the
							// 0x2e.
							mFrameStartIndex = mChecksumIndex;
						}
						mChecksumIndex = 0;
					} else {
						mChecksumIndex = 0;
					}
				}
				mFrameStartIndex++;
			}
			if (mFrameStartIndex != 0) {
				mSize -= mFrameStartIndex;
				if (mSize > 0) {
					System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
				}
				mFrameStartIndex = 0;
			}
		}
	}

	/**
	 * Sends 0xe9, 0x2e, bytes[1..n-1], then their sum XORed with 0xff, which matches the NOT check
	 * on receive; bytes[0] is not sent.
	 */
	@Override
	public void write(int... bytes) {
		final int len = bytes.length + 2;
		final int[] buffer = new int[len];
		buffer[0] = 0xe9;
		buffer[1] = 0x2e;
		for (int i = 2; i < len - 1; i++) {
			buffer[i] = bytes[i - 1];
		}
		buffer[len - 1] = 0;
		for (int i = 1; i < bytes.length; i++) {
			buffer[len - 1] += bytes[i];
		}
		buffer[len - 1] = buffer[len - 1] ^ 0xff;
		realWrite(buffer);
		ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(buffer, 1, len - 1));
	}

	/**
	 * Two-byte reply 0xe9 0xff, sent for each received frame whose checksum matches.
	 */
	public void ack() {
		final int len = 2;
		final int[] buffer = new int[len];
		buffer[0] = 0xe9;
		buffer[1] = 0xff;
		realWrite(buffer);
	}
}
