/*
 * Uploads a firmware file to the device one page at a time. cmd(0) loads the file into firmware,
 * pads it with zeros, marks the MCU busy and posts timeoutTask on the one-second tick. While
 * upgradeStep is READY, that task keeps repeating the update request. onReceive acts on the last
 * byte of each incoming chunk: it moves upgradeStep forward and sends each page through
 * sendDataPacket. The receiver and the tick task share upgradeStep, firmware, fileLength,
 * bufferSize and respNum, so cmd(0) must load the file before any reply can send a page. out()
 * stops the task and clears that state.
 */
package module.canbus.up;

import android.util.Log;

import module.canbus.analysis.DataAnalysis;
import app.ToolkitApp;
import app.ObjApp;
import util.IReceiver;
import util.Print;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Drives a page-by-page upload: the file is padded to 136-byte pages, and each page goes out after
 * the device answers 0x53. upgradeStep is READY while waiting for the handshake and 1 after the
 * request frame. Page n is sent when upgradeStep reaches n + 2.
 */
public class UP_WY extends CanUpBase implements IReceiver {	
	/**
	 * upgradeStep holds READY from cmd(0) until the first plain 0x55 reply; -1 means idle.
	 */
	private static final int READY = 0;
    public final boolean ready = true;
	/**
	 * Chunks collect here until a decisive byte resets rxCount to 0; the handshake 0x55, a lone
	 * 0xAA, a 0x45 at step 1 and unmatched bytes leave them in place.
	 */
	public final byte[] rxBuffer = new byte[0x400]; 
	public int rxCount = 0;
	/**
	 * Index of the page most recently sent, always upgradeStep - 2; it also supplies the frame's
	 * sequence byte.
	 */
	public int respNum = 0;
	public byte[] firmware;
	public int bufferSize;
	/**
	 * -1 is idle, READY waits for the device, 1 follows the request frame, and n + 2 means page n
	 * has gone out.
	 */
	public int upgradeStep = -1;
	public int waitCount = 0;
	/**
	 * Holds exactly one 136-byte page, copied out of firmware before each send.
	 */
	public byte[] pageBuffer = new byte[0x88];
	/**
	 * onReceive ignores every chunk until cmd(0) has loaded the file and sets this.
	 */
	public boolean updating = false;
	/**
	 * Set when the last page is sent, so that a later plain 0x45 reports success (2, 3).
	 */
	public boolean finished = false;
	public boolean headerSeen = false;
	public int spare = 0;
	/**
	 * Unpadded length; the tick task reads the file's last two bytes through it.
	 */
	public int fileLength = 0;
	/**
	 * Counts tick runs from 0 to 5 and decides which of them resend the request.
	 */
	public int sendCount = 0;
	
	@Override
	public void out() {
		if (this.upgradeStep == READY) {
			HandlerCanUp.remove1STick(this.timeoutTask);
		}
		this.upgradeStep = -1;
		this.firmware = null;
		DataCanUp.sOccupiedMcu = 0;
	}

	@Override
	public void cmd(int command, int[] ints, float[] floats, String[] strings) {
		switch (command) {
		case 0: {
			// The update request goes out once before the file is checked, and again after a
			// successful load.
			this.upgradeStep = READY;
			this.requestMcuUpdate();
			if (strings != null && strings.length > 0) {
				InputStream inputStream = null;
				try {
					inputStream = new FileInputStream(strings[0]);
					// available() on a freshly opened FileInputStream is taken as the whole file
					// length.
					this.fileLength = inputStream.available();
					// An empty file reports event (2, 5) and returns before anything is allocated.
					if (this.fileLength == 0) {
						Log.d("CAN", "size == 0 or not 136*n");
						ObjApp.getMsgView().log("size == 0 or not 136*n");
						HandlerCanUp.update(2, 5);
						return;
					}
					// Files over 0x200000 bytes report (2, 6) and nothing is loaded.
					if (this.fileLength > 0x200000) {
						Log.d("CAN", "to large");
						HandlerCanUp.update(2, 6);
						return;
					}
					Log.d("CAN", "size = " + this.fileLength);
					// Pad the buffer up to a whole number of 136-byte pages
					if (this.fileLength % 136 != 0) {
						// Example: 1000 bytes give 1000 / 136 = 7 whole pages, so the buffer holds
						// 8 pages, 1088 bytes, and the tail stays zero.
						this.bufferSize = (this.fileLength / 136 + 1) * 136;
					} else {
						this.bufferSize = this.fileLength / 136 * 136;
					}
					this.firmware = new byte[this.bufferSize];
					// The padded tail stays zero because the array is newly allocated.
					inputStream.read(this.firmware);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("CAN", e.getMessage());
					// Any open or read failure reports (2, 4) and returns before the MCU is marked
					// busy.
					HandlerCanUp.update(2, 4);
					return;
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
				Log.d("CAN", "requestUpdate");
				DataCanUp.sOccupiedMcu = 1;
				this.requestMcuUpdate();
				ToolkitApp.threadSleep(100L);
				// Replies are processed from here on. upgradeStep is set back to READY and
				// sendCount to 0, so the tick task starts its request cycle from the beginning.
				this.updating = true;
				this.finished = false;
				this.waitCount = 0;
				this.upgradeStep = READY;
				this.sendCount = 0;
				HandlerCanUp.add1STick(this.timeoutTask);
			}
			break;
		}
		}
	}

	public void sendRequestFrame() {
		// Sent once, when a plain 0x55 moves READY to step 1.
		DataAnalysis.sCanbus.realWrite(233, 25, 120, 2, 23);
	}

	public void sendEndFrame() {
		// Sent after the last page, or when a 0x53 asks for a page beyond the buffer.
		DataAnalysis.sCanbus.realWrite(233, 69);
	}

	public final void requestMcuUpdate() {
		Log.d("CAN", "REQUEST MCU TO CANBUS UPDATE");
		// The tick task also calls this on every fourth run while READY.
		HandlerCanUp.mcu2CanUpCmd();
	}

	public void sendDataPacket(byte... data) {
		// For a 136-byte page the frame is 142 ints: marker, 0x01, the sequence byte and its
		// complement, 136 data bytes, then a 16-bit sum. The loop reads exactly 136 bytes, so data
		// must hold at least that many.
		int[] txData = new int[data.length + 1 + 5];
		Log.d("CAN", "respNum = " + this.respNum);
		// -23 has the same low byte as the 233 used by the request and end frames.
		txData[0] = -23;
		txData[1] = 0x01;
		txData[2] = (this.respNum & 0xFF);
		// The complement lets the receiver check the sequence byte, e.g. page 5 gives 5 and 250.
		txData[3] = 255 - txData[2];
		int spare = 0;
		for (int idx = 4; idx < 140; idx++) {
			txData[idx] = (data[idx - 4] & 0xFF);
			spare += txData[idx];
		}
		// A sum of 136 bytes is at most 136 * 255 = 34680, so it fits the two bytes, sent high
		// byte first.
		txData[140] = (spare >> 8) & 0xFF;
		txData[141] = (spare & 0xFF);
		// The whole 142-int frame is passed in a single realWrite call.
		DataAnalysis.sCanbus.realWrite(txData);
	}

	/**
	 * While READY, every fourth run re-requests the MCU update and restarts waitCount. The other
	 * runs step sendCount through 0..5 and resend the request, with the file's last two bytes,
	 * only at 0 and 3. Reading firmware[fileLength - 2] needs a loaded file of at least two bytes.
	 */
	public Runnable timeoutTask = new Runnable() {
		public void run() {
			if (upgradeStep == READY) {
				waitCount++;
				if (waitCount == 4) {
					waitCount = 0;
					requestMcuUpdate();
				} else {
					Log.d("CAN", "REQUEST CANBUS UPDATE");
					if (sendCount < 3) {
						if (sendCount == 0) {
							// The -32 and the file bytes are passed as signed ints, so bytes of
							// 0x80 or more become negative values.
							DataAnalysis.sCanbus.write(new int[] { 0x2E, 0x02, -32,
									firmware[fileLength - 2],
									firmware[fileLength - 1] });
						}
						sendCount++;
					} else if (sendCount >= 3) {
						if (sendCount == 3) {
							DataAnalysis.sCanbus.write(new int[] { 0x2E, 0x02, -32,
									firmware[fileLength - 2],
									firmware[fileLength - 1] });
						}
						sendCount++;
						if (sendCount == 6) {
							sendCount = 0;
						}
					}

				}
			} else {
				// The task unschedules itself once a reply has moved upgradeStep off READY.
				HandlerCanUp.remove1STick(this);
			}
		}
	};

	@Override
	public void onReceive(byte[] data) {
		// Empty chunks and anything that arrives before cmd(0) sets updating are dropped.
		if (data == null || data.length <= 0)
			return;
		if (!this.updating) {
			return;
		}
		// A chunk that would overflow the 1024-byte buffer discards everything held and starts
		// again at 0.
		if (this.rxCount + data.length > 0x400) // 1024
		{
			this.rxCount = 0;
		}
		System.arraycopy(data, 0, this.rxBuffer, this.rxCount, data.length);
		this.rxCount += data.length;
		Log.d("CAN", Print.hex(data, 0, data.length));
		// Only the last byte received decides the action; earlier bytes are read only as its
		// predecessor.
		switch (rxBuffer[rxCount - 1]) {
		case (byte) 0xAA:
			// Remembered so that a 0x55 arriving in a later chunk can still be matched as the 0xAA
			// 0x55 handshake.
			headerSeen = true;
			break;
		case (byte) 0x55:
			// The second test covers a lone 0x55 at the start of the buffer after an earlier 0xAA
			// was flagged.
			if ((rxCount >= 2 && rxBuffer[rxCount - 2] == (byte) 0xAA)
					|| (rxCount == 1 && headerSeen == true)) {
				headerSeen = false;
				Log.d("CAN", "CANaaa");
				// The handshake only reports (2, 1) while READY; it never changes the step.
				if (this.upgradeStep == READY) {
					HandlerCanUp.update(2, 1);
				}
				// This path leaves rxCount as it is.
				break;
			}
			// A 0x55 not preceded by 0xAA moves READY to step 1 and sends the request frame.
			if (this.upgradeStep == READY) {
				this.upgradeStep = 1;
				this.sendRequestFrame();
				Log.d("CAN", "updata  1");
				HandlerCanUp.update(2, 1);
			}
			rxCount = 0;
			break;
		case (byte) 0x45:
			if (headerSeen == true)
				headerSeen = false;

			// 0x45 at step 1 drops back to READY, so the timeout task resends the request.
			if (this.upgradeStep == 1) {
				this.upgradeStep = READY;
				HandlerCanUp.remove1STick(this.timeoutTask);
				HandlerCanUp.add1STick(this.timeoutTask);
				break;
			}
			// 0x52 0x45 reports failure (2, 4), and a plain 0x45 after the last page reports
			// success (2, 3).
			if (rxCount >= 2 && rxBuffer[rxCount - 2] == (byte) 0x52) {
				Log.d("CAN", "BBBBBB");
				HandlerCanUp.update(2, 4);
			} else if (finished == true) {
				Log.d("CAN", "updata OK ");
				HandlerCanUp.update(2, 3);
			}
			rxCount = 0;
			break;
		case (byte) 0x53:
			if (headerSeen == true)
				headerSeen = false;

			// 0x42 0x53 reports (2, 1) and then still falls through to the plain page-advance
			// logic below.
			if (rxCount >= 2 && rxBuffer[rxCount - 2] == (byte) 0x42) {
				Log.d("CAN", "uodata  2");
				HandlerCanUp.update(2, 1);
			}
			// 0x52 0x53 resends the current page without advancing upgradeStep. Unlike the plain
			// 0x53 path, it never sends the end frame.
			if (rxCount >= 2 && rxBuffer[rxCount - 2] == (byte) 0x52) {
				if (upgradeStep >= 2) {
					respNum = this.upgradeStep - 2;
					Log.d("CAN", "respNum =" + respNum);
					// A page is sent only if its end lies within the padded buffer.
					if ((respNum + 1) * 136 <= this.bufferSize) {
						System.arraycopy(this.firmware, respNum * 136,
								this.pageBuffer, 0, 136);
						if (respNum + 1 == this.bufferSize / 136) {
							finished = true;
						}
						this.sendDataPacket(this.pageBuffer);
						Log.d("CAN",
								"updataing  " + (respNum + 1) + "/" + this.bufferSize / 136);
						HandlerCanUp.update(2, 2);
						HandlerCanUp.update(1, 100);
						HandlerCanUp.update(0, ((respNum + 1) * 100)
								/ (this.bufferSize / 136));
					}
				}

				rxCount = 0;
				break;
			}
			Log.d("CAN", "aaa mUpgradeStep= " + this.upgradeStep);
			// At READY or idle, a 0x53 only clears the buffer.
			if (upgradeStep >= 1) {
				// A plain 0x53 advances one page: the first one after step 1 makes upgradeStep 2
				// and sends page 0.
				upgradeStep += 1;
				respNum = this.upgradeStep - 2;
				Log.d("CAN", "respNum =" + respNum);
				Log.d("CAN", "aaa mBufferSize= " + bufferSize
						+ " (respNum+1) * 136= " + (respNum + 1) * 136);
				// Once respNum passes the last page, every further 0x53 sends only the end frame.
				if ((respNum + 1) * 136 <= this.bufferSize) {
					System.arraycopy(this.firmware, respNum * 136,
							this.pageBuffer, 0, 136);
					if (respNum + 1 == this.bufferSize / 136) {
						finished = true;
					}
					this.sendDataPacket(this.pageBuffer);
					Log.d("CAN",
							"aaa= " + (respNum + 1) + "/" + this.bufferSize / 136);
					HandlerCanUp.update(2, 2);
					HandlerCanUp.update(1, 100);
					// Percent done, e.g. page index 3 of 8 pages gives 4 * 100 / 8 = 50.
					HandlerCanUp.update(0, ((respNum + 1) * 100)
							/ (this.bufferSize / 136));
					if (respNum + 1 == this.bufferSize / 136) {
						Log.d("CAN",
								"aSSSaa= " + (respNum + 1) + "/" + this.bufferSize / 136);
						this.sendEndFrame();
					} else
						Log.d("CAN", "end");
				} else
					this.sendEndFrame();
			}
			rxCount = 0;
			break;
		default:
			if (headerSeen == true)
				headerSeen = false;

			break;
		}
	}

	@Override
	public void in() {
	}
}
