/*
 * Uploads a file to a device in acknowledged 261-byte blocks, sending commands through the CAN bus
 * handler. startUpgrade reads the whole file into memory, sends a start command and posts
 * upgradeTask, which sends that command again and zeroes the block index. Replies arrive through
 * onBytes, which rebuilds 0x98-headed, checksummed frames across calls and hands each one to
 * handleFrame. A 0x21 reply with a zero status byte makes handleUpdateInfo send the next block,
 * then the short tail, then an end command, so each reply moves sendAddr on by one. Progress and
 * results are reported as ScreenManager events.
 */
package app.upgrade;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;

import app.canbus2.ControlHub;
import app.core.AppContext;
import app.util.AudioControl;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import protocol.CanSender;
import util.log.LogType;

public class SoulUpgrader  extends UpgradeBase implements ByteArrayListener{
	
	public final boolean enabled = true;

	/**
	 * Holds the whole file, padded to paddedSize; only the first fileSize bytes are ever sent.
	 */
	public byte[] fileData;
	public int fileSize = 0;

	/**
	 * Collects reply bytes across onBytes calls; bufferLength counts the valid bytes from index 0.
	 */
	public final byte[] receiveBuffer = new byte[1024];
	public int bufferLength = 0;

	public int parseOffset = 0;

	/**
	 * 0 means no frame is pending; otherwise it is the checksum index of a partial frame whose
	 * 0x98 header has been moved to index 0, and that value is at least 3, so it never clashes
	 * with 0.
	 */
	public int frameEnd = 0;

	// 高层流程：-1=空闲，0=等待返回升级信息，1=开始发送数据块。
	public int upgradeStep = -1;

	/**
	 * Index of the next block to send; blockCount means the tail, blockCount+1 the end command,
	 * and any higher value ignores further replies.
	 */
	public int sendAddr = 0;

	/**
	 * Builds 233, 152, the arguments, then the argument sum XORed with 0xFF; for the start
	 * arguments the sum is 510 (0x1FE), giving 0x101, because the sum is not reduced to a byte
	 * first.
	 */
	public void sendUpdateCommand(int... args) {
		int[] frame = new int[args.length + 3];
		frame[0] = 233;
		frame[1] = 152;

		for (int index = 2; index < frame.length - 1; ++index) {
			frame[index] = args[index - 2];
		}

		frame[frame.length - 1] = 0;

		for (int argIndex = 0; argIndex < args.length; ++argIndex) {
			frame[frame.length - 1] += args[argIndex];
		}

		// 校验位：参数累加后取反。
		frame[frame.length - 1] = 0xFF ^ frame[frame.length - 1];

		ControlHub.CanBusHandler.sendFrame(frame);
		AppContext.SystemServices.getSettingsStore().logTyped(LogType.CANBUS, "WR Update ---->: " + HexFormatter.intsToHexString(frame, 1, frame.length - 1));
	}

	public final void sendHandshake() {
		AudioControl.ByteSink auqueue = CanSender.AppState.timerQueue;
		auqueue.write(CanSender.SerialDeviceSetup.buildXorFrame(1, 86, 170));
		auqueue.write(CanSender.SerialDeviceSetup.buildXorFrame(1, 86, 85));
	}

	// upgradeStep 为 0 时发送开始命令并从第一块开始；否则重新投递自己。
	public Runnable upgradeTask = new Runnable() {
		@Override
		public void run() {
			Log.d("SOUL", "mUpgradeStep =" + upgradeStep);
			if (upgradeStep == 0) {
				sendUpdateCommand(18, 5, 85, 170, 83, 84, 65);
				sendAddr = 0;
			} else {
				// Reposting at the front of the queue makes the task poll until upgradeStep
				// becomes 0.
				ScreenManager.postToUiThreadFront(this);
			}

		}
	};

	@Override
	public void reset() {
		this.upgradeStep = -1;
		this.fileData = null;
		CanState.busy = 0;
	}

	// 数据块缓冲区：bytesSize + 5 = 261 字节。
	public int bytesSize = 256;
	public byte[] frameBuffer = new byte[bytesSize + 5];

	public int blockCount = 0;

	public int spareA = 0;

	public int spareB = 0;

	public int paddedSize = 0;

	// 读取升级文件到内存，发送开始命令后启动 upgradeTask。
	@Override
	public void startUpgrade(int type, int[] params, float[] paramsF, String[] paths) {

		if (type != 0) {
			return;
		}

		Log.d("SOUL", "C_UP_FILE_PATH");
		// The handshake goes out before the path check, so it is sent even when no path is given.
		sendHandshake();

		if (paths == null || paths.length <= 0) {
			return;
		}

		InputStream fis = null;


		try {

			fis = new FileInputStream(paths[0]);

			fileSize = fis.available();

			Log.d("SOUL", "size = " + fileSize);

			if (fileSize == 0) {
				Log.d("SOUL", "size == 0 or not 136*n");
				AppContext.SystemServices.getSettingsStore().log("size == 0 or not 136*n");
				ScreenManager.sendEvent(2, 5);
				return;
			} else if (fileSize > 0x200000) {
				Log.d("SOUL", "to large");
				AppContext.SystemServices.getSettingsStore().log("to large");
				ScreenManager.sendEvent(2, 6);
				return;
			} else {

				AppContext.SystemServices.getSettingsStore().log("size = " + fileSize);

				// Example: a 1000-byte file gives blockCount 3 and paddedSize 1044; blocks 0 to 2
				// carry 783 bytes and the tail carries 217.
				blockCount = fileSize / 261;

				// 多留一个块的空间，最后一块按实际剩余长度发送。
				paddedSize = (blockCount + 1) * 261;
				Log.d("SOUL", "size = " + fileSize+" mBlockConut=" + blockCount);

				fileData = new byte[paddedSize];

				fis.read(fileData);

				sendUpdateCommand(18, 5, 85, 170, 83, 84, 65);

				upgradeStep = 0;

				ScreenManager.sendEvent(1, 100);
				ScreenManager.sendEvent(0, 100 / blockCount);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("CAN", e.getMessage());
			AppContext.SystemServices.getSettingsStore().log("读取文件失败");
			ScreenManager.sendEvent(2, 4);
			return;
		} finally {
			// 关闭资源
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		AppContext.SystemServices.getSettingsStore().log("requestUpdate");
		CanState.busy = 0;
		// Step 0 lets upgradeTask send the start command again and zero sendAddr when it runs.
		upgradeStep = 0;

		ScreenManager.postToUiThread(upgradeTask);

		AppContext.SystemController.sleepQuietly(1500L);
	}

	// 把数据块加上 -23 帧头后发送给底层串口。
	public final void sendData(byte[] data) {

		int[] frame = new int[data.length + 1];

		// As a byte, -23 is 0xE9, the same lead value 233 that sendUpdateCommand uses; data bytes
		// are copied sign-extended.
		frame[0] = -23;
		int index = 0;

		for (byte item : data) {

			frame[index + 1] = item;

			index = index + 1;
		}
		
		ControlHub.CanBusHandler.sendFrame(frame);
		
		AppContext.SystemServices.getSettingsStore().logTyped(LogType.CANBUS, "WR Update ---->: " + HexFormatter.intsToHexString(frame, 1, frame.length - 1));
	}

	// 解析设备返回的更新信息，决定继续发数据或结束。
	public void handleFrame(byte[] frame, int offset, int length) {
		
		Log.d("SOUL", "SOUL :" + HexFormatter.toHexString(frame, offset, length));

		// offset points at the byte right after the 0x98 header.
		int firstByte = frame[offset] & 0xFF;
		// handleUpdateInfo acts only when the first byte is 33, so 0x12 replies are only logged.
		switch (firstByte) {
		case 0x21:
			upgradeStep = 1;
			// 继续按 0x12 处理
		case 0x12:
			handleUpdateInfo(frame, offset, length - 1);
			break;
		}
	}

	public final void handleUpdateInfo(byte[] buffer, int start, int length) {

		Log.d("SOUL", "data[start] =" + (buffer[start] & 0xff) + "updateCanUpInfo :"
				+ HexFormatter.toHexString(buffer, start, length));

		if (buffer[start] == 33) {

			// start+1 is the length byte, so start+2 is the first payload byte, read as a status;
			// a nonzero status reports an event without moving sendAddr on.
			if (buffer[start + 2] != 0) {
				ScreenManager.sendEvent(2, 4);
			} else if (buffer[start + 2] == 0) {

				ScreenManager.sendEvent(2, 1);

				Log.d("SOUL", "mSendAddr  =" + sendAddr + " ---- mBlockConut :" + blockCount);

				// For the 1000-byte example, replies 1 to 3 send full blocks, reply 4 sends the
				// 217-byte tail and reply 5 sends the end command; later replies match no branch.
				if (sendAddr == blockCount + 1) {
					// 所有数据块已发完，发送结束命令。
					sendUpdateCommand(18, 5, 85, 170, 69, 78, 68);
					ScreenManager.sendEvent(2, 3);

					this.sendAddr++;
				}

				else if (sendAddr == blockCount) {

						// 最后一块按剩余的实际长度发送。
						byte[] lastdata=new byte[fileSize-sendAddr *261];
					   Log.d("SOUL", "lastdata  =  "+(fileSize-sendAddr *261));
					   System.arraycopy(fileData, sendAddr*261, lastdata, 0, fileSize-sendAddr *261);
					sendData(lastdata);
					
					this.sendAddr++;
				}

				else if (sendAddr < blockCount) {
					   System.arraycopy(fileData, sendAddr*261, frameBuffer, 0, 261);
					   
					   // Progress is sendAddr*100/blockCount, so 0, 33 and 66 for three blocks.
					   ScreenManager.sendEvent(0, (sendAddr * 100) / blockCount);
					sendData(frameBuffer);
						
					this.sendAddr++;
				}

			}
		}
	}

	@Override
	public void onBytes(byte[] data) {
		if (data == null || data.length <= 0) {
			return;
		}

		// On overflow, all buffered bytes and any pending frame are dropped before the new bytes
		// are appended.
		if ((bufferLength + data.length) > 1024) {
			bufferLength = parseOffset = frameEnd = 0;
		}

		System.arraycopy(data, 0, this.receiveBuffer, bufferLength, data.length);

		bufferLength += data.length;

		// Completes a frame left unfinished by an earlier call: its header sits at index 0, so the
		// checksum starts at index 1, and on a mismatch scanning resumes just past the header.
		if (frameEnd != 0) {
			if (frameEnd < bufferLength) {
			} else {
				return;
			}
			byte checksum = receiveBuffer[1];

			for (int i = 2; i < frameEnd; i++) {
				checksum += receiveBuffer[i];
			}

			byte expected = receiveBuffer[frameEnd];

			if ((byte) (~checksum) == expected) {
				handleFrame(receiveBuffer, 1, frameEnd - 1);
				parseOffset = frameEnd + 1;
			} else {
				parseOffset = 1;
			}

			frameEnd = 0;
		}

		// Stopping two bytes short keeps the length byte at parseIndex+2 inside the buffer.
		int limit = bufferLength - 2;
		int parseIndex;

		while (true) {
			parseIndex = parseOffset;
			if (parseIndex >= limit) {
				break;
			}

			if (receiveBuffer[parseIndex] == (byte) 0x98) {
				// Worked frame: 98 21 01 00 DD gives frameEnd 0+3+1=4; 0x21+0x01+0x00 is 0x22,
				// inverted 0xDD, so handleFrame gets offset 1 and length 3.
				frameEnd = receiveBuffer[parseIndex + 2] & 0xff;

				if (frameEnd > 512) {
					frameEnd = 0;
				} else {
					frameEnd = (parseIndex + 3) + frameEnd;

					if (frameEnd < bufferLength) {
						byte checksum = receiveBuffer[parseIndex + 1];

						for (int i = (parseIndex + 2); i < frameEnd; i++) {
							checksum += receiveBuffer[i];
						}

						byte inverted = (byte) ~checksum;

						if (inverted == receiveBuffer[frameEnd]) {

							handleFrame(receiveBuffer, parseOffset + 1, frameEnd - parseOffset - 1);
							// Together with the increment below, scanning resumes after the
							// checksum byte.
							parseOffset = frameEnd;
						} else {
							++parseOffset;
						}
						frameEnd = 0;
					} else {
						// 帧不完整：记下相对帧头的结束位置，等后续数据。
						frameEnd -= parseIndex;
						break;
					}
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

	/**
	 * Nothing is stopped or released here.
	 */
	@Override
	public void onStop() {

	}
}
