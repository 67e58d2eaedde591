/*
 * Uploads a firmware file to the CAN box through AnalysisBase.realWrite frames that begin with
 * 233. cmd reads the whole file, sends the 127 upgrade request and posts upgradeTask, which sends
 * 127 again while upgradeStep is 1. Every received byte goes to onAck. A 121 sets upgradeStep to 2
 * and calls sendCheck, which cycles write, block request and block data for each 64-byte block,
 * then sends an ok frame and a final block request. onReceive also scans for frames headed by 46,
 * but a valid one only moves the parse position. sendCheckState is static, so all instances share
 * one cycle.
 */
package module.canbus.up;

import app.ObjApp;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;

import module.canbus.analysis.AnalysisBase;
import util.IReceiver;
import util.Print;
import util.Utils;

/**
 * Uploads a file to the CAN box in 64-byte blocks. onAck drives it with single-byte replies: 121
 * advances one step and 31 repeats the current step.
 */
public class UP_BNR extends CanUpBase implements IReceiver {

	public final boolean enabled = true;

	// 接收到的 CAN 串口响应先缓存到这里，然后
	// 通过 frame markers + checksum 解析出完整命令帧。
	public final byte[] receiveBuffer = new byte[1024];
	public int bufferLength = 0;

	/**
	 * Index where the next header scan starts.
	 */
	public int parseOffset = 0;

	/**
	 * Zero unless a frame is incomplete; then it is that frame's checksum index, relative to its
	 * header.
	 */
	public int frameEnd = 0;

	// 文件大小、已发送块号、总块数。
	public int fileSize = 0;

	/**
	 * Next data block to send, counted from file block 128. Only state 3 of sendCheck advances it.
	 */
	public int blockIndex = 0;

	/**
	 * 0 while blocks flow, 1 after sendOkFrame and 2 after the final block request. Above 1, both
	 * sendCheck and the 31 resend do nothing.
	 */
	public int sendOk = 0;

	public int totalBlocks = 0;

	// 写入步骤：开始时为 1，发送 write 后为 2。
	public int writeStep = 1;

	// upgradeStep 是“请求升级 -> 等待 121 ACK -> 开始写文件”
	// 这个高层流程状态。
	public int upgradeStep = -1;

	public int waitCount = 0;

	// 重试计数：upgradeTask 在等待 121 ACK 时每次运行加一，到 4 时归零并调用 stopTimer。
	public int retryCounter = 0;

	// 静态字段 sendCheckState 记录当前准备发送 write、block request 还是 block data。
	// 它用 static，意味着发送过程的小状态机跨调用保存。
	public static int sendCheckState = 0;

	public byte[] frameBuffer = new byte[64];

	// 升级文件的完整内容及其大小。
	public byte[] fileData;

	public int dataSize;

	// 设备返回 121 时通过 sendCheck 推进到下一步；返回 31 时重发当前这一步。
	public void onAck(byte data) {
		Log.d("CAN", "ack data =" + data);

		// data is a signed byte, so only 31 and 121 match and every other value is ignored.
		switch (data) {
		// 31 repeats the current step. In state 3, blockIndex was already incremented after
		// sending, so the block to repeat is blockIndex - 1.
		case 31:
			if (this.sendOk > 1) {
				break;
			}
			// State 1 resends the write frame. State 2 resends the block request for blockIndex,
			// which only state 3 advances.
			if (sendCheckState == 1) {
				sendWrite();
			}
			if (sendCheckState == 2) {
				sendBlockRequest(this.blockIndex);
			}
			if (sendCheckState == 3) {
				if (this.blockIndex != 0) {
					sendBlockData(this.blockIndex - 1);
					break;
				} else {
					sendBlockData(0);
					break;
				}
			}
			break;

		case 121:
			// Setting upgradeStep to 2 ends the 127 requests, because upgradeTask only sends while
			// the step is 1.
			this.upgradeStep = 2;
			sendCheck();
			break;
		}

	}

	// sendCheck 是 CAN 盒自升级时的下一步控制核心。
	public void sendCheck() {

		// Once sendOk reaches 2 the transfer is over, and later acks and resends do nothing.
		if (this.sendOk > 1) {
			return;
		}

		// 每调用一次切换一步：write -> block request -> block data，并循环这三步。
		if (sendCheckState == 0) {
			sendCheckState = 1;
		} else if (sendCheckState == 1) {
			sendCheckState = 2;
		} else if (sendCheckState == 2) {
			sendCheckState = 3;
		} else if (sendCheckState == 3) {
			sendCheckState = 1;
		}

		Log.d("CAN",
				("sendcheck =" + sendCheckState) + "BLOCK =" + this.blockIndex + " send_ok=" + this.sendOk + " (size/64)="
						+ (this.fileSize / 64) + ("total_block =" + this.totalBlocks));

		// After sendOkFrame, one more 121 sends a block request for block 0 and moves sendOk to 2.
		if (this.sendOk == 1) {
			sendBlockRequest(0);
			this.sendOk = 2;
		} else if (this.blockIndex + 128 < this.totalBlocks) {
			if (sendCheckState == 1) {
				sendWrite();
			}
			if (sendCheckState == 2) {
				sendBlockRequest(this.blockIndex);
			}
			if (sendCheckState == 3) {
				sendBlockData(this.blockIndex);
				this.blockIndex++;
			}
		} else {
			sendOkFrame();
		}

	}

	public void sendFrame(int... parts) {
		AnalysisBase.realWrite(parts);
	}

	public void sendOkFrame() {
		Log.d("CAN", "sendOK");
		// Setting sendOk to 1 makes the next sendCheck send the final block request for block 0.
		this.sendOk = 1;
		int[] frame = new int[] { 233, 33, 222 };
		sendFrame(frame);
		HandlerCanUp.update(2, 3);
	}

	public void sendCommand(int... args) {
		// Prepends the 233 start byte: sendCommand(127) sends {233, 127}.
		int[] frame = new int[args.length + 1];
		frame[0] = 233;

		for (int index = 1; index < frame.length; ++index) {
			frame[index] = args[index - 1];
		}

		sendFrame(frame);
	}

	public void sendWrite() {
		Log.d("CAN", "sendwrite");
		this.writeStep = 2;
		int[] frame = new int[] { 233, 49, 206 };
		sendFrame(frame);
	}

	public void sendBlockData(int block) {
		Log.d("CAN", "senddata block =" + block);
		// Data starts 128 blocks (8192 bytes) into the file: block 2 reads from offset 130 * 64 =
		// 8320.
		int offset = (block + 128) * 64;
		byte[] frame;
		// A full block gives a 67-byte frame: header, length byte, 64 data bytes and checksum. The
		// tail block gets fileSize - offset + 3 bytes.
		if (this.fileSize - offset >= 64) {
			frame = new byte[67];
		} else {
			frame = new byte[this.fileSize - offset + 3];
		}

		// -23 as a byte is 0xE9, the same 233 header that the int frames use.
		frame[0] = -23;
		if (this.fileSize - offset >= 64) {
			// The second byte is the payload length minus one: 63 for a full block, or 9 for a
			// 10-byte tail, whose frame is 13 bytes long.
			frame[1] = 63;
		} else {
			frame[1] = (byte) (this.fileSize - offset - 1);
		}

		if (this.fileSize - offset >= 64) {
			System.arraycopy(this.fileData, offset, frame, 2, 64);
		} else {
			System.arraycopy(this.fileData, offset, frame, 2, this.fileSize - offset);
		}

		frame[frame.length - 1] = 0;
		// The last byte is the XOR of every byte between the 233 header and itself.
		for (int index = 1; index < frame.length - 1; ++index) {
			frame[frame.length - 1] ^= frame[index];
		}

		frame[frame.length - 1] = (byte) (frame[frame.length - 1] & 255);
		sendFrame(Utils.bytes2Ints(frame));
		Log.d("CAN", Print.hex(frame, 0, frame.length));
		HandlerCanUp.update(1, 100);
		// Progress counts the 128 skipped blocks: a 65536-byte file has 1024 blocks, so block 0
		// reports 129 * 100 / 1024 = 12.
		HandlerCanUp.update(0, (block + 1 + 128) * 100 / (this.fileSize / 64));
	}

	public void sendBlockRequest(int block) {
		// The address is 0x08000000 plus the file offset sendBlockData uses for the same block:
		// block 1 gives 0x08002040, matching offset 8256. It goes out big-endian, followed by the
		// XOR of its four bytes.
		int address = block * 64 + 0x08002000;
		Log.d("CAN", "sendBlock block =" + block);
		int[] frame = new int[6];
		frame[0] = 233;
		frame[1] = address >> 24 & 255;
		frame[2] = address >> 16 & 255;
		frame[3] = address >> 8 & 255;
		frame[4] = address & 255;
		frame[5] = 0;

		for (int index = 1; index < 5; ++index) {
			frame[5] ^= frame[index];
		}

		frame[5] = frame[5] & 255;
		sendFrame(frame);
	}

	// upgradeTask：等待进入升级模式时重发 127 请求；收到 121 后由 onAck 走 sendCheck。
	public Runnable upgradeTask = new Runnable() {
		@Override
		public void run() {
			ObjApp.getMsgView().log(" mRequestUpgradeMode  mUpgradeStep == "
					+ UP_BNR.this.upgradeStep);

			// While the step is 1, each run counts a retry. The fourth run resets the counter and
			// calls stopTimer instead of sending 127.
			if (UP_BNR.this.upgradeStep == 1) {
				UP_BNR.this.retryCounter++;
				if (UP_BNR.this.retryCounter == 4) {
					UP_BNR.this.retryCounter = 0;
					UP_BNR.this.stopTimer();
				} else {
					sendCommand(127);
					try {
						// Pauses 20 ms after each request on whichever thread runs the task.
						Thread.sleep(20L);
					} catch (Exception e) {
						Log.d("CAN", "sleep exception");
					}

					ObjApp.getMsgView().log("请求进入CAN盒自身的升级模式");
				}
			} else {
				// Any other step reposts the task to the front of the game thread queue.
				HandlerCanUp.remove100STick(this);
			}
		}
	};

	// 读取升级文件并请求 CAN 盒进入升级模式。
	@Override
	public void cmd(int type, int[] ints, float[] floats, String[] uris) {
		// Only type 0 with at least one path starts a transfer; otherwise nothing changes.
		if (type != 0) {
			return;
		}
		if (uris == null || uris.length <= 0) {
			return;
		}
		InputStream stream = null;

		// 读取完整文件到内存，再由 sendCheck/sendBlockData 分块发给设备。
		try {
			// available() is taken as the whole file size. fileData is sized from it and then
			// filled by readFully.
			stream = new FileInputStream(uris[0]);
			this.fileSize = stream.available();
			Log.d("CAN", "LGsize = " + this.fileSize);
			ObjApp.getMsgView().log("size = " + this.fileSize);
			// Resets the cycle so that the first 121 starts at the write step with block 0.
			sendCheckState = 0;
			this.sendOk = 0;
			this.writeStep = 1;
			this.blockIndex = 0;
			// totalBlocks rounds up: 130 bytes gives 3 blocks.
			if (this.fileSize % 64 == 0) {
				this.totalBlocks = this.fileSize / 64;
			} else if (this.fileSize % 64 != 0) {
				this.totalBlocks = this.fileSize / 64 + 1;
			}

			HandlerCanUp.update(2, 1);
			this.dataSize = this.fileSize;
			this.fileData = new byte[this.dataSize];
			// The 127 request goes out before readFully, so it is sent even when the read that
			// follows fails.
			sendCommand(127);
			new java.io.DataInputStream(stream).readFully(this.fileData);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("CAN", e.getMessage());
			ObjApp.getMsgView().log("读取文件失败");
			// On a read failure upgradeStep is unchanged, busy is not set and upgradeTask is never
			// posted.
			HandlerCanUp.update(2, 4);
			return;
		} finally {
			// The stream is closed on both the success and the failure path; a close error is only
			// printed.
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception closeError) {
				closeError.printStackTrace();
			}

		}

		Log.d("CAN", "requestUpdateLG");
		ObjApp.getMsgView().log("requestUpdate");
		// The occupied flag is set and stopTimer is called before upgradeStep becomes 1, so
		// upgradeTask starts sending with a zero retry count.
		DataCanUp.sOccupiedMcu = 1;
		this.stopTimer();
		this.waitCount = 0;
		this.upgradeStep = 1;
		this.retryCounter = 0;
		HandlerCanUp.add100STick(this.upgradeTask);
	}

	public final void stopTimer() {
		HandlerCanUp.mcu2CanUpCmd();
	}

	@Override
	public void out() {
		if (this.upgradeStep == 0) {
			HandlerCanUp.remove1STick(this.upgradeTask);
		}

		// Back to -1, so upgradeTask takes its other branch if it runs again. fileData is released
		// and the occupied flag set in cmd is cleared.
		this.upgradeStep = -1;
		this.fileData = null;
		DataCanUp.sOccupiedMcu = 0;
	}

	@Override
	public void onReceive(byte[] data) {
		if (data == null || data.length <= 0) {
			return;
		}

		// 每个收到的字节都先交给 onAck，用来快速响应 121/31 这类确认。
		for (int i = 0; i < data.length; ++i) {
			// Every received byte reaches onAck, not only bytes inside checksummed frames.
			this.onAck(data[i]);
		}

		// New bytes that would pass 1024 drop everything buffered, including any half frame.
		if ((bufferLength + data.length) > 1024) {
			bufferLength = parseOffset = frameEnd = 0;
		}

		System.arraycopy(data, 0, this.receiveBuffer, bufferLength, data.length);

		bufferLength += data.length;

		// 上次只收到半帧：等数据够了再校验这一帧。
		if (frameEnd != 0) {
			// frameEnd was kept relative to the header, and compaction moved that header to index
			// 0, so summing starts at index 1.
			if (frameEnd >= bufferLength) {
				return;
			}

			byte checksum = receiveBuffer[1];

			for (int i = 2; i < frameEnd; i++) {
				checksum += receiveBuffer[i];
			}

			// Inverted byte sum, unlike the two's-complement check in UP_AY. A match jumps past
			// the frame, and a mismatch rescans from index 1.
			if ((byte) (~checksum) == receiveBuffer[frameEnd]) {
				parseOffset = frameEnd + 1;
			} else {
				parseOffset = 1;
			}

			frameEnd = 0;
		}

		// A header needs two following bytes so the length byte at parseIndex + 2 can be read.
		int limit = bufferLength - 2;
		int parseIndex;

		while (true) {
			parseIndex = parseOffset;
			if (parseIndex >= limit) {
				break;
			}

			// Frame layout: 46, one byte, a length byte n, n bytes, then the inverted byte sum of
			// everything after the header. With n = 2 at index 0, the checksum sits at index 5.
			if (receiveBuffer[parseIndex] == 46) {
				// Holds the length byte n first, 0 to 255 after masking.
				frameEnd = receiveBuffer[parseIndex + 2] & 0xff;

				if (frameEnd > 512) {
					frameEnd = 0;
				} else {
					// The checksum index is the header index + 3 + n.
					frameEnd = (parseIndex + 3) + frameEnd;

					if (frameEnd >= bufferLength) {
						// 帧不完整：记下相对帧头的结束位置，等后续数据。
						frameEnd -= parseIndex;
						break;
					}

					byte checksum = receiveBuffer[parseIndex + 1];

					for (int i = parseIndex + 2; i < frameEnd; i++) {
						checksum += receiveBuffer[i];
					}

					if ((byte) (~checksum) == receiveBuffer[frameEnd]) {
						// This points at the checksum byte; the ++ below moves past it.
						parseOffset = frameEnd;
					} else {
						// Together with the ++ below, a mismatch skips the 46 and the byte after
						// it.
						++parseOffset;
					}

					frameEnd = 0;
				}
			}

			++parseOffset;
		}

		// 把未处理的数据移到缓冲区开头。
		if (parseIndex != 0) {
			bufferLength -= parseIndex;

			if (bufferLength > 0) {
				System.arraycopy(receiveBuffer, parseIndex, receiveBuffer, 0, bufferLength);
			}

			parseOffset = 0;
		}

	}

	@Override
	public void in() {
	}

}
