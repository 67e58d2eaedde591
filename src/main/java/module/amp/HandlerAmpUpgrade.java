/*
 * Flashes a firmware image to the amplifier over the MCU serial link. upgradeCmd reads and
 * checksums the file, pauses normal MCU serial traffic and sends entry requests, then retries once
 * a second until the device answers. The device replies through RECEIVER into upgradeInfo, which
 * either sends the requested 256-byte block or handles a final status code. That final status code
 * releases the serial port and reports progress. The image, the block flags and the counters are
 * static state shared by the two methods.
 */
package module.amp;

import android.graphics.Paint;

import app.ObjApp;
import app.ToolkitApp;

import dev.DataDev;
import dev.ReceiverStm8Style;
import dev.ToolkitDev;

import module.canbus.up.DataCanUp;
import module.main.HandlerMcuSpiUpgrade;

import util.HandlerNotRemove;
import util.IReceiver;
import util.ModuleCallbackList;
import util.SerialThread;
import util.ToolkitMisc;

public class HandlerAmpUpgrade {
	private static SerialThread sMcuUpgradeThread;
	/**
	 * Retry countdown for entry requests. upgradeInfo sets it to 0, which stops the timer in
	 * upgradeCmd.
	 */
	private static int sTryReqTick;
	private static byte[] sUpgradeBuffer;
	/**
	 * One entry per 256-byte block; set to 1 once that block has been sent.
	 */
	private static int[] sBlockFlag;
	private static int sBlockIndex = 0;
	/**
	 * Nonzero while the incomplete-AMP info message is shown.
	 */
	private static int sNeedReupgradeTip;
	private static boolean DEBUG = false;

        // 这里只用于监控AMP更新过程中的命令
	private static final IReceiver RECEIVER = new ReceiverStm8Style() {
		@Override
		public void onHandle(byte[] bs, int index, int len) {
			// Only frames whose first byte is 0xEA are handled; the rest of the frame goes to
			// upgradeInfo.
			switch (bs[index]) {
			case (byte) 0xEA:
				upgradeInfo(bs, index + 1, len - 1);
				break;
			}
		}
	};

	private static void sendCmd(int... nums) {
		byte[] packFrameMcu = ToolkitDev.packFrameMcu(nums);
		if (packFrameMcu != null) {
			DataDev.SERIAL_MCU.write(packFrameMcu);
		}
	}

	public synchronized static void upgradeCmd(String path) {
		ObjApp.getMsgView().msg("UI请求进去数字功放升级 path = " + path);
		// A non-null buffer means an upgrade is already running, so a second request is ignored.
		if (sUpgradeBuffer == null) {
			byte[] buf = ToolkitMisc.readFile(path);
			if (buf != null) {
				int check = 0;
				for (int i = 0; i < buf.length; i++) {
					check += buf[i];
				}
				// The byte-wise sum of the whole file, truncated to 8 bits, must equal 0xFF.
				if ((byte) check == (byte) 0xFF) {
					sUpgradeBuffer = buf;
					// Rounds up over all but the last byte. For example, a 1001-byte file gives
					// (1000+255)>>8 = 4 blocks.
					sBlockFlag = new int[((buf.length - 1 + 255) >> 8)];
					sBlockIndex = 0;
					// Pauses the normal reader so that replies reach RECEIVER through the
					// dedicated thread instead.
					DataDev.SERIAL_THREAD_MCU.pause(true);
					DataCanUp.sOccupiedMcu = 1;
					ToolkitApp.threadSleep(100);
					sTryReqTick = 11;
					ModuleCallbackList.update(DataAmp.MCLS, 101, 2);
					sendCmd(0xEB, 0x00, 0x06);
					ToolkitApp.threadSleep(100);
					sendCmd(0xEB, 0x00, 0x06);
					ToolkitApp.threadSleep(100);
					sendCmd(0xEB, 0x00, 0x06);
					ToolkitApp.threadSleep(100);
					sendCmd(0xEB, 0x00, 0x01);
					sMcuUpgradeThread = new SerialThread();
					sMcuUpgradeThread.set(DataDev.SERIAL_MCU, RECEIVER);
					HandlerNotRemove.getInstance().postDelayed(new Runnable() {
						@Override
						public void run() {
							synchronized (HandlerAmpUpgrade.class) {
								// Starting from 11, it sends ten more requests at 1 s intervals.
								// It gives up when the tick reaches 1, unless a reply has reset it
								// to 0.
								if (sTryReqTick == 1) {
									sUpgradeBuffer = null;
									sBlockFlag = null;
									if (sMcuUpgradeThread != null) {
										sMcuUpgradeThread.quit();
										sMcuUpgradeThread = null;
									}
									DataCanUp.sOccupiedMcu = 0;
									DataDev.SERIAL_THREAD_MCU.pause(false);
									if (DEBUG) {
										ObjApp.getMsgView().msg("请求升级超时，升级失败，MCU未进入升级模式");
									}
									ModuleCallbackList.update(DataAmp.MCLS, 101, 5);
								} else if (sTryReqTick > 1) {
									--sTryReqTick;
									if (DEBUG) {
										ObjApp.getMsgView().msg("请求进入升级模式 sTryReqTick = " + sTryReqTick);
									}
									ModuleCallbackList.update(DataAmp.MCLS, 101, 2);
									sendCmd(0xEB, 0x00, 0x01);
									HandlerNotRemove.getInstance().postDelayed(this, 1000);
								}
							}
						}
					}, 1000);
				} else {
					ModuleCallbackList.update(DataAmp.MCLS, 101, 3);
				}
			} else {
				ModuleCallbackList.update(DataAmp.MCLS, 101, 0);
			}
		}
	}

    	public static void upgradeInfo(byte[] bs, int index, int len) {
		if (bs == null || len < 2 || index < 0 || index + 1 >= bs.length) {
			return;
		}
		synchronized (HandlerAmpUpgrade.class) {
			sTryReqTick = 0;
		}
		int key = ToolkitMisc.makeInt(bs[index], bs[index + 1]);
		// Takes local copies because a concurrent status reply may null the fields.
		byte[] image = sUpgradeBuffer;
		int[] flags = sBlockFlag;
		// Keys up to 0xF000 are block numbers; higher keys are status codes.
		if (key <= 0xf000) {
			int offset = (key << 8);
			if (image != null && flags != null && key >= 0 && key < flags.length && offset < image.length - 1) {
				// In the 4-block example, block 3 starts at offset 768 and carries 232 bytes. The
				// remaining 24 bytes are padded with 0xFF.
				int blockLen = image.length - 1 - offset;
				if (blockLen > 256) {
					blockLen = 256;
				}
				int[] data = new int[(256 + 4 + 1)];
				data[0] = 0xEC;
				data[1] = bs[index];
				data[2] = bs[index + 1];
				// The frame holds the 0xEC command, the echoed block number, the total block count
				// (high byte, then low byte) and 256 data bytes.
				data[3] = ((flags.length >> 8) & 0xff);
				data[4] = (flags.length & 0xff);
				int i = 0;
				for (; i < blockLen; ++i) {
					data[i + 5] = image[(offset + i)];
				}
				for (i = blockLen; i < 256; ++i) {
					data[i + 5] = 0xff;
				}
				// Re-requested blocks are sent again but not counted twice in the progress report.
				if (flags[key] == 0) {
					flags[key] = 1;
					++sBlockIndex;
				}
				sendCmd(data);
				ModuleCallbackList.update(DataAmp.MCLS, 101, new int[]{6, sBlockIndex, flags.length});
			}
			if (sNeedReupgradeTip != 0) {
				sNeedReupgradeTip = 0;
				ObjApp.getInfoView().removeInfo("amp_need_upgrade");
			}
		} else {
			switch (key) {
			case 0xf003:
				// The tip is shown only once; the next block request removes it.
				if (sNeedReupgradeTip == 0) {
					sNeedReupgradeTip = 1;
					sBlockFlag = null;
					sUpgradeBuffer = null;
					if (sMcuUpgradeThread != null) {
						sMcuUpgradeThread.quit();
						sMcuUpgradeThread = null;
					}
					DataCanUp.sOccupiedMcu = 0;
					ToolkitApp.threadSleep(100);
					DataDev.SERIAL_THREAD_MCU.pause(false);
					ObjApp.getInfoView().pushInfo(0, "amp_need_upgrade",
							"AMP程序不完整,用Stm32udAMP.bin升级文件重新升级AMP", Paint.Align.CENTER, 30, -1, 40, 0x7fffff00);
				}
				break;
			case 0xf001:
			case 0xf002:
			case 0xf004:
			case 0xf005:
				sBlockFlag = null;
				sUpgradeBuffer = null;
				if (sNeedReupgradeTip != 0) {
					sNeedReupgradeTip = 0;
					ObjApp.getInfoView().removeInfo("amp_need_upgrade");
				}
				if (sMcuUpgradeThread != null) {
					sMcuUpgradeThread.quit();
					sMcuUpgradeThread = null;
				}
				DataCanUp.sOccupiedMcu = 0;
				ToolkitApp.threadSleep(100);
				DataDev.SERIAL_THREAD_MCU.pause(false);
				// Each status key reports its own code under 101 and then sends 0xEB 0x00 0x00.
				switch (key) {
				case 0xf001:
					ModuleCallbackList.update(DataAmp.MCLS, 101, 3);
					sendCmd(0xEB, 0x00, 0x00);
					break;
				case 0xf002:
					ModuleCallbackList.update(DataAmp.MCLS, 101, 4);
					sendCmd(0xEB, 0x00, 0x00);
					break;
				case 0xf004:
					ModuleCallbackList.update(DataAmp.MCLS, 101, 5);
					sendCmd(0xEB, 0x00, 0x00);
					break;
				case 0xf005:
					ModuleCallbackList.update(DataAmp.MCLS, 101, 7);
					sendCmd(0xEB, 0x00, 0x00);
					break;
				}
				break;
			}
		}
	}
}
