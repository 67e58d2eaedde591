/*
 * Uploads a firmware image to the CAN box using checksummed frames in both directions. cmd(0)
 * loads a file made of N 128-byte blocks plus a 4-byte trailer, resets the MCU and posts
 * timeoutTask, which repeats the e1 request header while state is READY. onReceive collects bytes,
 * finds 0x2E frames whose checksum matches and hands them to parseFrame. parseFrame acknowledges
 * each frame with 0xFF, reports progress through HandlerCanUp.update and answers every e4 block
 * request with sendFirmwareBlock. state serves both as a phase marker and as the last requested
 * block index, and out() clears it together with the loaded file.
 */
package module.canbus.up;

import android.util.Log;

import app.ObjApp;
import util.IReceiver;
import util.Print;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads firmware in 128-byte blocks, each requested by index in an 0xe4 frame. Frames are 0x2E,
 * command, length, that many data bytes, and a one's-complement checksum over command, length and
 * data.
 */
public class UP_XFY extends CanUpBase implements IReceiver {	
	/**
	 * state stays READY from cmd(0) until an e2 status 1 or an e4 request overwrites it; -1 means
	 * idle.
	 */
	private static final int READY = 0;
    public final boolean enabled = true;
	public final byte[] rxBuffer = new byte[1024];
	public int rxCount = 0;
	/**
	 * Scan position within one onReceive call; compaction sets it back to 0 before the call
	 * returns.
	 */
	public int parseStart = 0;
	/**
	 * Between calls this is non-zero only for an incomplete frame, and then it is that frame's
	 * checksum index counted from its 0x2E.
	 */
	public int frameEnd = 0;
	public byte[] firmware;
	/**
	 * Full file length, including the 4-byte trailer.
	 */
	public int firmwareSize;
	public int state = -1;
	public int step = 0;
	/**
	 * Block count, size / 128; the 4-byte trailer falls away in the division.
	 */
	public int totalSteps = 0;
	/**
	 * Holds one block payload: e3, length, two index bytes and 128 data bytes. sendFrame adds the
	 * 0x2E and the checksum.
	 */
	public byte[] frameBuffer = new byte[132];

	@Override
	public void out() {
		// In any other state the task removes itself on its next run.
		if (this.state == READY) {
			HandlerCanUp.remove1STick(this.timeoutTask);
		}
		this.state = -1;
		this.firmware = null;
		DataCanUp.sOccupiedMcu = 0;
	}

	@Override
	public void cmd(int commandId, int[] args, float[] floatArgs, String[] filenames) {
		switch (commandId) {
		case 0: {
			if (filenames != null && filenames.length > 0) {
				InputStream fileStream = null;
				try {
					int size;
					fileStream = new FileInputStream(filenames[0]);
					// available() on the newly opened stream is taken as the file size.
					size = fileStream.available();
					// A valid file is N 128-byte blocks plus a 4-byte trailer, e.g. 1028 = 8 * 128
					// + 4 gives totalSteps 8. The trailer goes out in the 0xe1 request header.
					if (size == 0 || size % 128 != 4) {
						Log.d("CAN", "size == 0 or not N*128+4");
						ObjApp.getMsgView().log("size == 0 or not N*128+4");
						HandlerCanUp.update(2, 5);
						return;
					}
					Log.d("CAN", "size = " + size);
					ObjApp.getMsgView().log("size = " + size);
					this.firmwareSize = size;
					this.firmware = new byte[size];
					// The array holds exactly size bytes with no padding, because every block is
					// already whole.
					fileStream.read(this.firmware);
					this.totalSteps = size / 128;
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("CAN", e.getMessage());
					ObjApp.getMsgView().log("读取文件失败");
					// A read failure reports (2, 4) before the MCU is marked busy.
					HandlerCanUp.update(2, 4);
					return;
				} finally {
					if (fileStream != null) {
						try {
							fileStream.close();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
				Log.d("CAN", "requestUpdate");
				ObjApp.getMsgView().log("requestUpdate");
				DataCanUp.sOccupiedMcu = 1;
				// state becomes READY and the task is posted only after firmware is loaded,
				// because every run of the task reads the trailer.
				this.resetMcu();
				this.step = 0;
				this.state = READY;
				HandlerCanUp.add1STick(this.timeoutTask);
			}
			break;
		}
		}
	}

	public final void sendAck() {
		// A single raw 0xFF byte, sent without the 0x2E marker or a checksum.
		byte[] ack = { (byte) 0xff };
		HandlerCanUp.writeCmd(ack);
	}

	public final void resetMcu() {
		HandlerCanUp.mcu2CanUpCmd();
	}

	public void parseFrame(byte[] buffer, int start, int len) {
		Log.d("CAN", Print.hex(buffer, start, len));
		// buffer[start] is the command and buffer[start + 1] the length, so status or data begins
		// at start + 2.
		switch (buffer[start]) {
		case (byte) 0xe2:
			// Status 0 reports (2, 8), 1 starts the transfer, 2 reports (2, 1) and 3 reports
			// completion (2, 3); any other value is ignored and gets no ack.
			switch (buffer[start + 2]) {
			case 0:
				sendAck();
				HandlerCanUp.update(2, 8);
				break;
			case 1:
				sendAck();
				// Leaving READY makes the tick task unschedule itself on its next run.
				this.state = 1;
				HandlerCanUp.update(2, 1);
				if (this.totalSteps != 0) {
					// The e5 02 frame tells the MCU the block count, high byte first.
					this.sendFrame(new byte[] {
                            (byte) 0xe5,
                            2,
                            (byte) ((this.totalSteps >> 8) & 0xFF),
                            (byte) (this.totalSteps & 0xFF) });
				}
				break;
			case 2:
				sendAck();
				HandlerCanUp.update(2, 1);
				break;
			case 3:
				sendAck();
				HandlerCanUp.update(2, 3);
				break;
			}
			break;
		case (byte) 0xe4:
			this.sendAck();
			// Masking after the shift drops the byte's sign extension, e.g. 0x85 becomes 0x8500.
			int offset = ((buffer[start + 2] << 8) & 0xFF00);
			int index = offset | (buffer[start + 3] & 0xFF);
			// state now holds the requested block index, not a phase.
			this.state = index;
			this.sendFirmwareBlock(index);
			break;
		}
	}

	public final void sendFrame(byte[] payload) {
		int payloadLength = payload.length;
		// An empty payload is dropped without writing anything.
		if (payloadLength <= 0) {
			return;
		}

		// Example: payload e5 02 00 08 sums to 0xEF, so the checksum byte is 0x10 and the frame is
		// 2E E5 02 00 08 10.
		byte checksum = 0;
		byte[] frame = new byte[payload.length + 2];
		frame[0] = (byte) 0x2E;
		System.arraycopy(payload, 0, frame, 1, payloadLength);

		// The byte-sized sum wraps modulo 256.
		for (int idx = 0; idx < payloadLength; ++idx) {
			checksum += payload[idx];
		}
		// XOR with 0xFF matches the ~sum check in onBytes, so both directions use one rule.
		frame[payload.length + 1] = (byte) (checksum ^ 0xFF);

		HandlerCanUp.writeCmd(frame);
		Log.d("SEND", Print.hex(frame, 0, frame.length));
	}

	public final void sendFirmwareBlock(int blockIndex) {
		// Out-of-range indexes, or a request before any file is loaded (totalSteps still 0),
		// report (2, 4) and send nothing.
		if (this.totalSteps <= 0 || blockIndex < 0
				|| blockIndex >= this.totalSteps) {
			HandlerCanUp.update(2, 4);
			return;
		}
		Log.d("CAN", "index = " + blockIndex + " ;" + "mUpgradeTotalStep = "
				+ this.totalSteps);
		// With firmwareSize = totalSteps * 128 + 4 this holds for every index that passed the
		// check above, and the trailer is never sent as a block.
		if ((blockIndex + 1) * 128 <= this.firmwareSize) {
			this.frameBuffer[0] = (byte) 0xe3;
			// This is the length byte: 2 index bytes plus 128 data bytes make 130.
			this.frameBuffer[1] = (byte) 0x82;
			// The last block carries 31, 31 where the others carry their index.
			if (blockIndex == this.totalSteps - 1) {
				this.frameBuffer[2] = 31;
				this.frameBuffer[3] = 31;
			} else {
				this.frameBuffer[2] = (byte) ((blockIndex >> 8) & 0xFF);
				this.frameBuffer[3] = (byte) (blockIndex & 0xFF);
			}
			System.arraycopy(this.firmware, blockIndex * 128,
					this.frameBuffer, 4, 128);
			// With the marker and checksum added, each block frame is 134 bytes.
			this.sendFrame(this.frameBuffer);
			Log.d("CAN",
					"升级中  " + (blockIndex + 1) + "/" + this.firmwareSize / 128);
			ObjApp.getMsgView().log("升级中  " + (blockIndex + 1) + "/" + this.firmwareSize / 128);
			// Reports the busy event, a progress scale of 100, and then the percentage.
			HandlerCanUp.update(2, 2);
			HandlerCanUp.update(1, 100);
			// firmwareSize / 128 equals totalSteps because the trailer is shorter than 128 bytes.
			HandlerCanUp.update(
					0,
					((blockIndex + 1) * 100) / (this.firmwareSize / 128));
		}
	}

	@Override
	public void onReceive(byte[] raw) {
		// Null or empty chunks are ignored.
		if (raw == null || raw.length <= 0) {
			return;
		}

		// The reset drops any partial frame along with the buffered bytes.
		if (this.rxCount + raw.length > 1024) {
			this.rxCount = 0;
			this.parseStart = 0;
			this.frameEnd = 0;
		}
		Log.d("ABC", Print.hex(raw, 0, raw.length));
		System.arraycopy(raw, 0, this.rxBuffer, this.rxCount, raw.length);

		this.rxCount += raw.length;
		int count = this.rxCount;
		// Finish a frame left incomplete by the previous chunk
		if (this.frameEnd != 0) {
			// frameEnd < count means the pending frame's checksum byte has now arrived.
			if (this.frameEnd < count) {
				// The compaction below moved the pending frame to index 0, so its command byte is
				// at 1 and frameEnd counts from 0.
				int checksum = this.rxBuffer[1];
				for (int j = 2; j < this.frameEnd; ++j) {
					checksum += this.rxBuffer[j];
				}
				if ((byte) (~checksum) == this.rxBuffer[this.frameEnd]) {
					// Only the command, length and data are passed on; the marker and checksum are
					// left out.
					this.parseFrame(this.rxBuffer, 1, this.frameEnd - 1);
					this.parseStart = this.frameEnd + 1;
				} else {
					// On a bad checksum only the leading 0x2E is skipped, and the scan resumes at
					// 1.
					this.parseStart = 1;
				}
				this.frameEnd = 0;
			} else {
				// Still incomplete: keep the bytes and wait for more.
				return;
			}
		}
		// Requires parseStart + 2 < count so the length byte can be read.
		int limit = count - 2;
		while (this.parseStart < limit) {
			if (this.rxBuffer[this.parseStart] == 46) {
				// frameEnd becomes the checksum position, e.g. length 2 at parseStart 0 gives 2E,
				// command, length, two data bytes, and the checksum at 5.
				this.frameEnd = this.rxBuffer[this.parseStart + 2] & 0xFF;
				this.frameEnd += 3;
				this.frameEnd += this.parseStart;
				if (this.frameEnd < count) {
					int sum = this.rxBuffer[this.parseStart + 1];
					for (int j = this.parseStart + 2; j < this.frameEnd; ++j) {
						sum += this.rxBuffer[j];
					}
					if ((byte) (~sum) == this.rxBuffer[this.frameEnd]) {
						this.parseFrame(this.rxBuffer, this.parseStart + 1,
								this.frameEnd - this.parseStart - 1);
						// parseStart lands on the checksum byte, and the ++ below steps past it.
						this.parseStart = this.frameEnd;
					} else {
						// Together with the ++ below, a mismatch skips both the 0x2E and the byte
						// after it.
						++this.parseStart;
					}
					this.frameEnd = 0;
				} else {
					// Stored relative to the frame start, which the compaction below moves to
					// index 0.
					this.frameEnd -= this.parseStart;
					break;
				}
			}
			++this.parseStart;
		}
		if (this.parseStart != 0) {
			// Drops the consumed bytes, e.g. count 10 and parseStart 7 move the last 3 bytes to
			// the front.
			count -= this.parseStart;
			// rxCount now counts only the unread bytes.
			this.rxCount = count;
			if (count != 0) {
				System.arraycopy(this.rxBuffer, this.parseStart, this.rxBuffer, 0, count);
			}
			this.parseStart = 0;
		}
	}

	/**
	 * Every run copies the file's last 4 bytes into the e1 04 header, so firmware must be loaded.
	 * While READY, runs 1 to 3 send the header, and the fourth resets the MCU and restarts the
	 * count.
	 */
	public Runnable timeoutTask = new Runnable() {
		public byte[] header = new byte[] { (byte) 0xe1, 0x04, 0x00, 0x00,
				0x00, 0x00 };

		@Override
		public void run() {
			// firmware is read on every run, including the final run after state has left READY.
			System.arraycopy(UP_XFY.this.firmware,
					UP_XFY.this.firmwareSize - 4, this.header, 2, 4);
			if (state == READY) {
				UP_XFY.this.step += 1;
				// The header therefore goes out on three runs out of four.
				if (UP_XFY.this.step == 4) {
					UP_XFY.this.step = 0;
					UP_XFY.this.resetMcu();
				} else {
					UP_XFY.this.sendFrame(this.header);
					ObjApp.getMsgView().log("请求进入CAN盒自身的升级模式");
				}
			} else {
				HandlerCanUp.remove1STick(this);
			}
		}
	};

	@Override
	public void in() {
	}

}
