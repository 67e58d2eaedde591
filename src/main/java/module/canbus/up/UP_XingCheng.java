/*
 * Runs a CAN-box firmware upgrade over the canbus link. cmd loads the file, announces it with the
 * file's last five bytes, and keeps retrying through the mRequestUpgradeMode tick until the box
 * answers. onReceive reassembles incoming frames and passes checksum-verified ones to onHandle,
 * which reports status through updateCanUpInfo and answers block requests with 128-byte slices of
 * mBuffer. Progress and results go to HandlerCanUp.update under the U_TIP keys. mUpgradeStep, size
 * and mBuffer are shared by all these paths, and out resets them and releases
 * DataCanUp.sOccupiedMcu.
 */
package module.canbus.up;

import android.os.RemoteException;
import android.util.Log;

import app.ObjApp;

import java.io.FileInputStream;
import java.io.InputStream;

import module.canbus.analysis.DataAnalysis;

import util.IReceiver;
import util.Utils;

public class UP_XingCheng extends CanUpBase implements IReceiver {
	public static final int C_UP_FILE_PATH = 0;

	public UP_XingCheng(){

	}

	/**
	 * Keys for HandlerCanUp.update: current progress, total progress, and the result, which takes
	 * one of the UPDATA codes below.
	 */
	public static final int U_TIP_PROGRESS_CURR = 0;
	public static final int U_TIP_PROGRESS_TOTAL = 1;
	public static final int U_TIP_RESULT = 2;

	public static final int UPDATA_START = 1;
	public static final int UPDATA_ING = 2;
	public static final int UPDATA_SUCCESS = 3;
	public static final int UPDATA_FAILED = 4;
	public static final int UPDATA_ERROR_UNMATE = 5;
	public static final int UPDATA_ERROR_LARGE = 6;
	public static final int UPDATA_ERROR_CRC = 7;

	private final boolean DEBUG = true;

	/**
	 * Reassembly buffer for incoming bytes; mSize counts the valid bytes from index 0. When a new
	 * chunk would overflow it, the buffer's contents are discarded, not the new data.
	 */
	private final byte[] DATA_MISC = new byte[1024];
	private int mSize = 0;
	private int mFrameStartIndex = 0;
	/**
	 * Non-zero only between calls, when a frame starting at index 0 was cut short; it then holds
	 * the index where that frame's checksum byte will land.
	 */
	private int mChecksumIndex = 0;

	/**
	 * Length of the loaded file; the block count and the five-byte announce header are both taken
	 * from it.
	 */
	int size = 0;
	private byte[] mBuffer;
	private int mBufferSize;

	/**
	 * -1 when idle, 0 while waiting for the box to enter upgrade mode with the retry tick active,
	 * and 1 after the box reports start.
	 */
	private int mUpgradeStep = -1;

	private int mSendCnt = 0;
	private int mTryCnt = 0;
	private byte[] mSend = new byte[64];

	@Override
	public void onReceive(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		// Frames never span a reset: once the new chunk would not fit, any pending partial frame
		// is dropped as well.
		if (mSize + data.length > DATA_MISC.length) {
			mSize = 0;
			mFrameStartIndex = 0;
			mChecksumIndex = 0;
		}

		System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
		mSize += data.length;

		// a frame left incomplete by the previous call starts at index 0
		if (mChecksumIndex != 0) {
			// Verifies the same way as the main loop, starting from the type byte at index 1; if
			// the checksum byte has not arrived yet, the partial frame waits for more data.
			if (mChecksumIndex < mSize) {
				byte checksum = DATA_MISC[1];
				for (int i = 2; i < mChecksumIndex; i++) {
					checksum += DATA_MISC[i];
				}
				checksum ^= 0xFF;
				if (checksum == DATA_MISC[mChecksumIndex]) {
					onHandle(DATA_MISC, 1, mChecksumIndex - 1);
					mFrameStartIndex = mChecksumIndex + 1;
				} else {
					mFrameStartIndex = 0 + 1;
				}

				mChecksumIndex = 0;
			} else {
				return;
			}
		}

		// frame: 0x2E, type, length, payload..., inverted sum checksum
		int end = mSize - 2;
		// Stops two bytes short of the end so the length byte at start+2 is always readable.
		while (mFrameStartIndex < end) {
			if (DATA_MISC[mFrameStartIndex] == 0x2E) {
				// The checksum sits at start + length + 3. For example, length 2 puts the type at
				// +1, the length at +2, the payload at +3..+4 and the checksum at +5, and onHandle
				// receives the type, length and payload, 4 bytes here.
				final int length = (DATA_MISC[mFrameStartIndex + 2] & 0xFF) + 3;
				mChecksumIndex = mFrameStartIndex + length;
				if (mChecksumIndex < mSize) {
					byte checksum = DATA_MISC[mFrameStartIndex + 1];
					for (int k = mFrameStartIndex + 2; k < mChecksumIndex; ++k) {
						checksum += DATA_MISC[k];
					}
					checksum ^= 0xFF;
					if (checksum == DATA_MISC[mChecksumIndex]) {
						onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
						mFrameStartIndex = mChecksumIndex;
					} else {
						mFrameStartIndex++;
					}
					mChecksumIndex = 0;
				} else {
					// Stored relative to the frame start because the compaction below moves this
					// frame to index 0.
					mChecksumIndex -= mFrameStartIndex;
					break;
				}
			}
			mFrameStartIndex++;
		}

		// Shifts the unconsumed bytes to the front so the next call appends after them.
		if (mFrameStartIndex != 0) {
			mSize -= mFrameStartIndex;
			if (mSize != 0) {
				System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0,
						mSize);
			}
			mFrameStartIndex = 0;
		}

	}

	@Override
	public void onHandle(byte[] data, int start, int length) {
		// data[start] is the frame type and data[start+2] is the first payload byte; 0xE2 carries
		// a status code and 0xE4 requests one block.
		switch (data[start]) {
			case (byte) 0xE2:
				if (length < 3) {
					break;
				}
				updateCanUpInfo(data[start + 2]);
			break;
			case (byte) 0xE4:
				if (length < 4) {
					break;
				}
				byte[] mSend = new byte[0x85];
				// The requested block number, big-endian in the first two payload bytes; each
				// block covers 128 bytes of the file.
				int i1 = ((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF);
				int blockstart = i1 * 0x80;
				int block = ((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF);
				// number of 128-byte blocks, not counting the 5 trailing header bytes
				int mCsmSize = (size - 5) / 0x80;

				HandlerCanUp.update(U_TIP_PROGRESS_TOTAL, 100);
				if (mCsmSize > 0) {
					// For example, a 1029-byte file gives (1029-5)/128 = 8 blocks, so a request
					// for block 3 shows 3*100/8 = 37%.
					HandlerCanUp.update(U_TIP_PROGRESS_CURR, block * 100 / mCsmSize);
				}
				if (mBuffer != null) {
					// A block that would run past the end of the file is not copied, so its 128
					// data bytes stay zero.
					if(size>= (blockstart+128)) {
						System.arraycopy(mBuffer, blockstart , mSend, 5, 0x80);
					}
					// The reply is 133 bytes: E3 E3, length 0x82 (the block number plus 128 data
					// bytes), two block-number bytes, then the data from offset 5.
					mSend[0] = (byte) 0xE3;
					mSend[1] = (byte) 0xE3;
					mSend[2] = (byte) 0x82;
					// With 8 blocks, a request for block 7 gives 8 <= 8, so the reply carries 0x1F
					// 0x1F in place of the block number.
					if (mCsmSize <= (block + 1)) {
						// marks the last block
						mSend[3] =  0x1F;
						mSend[4] =  0x1F;
					} else {
						mSend[3] = (byte) (block >> 8);
						mSend[4] = (byte) (block & 0xff);
					}
					DataAnalysis.sCanbus.write(Utils.bytes2Ints(mSend));
				}
				break;
		}
	}

	private void updateCanUpInfo(byte updatecode) {
		// Code 2 sets mUpgradeStep to 1, which makes the retry tick remove itself. Code 1 asks for
		// the block count, which is answered as E3 E5 02 followed by the count in big-endian
		// order.
		switch(updatecode){
			case (byte) 0:
				HandlerCanUp.update(U_TIP_RESULT,UPDATA_FAILED);
				break;
			case (byte) 2:
				mUpgradeStep =1;
				HandlerCanUp.update(U_TIP_RESULT,UPDATA_START);
				break;
			case (byte) 1:
				int mCsmSize  = (size-5)/0x80;
				Log.d("LG", "block =" + mCsmSize);
				byte[] mSend = new byte[0x05];
				mSend[0] = (byte) 0xE3;
				mSend[1] = (byte) 0xE5;
				mSend[2] = (byte) 0x02;
				mSend[3] = (byte) (mCsmSize >> 8);
				mSend[4] = (byte) (mCsmSize & 0xff);
				DataAnalysis.sCanbus.write(Utils.bytes2Ints(mSend));
				break;
			case (byte) 3:
				HandlerCanUp.update(U_TIP_PROGRESS_CURR,100);
				HandlerCanUp.update(U_TIP_RESULT,UPDATA_SUCCESS);
				break;
		}
	}


	@Override
	public void in() {
	}

	@Override
	public void out() {
		// The retry tick is registered only while step 0 is current, so it is removed only in that
		// case.
		if(mUpgradeStep == 0){
			HandlerCanUp.remove1STick(mRequestUpgradeMode);
		}
		mUpgradeStep = -1;
		mBuffer = null;
		DataCanUp.sOccupiedMcu = 0 ;
	}


	@Override
	public void cmd(int what, int[] ints, float[] flts, String[] strs) throws RemoteException {
		switch (what) {
			case C_UP_FILE_PATH:
				if (strs != null && strs.length > 0) {
					InputStream fis = null;
					try {
						fis = new FileInputStream(strs[0]);
						// size comes from available(), and a single read call fills mBuffer. The
						// request then sends E3 E1 05 followed by the file's last five bytes. A
						// file shorter than five bytes throws at that indexing and is reported as
						// failed.
						size = fis.available();
						Log.d("CAN","LGsize = "+size);
						ObjApp.getMsgView().msg("size = "+size);
						mBufferSize = size;
						mBuffer = new byte[mBufferSize];
						fis.read(mBuffer);
						DataAnalysis.sCanbus.write(0xE3, 0xE1, 0x05,mBuffer[size-5],mBuffer[size-4],mBuffer[size-3],mBuffer[size-2],mBuffer[size-1]);
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("CAN",e.getMessage());
						ObjApp.getMsgView().msg("\u8bfb\u53d6\u6587\u4ef6\u5931\u8d25");
						HandlerCanUp.update(U_TIP_RESULT,UPDATA_FAILED);
						return;
					} finally {
						try {
							if (fis != null) {
								fis.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Log.d("CAN","requestUpdateLG");
					ObjApp.getMsgView().msg("requestUpdate");
					// Marks the MCU as occupied, then sets step 0 and zeroes the counters before
					// starting the retry tick, so the first tick already sees step 0.
					DataCanUp.sOccupiedMcu = 1;
					mcu2CanUp();
					mSendCnt = 0;
					mUpgradeStep = 0;
					mTryCnt = 0;
					HandlerCanUp.add1STick(mRequestUpgradeMode);
				}
				break;
		}
	}

	private void mcu2CanUp() {
		HandlerCanUp.mcu2CanUpCmd();
	}

	private Runnable mRequestUpgradeMode = new Runnable() {
		@Override
		public void run() {
			ObjApp.getMsgView().msg(" mRequestUpgradeMode  mUpgradeStep == "+mUpgradeStep);
			// While the step stays 0, every fourth tick re-issues the MCU switch command and the
			// other ticks resend the E1 request. For example, ticks 1 to 3 resend, and tick 4
			// switches and resets the count.
			if (mUpgradeStep == 0) {
				mTryCnt ++;
				if(mTryCnt == 4){
					mTryCnt = 0;
					mcu2CanUp();
				}else {
					DataAnalysis.sCanbus.write(0xE3, 0xE1, 0x05,mBuffer[size-5],mBuffer[size-4],mBuffer[size-3],mBuffer[size-2],mBuffer[size-1]);
					try{
						Thread.sleep(20);
					}catch(Exception e){
						Log.d("CAN","sleep exception");
					}
					ObjApp.getMsgView().msg("\u8bf7\u6c42\u8fdb\u5165CAN\u76d2\u81ea\u8eab\u7684\u5347\u7ea7\u6a21\u5f0f");
				}


			} else {
				HandlerCanUp.remove1STick(this);
			}
		}
	};

}
