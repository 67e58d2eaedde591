/*
 * Streams a checksummed firmware file to the MCU over the MCU serial port, in 256 byte blocks that
 * the MCU asks for by address. upgradeCmd checks the file and asks the MCU to enter upgrade mode.
 * It then pauses the normal MCU reader, starts a dedicated SerialThread bound to RECEIVER, and
 * repeats the request each second. RECEIVER hands 0xEA frames to upgradeInfo. That method answers
 * block requests, and on status codes it releases the port and resets all static state. Progress
 * and errors reach the UI through HandlerMain.update with code 48 and one of the TIP values.
 */
package module.main;

import android.graphics.Paint;

import app.ObjApp;
import app.ToolkitApp;

import dev.DataDev;
import dev.ReceiverStm8Style;
import dev.ToolkitDev;

import module.canbus.up.DataCanUp;

import util.HandlerNotRemove;
import util.IReceiver;
import util.Print;
import util.SerialThread;
import util.ToolkitMisc;

public class HandlerMcuSpiUpgrade{
	
	/**
	 * Retry countdown for the enter-upgrade request. upgradeInfo sets it to 0 on any reply, which
	 * stops the retry timer, and the timer fails the upgrade if it still finds 1.
	 */
	private static int sTryReqTick;
	/**
	 * Whole upgrade file, including its final byte. Non-null means an upgrade is in progress, so
	 * upgradeCmd ignores new calls until a status code or the timeout clears it.
	 */
	private static byte[] sUpgradeBuffer;
	/**
	 * One entry per 256 byte block, set to 1 the first time the MCU requests that block, so
	 * repeated requests do not inflate sBlockIndex.
	 */
	private static int[] sBlockFlag;
	private static int sBlockIndex = 0;
	
	/**
	 * Nonzero while the mcu_need_upgrade info text from status 0xf003 is shown. It stops the text
	 * being pushed twice and is cleared by a later block request or a 0xf001, 0xf002, 0xf004 or
	 * 0xf005 status.
	 */
	private static int sNeedReupgradeTip;
	
	/**
	 * Dedicated reader that owns the MCU port during an upgrade while SERIAL_THREAD_MCU is paused.
	 * It is quit and dropped on timeout and on each terminal status.
	 */
	private static SerialThread sMcuUpgradeThread;
	
	/**
	 * Selects the subcommand byte of the enter-upgrade request: SPI_OSD sends 0x20 and SPI_MCU
	 * 0x21. Any other value sends no request, but the retry timer still runs and ends in the
	 * timeout error.
	 */
	private static final int SPI_OSD = 0;
	private static final int SPI_MCU = SPI_OSD + 1;
	
	/**
	 * Frames the values with packFrameMcu and writes them to the MCU port; a null frame is dropped
	 * without notice.
	 */
	private static void sendCmd(int... vals){
		byte[] temp = ToolkitDev.packFrameMcu(vals);
		if(temp != null){
			DataDev.SERIAL_MCU.write(temp);
			if(DEBUG){
				ObjApp.getMsgView().msg("TO MCU" + Print.hex(temp, 0, temp.length));
			}
		}
	}
	
	/**
	 * Synchronized with the timer body, and does nothing while a buffer is loaded, so only one
	 * upgrade runs at a time.
	 */
	public static synchronized void upgradeCmd(String filePath, int spi) {
		if(sUpgradeBuffer == null){
			byte[] temp = ToolkitMisc.readFile(filePath);
			
			if(temp != null){
				// the byte sum of a valid upgrade file is 0xff
				byte checkSum = 0;
				for (int i = 0; i < temp.length; i++) {
					checkSum += temp[i];
				}
				
				if(checkSum == (byte) 0xff){
					sUpgradeBuffer = temp;
					
					// The block count leaves out the final byte: a 1025 byte file gives (1024 +
					// 255) >> 8 = 4 blocks, and a 1026 byte file gives 5.
					sBlockFlag = new int[(sUpgradeBuffer.length - 1 + 255) >> 8];
					sBlockIndex = 0;
					
					// Starting at 11, the request goes out now and again on each of the next 10
					// timer runs (11 down to 2). The upgrade therefore fails about 11 seconds
					// after the first request if the MCU never answers.
					sTryReqTick = 10 + 1;
					
					if(DEBUG){
						ObjApp.getMsgView().msg("请求进入升级模式 sTryReqTick = " + sTryReqTick);	
					}
					
					HandlerMain.update(48, new int[]{TIP_MCU_UP_START});
					
					if(spi == SPI_OSD){
						sendCmd(0xeb, 0, 0x20);
					}
					else if(spi == SPI_MCU){
						sendCmd(0xeb, 0, 0x21);
					}
					
					// The normal reader stays paused and DataCanUp.sOccupiedMcu stays 1 until the
					// timeout, a terminal status or 0xf003 undoes both.
					DataDev.SERIAL_THREAD_MCU.pause(true);
					DataCanUp.sOccupiedMcu = 1;
					
					ToolkitApp.threadSleep(100);
					
					HandlerMain.update(48, new int[]{TIP_MCU_UP_START});
					
					sMcuUpgradeThread = new SerialThread();
					sMcuUpgradeThread.set(DataDev.SERIAL_MCU, RECEIVER);
					
					// Runs every second under the class lock. Once a reply has set sTryReqTick to
					// 0, neither branch matches, so the timer stops rescheduling itself.
					HandlerNotRemove.getInstance().postDelayed(new Runnable() {
						@Override
						public void run() {
							synchronized (HandlerMcuSpiUpgrade.class) {
								// A value of 1 here means no reply came during the whole
								// countdown, so all upgrade state is released and the
								// unknown-error tip is shown.
								if(sTryReqTick == 1){
									sUpgradeBuffer = null;
									sBlockFlag = null;
									if(sMcuUpgradeThread != null){
										sMcuUpgradeThread.quit();
										sMcuUpgradeThread = null;
									}
									DataCanUp.sOccupiedMcu = 0;
									DataDev.SERIAL_THREAD_MCU.pause(false);
									
									if(DEBUG){
										ObjApp.getMsgView().msg("请求升级超时，升级失败，MCU未进入升级模式");
									}
									
									HandlerMain.update(48, new int[]{TIP_UPGRADE_UNKOWN_ERROR});
								}
								else if(sTryReqTick > 1){
									sTryReqTick--;
									
									if(DEBUG){
										ObjApp.getMsgView().msg("请求进入升级模式 sTryReqTick = " + sTryReqTick);
									}
									
									HandlerMain.update(48, new int[]{TIP_MCU_UP_START});
									
									if(spi == SPI_OSD){
										sendCmd(0xeb, 0, 0x20);
									}
									else if(spi == SPI_MCU){
										sendCmd(0xeb, 0, 0x21);
									}
									
									HandlerNotRemove.getInstance().postDelayed(this, 1000);
								}
							}
						}
					}, 1000);
				}
				else{
					// A bad checksum leaves sUpgradeBuffer null, so a later call may try again.
					if(DEBUG){
						ObjApp.getMsgView().msg("客户信息错误");
					}
					HandlerMain.update(48, new int[]{TIP_MCU_UP_CUSTOMER_CODE_CHECKSUM_ERROR});
				}
			}
			else{
				if(DEBUG){
					ObjApp.getMsgView().msg("读取文件错误");
				}
				HandlerMain.update(48, new int[]{TIP_MCU_UP_READ_FILE_ERROR});
			}
		}
	}
	
	/**
	 * Tip codes go in the first slot of the HandlerMain.update(48, ...) values and are numbered 0
	 * to 7 in declaration order. TIP_MCU_UP_PROGRESS also carries the blocks sent so far and the
	 * block count.
	 */
	public static final int TIP_MCU_UP_READ_FILE_ERROR = 0;
	public static final int TIP_MCU_UP_FILE_SIZE_ERROR = TIP_MCU_UP_READ_FILE_ERROR + 1;
	public static final int TIP_MCU_UP_CUSTOMER_CODE_CHECKSUM_ERROR = TIP_MCU_UP_FILE_SIZE_ERROR + 1;
	public static final int TIP_MCU_UP_CANBUS_NOT_SUPPORT = TIP_MCU_UP_CUSTOMER_CODE_CHECKSUM_ERROR + 1;
	public static final int TIP_MCU_UP_START = TIP_MCU_UP_CANBUS_NOT_SUPPORT + 1;
	public static final int TIP_MCU_UP_PROGRESS = TIP_MCU_UP_START + 1;
	public static final int TIP_MCU_UP_FINISH = TIP_MCU_UP_PROGRESS + 1;
	public static final int TIP_UPGRADE_UNKOWN_ERROR = TIP_MCU_UP_FINISH + 1;
	
	/**
	 * buffer[pos] and buffer[pos + 1] are combined by makeInt into the block address or status
	 * code; dataLen is not read.
	 */
	private static void upgradeInfo(byte[] buffer, int pos, int dataLen){
		synchronized (HandlerMcuSpiUpgrade.class) {
			// Any reply marks the enter-upgrade request as answered. The write is taken under the
			// class lock that the retry timer holds while it reads the value.
			sTryReqTick = 0;
		}
		
		int addr = ToolkitMisc.makeInt(buffer[pos],buffer[pos + 1]);
		
		byte[] upgradeBuffer = sUpgradeBuffer;
		
		// values up to 0xf000 request a 256 byte block, higher values report a status
		if(addr <= 0xf000){			
			// Example: block address 3 of a 1000 byte file gives offset 768, total 999 - 768 = 231
			// data bytes and then 25 bytes of 0xff padding. An address at or past the last block
			// gets no reply.
			int offset = (addr << 8);
			
			if(upgradeBuffer != null && offset < (upgradeBuffer.length - 1)){
				int total = upgradeBuffer.length - 1 - offset;
				total = total > 256 ? 256 : total;
				
				// Reply layout: 0xec, the two address bytes echoed back, the block count high and
				// low, then exactly 256 data bytes.
				int[] vals = new int[1 + 2 + 2 + 256];
				vals[0] = 0xec;
				vals[1] = buffer[pos];
				vals[2] = buffer[pos + 1];
				vals[3] = (sBlockFlag.length >> 8) & 0xff;
				vals[4] = (sBlockFlag.length) & 0xff;
				
				int index = 0;
				for (int i = 0; i < total; i++) {
					index = 5 + i;
					vals[index] = upgradeBuffer[offset + i];
				}
				
				for (int i = total; i < 256; i++) {
					index = 5 + i;
					vals[index] = 0xff;
				}
				
				if(sBlockFlag[addr] == 0){
					sBlockFlag[addr] = 1;
					sBlockIndex++;
				}
				
				sendCmd(vals);
				
				if(DEBUG){
					ObjApp.getMsgView().msg("开始发送升级文件 sBlockIndex = " + sBlockIndex + " ;sBlockFlag.length = " + sBlockFlag.length);
				}
				
				HandlerMain.update(48, new int[]{TIP_MCU_UP_PROGRESS, sBlockIndex, sBlockFlag.length});
			}
			
			if(sNeedReupgradeTip != 0){
				sNeedReupgradeTip = 0;
				ObjApp.getInfoView().removeInfo("mcu_need_upgrade");
			}
		}
		else{
			// 0xf005 (success) and the failures 0xf002, 0xf001 and 0xf004 share one teardown, and
			// the inner switch then picks the tip. 0xf003 has its own branch, and other codes
			// above 0xf000 are ignored.
			switch (addr) {
			case 0xf005:
			case 0xf002:
			case 0xf001:
			case 0xf004:
				sBlockFlag = null;
				sUpgradeBuffer = null;
				
				if(sNeedReupgradeTip != 0){
					sNeedReupgradeTip = 0;
					ObjApp.getInfoView().removeInfo("mcu_need_upgrade");
				}
				
				if(sMcuUpgradeThread != null){
					sMcuUpgradeThread.quit();
					sMcuUpgradeThread = null;
				}
				
				DataCanUp.sOccupiedMcu = 0;
				
				ToolkitApp.threadSleep(100);
				
				DataDev.SERIAL_THREAD_MCU.pause(false);
				
				switch (addr) {
				case 0xf005:
				{
					if(DEBUG){
						ObjApp.getMsgView().msg("升级完成");
					}
					
					// On success it also sends 0xeb, 0, 0 and shows the finish tip 500 ms later.
					sendCmd(0xeb, 0, 0);
					
					HandlerNotRemove.getInstance().postDelayed(new Runnable() {
						@Override
						public void run() {
							HandlerMain.update(48, new int[]{TIP_MCU_UP_FINISH});
						}
					}, 500);
					
					break;
				}
				
				case 0xf002:
				{
					if(DEBUG){
						ObjApp.getMsgView().msg("升级失败，文件大小错误");
					}
					
					HandlerMain.update(48, new int[]{TIP_MCU_UP_FILE_SIZE_ERROR});
					break;
				}
				
				case 0xf001:{
					if(DEBUG){
						ObjApp.getMsgView().msg("升级失败，客户信息错误");
					}
					
					HandlerMain.update(48, new int[]{TIP_MCU_UP_CUSTOMER_CODE_CHECKSUM_ERROR});
					break;
				}
				
				case 0xf004:{
					if(DEBUG){
						ObjApp.getMsgView().msg("升级失败，未知错误");
					}
					
					HandlerMain.update(48, new int[]{TIP_UPGRADE_UNKOWN_ERROR});
					break;
				}
				
				default:
					break;
				}
				
				break;
			case 0xf003:{
				// Acts only once while the notice is shown; a repeated 0xf003 before it is cleared
				// does nothing.
				if(sNeedReupgradeTip == 0){
					sNeedReupgradeTip = 1;
					
					sBlockFlag = null;
					sUpgradeBuffer = null;
					
					if(sMcuUpgradeThread != null){
						sMcuUpgradeThread.quit();
						sMcuUpgradeThread = null;
					}
					
					DataCanUp.sOccupiedMcu = 0;
					ToolkitApp.threadSleep(100);
					DataDev.SERIAL_THREAD_MCU.pause(false);
					
					ObjApp.getInfoView().pushInfo(0, "mcu_need_upgrade", "AMP程序不完整,用Stm32udAMP.bin升级文件重新升级AMP", Paint.Align.CENTER, 30, 0xffffffff, 40, 0x7fffff00);
				}
				break;
			}
			
			default:
				break;
			}			
		}
	}
	
	/**
	 * Receives MCU frames and passes only those whose first payload byte is 0xEA on to
	 * upgradeInfo, with that byte removed.
	 */
	private static final IReceiver RECEIVER = new ReceiverStm8Style() {
		@Override
		public void onHandle(byte[] buffer, int pos, int dataLen) {
			if(DEBUG){
				ObjApp.getMsgView().msg("TO ARM" + Print.hex(buffer, pos, dataLen));
			}
			
			switch (buffer[pos]) {
			case (byte)0xEA:{
				upgradeInfo(buffer, pos + 1, dataLen - 1);
				break;
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * Gates the on-screen hex dumps and status messages.
	 */
	private static boolean DEBUG = false;

}
