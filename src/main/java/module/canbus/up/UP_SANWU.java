/*
 * Sends a firmware image to a target over the CAN box in 64-byte blocks. cmd reads the file into
 * mFirstWbuf, computes mTotalBlock and starts retryTask, which sends bursts of command 0x7F while
 * mUpgradeStep is 1. onReceive feeds every incoming byte to onFrameByte, where 0x79 and 0x1F
 * replies drive sendCheck; it also buffers 0x2E-framed data and checks its inverted-sum checksum.
 * sendCheck rotates the static sendState through write command, block address and block data,
 * advancing sLgUpgradeBlockIndex after each data block. It finishes with sendOk and a final
 * sendBlock(0).
 */
package module.canbus.up;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import module.canbus.analysis.AnalysisBase;
import app.ObjApp;
import app.ToolkitApp;
import util.IReceiver;
import util.Utils;
import util.Print;

public class UP_SANWU extends CanUpBase implements IReceiver {

	public final boolean enabled = true;
	
	/**
	 * While mUpgradeStep is 1, each run sends seven 0x7F commands about 100 ms apart. On every
	 * fourth run it instead resets stepCounter and calls restartUpgrade. At any other step the
	 * task is handed to remove100STick.
	 */
	public Runnable retryTask = new Runnable() {
		@Override
		public void run() {
			ObjApp.getMsgView().log(" mRequestUpgradeMode  mUpgradeStep == "+ mUpgradeStep );
			if(mUpgradeStep ==1){
			stepCounter++;
			if(stepCounter == 4){
				
				stepCounter = 0;
				restartUpgrade();
				
			}else{
				sendCommand(0x7F);
				ToolkitApp.threadSleep(100L);
				sendCommand(0x7F);
				ToolkitApp.threadSleep(100L);
				sendCommand(0x7F);
				ToolkitApp.threadSleep(100L);
				sendCommand(0x7F);
				ToolkitApp.threadSleep(100L);
				sendCommand(0x7F);
				ToolkitApp.threadSleep(100L);
				sendCommand(0x7F);
				ToolkitApp.threadSleep(100L);
				sendCommand(0x7F);
				
				try{
					Thread.sleep(20);
				}catch(Exception e){
					Log.d("CAN", "sleep exception");
				}
				
			}
			}else{
				HandlerCanUp.remove100STick(retryTask);
			}
		}
	};

	/**
	 * rxBuffer, rxCount, rxStart and frameEnd hold the valid bytes from index 0, the scan start,
	 * and the pending frame's checksum index measured from index 0.
	 */
	public final byte[] rxBuffer = new byte[1024];
	public int rxCount = 0;
	public int rxStart = 0;
	public int frameEnd = 0;

	public byte[] txBuffer = new byte[64];

	public int mUpgradeStep = -1;
	
	@Override
	public void out() {
		if (mUpgradeStep == 0) {
			HandlerCanUp.remove1STick(retryTask);
		}
		mUpgradeStep = -1;
		mFirstWbuf = null;
		DataCanUp.sOccupiedMcu = 0;
	}

	public int mRetryCount = 0;
	public int stepCounter = 0;

	public int mFileSizeLg = 0;
	public byte[] mFirstWbuf;

	/**
	 * Index of the next data block. Block n is read from file offset (128 + n) * 64, so sendData
	 * for block 0 starts at file offset 8192.
	 */
	public int sLgUpgradeBlockIndex = 0;
	/**
	 * 0 while blocks are going out, 1 after sendOk, 2 after the closing sendBlock(0); above 1,
	 * sendCheck does nothing.
	 */
	public int sSendOk = 0;

	/**
	 * Static, so it is shared by every instance; cmd and onFrameByte reset it.
	 */
	public static int sendState = 0;
	
	/**
	 * Each call advances sendState 1, 2, 3, 1 and sends one step, so a full block takes three
	 * calls: write command, address, then data. Example with a 10000-byte file and 157 blocks:
	 * data goes out for indices 0 to 28. The first call with index 29 finds 29 + 128 >= 157 and
	 * calls sendOk instead.
	 */
	public void sendCheck() {
		if (sSendOk > 1) return;
		if (sendState == 0) {
			sendState = 1;
		} else if (sendState == 1) {
			sendState = 2;
		} else if (sendState == 2) {
			sendState = 3;
		} else if (sendState == 3) {
			sendState = 1;
		}
		Log.d("CAN", "sendcheck =" + sendState +"BLOCK =" + sLgUpgradeBlockIndex+
				" send_ok=" + sSendOk + " (size/64)="+(mFileSizeLg/64)+"total_block =" + mTotalBlock);

		// The call after sendOk sends the address of block 0 once more, then sSendOk 2 stops
		// further calls.
		if (sSendOk == 1) {
			sendBlock(0);
			sSendOk = 2;
		} 
		else if(sLgUpgradeBlockIndex  + 128 >= mTotalBlock) {
			sendOk();
			return;
		} 
		else {

			if (sendState == 1)	sendWrite();
			if (sendState == 2) sendBlock(sLgUpgradeBlockIndex);
			if (sendState == 3) {
				sendData(sLgUpgradeBlockIndex);
				sLgUpgradeBlockIndex++;
			}

		}
	}

	public int mFileSizeLgLen = 0;
	public int mTotalBlock = 0;
	public int mMode = 1;

	public final void restartUpgrade() {
		HandlerCanUp.mcu2CanUpCmd();
	}
	
	@Override
	public void cmd(int code,int[] ints,float[] floats,String[] strings) {
		switch (code) {
		case 0:

				if (strings != null && strings.length > 0) {
					InputStream in = null;
						try {
							in = new FileInputStream(strings[0]);
							mFileSizeLg = in.available();
							
							Log.d("CAN", "LGsize = "+ mFileSizeLg);
							
							ObjApp.getMsgView().log("size = "+ mFileSizeLg);

									sendState =0;
									sSendOk = 0;
									mMode= 1 ;
									
									sLgUpgradeBlockIndex = 0;
									// mTotalBlock is the size divided by 64 and rounded up; for
									// example, 10000 bytes give 157.
									if(mFileSizeLg % 64 == 0){
										mTotalBlock = mFileSizeLg / 64;
									}else if(mFileSizeLg % 64 != 0){
										mTotalBlock = mFileSizeLg / 64 + 1;
									}
									HandlerCanUp.update(2, 1);
									mFirstWbuf = new byte[mFileSizeLgLen = mFileSizeLg];
									// The first 0x7F goes out before the file is read.
									sendCommand( 0x7F);
									int off = 0;
									// read may return fewer bytes, so it loops until the buffer is
									// full and fails on an early end of file.
									while (off < mFirstWbuf.length) {
										int n = in.read(mFirstWbuf, off, mFirstWbuf.length - off);
										if (n < 0) throw new IOException("file shorter than expected");
										off += n;
									}

							} catch (Exception e) {
								e.printStackTrace();
								Log.d("CAN", e.getMessage());
								// A failure reports event (2, 4) and returns before the step is
								// set, so retryTask is not scheduled.
								HandlerCanUp.update(2, 4);
								return;
							} finally {
								if(in != null)
									try {
										in.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
							}
							Log.d("CAN", "requestUpdateLG");
							ObjApp.getMsgView().log("requestUpdate");
							DataCanUp.sOccupiedMcu = 1;
							restartUpgrade();
							mRetryCount = 0;
							// Step 1 lets retryTask send. onFrameByte moves the step to 2 on 0x1F,
							// which stops the bursts.
							mUpgradeStep = 1;
							stepCounter = 0;
							// With echoState 0, the first 0x79 only arms the handshake and does
							// not call sendCheck.
							echoState = 0;
							HandlerCanUp.add100STick(retryTask);
				}
		}
	}


	public void sendFrame(int... data) {
		AnalysisBase.realWrite(data);
	}


	public void sendBlock(int block) {
		// The address is 0x08003000 plus 64 per block. Example: block 2 gives 0x08003080, bytes 08
		// 00 30 80, and XOR check byte 0xB8.
		int lastAddress = 0x08003000 + (block * 64);
		Log.d("CAN", "sendBlock block =" + block);
		int[] blockN = new int[6];
		blockN[0] = 0xE9;

		blockN[1] = ((lastAddress >> 24) & 0xFF);
		blockN[2] = ((lastAddress >> 16) & 0xFF);
		blockN[3] = ((lastAddress >> 8) & 0xFF);
		blockN[4] = (lastAddress & 0xFF);
		blockN[5] = 0;
		// XOR checksum over the address bytes
		for (int i = 1; i < 5; i++) {
			blockN[5] = (blockN[5] ^ blockN[i]);
		}
		blockN[5] = (blockN[5] & 0xFF);

		sendFrame(blockN);
	}

	public void sendOk() {
		Log.d("CAN", "sendOK");
		sSendOk = 1;
		AnalysisBase.realWrite(0xe9, 0x21, 0xde);
		
		HandlerCanUp.update(2, 3);
	}

	public void sendData(int block) {
		Log.d("CAN", "senddata block =" + block);
		int LgRemain = 0;
		// Remaining bytes from this block's file offset. Example: 10000 bytes at block 28 leave
		// 10000 - 156 * 64 = 16, giving a 19-byte frame with length byte 15.
		LgRemain = mFileSizeLg - (128 + block) * 64;
		byte[] LgwDataReady; 
			
		if (LgRemain >= 64) {
			LgwDataReady = new byte[67];
		} else {
			LgwDataReady = new byte[LgRemain + 3];
		}
		LgwDataReady[0] = (byte) 0xE9;
		if (LgRemain >= 64) {
			LgwDataReady[1] = (byte) (0x3f);
		} else {
			LgwDataReady[1] = (byte) (LgRemain - 1);
		}
		if (LgRemain >= 64) {
			System.arraycopy(mFirstWbuf, 128 * 64 + 64 * block,
					LgwDataReady, 2, 64);
		} else {
			System.arraycopy(mFirstWbuf, 128 * 64 + 64 * block,
					LgwDataReady, 2, LgRemain);
		}
		// last byte is the XOR checksum of everything after the command byte
		LgwDataReady[LgwDataReady.length - 1] = 0;
		for (int i = 1; i < LgwDataReady.length - 1; i++) {
			LgwDataReady[LgwDataReady.length - 1] = (byte) (LgwDataReady[LgwDataReady.length - 1] ^ LgwDataReady[i]);
		}
		LgwDataReady[LgwDataReady.length - 1] = (byte) (LgwDataReady[LgwDataReady.length - 1] & 0xFF);
		sendFrame(Utils.bytes2Ints(LgwDataReady));
		Log.d("CAN", Print.hex(LgwDataReady, 0, LgwDataReady.length));
		
		HandlerCanUp.update(1, 100);

		// Progress is (block + 129) * 100 / (size / 64); block 28 of a 10000-byte file gives 15700
		// / 156 = 100.
		HandlerCanUp.update(0, ((block + 1 + 128) * 100) / (mFileSizeLg / 64));
	}

	public void sendWrite() {
		Log.d("CAN", "sendwrite");
		mMode = 2;
		AnalysisBase.realWrite(0xe9, 0x31, 0xce);
	}

	/**
	 * Puts 0xE9 in front of the given values, so sendCommand(0x7F) sends E9 7F.
	 */
	public void sendCommand(int... data) {
		int[] command = new int[data.length + 1];
		command[0] = 0xE9;
		for (int i = 1; i < command.length; i++) {
			command[i] = data[i - 1];

		}
		sendFrame(command);
	}

	public int echoState = 0;

	@Override
	public void onReceive(byte[] bytes) {
		// Every byte goes to onFrameByte first, before any buffering or framing, including bytes
		// that sit inside frames.
		if (bytes != null && bytes.length > 0) {

			for (int i = 0; i < bytes.length; i++) {
				onFrameByte(bytes[i]);
			}

			// Overflow drops all buffered bytes, including a pending partial frame.
			if (rxCount + bytes.length > rxBuffer.length) {
				rxStart = 0;
				frameEnd = 0;
				rxCount = 0;
			}
			System.arraycopy(bytes, 0, rxBuffer, rxCount, bytes.length);
			rxCount += bytes.length;
			// finish a frame left incomplete by the previous call
			if (frameEnd != 0) {
				if (frameEnd >= rxCount) {
					return;
				}
				byte sum = rxBuffer[1];
				for (int i = 2; i < frameEnd; i++) {
					sum += rxBuffer[i];
				}
				if (((byte) ~sum) == rxBuffer[frameEnd]) {
					rxStart = frameEnd + 1;
				} else {
					rxStart = 1;
				}
				frameEnd = 0;
			}

			int bound = rxCount - 2;
			int pos = rxStart;		
			// Frames start with '.' (0x2E), carry the length at pos + 2 and the checksum at pos +
			// 3 + length. A checked frame is only skipped and gets no further handling in this
			// class.
			while (pos < bound) {
				if (rxBuffer[pos] != '.') {
					pos++;
					continue;

				}
				int len = rxBuffer[pos + 2] & 0xFF;


				if (len > 512) {
					frameEnd = 0;
					pos++;
					continue;
				}
				frameEnd = pos + 3 + len;
				// An incomplete frame keeps its checksum offset relative to its start, which the
				// compaction below moves to index 0.
				if (frameEnd >= rxCount) {
					frameEnd = frameEnd - pos;
					break;

				}

				byte sum = rxBuffer[pos + 1];
				for (int i = pos + 2; i < frameEnd; i++) {
					sum += rxBuffer[i];
				}
				if (((byte) ~sum) == rxBuffer[frameEnd]) {

					pos = frameEnd;
				} else {

					pos++;
				}
				frameEnd = 0;
				pos++;
			}
			// Unscanned bytes move to index 0 and rxStart returns to 0 for the next call.
			if (pos != 0) {
				rxCount -= pos;
				if (rxCount > 0) {
					System.arraycopy(rxBuffer, pos, rxBuffer, 0, rxCount);
				}
				rxStart = 0;
			}
		}
	}

	/**
	 * The first 0x79 arms echoState, and later ones call sendCheck. The first 0x1F after that
	 * calls sendCheck; because echoState is now 2 in the same call, it also sends the write
	 * command and restarts at block 0 with sendState 1. Any later 0x1F restarts the same way.
	 * Every 0x1F sets mUpgradeStep to 2, which stops the bursts from retryTask.
	 */
	public void onFrameByte(byte b) {
		Log.d("CAN", ""+b);
		switch (b) {
		case 0x79:
			if (echoState != 0) {
				sendCheck();
			}else{
			echoState = 1;
			}
			break;
		case 0x1f:

			if (echoState == 1) {
				sendCheck();
				echoState = 2;
			}
			mUpgradeStep = 2;
			if (echoState == 2) {
				sendWrite();
				sLgUpgradeBlockIndex = 0;
				sendState = 1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Has no body; setup happens in cmd.
	 */
	@Override
	public void in() {

	}

}
