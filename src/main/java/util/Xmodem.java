/*
 * Sends a file's bytes to a receiver using the XMODEM protocol. Frames go out through the IPipe's
 * write. Incoming bytes land in one shared blocking queue, which onReceive fills from any thread
 * and next fills from the pipe's read before each timed poll. sendFileSync runs on the calling
 * thread: it loads the file, waits for the receiver's start byte, sends each frame until it is
 * ACKed, then sends EOT until that is ACKed. It reports progress after every acknowledged block,
 * and it fails if no pipe was set.
 */
package util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * XMODEM file sender, written from its caller (plugins.devs.PluginRadarTianChang's radar upgrade):
 * 128-byte blocks, CRC-16 when the receiver starts with 'C', the 8-bit sum when it starts with
 * NAK. The receiver's bytes come in through onReceive (or the pipe's read, when it gives any).
 * sendFileSync blocks until the file is sent, refused or timed out, and reports the percent sent;
 * a failure is reported with error set.
 */
public class Xmodem {

	public interface IPipe {
		int write(byte... data);

		byte[] read();
	}

	public interface OnSendProgressListener {
		void onProgressChanged(int progress, boolean error);
	}

	static final int SOH = 0x01, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18, CRC = 'C';
	static final int BLOCK = 128, RETRIES = 10, TIMEOUT_MS = 10000;

	private IPipe mPipe;
	private OnSendProgressListener mListener;
	private final LinkedBlockingQueue<Integer> mInput = new LinkedBlockingQueue<Integer>();

	public void setPipeAdapter(IPipe pipe) {
		mPipe = pipe;
	}

	public void setOnSendProgressListener(OnSendProgressListener listener) {
		mListener = listener;
	}

	public void onReceive(byte[] data) {
		if (data != null) {
			for (byte b : data) {
				// Each byte is masked to 0..255, so ACK, NAK and CAN compare as positive ints and
				// -1 is left free to mean a timeout.
				mInput.offer(b & 0xFF);
			}
		}
	}

	/**
	 * Returns the next receiver byte, or -1 when nothing arrives within timeoutMs or the wait is
	 * interrupted; bytes from the pipe queue up behind any already waiting.
	 */
	private int next(long timeoutMs) {
		try {
			if (mPipe != null) {
				onReceive(mPipe.read());
			}
			Integer b = mInput.poll(timeoutMs, TimeUnit.MILLISECONDS);
			return b == null ? -1 : b;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	private void report(int progress, boolean error) {
		if (mListener != null) {
			mListener.onProgressChanged(progress, error);
		}
	}

	public boolean sendFileSync(String path) {
		byte[] file;
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			file = new byte[in.available()];
			int read = 0;
			while (read < file.length) {
				int n = in.read(file, read, file.length - read);
				if (n < 0) break;
				read += n;
			}
		} catch (Exception e) {
			report(0, true);
			return false;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
		if (mPipe == null) {
			report(0, true);
			return false;
		}
		// The receiver opens the transfer: 'C' asks for CRC-16, NAK for the 8-bit sum.
		int start = -1;
		// Bytes other than 'C' and NAK are skipped. There are at most ten reads of 10 s each, so a
		// silent receiver fails after about 100 s, and CAN ends the wait at once.
		for (int i = 0; i < RETRIES && start != CRC && start != NAK; i++) {
			start = next(TIMEOUT_MS);
			if (start == CAN) break;
		}
		if (start != CRC && start != NAK) {
			report(0, true);
			return false;
		}
		boolean crc = start == CRC;
		// Rounded up: a 300-byte file gives (300 + 127) / 128 = 3 blocks, the last one padded; an
		// empty file gives 0 blocks and goes straight to EOT.
		int blocks = (file.length + BLOCK - 1) / BLOCK;
		for (int n = 0; n < blocks; n++) {
			byte[] frame = frame(n + 1, file, n * BLOCK, crc);
			int tries = 0;
			while (true) {
				mPipe.write(frame);
				int reply = next(TIMEOUT_MS);
				if (reply == ACK) break;
				// NAK, a stray byte or a timeout all resend the same frame. The tenth miss, or
				// CAN, fails with the percent of blocks already acknowledged, for example 33 when
				// the second of three blocks fails.
				if (reply == CAN || ++tries >= RETRIES) {
					report(n * 100 / blocks, true);
					return false;
				}
			}
			// With three blocks the listener sees 33, 66 and then 100.
			report((n + 1) * 100 / blocks, false);
		}
		// No progress is reported on success here, since the last block already reported 100.
		for (int tries = 0; tries < RETRIES; tries++) {
			mPipe.write((byte) EOT);
			if (next(TIMEOUT_MS) == ACK) {
				return true;
			}
		}
		report(100, true);
		return false;
	}

	/**
	 * SOH, block number, its complement, 128 data bytes padded with 0x1A, then the CRC-16
	 * (polynomial 0x1021, high byte first) or the 8-bit sum of the data.
	 */
	static byte[] frame(int number, byte[] file, int offset, boolean crc) {
		// A frame is 133 bytes with CRC-16 and 132 bytes with the sum.
		byte[] frame = new byte[3 + BLOCK + (crc ? 2 : 1)];
		frame[0] = SOH;
		// The cast keeps only the low byte, so block 256 is numbered 0 again.
		frame[1] = (byte) number;
		frame[2] = (byte) ~number;
		for (int i = 0; i < BLOCK; i++) {
			frame[3 + i] = offset + i < file.length ? file[offset + i] : 0x1A;
		}
		if (crc) {
			int sum = 0;
			for (int i = 0; i < BLOCK; i++) {
				sum ^= (frame[3 + i] & 0xFF) << 8;
				for (int bit = 0; bit < 8; bit++) {
					// sum grows past 16 bits as it shifts, but the higher bits never feed back
					// into bit 15 or below, and only bits 0..15 are stored.
					sum = (sum & 0x8000) != 0 ? (sum << 1) ^ 0x1021 : sum << 1;
				}
			}
			frame[3 + BLOCK] = (byte) (sum >> 8);
			frame[4 + BLOCK] = (byte) sum;
		} else {
			int sum = 0;
			for (int i = 0; i < BLOCK; i++) {
				sum += frame[3 + i] & 0xFF;
			}
			// Only the low byte of the total is kept, which is the sum modulo 256.
			frame[3 + BLOCK] = (byte) sum;
		}
		return frame;
	}
}
