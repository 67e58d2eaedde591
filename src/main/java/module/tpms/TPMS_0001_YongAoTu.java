/*
 * Drives a tire pressure monitoring module over a serial link. cmd turns numbered requests into
 * checksummed frames written to DataDev.SERIAL_TPMS, and onReceive reassembles incoming byte
 * chunks into frames, checks their additive checksum and passes each payload to onHandleInner.
 * Decoded thresholds, sensor IDs, pressures, temperatures and alarm bits are cached per tire, and
 * each change is pushed to DataTpms.MCLS; register replays the cache to one new callback. A tick
 * added in in() and removed in out() polls the module every fifth call and flips a connection flag
 * through mLockData, which every valid frame resets. updateTireWarnning opens the tire activity
 * only while that flag is 1 and DataTpms.mTpmsWarnning is 1.
 */
package module.tpms;

import android.os.RemoteException;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.DataDev;

import util.IReceiver;
import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;
import util.TimeLock;

public class TPMS_0001_YongAoTu extends TpmsBase implements IReceiver {
	public final static int U_CAR_TIRE_COUNT = 1;// 车型的胎压个数
	public final static int U_WARN_HIGH_PRESSURE = 2;// 胎压报警高
	public final static int U_WARN_LOW_PRESSURE = 3;// 胎压报警低
	public final static int U_WARN_HIGH_TEMP = 4;// 胎压温度的报警
	public final static int U_TIRE_SENSOR_ID = 5;// 每个TIRE的传感器ID
	public final static int U_TIRE_CUR_PRESSURE = 6;// 现在的TIRE压力
	public final static int U_TIRE_CUR_TEMP = 7;// 现在的TIRE温度
	public final static int U_TIRE_VOLTAGE_STATE = 8;// 每个TIRE的电压状态
	public final static int U_HIGH_PRESSURE_STATE = 9;// 压力高的状态
	public final static int U_LOW_PRESSURE_STATE = 10;// 压力低的状态
	public final static int U_HIGH_TEMP_STATE = 11;// 温度高
	public final static int U_REFRESH_DATA_STATE = 12;// 刷新日常状态
	public final static int U_TIRE_GAS_STATE = 13;// 胎压漏气状态
	public final static int U_TMPS_REQUEST_RESULT = 14;// 是否识别到TPMS模块回复
	public final static int U_CUR_REQUEST_RESULT = 15;// 查询请求的结果
	public final static int U_LERAN_REQUEST_RESULT = 16;// 学习信号返回结果
	public final static int U_CUR_TIRE_STATE = 17;
	public final static int U_CUR_TMPS_STATE = 18;// 查询现在模块的是否接受信号到了
	public final static int U_SET_TIRE_WARN_STATE = 20;// 返回设置胎压报警状态

	public final static int C_REQUEST_ALL_WARN_STATUS = 1;// 请求整车告警状态
	public final static int C_REQUEST_AXLE_WARN_STATUS = 2;// 某轴胎压阈值
	public final static int C_SET_ALL_WARN_STATUS = 3;// 整车阈值设置
	public final static int C_SET_AXLE_WARN_PRESSURE = 4;// 某轴胎压阈值设置
	public final static int C_SET_WARN_HIGH_TEMP = 5;// 高温报警阈值设置
	public final static int C_REQUEST_ALL_TIRE_STATUS = 6;// 请求整车胎压数据
	public final static int C_REQUEST_CARRIAGE_TIRE_STATUS = 7;// 请求指定车厢胎压数据
	public final static int C_REQUEST_THE_TIRE_STATUS = 8;// 请求指定车厢的指定胎压数据
	public final static int C_DELETE_ALL_TIRE_ID = 9;// 删除所有胎压传感器ID
	public final static int C_DELETE_CARRIAGE_TIRE_ID = 10;// 删除指定车厢的所有胎压传感器ID
	public final static int C_DELETE_THE_TIRE_ID = 11;// 删除指定车厢的指定胎压传感器ID
	public final static int C_LEARN_ALL_TIRE_PARAM = 12;// 学习整车胎压信号
	public final static int C_LEARN_CARRIAGE_TIRE_PARAM = 13;// 学习指定车厢胎压信号
	public final static int C_LEARN_THE_TIRE_PARAM = 14;// 学习指定车厢指定胎压信号
	public final static int C_TPMS_SEND_STATUS = 15;// 发送给TPMS模块的状态
	public final static int C_SET_TIRE_PARAMS = 16;// 设置胎压的数据
	public final static int C_SET_TIRE_WARN_STATE = 17;// 设置胎压warn显示的状态
	public final static int C_SET_TIRE_FLAG = 18;// 设置是否定时请求TPMS数据,1是请求,0是不请求
	public final static int C_SET_TIRE_WARN_ON_OFF = 19;// 设置TPMS模块是否进行胎压报警,1是进行,0是不进行

	/**
	 * Number of per-tire slots in every cache array; in the 0x00 and 0x20..0x80 layouts, a decoded
	 * tire index at or above it is rejected.
	 */
	public final static int TIRE_CNT_MAX = 6;

	/**
	 * Reassembly buffer: bytes from successive onReceive calls are appended at mSize, and consumed
	 * bytes are shifted out, so an unfinished frame always ends up starting at index 0.
	 */
	private final byte[] DATA = new byte[1024];
	private int mSize = 0;
	/**
	 * Index where header scanning resumes; set back to 0 after each compaction.
	 */
	private int mFrameStartIndex = 0;
	/**
	 * Zero when no frame is waiting for bytes; otherwise the checksum position of a partly
	 * received frame, counted from DATA[0]. An accepted length byte is at least 6, so a waiting
	 * value is at least 5 and never collides with the zero marker.
	 */
	private int mChecksumIndex = 0;

	/**
	 * Per-tire caches: each holds the last decoded value, so an update is sent only on change, and
	 * register replays them.
	 */
	private final int[] TIRE_WARN_HIGH_PRESSURE = new int[TIRE_CNT_MAX];
	private final int[] TIRE_WARN_LOW_PRESSURE = new int[TIRE_CNT_MAX];
	private final int[] TIRE_SENSOR_ID = new int[TIRE_CNT_MAX];
	private final int[] TIRE_CUR_PRESSURE = new int[TIRE_CNT_MAX];
	private final int[] TIRE_CUR_TEMP = new int[TIRE_CNT_MAX];
	private final int[] TIRE_VOLTAGE_STATE = new int[TIRE_CNT_MAX];
	private final int[] TIRE_HIGH_PRESSURE_STATE = new int[TIRE_CNT_MAX];
	private final int[] TIRE_LOW_PRESSURE_STATE = new int[TIRE_CNT_MAX];
	private final int[] TIRE_HIGH_TEMP_STATE = new int[TIRE_CNT_MAX];
	private final int[] TIRE_GAS_STATE = new int[TIRE_CNT_MAX];

	/**
	 * Gate for C_REQUEST_ALL_TIRE_STATUS, whether it comes from the tick or from cmd; only the
	 * value 1 lets the request out.
	 */
	private int mEnable = 1;
	/**
	 * 1 while mLockData.unlock(8000) returns false, else 0; listeners hear only about transitions.
	 */
	private int mTpmsConnectState;

	private TimeLock mLockData = new TimeLock();
	/**
	 * Static, so this countdown is shared by all instances of the class.
	 */
	private static int mDelay = 5;

	private final Runnable TICK = new Runnable() {

		@Override
		public void run() {
			// Starting from 5, the first four calls bring it down to 1, and the fifth reaches 0,
			// sends the status request and reloads 5, so one request goes out per five ticks.
			--mDelay;
			if (mDelay == 0) {
				try {
					cmd(C_REQUEST_ALL_TIRE_STATUS, (int[]) null, (float[]) null, (String[]) null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mDelay = 5;
			}
			int local = 0;
			// mLockData is reset by onHandleInner for every frame whose checksum passed, so this
			// outcome follows how recently such a frame arrived.
			if (!mLockData.unlock(8000)) {
				local = 1;
			}

			// Only a change is broadcast; a new callback gets the current value through register
			// instead.
			if (mTpmsConnectState != local) {
				mTpmsConnectState = local;
				ModuleCallbackList.update(DataTpms.MCLS, U_CUR_TMPS_STATE, mTpmsConnectState);
			}
		}

	};

	@Override
	public void in() {
		// Only schedules the tick; out() both detaches the serial receiver and removes the tick.
		HandlerTpms.add1STick(TICK);
	}

	@Override
	public void out() {
		// Clears the serial thread's receiver so this object stops getting chunks, then stops the
		// polling tick.
		DataDev.SERIAL_THREAD_TPMS.setReceiver(null);
		HandlerTpms.remove1STick(TICK);
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		// Nothing is queryable here; the result is always null.
		return null;
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		// Codes not listed below, such as C_SET_TIRE_WARN_STATE, send nothing. The first argument
		// to sendCmd becomes the command byte that replies carry back at the start of their
		// payload.
		switch (what) {
		case C_REQUEST_ALL_WARN_STATUS:
			sendCmd(0x62, 0x00);
			break;
		case C_REQUEST_AXLE_WARN_STATUS:
			if (intsOk(ints, 1)) {
				sendCmd(0x62, ints[0]);
			}
			break;
		case C_SET_ALL_WARN_STATUS:
			if (intsOk(ints, 12)) {
				// The temperature threshold is shifted by +50 so it travels as an unsigned byte;
				// replies are decoded with -50. The caller's array is modified in place, e.g. 80
				// becomes 130.
				ints[11] += 50;
				sendCmd(0x62, ints);
			}
			break;
		case C_SET_AXLE_WARN_PRESSURE:
			if (intsOk(ints, 3)) {
				sendCmd(0x62, ints[0], ints[1], ints[2]);
			}
			break;
		case C_SET_WARN_HIGH_TEMP:
			if (intsOk(ints, 1)) {
				// Sub-command 0x06 mirrors case 6 of the 0x62 reply decoder; a value of -10 is
				// sent as 40.
				sendCmd(0x62, 0x06, ints[0] + 50);
			}
			break;
		case C_REQUEST_ALL_TIRE_STATUS:
			// When mEnable is not 1 the request is dropped silently, including the periodic one
			// from TICK.
			if (mEnable == 1) {
				sendCmd(0x63, 0x00);
			}
			break;
		case C_REQUEST_CARRIAGE_TIRE_STATUS:
			if (intsOk(ints, 1)) {
				sendCmd(0x63, ints[0]);
			}
			break;
		case C_REQUEST_THE_TIRE_STATUS:
			if (intsOk(ints, 2)) {
				// The two values are added, not packed, e.g. 0x40 and 3 give 0x43; sendCmd keeps
				// only the low 8 bits of the sum.
				sendCmd(0x63, ints[0] + ints[1]);
			}
			break;
		case C_DELETE_ALL_TIRE_ID:
			sendCmd(0x65, 0x00);
			break;
		case C_DELETE_CARRIAGE_TIRE_ID:
			if (intsOk(ints, 1)) {
				sendCmd(0x65, ints[0]);
			}
			break;
		case C_DELETE_THE_TIRE_ID:
			if (intsOk(ints, 2)) {
				sendCmd(0x65, ints[0] + ints[1]);
			}
			break;

		case C_LEARN_ALL_TIRE_PARAM:// 学习整车胎压信号
			sendCmd(0x66, 0x00);
			break;
		case C_LEARN_CARRIAGE_TIRE_PARAM:// 学习指定车厢胎压信号
			if (intsOk(ints, 1)) {
				sendCmd(0x66, ints[0]);
			}
			break;
		case C_LEARN_THE_TIRE_PARAM:// 学习指定车厢指定胎压信号
			if (intsOk(ints, 2)) {
				// Packs the first value into the top three bits and the second into the low five:
				// (2, 3) gives 0x40 | 0x03 = 0x43. Out-of-range values are masked, not rejected.
				sendCmd(0x66, (ints[0] << 5) & 0xE0 | ints[1] & 0x1F);
			}
			break;
		case C_TPMS_SEND_STATUS:
			if (intsOk(ints, 2)) {
				// Builds exactly the same 0x66 frame as C_LEARN_THE_TIRE_PARAM.
				sendCmd(0x66, (ints[0] << 5) & 0xE0 | ints[1] & 0x1F);
			}
			break;
		case C_SET_TIRE_PARAMS:// 设置胎压的数据
			// Each element of ints becomes one parameter byte, keeping its low 8 bits, with no
			// count check.
			sendCmd(0x63, ints);
			break;
		case C_SET_TIRE_FLAG:
			if (intsOk(ints, 1)) {
				// Only stored; it takes effect on the next C_REQUEST_ALL_TIRE_STATUS.
				if (mEnable != ints[0]) {
					mEnable = ints[0];
				}
			}
			break;
		case C_SET_TIRE_WARN_ON_OFF:
			if (intsOk(ints, 1)) {
				// Read by updateTireWarnning; only 1 lets the alarm open the tire activity.
				DataTpms.mTpmsWarnning = ints[0];
			}
			break;
		}

	}

	@Override
	public void register(IModuleCallback cb, int what, int update) throws RemoteException {

		// Replays cached values to this one callback only, as {tireIndex, value} for all six
		// slots. Unlisted codes send nothing, and update is not read.
		switch (what) {
		case U_WARN_HIGH_PRESSURE:
			for (int i = 0; i < TIRE_CNT_MAX; i++) {
				ModuleCallbackList.update(cb, what, new int[] { i, TIRE_WARN_HIGH_PRESSURE[i] });
			}
			break;
		case U_WARN_LOW_PRESSURE:
			for (int i = 0; i < TIRE_CNT_MAX; i++) {
				ModuleCallbackList.update(cb, what, new int[] { i, TIRE_WARN_LOW_PRESSURE[i] });
			}
			break;
		case U_WARN_HIGH_TEMP:
			// The high-temperature threshold is cached in the shared DataTpms.DATA table under its
			// own code, not in a per-tire array.
			ModuleCallbackList.update(cb, what, new int[] { DataTpms.DATA[what] });
			break;
		case U_TIRE_SENSOR_ID:
			for (int i = 0; i < TIRE_CNT_MAX; i++) {
				ModuleCallbackList.update(cb, what, new int[] { i, TIRE_SENSOR_ID[i] });
			}
			break;
		case U_TIRE_CUR_PRESSURE:
			for (int i = 0; i < TIRE_CNT_MAX; i++) {
				ModuleCallbackList.update(cb, what, new int[] { i, TIRE_CUR_PRESSURE[i] });
			}
			break;
		case U_TIRE_CUR_TEMP:
			for (int i = 0; i < TIRE_CNT_MAX; i++) {
				ModuleCallbackList.update(cb, what, new int[] { i, TIRE_CUR_TEMP[i] });
			}
			break;
		case U_TIRE_VOLTAGE_STATE:
			for (int i = 0; i < TIRE_CNT_MAX; i++) {
				ModuleCallbackList.update(cb, what, new int[] { i, TIRE_VOLTAGE_STATE[i] });
			}
			break;
		case U_HIGH_PRESSURE_STATE:
			for (int i = 0; i < TIRE_CNT_MAX; i++) {
				ModuleCallbackList.update(cb, what, new int[] { i, TIRE_HIGH_PRESSURE_STATE[i] });
			}
			break;
		case U_LOW_PRESSURE_STATE:
			for (int i = 0; i < TIRE_CNT_MAX; i++) {
				ModuleCallbackList.update(cb, what, new int[] { i, TIRE_LOW_PRESSURE_STATE[i] });
			}
			break;
		case U_HIGH_TEMP_STATE:
			for (int i = 0; i < TIRE_CNT_MAX; i++) {
				ModuleCallbackList.update(cb, what, new int[] { i, TIRE_HIGH_TEMP_STATE[i] });
			}
			break;
		case U_TIRE_GAS_STATE:
			for (int i = 0; i < TIRE_CNT_MAX; i++) {
				ModuleCallbackList.update(cb, what, new int[] { i, TIRE_GAS_STATE[i] });
			}
			break;
		case U_CUR_TMPS_STATE:
			ModuleCallbackList.update(cb, U_CUR_TMPS_STATE, new int[] { mTpmsConnectState });
			break;
		}

	}

	@Override
	public void unregister(IModuleCallback cb, int what) throws RemoteException {
	}

	@Override
	public void onReceive(byte[] buffer) {
		// A null or empty chunk only sleeps 100 ms, which slows the calling thread while no data
		// arrives.
		if (buffer != null && buffer.length > 0) {
			// If the chunk would not fit, everything buffered, including any partial frame, is
			// dropped and the chunk is stored from index 0.
			if (mSize + buffer.length > 1024) {
				mSize = 0;
				mFrameStartIndex = 0;
				mChecksumIndex = 0;
			}
			System.arraycopy(buffer, 0, DATA, mSize, buffer.length);
			mSize += buffer.length;

			// 且上次data解析末处有针对加法校验位的对象索引
			if (mChecksumIndex != 0) {
				// 缓存数据不够加法校验位
				if (mChecksumIndex >= mSize) {
					// Still incomplete: everything is kept, and the check is retried on the next
					// chunk, with mFrameStartIndex still 0.
					return;
				}
				// 加法校验通过，处理当前数据，同时改变下一次数据解析起始帧索引位置
				byte total = DATA[0];
				// The waiting frame was compacted to index 0, so the sum runs from DATA[0] to the
				// byte before the checksum, wrapping modulo 256 in a byte just like the sum in
				// sendCmd.
				for (int index = 1; index < mChecksumIndex; index++) {
					total += DATA[index];
				}
				if (total == DATA[mChecksumIndex]) {
					// The payload starts after the three header bytes and the length byte, at the
					// command byte; its length excludes those four bytes and the checksum.
					onHandleInner(DATA, 4, mChecksumIndex - 4);
					// The next frame can begin right after the checksum byte.
					mFrameStartIndex = mChecksumIndex + 1;
				} else {
					// On a mismatch, scanning resumes at 3, past the rejected frame's three header
					// bytes.
					mFrameStartIndex = 3;
				}
				mChecksumIndex = 0;
			}
			// Stopping 3 short of mSize keeps the header bytes and the length byte at +3 inside
			// the buffered data.
			int end = mSize - 3;
			for (; mFrameStartIndex < end; mFrameStartIndex++) {
				// Received frames are matched on aa a1 41, a different byte order from the aa 41
				// a1 that sendCmd writes.
				if (DATA[mFrameStartIndex] == (byte) 0xaa && // 帧消息头
						DATA[mFrameStartIndex + 1] == (byte) 0xa1 && // 帧消息头
						DATA[mFrameStartIndex + 2] == (byte) 0x41) { // 帧消息头
					// 1 2 3 4 len content ?(checksum)
					// 0 1 2 3 4 5 6 7 8 9
					mChecksumIndex = (DATA[mFrameStartIndex + 3] & 0xff);
					// 长度正常
					if (mChecksumIndex >= 6) {
						// 加法校验位索引
						mChecksumIndex += mFrameStartIndex - 1;
						// 缓存数据不够加法校验位
						if (mChecksumIndex >= mSize) {
							// 校验位索引转成基于新字节数组的数据，数据解析起始帧索引不变
							mChecksumIndex -= mFrameStartIndex;
							// The frame start is left unchanged, so the compaction below moves the
							// partial frame to index 0, matching the now-relative mChecksumIndex.
							// Example: a header at 20 with length 10 gives checksum 29; with mSize
							// 25, the value 9 is kept for a later call.
							break;
						}
						// 加法校验通过，处理当前数据，同时改变下一次数据解析起始帧索引位置
						byte total = DATA[mFrameStartIndex];
						// Same additive sum as in the waiting-frame path, covering the header, the
						// length byte and the payload.
						for (int index = mFrameStartIndex + 1; index < mChecksumIndex; index++) {
							total += DATA[index];
						}
						if (total == DATA[mChecksumIndex]) {
							// Example: a header at 5 with length byte 10 puts the checksum at 14
							// and hands over payload DATA[9..13], length 5.
							onHandleInner(DATA, mFrameStartIndex + 4, mChecksumIndex - mFrameStartIndex - 4);
							// The loop's increment then steps to the byte after the checksum.
							mFrameStartIndex = mChecksumIndex;
						}
						// 加法校验未通过，跳过帧消息头，改变下一次数据解析起始帧索引位置
						else {
							// Together with the loop increment, this skips the three header bytes
							// and keeps scanning inside the bad frame, so a real header there is
							// still found.
							mFrameStartIndex += 2;
						}
						mChecksumIndex = 0;
					}
					// 长度异常
					else {
						// A length under 6 cannot hold header, length byte, command byte and
						// checksum, so the header is ignored and scanning goes on from the next
						// byte.
						mChecksumIndex = 0;
					}
				}
			}
			// Shifts the unconsumed tail to index 0. After a full scan this keeps the last three
			// bytes or fewer, which may be the start of a header split across chunks.
			if (mFrameStartIndex != 0) {
				mSize -= mFrameStartIndex;
				if (mSize != 0) {
					System.arraycopy(DATA, mFrameStartIndex, DATA, 0, mSize);
				}
				mFrameStartIndex = 0;
			}
		} else {
			ToolkitApp.threadSleep(100);
		}
	}

	/**
	 * Dispatches a checksum-verified payload on its first byte, the command id; the second byte is
	 * usually a sub-command. Every frame, even one with an unrecognised command, resets mLockData
	 * first.
	 */
	private void onHandleInner(byte[] buffer, int start, int len) {
		Print.logHex("YAT", buffer, start, len);

		mLockData.reset();
		switch (buffer[start]) {
		case 0x62:
			switch (buffer[start + 1]) {
			case 0:
				// Sub-command 0: high and low threshold pairs start at start+2 for tire 0 upward.
				// The pair count is (len-1)/2, capped at TIRE_CNT_MAX, and the temperature
				// threshold is taken from the last payload byte minus 50.
				for (int i = 0; i < (len - 1) / 2 && i < TIRE_CNT_MAX; i++) {
					int index = i;
					int high = buffer[i * 2 + start + 2] & 0xff;
					int low = buffer[i * 2 + start + 3] & 0xff;
					if (TIRE_WARN_HIGH_PRESSURE[index] != high) {
						TIRE_WARN_HIGH_PRESSURE[index] = high;
						ModuleCallbackList.update(DataTpms.MCLS, U_WARN_HIGH_PRESSURE, index, high);
					}
					if (TIRE_WARN_LOW_PRESSURE[index] != low) {
						TIRE_WARN_LOW_PRESSURE[index] = low;
						ModuleCallbackList.update(DataTpms.MCLS, U_WARN_LOW_PRESSURE, index, low);
					}
				}
				{
					int temp = (buffer[start + len - 1] & 0xff) - 50;
					DataTpms.DATA[U_WARN_HIGH_TEMP] = temp;
					ModuleCallbackList.update(DataTpms.MCLS, U_WARN_HIGH_TEMP, temp);
				}
				break;
			// Sub-commands 1 to 5 each carry one pair at start+2 and start+3, stored in the tire
			// slot one below the sub-command.
			case 1:
				int index = 0;
				int high = buffer[start + 2] & 0xff;
				int low = buffer[start + 3] & 0xff;
				if (TIRE_WARN_HIGH_PRESSURE[index] != high) {
					TIRE_WARN_HIGH_PRESSURE[index] = high;
					ModuleCallbackList.update(DataTpms.MCLS, U_WARN_HIGH_PRESSURE, index, high);
				}
				if (TIRE_WARN_LOW_PRESSURE[index] != low) {
					TIRE_WARN_LOW_PRESSURE[index] = low;
					ModuleCallbackList.update(DataTpms.MCLS, U_WARN_LOW_PRESSURE, index, low);
				}
				break;
			case 2:
				index = 1;
				high = buffer[start + 2] & 0xff;
				low = buffer[start + 3] & 0xff;
				if (TIRE_WARN_HIGH_PRESSURE[index] != high) {
					TIRE_WARN_HIGH_PRESSURE[index] = high;
					ModuleCallbackList.update(DataTpms.MCLS, U_WARN_HIGH_PRESSURE, index, high);
				}
				if (TIRE_WARN_LOW_PRESSURE[index] != low) {
					TIRE_WARN_LOW_PRESSURE[index] = low;
					ModuleCallbackList.update(DataTpms.MCLS, U_WARN_LOW_PRESSURE, index, low);
				}
				break;
			case 3:
				index = 2;
				high = buffer[start + 2] & 0xff;
				low = buffer[start + 3] & 0xff;
				if (TIRE_WARN_HIGH_PRESSURE[index] != high) {
					TIRE_WARN_HIGH_PRESSURE[index] = high;
					ModuleCallbackList.update(DataTpms.MCLS, U_WARN_HIGH_PRESSURE, index, high);
				}
				if (TIRE_WARN_LOW_PRESSURE[index] != low) {
					TIRE_WARN_LOW_PRESSURE[index] = low;
					ModuleCallbackList.update(DataTpms.MCLS, U_WARN_LOW_PRESSURE, index, low);
				}
				break;
			case 4:
				index = 3;
				high = buffer[start + 2] & 0xff;
				low = buffer[start + 3] & 0xff;
				if (TIRE_WARN_HIGH_PRESSURE[index] != high) {
					TIRE_WARN_HIGH_PRESSURE[index] = high;
					ModuleCallbackList.update(DataTpms.MCLS, U_WARN_HIGH_PRESSURE, index, high);
				}
				if (TIRE_WARN_LOW_PRESSURE[index] != low) {
					TIRE_WARN_LOW_PRESSURE[index] = low;
					ModuleCallbackList.update(DataTpms.MCLS, U_WARN_LOW_PRESSURE, index, low);
				}
				break;
			case 5:
				index = 4;
				high = buffer[start + 2] & 0xff;
				low = buffer[start + 3] & 0xff;
				if (TIRE_WARN_HIGH_PRESSURE[index] != high) {
					TIRE_WARN_HIGH_PRESSURE[index] = high;
					ModuleCallbackList.update(DataTpms.MCLS, U_WARN_HIGH_PRESSURE, index, high);
				}
				if (TIRE_WARN_LOW_PRESSURE[index] != low) {
					TIRE_WARN_LOW_PRESSURE[index] = low;
					ModuleCallbackList.update(DataTpms.MCLS, U_WARN_LOW_PRESSURE, index, low);
				}
				break;
			case 6:
				// Example: a byte of 130 yields 80.
				int temp = (buffer[start + 2] & 0xff) - 50;
				DataTpms.DATA[U_WARN_HIGH_TEMP] = temp;
				ModuleCallbackList.update(DataTpms.MCLS, U_WARN_HIGH_TEMP, temp);
				break;
			}
			break;
		case 0x63:
			// 0x63 and 0x66 replies share one decoder, which reads the command byte again to tell
			// learn replies apart.
			tireCurStatus(start, len);
			break;
		case 0x66:
			tireCurStatus(start, len);
			break;
		case 0x67:
			// Only 0xAA and 0xFF are reported; any other value sends nothing.
			switch (buffer[start + 1]) {
			case (byte) 0xAA:
				ModuleCallbackList.update(DataTpms.MCLS, U_TMPS_REQUEST_RESULT, 1);
				break;
			case (byte) 0xFF:
				ModuleCallbackList.update(DataTpms.MCLS, U_TMPS_REQUEST_RESULT, 0);
				break;
			}
			break;
		}

	}

	// -----------------------------0x41帧消息发送与接收时的解析处理--------------------------------
	void tireCurStatus(int start, int len) {
		// Reads DATA directly instead of taking a buffer, so start must be an index into DATA,
		// which is what onHandleInner always gets. The second payload byte selects the record
		// layout.
		switch (DATA[start + 1]) {

		case 0x20:
		case 0x40:
		case 0x60:
		case (byte) 0x80:
			// The tire index is at +2, a 24-bit sensor ID at +3..+5, a 10-bit pressure from the
			// low 2 bits of +6 and all of +7, the temperature at +8 minus 50, and status bits at
			// +9. Example: 0x01 0x2C gives pressure 300, 0x4B gives 25, and status 0x98 gives
			// voltage 1, high 1, low 1, high temp 0, leak 0.
			if (len > 3 && (DATA[start + 2] & 0xff) < TIRE_CNT_MAX) {
				int index = DATA[start + 2] & 0xff;
				int id = (DATA[start + 3] & 0xff) << 16 | (DATA[start + 4] & 0xff) << 8 | (DATA[start + 5] & 0xff);
				if (TIRE_SENSOR_ID[index] != id) {
					TIRE_SENSOR_ID[index] = id;
					ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_SENSOR_ID, index, id);
				}
				int pressure = (DATA[start + 6] & 0x3) << 8 | (DATA[start + 7] & 0xff);
				if (TIRE_CUR_PRESSURE[index] != pressure) {
					TIRE_CUR_PRESSURE[index] = pressure;
					ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_CUR_PRESSURE, index, pressure);
				}
				int temp = (DATA[start + 8] & 0xff) - 50;
				if (TIRE_CUR_TEMP[index] != temp) {
					TIRE_CUR_TEMP[index] = temp;
					ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_CUR_TEMP, index, temp);
				}
				// The status byte is signed, but the shift followed by & 0x1 still isolates bit 7.
				int voltageState = (DATA[start + 9] >> 7) & 0x1;
				if (TIRE_VOLTAGE_STATE[index] != voltageState) {
					TIRE_VOLTAGE_STATE[index] = voltageState;
					ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_VOLTAGE_STATE, index, voltageState);
				}
				int highPressureState = (DATA[start + 9] >> 4) & 0x1;
				if (TIRE_HIGH_PRESSURE_STATE[index] != highPressureState) {
					TIRE_HIGH_PRESSURE_STATE[index] = highPressureState;
					ModuleCallbackList.update(DataTpms.MCLS, U_HIGH_PRESSURE_STATE, index, highPressureState);
				}
				int lowPressureState = (DATA[start + 9] >> 3) & 0x1;
				if (TIRE_LOW_PRESSURE_STATE[index] != lowPressureState) {
					TIRE_LOW_PRESSURE_STATE[index] = lowPressureState;
					ModuleCallbackList.update(DataTpms.MCLS, U_LOW_PRESSURE_STATE, index, lowPressureState);
				}
				int highTempState = (DATA[start + 9] >> 2) & 0x1;
				if (TIRE_HIGH_TEMP_STATE[index] != highTempState) {
					TIRE_HIGH_TEMP_STATE[index] = highTempState;
					ModuleCallbackList.update(DataTpms.MCLS, U_HIGH_TEMP_STATE, index, highTempState);
				}
				int tireleakgas = DATA[start + 9] & 0x03;
				if (TIRE_GAS_STATE[index] != tireleakgas) {
					TIRE_GAS_STATE[index] = tireleakgas;
					ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_GAS_STATE, index, tireleakgas);
				}
				// Called after every decoded record, whether or not any field changed.
				updateTireWarnning(voltageState, highPressureState, lowPressureState, highTempState, tireleakgas);
			}
			break;
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x04: {
			// Here the sub-command itself is the tire slot, and every field sits one byte earlier
			// than in the indexed layout; no length or range check is made.
			int index = DATA[start + 1] & 0xff;
			int id = (DATA[start + 2] & 0xff) << 16 | (DATA[start + 3] & 0xff) << 8 | (DATA[start + 4] & 0xff);
			if (TIRE_SENSOR_ID[index] != id) {
				TIRE_SENSOR_ID[index] = id;
				ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_SENSOR_ID, index, id);
			}
			int pressure = (DATA[start + 5] & 0x3) << 8 | (DATA[start + 6] & 0xff);
			if (TIRE_CUR_PRESSURE[index] != pressure) {
				TIRE_CUR_PRESSURE[index] = pressure;
				ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_CUR_PRESSURE, index, pressure);
			}
			int temp = (DATA[start + 7] & 0xff) - 50;
			if (TIRE_CUR_TEMP[index] != temp) {
				TIRE_CUR_TEMP[index] = temp;
				ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_CUR_TEMP, index, temp);
			}
			int voltageState = (DATA[start + 8] >> 7) & 0x1;
			if (TIRE_VOLTAGE_STATE[index] != voltageState) {
				TIRE_VOLTAGE_STATE[index] = voltageState;
				ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_VOLTAGE_STATE, index, voltageState);
			}
			int highPressureState = (DATA[start + 8] >> 4) & 0x1;
			if (TIRE_HIGH_PRESSURE_STATE[index] != highPressureState) {
				TIRE_HIGH_PRESSURE_STATE[index] = highPressureState;
				ModuleCallbackList.update(DataTpms.MCLS, U_HIGH_PRESSURE_STATE, index, highPressureState);
			}
			int lowPressureState = (DATA[start + 8] >> 3) & 0x1;
			if (TIRE_LOW_PRESSURE_STATE[index] != lowPressureState) {
				TIRE_LOW_PRESSURE_STATE[index] = lowPressureState;
				ModuleCallbackList.update(DataTpms.MCLS, U_LOW_PRESSURE_STATE, index, lowPressureState);
			}
			int highTempState = (DATA[start + 8] >> 2) & 0x1;
			if (TIRE_HIGH_TEMP_STATE[index] != highTempState) {
				TIRE_HIGH_TEMP_STATE[index] = highTempState;
				ModuleCallbackList.update(DataTpms.MCLS, U_HIGH_TEMP_STATE, index, highTempState);
			}
			int tireleakgas = DATA[start + 8] & 0x03;
			if (TIRE_GAS_STATE[index] != tireleakgas) {
				TIRE_GAS_STATE[index] = tireleakgas;
				ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_GAS_STATE, index, tireleakgas);
			}
			updateTireWarnning(voltageState, highPressureState, lowPressureState, highTempState, tireleakgas);
			break;
		}
		case (byte) 0xFF:// 表示一个胎压对应的是请求失败
			// 0xFF and 0xAA carry only a request outcome; the learn result is reported too when
			// the command byte is 0x66.
			ModuleCallbackList.update(DataTpms.MCLS, U_CUR_REQUEST_RESULT, 0);
			if ((DATA[start + 0] & 0xff) == 0x66) {
				ModuleCallbackList.update(DataTpms.MCLS, U_LERAN_REQUEST_RESULT, 0);
			}
			break;
		case (byte) 0xAA:// 表示一个胎压对应的是请求成功
			ModuleCallbackList.update(DataTpms.MCLS, U_CUR_REQUEST_RESULT, 1);
			if ((DATA[start + 0] & 0xff) == 0x66) {
				ModuleCallbackList.update(DataTpms.MCLS, U_LERAN_REQUEST_RESULT, 1);
			}
			break;

		case 0x00:
			// Same field offsets as the 0x20..0x80 case above.
			if (len > 3 && (DATA[start + 2] & 0xff) < TIRE_CNT_MAX) {
				int index = DATA[start + 2] & 0xff;
				int id = (DATA[start + 3] & 0xff) << 16 | (DATA[start + 4] & 0xff) << 8 | (DATA[start + 5] & 0xff);
				if (TIRE_SENSOR_ID[index] != id) {
					TIRE_SENSOR_ID[index] = id;
					ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_SENSOR_ID, index, id);
				}
				int pressure = (DATA[start + 6] & 0x3) << 8 | (DATA[start + 7] & 0xff);
				if (TIRE_CUR_PRESSURE[index] != pressure) {
					TIRE_CUR_PRESSURE[index] = pressure;
					ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_CUR_PRESSURE, index, pressure);
				}
				int temp = (DATA[start + 8] & 0xff) - 50;
				if (TIRE_CUR_TEMP[index] != temp) {
					TIRE_CUR_TEMP[index] = temp;
					ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_CUR_TEMP, index, temp);
				}
				int voltageState = (DATA[start + 9] >> 7) & 0x1;
				if (TIRE_VOLTAGE_STATE[index] != voltageState) {
					TIRE_VOLTAGE_STATE[index] = voltageState;
					ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_VOLTAGE_STATE, index, voltageState);
				}
				int highPressureState = (DATA[start + 9] >> 4) & 0x1;
				if (TIRE_HIGH_PRESSURE_STATE[index] != highPressureState) {
					TIRE_HIGH_PRESSURE_STATE[index] = highPressureState;
					ModuleCallbackList.update(DataTpms.MCLS, U_HIGH_PRESSURE_STATE, index, highPressureState);
				}
				int lowPressureState = (DATA[start + 9] >> 3) & 0x1;
				if (TIRE_LOW_PRESSURE_STATE[index] != lowPressureState) {
					TIRE_LOW_PRESSURE_STATE[index] = lowPressureState;
					ModuleCallbackList.update(DataTpms.MCLS, U_LOW_PRESSURE_STATE, index, lowPressureState);
				}
				int highTempState = (DATA[start + 9] >> 2) & 0x1;
				if (TIRE_HIGH_TEMP_STATE[index] != highTempState) {
					TIRE_HIGH_TEMP_STATE[index] = highTempState;
					ModuleCallbackList.update(DataTpms.MCLS, U_HIGH_TEMP_STATE, index, highTempState);
				}
				int tireleakgas = DATA[start + 9] & 0x03;
				if (TIRE_GAS_STATE[index] != tireleakgas) {
					TIRE_GAS_STATE[index] = tireleakgas;
					ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_GAS_STATE, index, tireleakgas);
				}
				updateTireWarnning(voltageState, highPressureState, lowPressureState, highTempState, tireleakgas);
			}
			break;
		}
	}

	/**
	 * Opens the tire activity when the connection flag and the warning switch are both 1 and any
	 * alarm bit is 1 or the leak field is 1 or 2; a leak value of 3 alone does not trigger it. The
	 * isAppTop check avoids relaunching the activity when it is already on top. The notsync
	 * parameter receives the two-bit leak field.
	 */
	public void updateTireWarnning(int voltage, int high, int low, int temp, int notsync) {
		if (mTpmsConnectState == 1) {
			if (DataTpms.mTpmsWarnning == 1) {// 只有开启了报警才起报警
				if (voltage == 1 || high == 1 || low == 1 || temp == 1 || notsync == 1 || notsync == 2) {
					if (!JumpPage.isAppTop("com.valdetra.tire")) {
						JumpPage.activityByIntentName("com.valdetra.tire");
					}
				}
			}
		}
	}

	/**
	 * Builds header aa 41 a1, a length byte equal to the whole frame size, the command id, each
	 * parameter's low 8 bits and an additive checksum. Example: sendCmd(0x63, 0x00) gives the 7
	 * bytes aa 41 a1 07 63 00 plus checksum 502 mod 256 = 0xF6.
	 */
	private void sendCmd(int cmdid, int... params) {
		int len = 5 + 1 + params.length;
		byte[] cmd = new byte[len];
		cmd[0] = (byte) 0xaa;
		cmd[1] = (byte) 0x41;
		cmd[2] = (byte) 0xa1;// 数据类型 参数设置命令
		cmd[3] = (byte) (len & 0xff);// 长度
		cmd[4] = (byte) (cmdid & 0xff);
		// 参数
		for (int i = 0; i < params.length; i++) {
			cmd[5 + i] = (byte) params[i];
		}
		// The checksum byte starts at 0 and accumulates all preceding bytes in a byte, so the sum
		// wraps modulo 256, the same rule onReceive checks.
		cmd[len - 1] = 0;// 校验和
		for (int i = 0; i < len - 1; i++) {
			cmd[len - 1] += cmd[i];
		}
		DataDev.SERIAL_TPMS.write(cmd);
	}

	/**
	 * Formats one byte as two upper-case hex digits; the masks make negative bytes work, e.g.
	 * (byte) 0xF0 gives "F0" and 0x3C gives "3C".
	 */
	String byteToString(byte data) {
		String[] HexString = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E",
				"F" };
		String name = HexString[((data & 0xF0) >> 4) & 0xff] + HexString[(data & 0xF & 0xff)];
		return name;
	}
}
