/*
 * Reassembles frames with an 0xaa 0x55 header whose length is the low five bits of the third byte,
 * and builds outgoing frames with a 0x55 0xaa header. onReceive buffers incoming bytes in a
 * 1024-byte array, checks each frame's minus-one sum, forwards good frames to
 * DataCanbus.sCanbus.onHandle, and shifts consumed bytes out. A frame cut off mid-stream is
 * finished on the next call through mChecksumIndex.
 */
package module.canbus.analysis;

import app.ObjApp;

import chip.HandlerChip;

import module.canbus.DataCanbus;

import util.Print;
import util.log.LogType;

public class CanbusTypeXP3 extends AnalysisBase {

	private final byte[] DATA_MISC = new byte[1024];
	private int mSize = 0;
	private int mFrameStartIndex = 0;
	/**
	 * Checksum offset of a pending frame whose header was moved to index 0, or 0 when no frame is
	 * pending.
	 */
	private int mChecksumIndex = 0;

	@Override
	public void onReceive(byte[] data) {
		super.onReceive(data);
		if (data == null || data.length <= 0) {
			return;
		}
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
			// A pending header is at index 0, so its length byte is at 2.
			byte checkSum = DATA_MISC[2];
			for (int i = 3; i < mChecksumIndex; i++) {
				checkSum += DATA_MISC[i];
			}
			// For AA 55 42 10 20 ?, L = 0x42 & 0x1F = 2 and the checksum is at header + 5;
			// 42+10+20 = 0x72, minus 1 gives 0x71.
			checkSum = (byte) ((checkSum - 1) & 0xff);
			if (checkSum == DATA_MISC[mChecksumIndex]) {
				if (HandlerChip.fromChip(12)) {
					ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(DATA_MISC, 0, (DATA_MISC[2] & 0x1F) + 4));
				}
				// The handler gets L+2 bytes from the length byte, here 42 10 20 71, which
				// includes the checksum.
				DataCanbus.sCanbus.onHandle(DATA_MISC, 2, (DATA_MISC[2] & 0x1F) + 2);
				mFrameStartIndex = mChecksumIndex + 1;
			} else {
				// Mismatch: rescan after the two header bytes.
				mFrameStartIndex = 2;
			}
			mChecksumIndex = 0;
		}
		final int end = mSize - 3;
		while (mFrameStartIndex < end) {
			if (DATA_MISC[mFrameStartIndex] == (byte) 0xaa && DATA_MISC[mFrameStartIndex + 1] == 0x55) {
				if (mChecksumIndex <= 512) {
					// Only the low five bits set the checksum position; the upper three bits of
					// that byte are still included in the sum.
					mChecksumIndex = mFrameStartIndex + 3 + (DATA_MISC[mFrameStartIndex + 2] & 0x1F);
					if (mChecksumIndex >= mSize) {
						// Store the offset relative to the header, which compaction moves to index
						// 0.
						mChecksumIndex = mChecksumIndex - mFrameStartIndex;
						break;
					}
					byte checkSum = DATA_MISC[mFrameStartIndex + 2];
					for (int i = mFrameStartIndex + 3; i < mChecksumIndex; i++) {
						checkSum += DATA_MISC[i];
					}
					checkSum = (byte) ((checkSum - 1) & 0xff);
					if (checkSum == DATA_MISC[mChecksumIndex]) {
						if (HandlerChip.fromChip(12)) {
							ObjApp.getMsgView().msg(LogType.CANBUS,
									Print.hex(DATA_MISC, mFrameStartIndex, (DATA_MISC[mFrameStartIndex + 2] & 0x1F) + 4));
						}
						DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 2, (DATA_MISC[mFrameStartIndex + 2] & 0x1F) + 2);
						mFrameStartIndex = mChecksumIndex;
					} else {
						mFrameStartIndex++;
					}
					mChecksumIndex = 0;
				} else {
					mChecksumIndex = 0;
				}
			}
			mFrameStartIndex++;
		}
		// Shift the unconsumed bytes to the front for the next call.
		if (mFrameStartIndex != 0) {
			mSize -= mFrameStartIndex;
			if (mSize > 0) {
				System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
			}
			mFrameStartIndex = 0;
		}
	}

	/**
	 * Sends 0xe9, 0x55, 0xaa, bytes[1..n-1], then their sum minus 1 masked to a byte; bytes[0] is
	 * not sent.
	 */
	@Override
	public void write(int... bytes) {
		final int len = bytes.length + 3;
		final int[] buffer = new int[len];
		buffer[0] = 0xe9;
		buffer[1] = 0x55;
		buffer[2] = 0xaa;
		for (int i = 3; i < len - 1; i++) {
			buffer[i] = bytes[i - 2];
		}
		buffer[len - 1] = 0;
		for (int i = 1; i < bytes.length; i++) {
			buffer[len - 1] += bytes[i];
		}
		buffer[len - 1] = ((buffer[len - 1] - 1) & 0xff);
		realWrite(buffer);
		ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(buffer, 1, len - 1));
	}
}
