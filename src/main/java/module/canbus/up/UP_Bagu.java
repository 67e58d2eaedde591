/*
 * Sends a file block by block through DataAnalysis.sCanbus and parses the device's replies.
 * cmd(C_UP_FILE_PATH) loads the file into mBuffer, sends a start request, and schedules
 * mRequestUpgradeMode to repeat that request while mUpgradeStep is 0. onReceive rebuilds
 * 0x98-framed replies from raw bytes and passes frames with a valid checksum to onHandle. Each
 * 0x21 reply with a zero status byte triggers the next block and, after the last block, the end
 * frame. Progress and results go to HandlerCanUp.update.
 */
package module.canbus.up;

import android.os.RemoteException;
import android.util.Log;

import app.ObjApp;
import app.ToolkitApp;

import dev.DataDev;
import dev.ToolkitDev;

import java.io.FileInputStream;
import java.io.InputStream;

import module.canbus.analysis.DataAnalysis;

import util.IReceiver;
import util.Print;
import util.log.LogType;

public class UP_Bagu extends CanUpBase implements IReceiver {

	public static final int C_UP_FILE_PATH = 0;

	public static final int U_TIP_PROGRESS_CURR = 0;
	public static final int U_TIP_PROGRESS_TOTAL = 1;
	public static final int U_TIP_RESULT = 2;

	public static final int UPDATA_START = 1;
	public static final int UPDATA_ING = 2;
	public static final int UPDATA_SUCCESS = 3;
	public static final int UPDATA_FAILED = 4;
	public static final int UPDATA_ERROR_UNMATE = 5;
	public static final int UPDATA_ERROR_LARGE = 6;
	public static final int UPDATA_ERROR_CHECKSUM = 7;
	public static final int UPDATA_ERROR_CSTID = 8;
	public static final int UPDATA_ERROR_CONNECT = 9;

	private final boolean DEBUG = true;

	/**
	 * The whole file, padded to (mBlockConut + 1) * 261 bytes so the final partial block can be
	 * copied from a fixed offset.
	 */
	private byte[] mBuffer;
	private int mBufferSize;

	/**
	 * Receive buffer. mSize counts the buffered bytes and mFrameStartIndex is the scan position. A
	 * nonzero mChecksumIndex marks a frame whose checksum byte has not arrived yet, measured from
	 * the buffer start.
	 */
	private final byte DATA_MISC[] = new byte[1024];
	private int mSize = 0;
	private int mFrameStartIndex = 0;
	private int mChecksumIndex = 0;

	/**
	 * The step is -1 when idle and 0 while the start request is being repeated. It becomes 1 once
	 * any 0x21 reply arrives.
	 */
	private int mUpgradeStep = -1;

	private int mSendAddr = 0;
	private int mBlockSie = 256;
	private byte mSend[] = new byte[mBlockSie + 5];
	private int mBlockConut = 0;

	@Override
	public void onReceive(byte[] data) {
		if (data == null) return;
		int len = data.length;
		if (len > 0) {
			if (mSize + len > DATA_MISC.length) {
				mSize = 0;
				mFrameStartIndex = 0;
				mChecksumIndex = 0;
			}
			System.arraycopy(data, 0, DATA_MISC, mSize, len);
			mSize += len;

			// Resumes a frame that was split across calls. After compaction the frame starts at
			// index 0, so its checksum covers bytes 1 up to mChecksumIndex - 1.
			if (mChecksumIndex != 0) {
				if (mChecksumIndex >= mSize) {
					return;
				}
				byte checksum = DATA_MISC[1];
				for (int i = 2; i < mChecksumIndex; i++) {
					checksum += DATA_MISC[i];
				}
				checksum ^= 0xFF;
				if (checksum == DATA_MISC[mChecksumIndex]) {
					onHandle(DATA_MISC, 1, mChecksumIndex - 1);
					mFrameStartIndex = mChecksumIndex + 1;
				} else {
					mFrameStartIndex = 1;
				}
				mChecksumIndex = 0;
			}

			int end = mSize - 2;
			while (mFrameStartIndex < end) {
				if (DATA_MISC[mFrameStartIndex] == (byte) 0x98) {
					// Frame layout is 0x98, type, length, payload, checksum. For example, 98 21 01
					// 00 DD has length 1 and its checksum at start + 4. Since 0x21 + 0x01 + 0x00 =
					// 0x22 and 0x22 XOR 0xFF = 0xDD, onHandle gets the 3 bytes 21 01 00.
					mChecksumIndex = DATA_MISC[mFrameStartIndex + 2] & 0xFF;
					if (mChecksumIndex > 0x200) {
						mChecksumIndex = 0;
					} else {
						mChecksumIndex += (mFrameStartIndex + 3);
						// When the checksum byte is beyond mSize, the index is kept relative to
						// the frame start and scanning stops, so the next call finishes this
						// frame.
						if (mChecksumIndex >= mSize) {
							mChecksumIndex -= mFrameStartIndex;
							break;
						}
						byte checksum = DATA_MISC[mFrameStartIndex + 1];
						for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
							checksum += DATA_MISC[i];
						}
						checksum ^= 0xFF;
						if (checksum == DATA_MISC[mChecksumIndex]) {
							onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
							mFrameStartIndex = mChecksumIndex;
						} else {
							mFrameStartIndex++;
						}
						mChecksumIndex = 0;
					}
				}
				mFrameStartIndex++;
			}
			if (mFrameStartIndex != 0) {
				mSize -= mFrameStartIndex;
				if (mSize > 0) {
					System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
				}
				mFrameStartIndex = 0;
			}
		}
	}

	@Override
	public void onHandle(byte[] data, int start, int len) {
		Log.d("SOUL", "SOUL :" + Print.hex(data, start, len));
		switch (data[start]) {
		case 0x12:

			updateCanUpInfo(data, start, len - 1);
			break;
		case 0x21:
			// Setting the step to 1 stops the start-request repeats, because mRequestUpgradeMode
			// unschedules itself whenever the step is not 0.
			mUpgradeStep = 1;
			updateCanUpInfo(data, start, len - 1);
			break;
		}
	}

	int size = 0;
	int checksum = 0;
	int block = 0;

	private void updateCanUpInfo(byte[] data, int start, int len) {

		Log.d("SOUL", "data[start] =" + (data[start] & 0xff) + "updateCanUpInfo :" + Print.hex(data, start, len));
		switch (data[start]) {
		case 0x21:
			// The first payload byte is a status. Nonzero reports 4 (UPDATA_FAILED); zero reports
			// 1 (UPDATA_START) and sends the next chunk.
			if (data[start + 2] != 0x00) {
				HandlerCanUp.update(2, 4);
			}
			if (data[start + 2] == 0x00) {
				HandlerCanUp.update(2, 1);
				Log.d("SOUL", "mSendAddr  =" + mSendAddr + " ---- mBlockConut :" + mBlockConut);
				// Example with size 600, which gives mBlockConut 2: replies at addresses 0 and 1
				// send full blocks at 0% and 50%. Address 2 sends the last 600 - 522 = 78 bytes,
				// and address 3 sends the end frame and reports 3 (UPDATA_SUCCESS).
				if (mSendAddr == (mBlockConut + 1)) {
					write(0x12, 0x05, 0x55, 0xaa, 0x45, 0x4e, 0x44);
					HandlerCanUp.update(2, 3);
					mSendAddr++;
				} else if (mSendAddr == (mBlockConut)) {
					// When size is an exact multiple of 261, this tail is empty and writeData
					// sends only the prefix.
					byte[] lastdata = new byte[size - (mSendAddr * 261)];
					Log.d("SOUL", "lastdata  =  " + (size - (mSendAddr * 261)));
					System.arraycopy(mBuffer, (mSendAddr) * (261), lastdata, 0, size - (mSendAddr * 261));

					writeData(lastdata);
					mSendAddr++;
				} else if (mSendAddr < mBlockConut) {
					System.arraycopy(mBuffer, (mSendAddr) * (261), mSend, 0, 261);
					HandlerCanUp.update(0, (mSendAddr) * 100 / mBlockConut);
					writeData(mSend);
					mSendAddr++;
				}
			}
			break;
		}
	}

	private void writeData(byte[] data) {
		// Sends the block after a single prefix int, with no 0x98 header or checksum added. Bytes
		// are copied as signed values.
		int[] doData = new int[data.length + 1];
		int offset = 0;
		doData[offset++] = (byte) 0xE9;
		for (int i = 0, N = data.length; i < N; i++) {
			doData[i + offset] = data[i];
		}
		DataAnalysis.sCanbus.realWrite(doData);
		ObjApp.getMsgView().msg(LogType.CANBUS, "WR Update ---->: " + Print.hex(doData, 1, doData.length - 1));
	}

	/**
	 * Builds 0xE9, 0x98, payload, checksum. The checksum is the int sum of the payload XORed with
	 * 0xFF and is not masked to a byte; for example, payload 21 01 00 gives 0xDD.
	 */
	public void write(int... data) {
		int len_aa = data.length + 2 + 1;
		int[] ints = new int[len_aa];
		ints[0] = 0xE9;
		ints[1] = 0x98;
		for (int i = 2; i < ints.length - 1; i++) {
			ints[i] = data[i - 2];
		}
		ints[len_aa - 1] = 0;
		for (int i = 0; i < data.length; i++) {
			ints[len_aa - 1] += data[i];
		}
		ints[len_aa - 1] ^= 0xff;
		DataAnalysis.sCanbus.realWrite(ints);
		ObjApp.getMsgView().msg(LogType.CANBUS, "WR Update ---->: " + Print.hex(ints, 1, ints.length - 1));
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
		case C_UP_FILE_PATH:
			Log.d("SOUL", "C_UP_FILE_PATH");
			mcu2CanUp();

			if (strings != null && strings.length > 0) {
				InputStream inputStream = null;
				try {
					inputStream = new FileInputStream(strings[0]);
					size = inputStream.available();
					Log.d("SOUL", "size = " + size);
					if (size == 0) {
						Log.d("SOUL", "size == 0 or not 136*n");
						ObjApp.getMsgView().msg("size == 0 or not 136*n");
						HandlerCanUp.update(2, UPDATA_ERROR_UNMATE);
						break;
					}
					// Files over 0x200000 bytes are rejected. A break inside the try still runs
					// the finally close and skips the tick setup below.
					if (size > 0x200000) {
						Log.d("SOUL", "to large");
						ObjApp.getMsgView().msg("to large");
						HandlerCanUp.update(2, UPDATA_ERROR_LARGE);
						break;
					}
					ObjApp.getMsgView().msg("size = " + size);
					// Counts the full 261-byte blocks and adds one spare block of room for the
					// tail, so size 600 gives 2 blocks and a 783-byte buffer.
					mBlockConut = size / 261;
					mBufferSize = (mBlockConut + 1) * 261;
					Log.d("SOUL", "size = " + size + " mBlockConut=" + mBlockConut);
					mBuffer = new byte[mBufferSize];
					inputStream.read(mBuffer);
					write(0x12, 0x05, 0x55, 0xaa, 0x53, 0x54, 0x41);
					mUpgradeStep = 0;
					HandlerCanUp.update(1, 100);
					HandlerCanUp.update(0, 100 / Math.max(mBlockConut, 1));
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("CAN", e.getMessage());
					ObjApp.getMsgView().msg("读取文件失败");
					HandlerCanUp.update(2, 4);
					break;
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
				ObjApp.getMsgView().msg("requestUpdate");
				DataCanUp.sOccupiedMcu = 0;
				mUpgradeStep = 0;
				// Repeats the start request on each tick until a 0x21 reply arrives. The sleep
				// then blocks the caller for 1.5 seconds.
				HandlerCanUp.add1STick(mRequestUpgradeMode);
				ToolkitApp.threadSleep(1500);
			}
			break;
		}
	}

	@Override
	public void in() {}

	@Override
	public void out() {
		mUpgradeStep = -1;
		mBuffer = null;
		DataCanUp.sOccupiedMcu = 0;
	}

	// Repeats the upgrade request every tick until the device answers
	private Runnable mRequestUpgradeMode = new Runnable() {
		public void run() {
			Log.d("SOUL", "mUpgradeStep =" + mUpgradeStep);
			if (mUpgradeStep == 0) {
				write(0x12, 0x05, 0x55, 0xaa, 0x53, 0x54, 0x41);
				mSendAddr = 0;
			} else {
				HandlerCanUp.remove1STick(this);
			}
		}
	};

	private void mcu2CanUp() {
		DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(1, 0x56, 0xaa));
		DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(1, 0x56, 0x55));
	}
}
