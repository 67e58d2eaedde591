/*
 * Drives a tire-pressure unit over a serial link. cmd() turns command codes into framed requests
 * written to DataDev.SERIAL_TPMS, and onReceive() reassembles reply frames from arbitrary chunks,
 * verifies their checksum and passes the payload to onHandleInner. That handler dispatches on the
 * first payload byte to tireWarning, tireCurStatus or tireSerID, which decode fields, store them
 * in DataTpms.DATA or the per-tire arrays, and push each value through ModuleCallbackList.
 * register() replays cached values to a new callback, and status frames with an alarm bit can
 * bring the tire app to the front. in() starts with a handshake request and out() detaches the
 * serial receiver.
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
import util.TimeLock;

public class TPMS_0010_TianCheng extends TpmsBase implements IReceiver{
	/**
	 * Size of every per-tire array; the sub-code 0x00 branches drop any tire index at or above
	 * this.
	 */
	public static final int TIRE_CNT = 5;
	// 胎压请求类型--读取胎压配对状态
	static final int C_REQUST_TPMS_ID = 0x04;
	// 用于在学习或撤销学习胎压
	static final int C_WRITE_OR_LEARN_ID = 0x05;
	// 退出学习胎压
	static final int C_EXIT_LEARN = 0x06;
	/**
	 * Command codes accepted by cmd(); each maps to one outgoing frame, except
	 * C_SET_TIRE_WARN_ON_OFF, which only stores a flag.
	 */
	static final int C_REQUST_HANDSHAKE_DATA = 8;
	static final int C_REQUST_ALL_DATA = 0;
	static final int C_REQUST_ALL_WARN_DATA = 1;
	static final int C_WRITE_PRESS_VALUE = 2;
	static final int C_WRITE_TEMP_VALUE = 3;

	public static final int C_SET_TIRE_WARN_ON_OFF = 7;
	static final int C_WRITE_WARN_DEFAULT = 9;
	
	/**
	 * Keys sent as the what id through ModuleCallbackList and register(); the scalar ones also
	 * index DataTpms.DATA, while the per-tire ones are cached in the arrays below.
	 */
	public static final int U_LERAN_EXIT_RESULT = 1;
	public static final int U_WARN_HIGH_PRESSURE = 2;
	public static final int U_WARN_LOW_PRESSURE = 3;
	public static final int U_WARN_HIGH_TEMP = 4;
	public static final int U_TIRE_SENSOR_ID = 5;
	public static final int U_TIRE_CUR_PRESSURE = 6;
	public static final int U_TIRE_CUR_TEMP = 7;
	public static final int U_TIRE_VOLTAGE_STATE = 8;
	public static final int U_HIGH_PRESSURE_STATE = 9;
	public static final int U_LOW_PRESSURE_STATE = 10;
	public static final int U_HIGH_TEMP_STATE = 11;
	public static final int U_GAS_STAUE = 12;
	
	public static final int U_DATA_STATE = 13;
	public static final int U_CUR_REQUEST_RESULT = 15;
	public static final int U_CUR_TMPS_STATE = 18;

	public static final int U_WARN_HIGH_PRESSURE_S = 19;
	public static final int U_WARN_LOW_PRESSURE_S = 20;
	
	public static final int U_CNT_NUM = 21;

	/**
	 * Reassembly buffer; only the first mSize bytes are valid, and a chunk that would push past
	 * 1024 first causes everything buffered to be discarded.
	 */
	private final byte[] DATA = new byte[1024];
	private int mSize = 0;
	/**
	 * Scan position for the next frame header, folded back to 0 at the end of each call by
	 * shifting consumed bytes out.
	 */
	private int mFrameStartIndex = 0;
	/**
	 * Zero means no frame is pending; otherwise it is the checksum position of a frame whose
	 * header already sits at DATA[0] and which is still waiting for bytes.
	 */
	private int mChecksumIndex = 0;

	/**
	 * Last decoded value per tire index, kept so register() can replay it; indexes 1..4 are
	 * replayed, index 0 is only written.
	 */
	private final int[] TIRE_SENSOR_ID = new int[TIRE_CNT];
	private final int[] TIRE_CUR_PRESSURE = new int[TIRE_CNT];
	private final int[] TIRE_CUR_TEMP = new int[TIRE_CNT];
	private final int[] TIRE_VOLTAGE_STATE = new int[TIRE_CNT];
	private final int[] TIRE_HIGH_PRESSURE_STATE = new int[TIRE_CNT];
	private final int[] TIRE_LOW_PRESSURE_STATE = new int[TIRE_CNT];
	private final int[] TIRE_HIGH_TEMP_STATE = new int[TIRE_CNT];
	private final int[] TIRE_GAS_STATE = new int[TIRE_CNT];
	private final int[] TIRE_DATA_STATE = new int[TIRE_CNT];

	/**
	 * Reset on every checksum-valid frame in onHandleInner.
	 */
	private TimeLock mLockData = new TimeLock();	

	@Override
	public void onReceive(byte[] data) {
		// A null or empty chunk pauses the caller through ToolkitApp.threadSleep(100) and leaves
		// the buffer untouched.
		if (data == null || data.length <= 0) {
			ToolkitApp.threadSleep(100);
			return;
		}

		// Overflow drops all buffered data, including a half-received frame, so the pending
		// checksum index must be cleared with it.
		if (mSize + data.length > 1024) {
			mSize = 0;
			mFrameStartIndex = 0;
			mChecksumIndex = 0;
		}
		System.arraycopy(data, 0, DATA, mSize, data.length);
		mSize += data.length;

		// Finishes a frame split across calls: its header sits at DATA[0], so the checksum covers
		// DATA[0] up to mChecksumIndex and the payload starts at 4.
		if (mChecksumIndex != 0) {
			if (mChecksumIndex >= mSize) {
				return;
			}

			byte checkSum = DATA[0];
			for (int i = 1; i < mChecksumIndex; i++) {
				checkSum += DATA[i];
			}
			if (checkSum == DATA[mChecksumIndex]) {
				onHandleInner(DATA, 4, mChecksumIndex - 4);
				mFrameStartIndex = mChecksumIndex + 1;
			} else {
				// On a bad checksum, scanning resumes past the three header bytes so the same
				// header is not matched again.
				mFrameStartIndex = 3;
			}
			mChecksumIndex = 0;
		}

		// Stopping 3 short of mSize keeps the length byte at mFrameStartIndex+3 readable; the last
		// bytes stay buffered in case they begin a header.
		int iEnd = mSize - 3;
		while (mFrameStartIndex < iEnd) {
			// Incoming frames start AA A1 41, with the second and third bytes in the reverse order
			// from what sendCmd writes.
			if (DATA[mFrameStartIndex] == (byte)0xAA
				&& DATA[mFrameStartIndex + 1] == (byte)0xA1
				&& DATA[mFrameStartIndex + 2] == 0x41) {
				// The length byte counts the whole frame including header and checksum, so
				// checksum index = start + length - 1; e.g. a frame at 10 with length 8 has its
				// checksum at 17 and a 3-byte payload at 14..16.
				mChecksumIndex = (DATA[mFrameStartIndex + 3] & 0xff);
				// A zero length cannot form a frame; the header is skipped without the ++ below.
				if (mChecksumIndex == 0) {
					mFrameStartIndex += 3;
					continue;
				}
				mChecksumIndex += (mFrameStartIndex - 1);
				// Is not checked coming data
				if (mChecksumIndex >= mSize) {
					// Frame incomplete: the checksum index is kept relative to the frame start,
					// which becomes 0 once the compaction below shifts it down.
					mChecksumIndex -= mFrameStartIndex;
					break;
				}

				byte checkSum = DATA[mFrameStartIndex];
				for (int k = mFrameStartIndex + 1; k < mChecksumIndex; k++) {
					checkSum += DATA[k];
				}
				if (checkSum == DATA[mChecksumIndex]) {
					onHandleInner(DATA, mFrameStartIndex + 4, mChecksumIndex - mFrameStartIndex - 4);
					// With the ++ below, scanning resumes just after the checksum; on a mismatch,
					// +=2 plus ++ skips the header.
					mFrameStartIndex = mChecksumIndex;
				} else {
					mFrameStartIndex += 2;
				}
				mChecksumIndex = 0;
			}
			mFrameStartIndex++;
		}

		// Drops everything before mFrameStartIndex and shifts the rest to index 0, so a pending
		// frame and the next scan both start there.
		if (mFrameStartIndex != 0) {
			mSize -= mFrameStartIndex;
			if (mSize != 0) {
				System.arraycopy(DATA, mFrameStartIndex, DATA, 0, mSize);
			}
			mFrameStartIndex = 0;
		}
	}

	/**
	 * The first payload byte is a reply code: 0x62 warning limits, 0x63 tire status, 0x66 sensor
	 * ID or learn result; for 0x62 and 0x66, a payload of 2 bytes or fewer is a short reply keyed
	 * by its second byte.
	 */
	private void onHandleInner(byte[] data, int offset, int size) {
		mLockData.reset();
		switch (data[offset]) {
		case 0x62:
			// 98 hander
			if (size > 2)
				// cmd = C_WRITE_TEMP_VALUE/ C_WRITE_PRESS_VALUE/
				// C_WRITE_WARN_DEFAULT hander
				tireWarning(offset + 1, size - 1);
			else
				switch (DATA[offset + 1] & 0xFF) {
				case 0xAA:
					// Request the warning values again
					try
					{
						// A short 0x62 reply of AA triggers a new C_REQUST_ALL_WARN_DATA request,
						// i.e. frame 62 00, so the limits are read again.
						this.cmd(C_REQUST_ALL_WARN_DATA, null, null, null);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			break;
		case 0x63:
			tireCurStatus(offset + 1, size - 1);
			break;
		case 0x66:
			// 102 hander
			if (size > 2) { // 1,2,3,4
				tireSerID(offset + 1, size - 1);
			} else {
				switch (DATA[offset + 1] & 0xFF) {
				case 0xFF:
					// A short 0x66 reply of FF publishes request result 0, the opposite of the 1
					// set by tireSerID.
					DataTpms.DATA[U_CUR_REQUEST_RESULT] = 0x00;
					ModuleCallbackList.update(DataTpms.MCLS, U_CUR_REQUEST_RESULT, 0x00);
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}		
	}

	/**
	 * handle 98 hander
	 */
	void tireWarning(int offset, int size) {
		// offset points just past the 0x62 code; only sub-code 0x00 is decoded, reading
		// offset+1..+4 for two pressure limit pairs and offset+11 for the temperature limit, the
		// same layout C_WRITE_WARN_DEFAULT sends.
		switch (DATA[offset]) {
		case 0x00: // cmd = C_WRITE_TEMP_VALUE/ C_WRITE_PRESS_VALUE/
			// C_WRITE_WARN_DEFAULT hander
			DataTpms.DATA[U_WARN_HIGH_PRESSURE] = DATA[offset + 1] & 0xFF;
			DataTpms.DATA[U_WARN_LOW_PRESSURE] = DATA[offset + 2] & 0xFF;
			ModuleCallbackList.update(DataTpms.MCLS, U_WARN_HIGH_PRESSURE,
					DATA[offset + 1] & 0xFF);
			ModuleCallbackList.update(DataTpms.MCLS, U_WARN_LOW_PRESSURE,
					DATA[offset + 2] & 0xFF);
			// Second set of high/low pressure warning values
			DataTpms.DATA[U_WARN_HIGH_PRESSURE_S] = DATA[offset + 3] & 0xFF;
			DataTpms.DATA[U_WARN_LOW_PRESSURE_S] = DATA[offset + 4] & 0xFF;
			ModuleCallbackList.update(DataTpms.MCLS, U_WARN_HIGH_PRESSURE_S,
					DATA[offset + 3] & 0xFF);
			ModuleCallbackList.update(DataTpms.MCLS, U_WARN_LOW_PRESSURE_S,
					DATA[offset + 4] & 0xFF);
			
			// The temperature limit is stored raw but published minus 50, matching register();
			// e.g. raw 0x78 = 120 is published as 70.
			int param = (DATA[offset + 11] & 0xFF) - 50;
			DataTpms.DATA[U_WARN_HIGH_TEMP] = DATA[offset + 11] & 0xFF;
			ModuleCallbackList
					.update(DataTpms.MCLS, U_WARN_HIGH_TEMP, param);
			break;
		default:
			break;
		}
	}

	/**
	 * handle cmd = C_REQUST_ALL_DATA hander 99
	 */
	void tireCurStatus(int offset, int size) {
		// Two layouts: sub-code 0x00 carries the tire index in the next byte, while sub-codes 1..4
		// are the index themselves and every field sits one byte earlier.
		switch (DATA[offset] & 0xFF) {
		case 0x00: // cmd = C_REQUST_ALL_DATA hander
			// Needs more than 2 payload bytes; the fields below read up to offset+8 with no
			// further length check.
			if (size == 2 || size <= 2)
				return;

			int tireIndex;
			int value;
			// 四轮数据处理
			tireIndex = DATA[offset + 1] & 0xFF;
			if (tireIndex >= TIRE_CNT)
				return;

			// TireID
			value = (DATA[offset + 2] & 0xFF) << 16
					| (DATA[offset + 3] & 0xFF) << 8 | DATA[offset + 4]
					& 0xFF;
			// The ID is three big-endian bytes, e.g. 12 34 56 gives 0x123456.
			TIRE_SENSOR_ID[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS,U_TIRE_SENSOR_ID, tireIndex, value);

			// Tire current pressure
			TIRE_CUR_PRESSURE[tireIndex] = ((DATA[offset + 5] & 0x03) << 8)
					| (DATA[offset + 6] & 0xFF);
			// The pressure just stored is 10 bits: the low 2 bits of offset+5 above offset+6, e.g.
			// 01 2C gives 300.
			ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_CUR_PRESSURE,
					tireIndex, TIRE_CUR_PRESSURE[tireIndex]);

			// Current tire temperature
			value = (DATA[offset + 7] & 0xFF) - 50;
			// The temperature byte is offset by 50, e.g. 0x50 = 80 gives 30; bytes below 50 give
			// negative values.
			TIRE_CUR_TEMP[tireIndex] = value;
			ModuleCallbackList
					.update(DataTpms.MCLS, U_TIRE_CUR_TEMP, tireIndex, value);

			// Battery voltage
			value = (DATA[offset + 8] >> 7) & 0x01;
			// Status byte offset+8: bit 7 voltage, bit 6 data validity, bit 4 high pressure, bit 3
			// low pressure, bit 2 high temperature, bits 0-1 relief state 0..3.
			TIRE_VOLTAGE_STATE[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_VOLTAGE_STATE, tireIndex, value);

			// Pressure and temperature data validity
			value = (DATA[offset + 8] >> 6) & 0x01;
			TIRE_DATA_STATE[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_DATA_STATE, tireIndex, value);

			// The pressure is too high
			value = (DATA[offset + 8] >> 4) & 0x01;
			TIRE_HIGH_PRESSURE_STATE[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_HIGH_PRESSURE_STATE,tireIndex, value);

			// Low pressure
			value = (DATA[offset + 8] >> 3) & 0x01;
			TIRE_LOW_PRESSURE_STATE[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_LOW_PRESSURE_STATE,tireIndex, value);

			// The temperature is too high
			value = (DATA[offset + 8] >> 2) & 0x01;
			TIRE_HIGH_TEMP_STATE[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_HIGH_TEMP_STATE, tireIndex,value);

			// The state of the pressure relief
			value = DATA[offset + 8] & 0x03;
			TIRE_GAS_STATE[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_GAS_STAUE, tireIndex, value);

			// Every status frame re-checks the alarm bits, so the tire app may be brought forward
			// on each update while an alarm persists.
			updateTireWarnning((DATA[offset + 8] >> 7) & 0x01,
					(DATA[offset + 8] >> 4) & 0x01,
					(DATA[offset + 8] >> 3) & 0x01,
					(DATA[offset + 8] >> 2) & 0x01,
					DATA[offset + 8] & 0x03);
			break;
		case 0x01:// 1,2,3,4
		case 0x02:
		case 0x03:
		case 0x04:
			// 四轮数据处理
			tireIndex = DATA[offset] & 0xFF;

			// TireID
			value = (DATA[offset + 1] & 0xFF) << 16
					| (DATA[offset + 2] & 0xFF) << 8 | DATA[offset + 3]
					& 0xFF;
			// Sub-codes 1..4 index the arrays directly, so tire 0 is reachable only through
			// sub-code 0x00.
			TIRE_SENSOR_ID[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_SENSOR_ID,
					tireIndex, value);

			// Tire current pressure
			TIRE_CUR_PRESSURE[tireIndex] = ((DATA[offset + 4] & 0x03) << 8)
					| (DATA[offset + 5] & 0xFF);
			ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_CUR_PRESSURE,
					tireIndex, TIRE_CUR_PRESSURE[tireIndex]);

			// Current tire temperature
			value = (DATA[offset + 6] & 0xFF) - 50;
			TIRE_CUR_TEMP[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_CUR_TEMP,
					tireIndex, value);

			// Battery voltage
			value = (DATA[offset + 7] >> 7) & 0x01;
			TIRE_VOLTAGE_STATE[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_VOLTAGE_STATE,
					tireIndex, value);

			// Pressure and temperature data validity
			value = (DATA[offset + 7] >> 6) & 0x01;
			TIRE_DATA_STATE[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_DATA_STATE,
					tireIndex, value);

			// The pressure is too high
			value = (DATA[offset + 7] >> 4) & 0x01;
			TIRE_HIGH_PRESSURE_STATE[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_HIGH_PRESSURE_STATE,
					tireIndex, value);

			// Low pressure
			value = (DATA[offset + 7] >> 3) & 0x01;
			TIRE_LOW_PRESSURE_STATE[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_LOW_PRESSURE_STATE,
					tireIndex, value);

			// The temperature is too high
			value = (DATA[offset + 7] >> 2) & 0x01;
			TIRE_HIGH_TEMP_STATE[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_HIGH_TEMP_STATE,
					tireIndex, value);

			// The state of the pressure relief
			value = DATA[offset + 7] & 0x03;
			TIRE_GAS_STATE[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_GAS_STAUE, tireIndex,
					value);

			updateTireWarnning((DATA[offset + 7] >> 7) & 0x01,
					(DATA[offset + 7] >> 4) & 0x01,
					(DATA[offset + 7] >> 3) & 0x01,
					(DATA[offset + 7] >> 2) & 0x01, DATA[offset + 7] & 0x03);
			break;
		default:
			break;
		}
	}

	/**
	 * handle cmd = C_REQUST_TPMS_ID/ C_WRITE_OR_LEARN_ID hander 102
	 */
	void tireSerID(int offset, int size) {
		// Same two index layouts as tireCurStatus, but only the 24-bit sensor ID follows; any
		// decoded ID publishes request result 1.
		switch (DATA[offset] & 0xFF) {
		case 0x00:
			if (size == 2 || size <= 2)
				return;

			int tireIndex;
			int value;
			// 四轮数据处理
			tireIndex = DATA[offset + 1] & 0xFF;
			if (tireIndex >= TIRE_CNT)
				return;

			value = (DATA[offset + 2] & 0xFF) << 16
					| (DATA[offset + 3] & 0xFF) << 8 | DATA[offset + 4]
					& 0xFF;
			TIRE_SENSOR_ID[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_SENSOR_ID,
					tireIndex, value);
			DataTpms.DATA[U_CUR_REQUEST_RESULT] = 0x01;
			ModuleCallbackList.update(DataTpms.MCLS, U_CUR_REQUEST_RESULT, 0x01);
			break;
		case 0x01:// 1
		case 0x02:// 2
		case 0x03:// 3
		case 0x04:// 4
			// 四轮数据处理
			tireIndex = DATA[offset] & 0xFF;

			value = (DATA[offset + 1] & 0xFF) << 16
					| (DATA[offset + 2] & 0xFF) << 8 | DATA[offset + 3]
					& 0xFF;
			TIRE_SENSOR_ID[tireIndex] = value;
			ModuleCallbackList.update(DataTpms.MCLS, U_TIRE_SENSOR_ID,
					tireIndex, value);

			DataTpms.DATA[U_CUR_REQUEST_RESULT] = 0x01;
			ModuleCallbackList.update(DataTpms.MCLS, U_CUR_REQUEST_RESULT, 0x01);
			break;
		default:
			break;
		}
	}

	public void updateTireWarnning(int lowVoltage, int high, int low, int temp,
			int tireGather) {
		// tireGather arrives here masked to two bits, so the test fires on any alarm bit or any
		// nonzero relief state; the launch is skipped while that app is already on top.
		if (lowVoltage == 1 || high == 1 || low == 1 || temp == 1
				|| tireGather == 1 || tireGather == 2 || tireGather == 3) {
			if (!JumpPage.isAppTop("com.valdetra.tire"))
				JumpPage.activityByIntentName("com.valdetra.tire");
		}
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Codes without a case are ignored. The write cases index ints without checks, so they
		// need a non-null array of the required length.
		switch (cmd) {
		case C_REQUST_ALL_DATA:
			sendCmd(0x63, 0x00);
			break;
		case C_REQUST_ALL_WARN_DATA:
			sendCmd(0x62, 0x00);
			break;
		case C_WRITE_PRESS_VALUE: //写入预警高低压，温度值（学习）
			sendCmd(0x62, 0x01, ints[0], ints[1]);
			break;
		case C_WRITE_TEMP_VALUE: //写入预警高低压最高警报气压值，温度值（学习）
			// Resends the stored first pressure pair as both pairs and puts ints[0] in the byte
			// tireWarning reads at offset+11 and publishes minus 50.
			sendCmd(0x62, 0x00, DataTpms.DATA[U_WARN_HIGH_PRESSURE], DataTpms.DATA[U_WARN_LOW_PRESSURE],
					DataTpms.DATA[U_WARN_HIGH_PRESSURE], DataTpms.DATA[U_WARN_LOW_PRESSURE], 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, ints[0]);
			break;
		case C_WRITE_WARN_DEFAULT: //写入默认预警高低压，温度值
			// Same 12-byte layout as the 0x62 reply: sub-code 0, two pressure pairs 0x20/0x12, six
			// zero bytes, then temperature byte 0x78.
			sendCmd(0x62, 0x00, 0x20, 0x12, 0x20, 0x12, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x78);
			break;
		case C_REQUST_TPMS_ID:// 读取胎压配对状态
			sendCmd(0x66, 0x00);
			break;
		case C_WRITE_OR_LEARN_ID://写入单独位ID
			sendCmd(0x66, ints[0]);
			break;
		case C_EXIT_LEARN:
			sendCmd(0x66);
			break;
		case C_SET_TIRE_WARN_ON_OFF:
			// Only stores the flag in DataTpms; nothing is sent to the device.
			if(intsOk(ints, 1))
				DataTpms.mTpmsWarnning = ints[0];
			break;
		case C_REQUST_HANDSHAKE_DATA:
			sendCmd(0x11);
			break;
		}
	}

	@Override
	public void in() {
		try
		{
			// State 1 is published only if the handshake call returns without a RemoteException.
			cmd(C_REQUST_HANDSHAKE_DATA, null, null, null);
			DataTpms.DATA[U_CUR_TMPS_STATE] = 1;
			ModuleCallbackList.update(DataTpms.MCLS, U_CUR_TMPS_STATE,
					DataTpms.DATA[U_CUR_TMPS_STATE]);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void out() {
		DataDev.SERIAL_THREAD_TPMS.setReceiver(null);
	}

	private void sendCmd(int cmd, int... param) {
		// The frame is 5 bytes of header, length and code, then the parameters, then one checksum
		// byte; each parameter is cast to its low byte.
		int len = param.length+5+1;
		byte[] cmds=new byte[len];
		
		cmds[0]=(byte) 0xAA;
		cmds[1]=0x41;
		cmds[2]=(byte) 0xA1;
		cmds[3]=(byte) (len&0xff);
		cmds[4]=(byte) (cmd&0xff);
		
		int j=5;
		for(int i=0;i<param.length;i++)
		{
			cmds[j+i]=(byte) param[i];
		}
		
		cmds[len-1]=0x00;
		
		// Checksum: sum of all preceding bytes
		for(int i=0;i< len-1;i++)
		{
			// E.g. sendCmd(0x63, 0x00) builds AA 41 A1 07 63 00, and the sum 502 wraps in the byte
			// to 0xF6.
			cmds[len-1]+=cmds[i];
		}
		DataDev.SERIAL_TPMS.write(cmds);
	}

	String byteToString(byte data) {
		String[] chas = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
				"A", "B", "C", "D", "E", "F" };
		// Looks up the high and low nibble separately, e.g. 0x3C gives "3C".
		return chas[(data & 0xF0) >> 4 & 0xFF] + chas[data & 0xF & 0xFF];
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		// No values are served through get; callers always receive null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int what, int flag)
			throws RemoteException {
		// Replays cached values to this one callback only: per-tire keys send {index, value} for
		// tires 1..4, scalar keys send a one-element array from DataTpms.DATA, and unknown keys
		// send nothing.
		switch (what) {
		case U_TIRE_SENSOR_ID:
			for (int j = 1; j < TIRE_CNT; j++) {
				ModuleCallbackList.update(callback, what, new int[]{j, TIRE_SENSOR_ID[j]});
			}
			break;
		case U_TIRE_CUR_PRESSURE:
			for (int j = 1; j < TIRE_CNT; j++) {
				ModuleCallbackList.update(callback, what, new int[]{j, TIRE_CUR_PRESSURE[j]});
			}
			break;
		case U_TIRE_CUR_TEMP:
			for (int j = 1; j < TIRE_CNT; j++) {
				ModuleCallbackList.update(callback, what, new int[]{j, TIRE_CUR_TEMP[j]});
			}
			break;
		case U_TIRE_VOLTAGE_STATE:
			for (int j = 1; j < TIRE_CNT; j++) {
				ModuleCallbackList.update(callback, what, new int[]{j, TIRE_VOLTAGE_STATE[j]});
			}
			break;
		case U_HIGH_PRESSURE_STATE:
			for (int j = 1; j < TIRE_CNT; j++) {
				ModuleCallbackList.update(callback, what, new int[]{j, TIRE_HIGH_PRESSURE_STATE[j]});
			}
			break;
		case U_LOW_PRESSURE_STATE:
			for (int j = 1; j < TIRE_CNT; j++) {
				ModuleCallbackList.update(callback, what, new int[]{j, TIRE_LOW_PRESSURE_STATE[j]});
			}
			break;
		case U_HIGH_TEMP_STATE:
			for (int j = 1; j < TIRE_CNT; j++) {
				ModuleCallbackList.update(callback, what, new int[]{j, TIRE_HIGH_TEMP_STATE[j]});
			}
			break;
		case U_GAS_STAUE:
			for (int j = 1; j < TIRE_CNT; j++) {
				ModuleCallbackList.update(callback, what, new int[]{j, TIRE_GAS_STATE[j]});
			}
			break;
		case U_DATA_STATE:
			for (int j = 1; j < TIRE_CNT; j++) {
				ModuleCallbackList.update(callback, what, new int[]{j, TIRE_DATA_STATE[j]});
			}
			break;
		case U_WARN_HIGH_PRESSURE:
			ModuleCallbackList.update(callback, what, new int[]{DataTpms.DATA[U_WARN_HIGH_PRESSURE]});
			break;
		case U_WARN_LOW_PRESSURE:
			ModuleCallbackList.update(callback, what, new int[]{DataTpms.DATA[U_WARN_LOW_PRESSURE]});
			break;
		case U_WARN_HIGH_TEMP:
			// Applies the same minus-50 offset that tireWarning uses when it publishes.
			ModuleCallbackList.update(callback, what, new int[]{DataTpms.DATA[U_WARN_HIGH_TEMP] - 50});
			break;
		case U_CUR_REQUEST_RESULT:
			ModuleCallbackList.update(callback, what, new int[]{DataTpms.DATA[U_CUR_REQUEST_RESULT]});
			break;
		case U_CUR_TMPS_STATE:
			ModuleCallbackList.update(callback, what, new int[]{DataTpms.DATA[U_CUR_TMPS_STATE]});
			break;
		// Second set of high/low pressure warning values
		case U_WARN_HIGH_PRESSURE_S:
			ModuleCallbackList.update(callback, what, new int[]{DataTpms.DATA[U_WARN_HIGH_PRESSURE_S]});
			break;
		case U_WARN_LOW_PRESSURE_S:
			ModuleCallbackList.update(callback, what, new int[]{DataTpms.DATA[U_WARN_LOW_PRESSURE_S]});
			break;
		default:
			break;
		}
	}

	@Override
	public void unregister(IModuleCallback callback, int what)
			throws RemoteException {
	}
}
