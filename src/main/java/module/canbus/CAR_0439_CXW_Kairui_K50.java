/*
 * Reassembles framed serial data from a car adapter into numbered DataCanbus slots and sends
 * commands back to it. onReceive buffers incoming chunks in DATA_MISC, finds frames that open with
 * 0x53 0x57, checks their sum and hands each good frame to DataCanbus.sCanbus.onHandle. A frame
 * cut across chunks is carried over in mChecksumIndex. onHandle stores decoded values with
 * HandlerCanbus.update, and cmdAirToCanbus reads those same DataCanbus.DATA slots to decide
 * whether a command is needed. out() removes the ACC-on handler, the 1-second ACC tick and the
 * clock tick that in() and the ACC handler add.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.Time;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.EventMain;

import util.IReceiver;
import util.ModuleCallbackList;
import util.Print;
import util.log.LogType;

public class CAR_0439_CXW_Kairui_K50 extends CanbusBase implements IReceiver{
	/**
	 * Number of DataCanbus.DATA slots register() will report; objAction must be below it.
	 */
	public static final int U_CNT_MAX = 98;

	/**
	 * Receive buffer: bytes 0 up to mSize are pending, and parsed bytes are shifted out at the end
	 * of each onReceive.
	 */
	private final byte[] DATA_MISC = new byte[1024];
	private int mSize = 0;
	private int mFrameStartIndex = 0;

	/**
	 * Zero when no frame is pending; otherwise the checksum offset of a cut-off frame, measured
	 * from index 0, where that frame has been moved.
	 */
	private int mChecksumIndex = 0;
	@Override
	public void onReceive(byte[] data) {
		if(data != null) {
			ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
		}
		if(data == null || data.length <= 0) {
			return;
		}
		// When a chunk would not fit, everything buffered is dropped, including a half-received
		// frame, and parsing restarts from this chunk.
		if(mSize + data.length > 1024) {
			mSize = 0;
			mFrameStartIndex = 0;
			mChecksumIndex = 0;
		}
		System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
		mSize += data.length;

		// Finish a frame that was incomplete in the previous chunk
		if(mChecksumIndex != 0) {
			// The pending frame sits at index 0, so its length byte is at 2. On a bad sum,
			// scanning resumes at 2, past the old header.
			if(mChecksumIndex < mSize) {
				int tmpSum = DATA_MISC[2];
				for(int i=3; i<mChecksumIndex; i++) {
					tmpSum += DATA_MISC[i];
				}
				tmpSum = (byte) (0xff & (tmpSum - 1));
				if(tmpSum == DATA_MISC[mChecksumIndex]) {
					DataCanbus.sCanbus.onHandle(DATA_MISC, 2, (DATA_MISC[2] & 0xff) + 2);
					mFrameStartIndex = mChecksumIndex + 1;
				} else {
					mFrameStartIndex = 2;
				}
				mChecksumIndex = 0;
			} else {
				return;
			}
		}
		// Frames start with 0x53 0x57, followed by length, payload and checksum
		for(int end=mSize-3; mFrameStartIndex < end; mFrameStartIndex++) {
			if(DATA_MISC[mFrameStartIndex] == 0x53 && DATA_MISC[mFrameStartIndex + 1] == 0x57) {
				if(mChecksumIndex > 512) {
					mChecksumIndex = 0;
				} else {
					// Checksum offset is start + 4 + length: two header bytes, the length byte,
					// the command byte and length payload bytes. For 53 57 04 21 a b c d at offset
					// 0 the checksum is at 8, the sum covers offsets 2..7 minus 1, and onHandle
					// gets start 2 and length 6.
					mChecksumIndex = mFrameStartIndex + 4 + (DATA_MISC[mFrameStartIndex+2] & 0xff);
					if(mChecksumIndex >= mSize) {
						// Made relative to the frame start because the shift below moves this
						// frame to index 0 before the next chunk arrives.
						mChecksumIndex -= mFrameStartIndex;
						break;
					}
					int tmpSum = DATA_MISC[mFrameStartIndex + 2];
					for(int i=mFrameStartIndex + 3; i<mChecksumIndex; i++) {
						tmpSum += DATA_MISC[i];
					}
					tmpSum = (byte) (0xff & (tmpSum - 1));
					if(tmpSum == DATA_MISC[mChecksumIndex]) {
						DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex + 2, (DATA_MISC[mFrameStartIndex + 2] & 0xff) + 2);
						// Set to the checksum offset so the loop's increment steps past it; on a
						// mismatch the extra increment skips the 0x53 0x57 pair.
						mFrameStartIndex = mChecksumIndex;
					} else {
						mFrameStartIndex++;
					}
					mChecksumIndex = 0;
				}
			}
		}
		// Nothing consumed, so the buffer is kept as is.
		if(mFrameStartIndex == 0) {
			return;
		}
		// Drops everything before mFrameStartIndex; after a full scan at most three trailing bytes
		// stay, so a header split across chunks is still found.
		mSize -= mFrameStartIndex;
		if(mSize != 0) {
			System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
		}
		mFrameStartIndex = 0;
	}

	@Override
	public void onHandle(byte[] data, int start, int length) {
		// data[start] is the frame's length byte, so the command byte is at start + 1 and the
		// payload starts at start + 2.
		switch (data[start + 1]) {
			case 0x30:
				// The text is the length payload bytes (length - 2 skips the length and command
				// bytes), decoded with the platform default charset.
				String verCanbus = new String(data, start + 2, length-2);
				HandlerCanbus.canbusVer(verCanbus);
				break;
			case 0x21:
				int value;
				int i1 = data[start + 2] & 0xff;
				int i2 = data[start + 3] & 0xff;
				int i3 = data[start + 4] & 0xff;
				int i4 = data[start + 5] & 0xff;

				value = i1 & 0xff;
				// Slot 27 gets -1, -2 or -3 for raw 0x00, 0x01 and 0x11, and the raw byte
				// otherwise.
				switch (value) {
					case 0:
						HandlerCanbus.update(27,new int[]{-1});
						break;
					case 1:
						HandlerCanbus.update(27,new int[]{-2});
						break;
					case 0x11:
						HandlerCanbus.update(27,new int[]{-3});
						break;
					default:
						HandlerCanbus.update(27,new int[]{value});
						break;
				}
				HandlerCanbus.update(21,new int[]{i2 & 0xf});
				HandlerCanbus.update(77,new int[]{i3 & 0xff});

				// Bits 7, 6, 5 and 0 of the fourth byte go to slots 38, 12, 11 and 10, which
				// cmdAirToCanbus reads back.
				HandlerCanbus.update(38,new int[]{(i4 >> 7) & 0x01} );
				HandlerCanbus.update(12,new int[]{(i4 >> 6) & 0x01} );
				HandlerCanbus.update(11,new int[]{(i4 >> 5) & 0x01} );
				HandlerCanbus.update(10,new int[]{(i4 >> 0) & 0x01} );
				break;
			default:
				break;
		}
	}

	/**
	 * Queued by in() on the per-second tick, so the local date and time go out once a second.
	 */
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			// Year is sent as an offset from 2000, and the month is shifted to 1..12 because
			// Time.month counts from 0.
			byte y = (byte) (time.year - 2000);
			byte M = (byte) (time.month + 1);
			byte d = (byte) time.monthDay;
			byte h = (byte) time.hour;
			byte m = (byte) time.minute;
			byte s = (byte) time.second;
			// 0x07 counts the bytes after it (0x06 and six time fields); writeObd appends the CRC.
			writeObd(new byte[]{0x53, 0x57, (byte) 0x80, 0x07, 0x06,y, M, d, h, m, s});
		}
	};

	/**
	 * Returns without sending for null input or input of two bytes or fewer.
	 */
	public static void writeObd(byte[] data) {
		if(data == null || data.length <= 2) {
			return;
		}
		// 7-bit CRC with polynomial 0x09, appended as the last byte
		int nLength = data.length;
		byte crc8 = 0;
		for (int i = 0; i < nLength; i++) {
			// Bits go in MSB first: after each shift, bit 7 of crc8 is xored with bit 7 - j of
			// data[i] (from data[i] << j), and 0x09 is applied when it is set.
			for (int j = 0; j < 8; j++) {
				crc8 <<= 1;
				if (((((crc8) ^ (data[i] << j)) & 0x80) != 0)) {
					crc8 ^= 9;
				}
			}
		}
		// The CRC goes into a new array one byte longer, so the caller's array is not written.
		byte[] CarBuffer1 = new byte[data.length + 1];
		for (int i = 0; i < data.length; ++i) {
			CarBuffer1[i] = data[i];
		}
		CarBuffer1[data.length] = (byte) (crc8 & 0x7f);
		ToolkitDev.writeCanbusDirect(CarBuffer1);
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 1;

		// ACC-on notifications start the CONTROL_CAR_ACCON countdown, and the clock frame runs on
		// every second tick.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mSendTime);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
	}

	/**
	 * Countdown for CONTROL_CAR_ACCON; mAccOnOff loads it with 5.
	 */
	byte Recvflag=10;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag=5;
		}
	};
	private Runnable CONTROL_CAR_ACCON =new Runnable() {
		@Override
		public void run() {
			// From 5 this sends the MCU message on four ticks (4, 3, 2, 1), then at 0 unregisters
			// itself and reloads 5 for the next ACC-on.
			Recvflag--;
			if(Recvflag>0){
				ToolkitDev.writeMcu(227, 128,1, 0x55);
			}else{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag=5;
			}
		}
	};
	/**
	 * Every air command goes to the MCU as 227, 130, 2, the command byte and a trailing 1.
	 */
	private void CarAir_cmd(int data) {
		ToolkitDev.writeMcu(227,130,2, data,1);
	}

	@Override
	public void cmdAirToCanbus(int[] datas) {
		if (datas == null || datas.length < 2) {
			return;
		}
		// Cases 38, 37, 33, 34 and 36 send only when the request differs from the slot onHandle
		// last stored; 37, 33, 34 and 36 use one code for both directions, and 36 treats slot 77
		// == 5 as on.
		switch (datas[0] ) {
			case 38:
				if(datas[1]!=0){
					if (DataCanbus.DATA[12] == 0){	CarAir_cmd(0X05);}
				}else{
					if (DataCanbus.DATA[12] == 1){	CarAir_cmd(0X06);}
				}
				break;
			case 37:
				if (datas[1] != 0) {
					if (DataCanbus.DATA[38] == 0){	CarAir_cmd(0X0d);}
				} else {
					if (DataCanbus.DATA[38] == 1){	CarAir_cmd(0X0d);}
				}
				break;
			case 33:
				if (datas[1] != 0) {
					if (DataCanbus.DATA[10] == 0){	CarAir_cmd(0X0e);}

				} else {
					if (DataCanbus.DATA[10] == 1){	CarAir_cmd(0X0e);}
				}
				break;
			case 34:
				if (datas[1] != 0) {
					if (DataCanbus.DATA[11] == 0){	CarAir_cmd(0X0c);}
				} else {
					if (DataCanbus.DATA[11] == 1){	CarAir_cmd(0X0c);}
				}
				break;
			case 36:
				if (datas[1] != 0) {
					if (DataCanbus.DATA[77] != 5){	CarAir_cmd(0X0b);}
				} else {
					if (DataCanbus.DATA[77] == 5){	CarAir_cmd(0X0b);}
				}
				break;
			case 39:
				// Only -1 and -2 are mapped; other values send nothing.
				switch (datas[1]) {
					case -1:
						CarAir_cmd(0X03);
						break;
					case -2:
						CarAir_cmd(0X04);
						break;
					default:
						break;
				}
				break;
			case 42:
				// Cases 41 and 42 send 0x02 for 0 and 0x01 otherwise, without checking any stored
				// state.
				if (datas[1] == 0) {
					CarAir_cmd(0x02);
				} else {
					CarAir_cmd(0x01);
				}
				break;
			case 41:
				if (datas[1] == 0) {
					CarAir_cmd(0x02);
				} else {
					CarAir_cmd(0x01);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) {
		byte[] data;
		switch (cmdCode) {
			case 1029:
				if(intsOk(ints, 3) && ints[2] >= 0 && ints[2] <= 650) {
					// Scale touch coordinates to a 0..4096 range
					int x = (ints[1]*0x1000 / ObjApp.getWidth());
					int y = (ints[2]*0x1000 / 650);
					// Overwrites ints[0] in the caller's array with the action byte.
					if(ints[0]==1) {
						ints[0] = 0x11;
					} else {
						ints[0] = 0x10;
					}
					// 0x06 counts the six bytes after it: 0x07, the action byte and two big-endian
					// 16-bit coordinates.
					data = new byte[]{0x53, 0x57, (byte) 0x80, 0x06, 0x07, (byte)ints[0], (byte) ((x >> 8) & 0xff), (byte) (x & 0xff), (byte) ((y >> 8) & 0xff), (byte) (y & 0xff)};
					writeObd(data);
				}
				break;
			case 0:
				// Same MCU message as CarAir_cmd with ints[0] as the command byte; ints is not
				// checked in this case.
				ToolkitDev.writeMcu(227, 130, 2, ints[0], 1);
				break;
			default:
				break;
		}
	}

	@Override
	public ModuleObject get(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int objAction, int cmdAction) throws RemoteException {
		// Pushes the slot's current value to cb at once; actions outside 0..97 are ignored.
		if(objAction >= 0 && objAction < U_CNT_MAX) {
			ModuleCallbackList.update(cb, objAction, new int[]{DataCanbus.DATA[objAction]});
		}
	}
}
