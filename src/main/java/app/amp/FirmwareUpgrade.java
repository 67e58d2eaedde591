/*
 * Sends a firmware image to the amplifier over the serial link in 256-byte blocks, and the device
 * chooses which block comes next by asking for it. startUpgrade reads and checks the file, pauses
 * the ring queue, sends the entry commands and starts a reader whose frames go to handleFrame. A
 * one-second retry loop sends the entry request again until a reply arrives or the retries run
 * out. handleFrame answers each block request and reports progress; status codes above 61440 end
 * the session. All the state is shared through static fields.
 */
package app.amp;

import android.graphics.Paint;

import app.core.SystemController;
import app.core.SystemServices;
import app.settings.McuUpgrade;
import app.upgrade.CanState;
import app.util.ByteArrayListener;
import app.util.FileUtil;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.SerialReadThread;
import protocol.AppState;
import protocol.ChecksumFrameParser;
import protocol.SerialDeviceSetup;

public class FirmwareUpgrade {
	/**
	 * Holds one entry per block, set to 1 the first time that block is sent; its length is the
	 * total block count written into every packet.
	 */
	public static int[] blockFlags;
	public static byte[] firmware;

	public static int needUpgrade;
	public static SerialReadThread upgradeSession;
	/**
	 * Counts the entry retries left; handleFrame sets it to 0 on any reply, which stops the retry
	 * loop.
	 */
	public static int tryTick;
	public static int blocksWritten;
	public  static boolean upgrading;
	public static final ByteArrayListener frameHandler =
			new ChecksumFrameParser() {
				@Override
				public void onFrame(byte[] bytes, int offset, int length) {
					// -22 is the byte 0xEA; only frames that start with it are passed on, with
					// that byte removed.
					if (bytes[offset] == -22) {
						FirmwareUpgrade.handleFrame(bytes, offset + 1, length - 1);
					}
				}
			};

	public static byte[] setFirmware(byte[] data) {
		firmware = data;
		return data;
	}

	public static int[] setBlockFlags(int[] data) {
		blockFlags = data;
		return data;
	}

	public static int getTryTick() {
		return tryTick;
	}

	public static int decrementTryTick() {
		return --tryTick;
	}

	public static boolean isUpgrading() {
		return upgrading;
	}

	public static void sendFrame(int[] data) {
		sendCommand(data);
	}

	public static void sendCommand(int... data) {
		byte[] cmd = SerialDeviceSetup.buildXorFrame(data);
		if (cmd != null) {
			AppState.timerQueue.write(cmd);
		}
	}

	public static synchronized void startUpgrade(String filePath) {
		SystemServices.getLogger().log("UI请求进去数字功放升级 path = " + filePath);
		// A non-null firmware means a session is already running, so a second request is ignored.
		if (firmware != null) {
			return;
		}
		byte[] data = FileUtil.readFileBytes(filePath);
		if (data == null) {
			ModuleCallbackList.dispatchInt(AmpState.listeners,
					101, 0);
			return;
		}
		// Bytes are added as signed values, which leaves the low 8 bits unchanged; the whole file,
		// last byte included, must sum to 0xFF modulo 256, or listeners get code 3.
		int sum = 0;
		for (int i = 0; i < data.length; i++) {
			sum += data[i];
		}
		if ((sum & 0xff) != 255) {
			ModuleCallbackList.dispatchInt(AmpState.listeners,
					101, 3);
			return;
		}
		setFirmware(data);
		// Rounds the length without its last byte up to whole blocks: 513 bytes gives 767>>8 = 2
		// blocks, and 514 gives 3.
		setBlockFlags(new int[(data.length - 1 + 255) >> 8]);
		blocksWritten = 0;
		AppState.ringQueue.setPaused(true);
		CanState.busy = 1;
		SystemController.sleepQuietly(100L);
		// The runnable first runs after one second; counting down from 11 sends the request ten
		// more times, then times out when the count reaches 1, about 11 seconds in.
		tryTick = 11;
		ModuleCallbackList.dispatchInt(AmpState.listeners,
				101, 2);
		sendCommand(235, 0x00, 0x06);
		SystemController.sleepQuietly(100L);
		sendCommand(235, 0x00, 0x06);
		SystemController.sleepQuietly(100L);
		sendCommand(235, 0x00, 0x06);
		SystemController.sleepQuietly(100L);
		// 0xeb 0x00 0x01 requesting entry into upgrade mode
		sendCommand(235, 0x00, 0x01);
		SerialReadThread serialReadThread =
				new SerialReadThread();
		upgradeSession = serialReadThread;
		serialReadThread.setPortAndStart(AppState.timerQueue, frameHandler);

		KeepAliveHandler.getInstance().postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (FirmwareUpgrade.class) {
					// A count of 0, set by a reply, matches neither branch, so the loop ends
					// without posting itself again.
					if (FirmwareUpgrade.getTryTick() == 1) {
						setFirmware(null);
						setBlockFlags(null);
						if (upgradeSession != null) {
							upgradeSession.stopReading();
							upgradeSession = null;
						}
						CanState.busy = 0;
						AppState.ringQueue.setPaused(false);
						if (FirmwareUpgrade.isUpgrading()) {
							SystemServices.getLogger().log("请求升级超时，升级失败，MCU未进入升级模式");
						}
						ModuleCallbackList.dispatchInt(AmpState.listeners,
								101, 5);
					} else if (FirmwareUpgrade.getTryTick() > 1) {
						FirmwareUpgrade.decrementTryTick();
						if (FirmwareUpgrade.isUpgrading()) {
							SystemServices.getLogger().log("请求进入升级模式 sTryReqTick = "
									+ FirmwareUpgrade.getTryTick());
						}
						ModuleCallbackList.dispatchInt(AmpState.listeners,
								101, 2);
						FirmwareUpgrade.sendFrame(new int[]{235, 0, 1});
						KeepAliveHandler.getInstance().postDelayed(this, 1000L);
					}
				}
			}
		}, 1000L);
	}

	public static void handleFrame(byte[] frame, int offset, int len) {
		synchronized (FirmwareUpgrade.class) {
			tryTick = 0;
		}
		// The first two bytes give a code: up to 61440 it is a block number, and above that it is
		// a status code.
		int cmd = FileUtil.bytesToShort(frame[offset], frame[offset + 1]);
		byte[] fw = firmware;
		if (cmd <= 61440) {
			// Block n starts at byte n*256, so block 3 starts at 768.
			int blockOffset = cmd << 8;
			// This bound also keeps cmd below blockFlags.length. A request past the end, or one
			// that comes after firmware is cleared, sends nothing but still clears the
			// need-upgrade message.
			if (fw != null && blockOffset < fw.length - 1) {
				int blockLen = fw.length - 1 - blockOffset;
				if (blockLen > 256) {
					blockLen = 256;
				}
				// Packet layout: 236, the echoed block number, the block count high byte then low
				// byte, and 256 data bytes, with a short last block padded with 255.
				int[] pkt = new int[261];
				pkt[0] = 236;
				pkt[1] = frame[offset];
				pkt[2] = frame[offset + 1];
				pkt[3] = (blockFlags.length >> 8) & 0xff;
				pkt[4] = blockFlags.length & 0xff;
				int l = 0;
				while (l < blockLen) {
					pkt[l + 5] = fw[blockOffset + l];
					l++;
				}
				while (l < 256) {
					pkt[l + 5] = 255;
					l++;
				}
				// Blocks that are asked for again are resent but counted once, so blocksWritten
				// counts distinct blocks.
				if (blockFlags[cmd] == 0) {
					blockFlags[cmd] = 1;
					blocksWritten++;
				}
				sendCommand(pkt);
				ModuleCallbackList.dispatchInts(AmpState.listeners,
						101,
						new int[]{6, blocksWritten, blockFlags.length});
			}
			if (needUpgrade != 0) {
				needUpgrade = 0;
				SystemServices.getAppStateStore().dismissMessage(
						"amp_need_upgrade");
			}
		} else {
			// These four codes end the session, tell listeners 3, 4, 5 or 7 in turn, and then send
			// 235,0,0.
			switch (cmd) {
				case 61441:
				case 61442:
				case 61444:
				case 61445:
					blockFlags = null;
					firmware = null;
					if (needUpgrade != 0) {
						needUpgrade = 0;
						SystemServices.getAppStateStore().dismissMessage(
								"amp_need_upgrade");
					}
					if (upgradeSession != null) {
						upgradeSession.stopReading();
						upgradeSession = null;
					}
					CanState.busy = 0;
					SystemController.sleepQuietly(100L);
					AppState.ringQueue.setPaused(false);
					switch (cmd) {
						case 61441:
							ModuleCallbackList.dispatchInt(AmpState.listeners,
									101, 3);
							sendCommand(235, 0, 0);
							return;
						case 61442:
							ModuleCallbackList.dispatchInt(AmpState.listeners,
									101, 4);
							sendCommand(235, 0, 0);
							return;
						case 61444:
							ModuleCallbackList.dispatchInt(AmpState.listeners,
									101, 5);
							sendCommand(235, 0, 0);
							return;
						case 61445:
							ModuleCallbackList.dispatchInt(AmpState.listeners,
									101, 7);
							sendCommand(235, 0, 0);
							return;
						default:
							return;
					}
				// Only the first report of this code tears down the session and shows the message;
				// later ones do nothing until needUpgrade is cleared.
				case 61443:
					if (needUpgrade == 0) {
						needUpgrade = 1;
						blockFlags = null;
						firmware = null;
						if (upgradeSession != null) {
							upgradeSession.stopReading();
							upgradeSession = null;
						}
						CanState.busy = 0;
						SystemController.sleepQuietly(100L);
						AppState.ringQueue.setPaused(false);
						SystemServices.getAppStateStore().showMessage(0,
								"amp_need_upgrade",
								"AMP程序不完整,用Stm32udAMP.bin升级文件重新升级AMP",
								Paint.Align.CENTER, 30, -1, 40, 2147483392);
						return;
					}
					return;
				default:
					return;
			}
		}
	}
}
