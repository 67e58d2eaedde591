/*
 * Parses a radar stream arriving on the TPMS serial thread and publishes per-sensor distances.
 * onReceive appends each chunk to a 1024-byte buffer, finds frames that start with '.', checks
 * their checksum and hands the body to onHandle. An incomplete frame is moved to the buffer start
 * and finished on a later call. onHandle caches front and rear values in DataTpms.DATA and
 * forwards only changes through HandlerMain.
 */
package module.tpms;

import android.os.RemoteException;

import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.DataDev;

import module.main.HandlerMain;

import util.IReceiver;
import util.ModuleCallbackList;
import util.Print;

public class TPMS_0008_MingTuRadar extends TpmsBase implements IReceiver {
	public static final int U_RADAR_FL = 1;
	public static final int U_RADAR_FR = 4;
	public static final int U_RADAR_RL = 5;
	public static final int U_RADAR_RR = 8;
	public static final int U_RADAR_FML = 2;
	public static final int U_RADAR_FMR = 3;
	public static final int U_RADAR_RML = 6;
	public static final int U_RADAR_RMR = 7;
	public static final int U_TRACK	= 9;
	
	/**
	 * mSize counts buffered bytes and mFrameStartIndex is the scan position. A non-zero
	 * mChecksumIndex marks a frame waiting for more bytes and holds its checksum offset measured
	 * from the buffer start.
	 */
	private final byte[] DATA_MISC = new byte[1024];
	private int mSize = 0;
	private int mFrameStartIndex = 0;
	private int mChecksumIndex = 0;
	@Override
	public void onReceive(byte[] bytes) {
		// Empty input pauses 100 ms and shows a message instead of touching the buffer.
		if (bytes == null || bytes.length <= 0) {
			ToolkitApp.threadSleep(100);
			ObjApp.getMsgView().msg("radar data is null");
			return;
		}
		// When the new chunk would not fit, everything buffered, including any pending frame, is
		// dropped.
		if (mSize+bytes.length > 1024) {
			mSize = 0;
			mFrameStartIndex = 0;
			mChecksumIndex = 0;
		}
		System.arraycopy(bytes, 0, DATA_MISC, mSize, bytes.length);
		mSize += bytes.length;

		// finish a frame left incomplete by the previous call
		if (mChecksumIndex != 0) {
			// A still-short frame waits again; it already sits at index 0, so no compaction is
			// needed.
			if (mChecksumIndex >= mSize) return;
			byte sum = DATA_MISC[1];
			for (int i = 2; i < mChecksumIndex; ++i) {
				sum += DATA_MISC[i];
			}
			sum ^= 0xff;
			
			if (sum == DATA_MISC[mChecksumIndex]) {
				onHandle(DATA_MISC, 1, mChecksumIndex-1);
				mFrameStartIndex = mChecksumIndex+1;
			} else {
				// On a bad checksum scanning restarts just after the '.', so a later '.' inside
				// the frame can still begin a valid one.
				mFrameStartIndex = 1;			
			}
			mChecksumIndex = 0;
		}
		
		// The scan stops two bytes before the end because a frame start needs its length byte at
		// offset 2 to be readable.
		for (int iEnd = mSize-2; mFrameStartIndex < iEnd; ++mFrameStartIndex) {
			if (DATA_MISC[mFrameStartIndex] == '.') {
				// Frame layout: '.', a type byte, a length L, L data bytes, then a checksum at
				// offset L+3. Example at index 0 with L=4: the checksum sits at 7, so at least 8
				// bytes must be buffered.
				mChecksumIndex = DATA_MISC[mFrameStartIndex+2]&0xff;
				if (mChecksumIndex > 512) {
					mChecksumIndex = 0;
					continue;
				}
				
				mChecksumIndex += mFrameStartIndex+3;
				
				// Frame not yet complete: the checksum index is made relative to the frame start,
				// which the compaction below moves to index 0.
				if (mChecksumIndex >= mSize) {
					mChecksumIndex -= mFrameStartIndex;
					break;
				}
				
				// The checksum is the byte sum from the type byte up to just before the checksum,
				// truncated to 8 bits and inverted; for example, bytes summing to 0x30 need
				// checksum 0xcf.
				byte sum = DATA_MISC[mFrameStartIndex+1];
				for (int j = mFrameStartIndex+2; j < mChecksumIndex; ++j) {
					sum += DATA_MISC[j];
				}
				sum ^= 0xff;
				
				if (sum == DATA_MISC[mChecksumIndex]) {
					// onHandle receives the type byte, the length and the data, L+2 bytes in all;
					// the loop's increment then steps past the checksum byte.
					onHandle(DATA_MISC, mFrameStartIndex+1, mChecksumIndex-mFrameStartIndex-1);
					mFrameStartIndex = mChecksumIndex;
				} else {
					++mFrameStartIndex;
				}
				mChecksumIndex = 0;
			}
		}

		// Consumed bytes are discarded by shifting the rest to index 0. For example, 10 buffered
		// bytes with no frame leave the scan at 8, so the last two bytes are kept for the next
		// call.
		if (mFrameStartIndex != 0) {
			mSize -= mFrameStartIndex;
			if (mSize != 0) {
				System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
			}
			mFrameStartIndex = 0;
		}
	}

	@Override
	public void onHandle(byte[] datas, int start, int len) {
		// Every frame is shown in hex on the message view before parsing.
		ObjApp.getMsgView().msg("radar data = "+Print.hex(datas, start, len));
		// The type byte chooses the frame kind, and the data starts at start+2, after the length
		// byte. Frames of unknown type are only shown.
		switch (datas[start]) {
		case 0x23:
			int fl = datas[start+2]&0xff;
			int fml = datas[start+3]&0xff;
			int fmr = datas[start+4]&0xff;
			int fr = datas[start+5]&0xff;
			// Each value is stored and forwarded only when it differs from the cached one, so
			// repeated frames send nothing. Front sensors go to HandlerMain codes 14 to 17 in
			// left-to-right order.
			if (DataTpms.DATA[U_RADAR_FL] != fl) {
				DataTpms.DATA[U_RADAR_FL] = fl;
				HandlerMain.update(14, new int[]{fl});
			}
			if (DataTpms.DATA[U_RADAR_FML] != fml) {
				DataTpms.DATA[U_RADAR_FML] = fml;
				HandlerMain.update(15, new int[]{fml});
			}
			if (DataTpms.DATA[U_RADAR_FMR] != fmr) {
				DataTpms.DATA[U_RADAR_FMR] = fmr;
				HandlerMain.update(16, new int[]{fmr});
			}
			if (DataTpms.DATA[U_RADAR_FR] != fr) {
				DataTpms.DATA[U_RADAR_FR] = fr;				
				HandlerMain.update(17, new int[]{fr});
			}
			break;
		// Rear frames map the same way to codes 18 to 21.
		case 0x22:
			int rl = datas[start+2]&0xff;
			int rml = datas[start+3]&0xff;
			int rmr = datas[start+4]&0xff;
			int rr = datas[start+5]&0xff;
			if (DataTpms.DATA[U_RADAR_RL] != rl) {
				DataTpms.DATA[U_RADAR_RL] = rl;
				HandlerMain.update(18, new int[]{rl});			
			}
			if (DataTpms.DATA[U_RADAR_RML] != rml) {
				DataTpms.DATA[U_RADAR_RML] = rml;
				HandlerMain.update(19, new int[]{rml});
			}
			if (DataTpms.DATA[U_RADAR_RMR] != rmr) {
				DataTpms.DATA[U_RADAR_RMR] = rmr;
				HandlerMain.update(20, new int[]{rmr});
			}
			if (DataTpms.DATA[U_RADAR_RR] != rr) {
				DataTpms.DATA[U_RADAR_RR] = rr;
				HandlerMain.update(21, new int[]{rr});
			}
			break;
		case 0x26:
			int track = datas[start+2]&0xff;
			int wash = datas[start+3]&0xff;
			// Track and the second value are sent together on update code 9 every time, without
			// caching.
			ModuleCallbackList.update(DataTpms.MCLS, U_TRACK, track, wash);
			break;
		}
	}

	@Override
	public void in() {
	}

	@Override
	public void out() {
		// Detaches this object from the serial thread so no more bytes reach it after a switch.
		DataDev.SERIAL_THREAD_TPMS.setReceiver(null);
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int getcode, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Replays the cached value for the requested sensor through the shared callback table
		// rather than to the given callback alone. Code 9 has no cached value and is not replayed.
		switch (updateCode) {
		case U_RADAR_FL:
			ModuleCallbackList.update(DataTpms.MCLS, U_RADAR_FL, DataTpms.DATA[U_RADAR_FL]);
			break;
		case U_RADAR_FR:
			ModuleCallbackList.update(DataTpms.MCLS, U_RADAR_FR, DataTpms.DATA[U_RADAR_FR]);
			break;
		case U_RADAR_RL:
			ModuleCallbackList.update(DataTpms.MCLS, U_RADAR_RL, DataTpms.DATA[U_RADAR_RL]);
			break;
		case U_RADAR_RR:
			ModuleCallbackList.update(DataTpms.MCLS, U_RADAR_RR, DataTpms.DATA[U_RADAR_RR]);
			break;
		case U_RADAR_FML:
			ModuleCallbackList.update(DataTpms.MCLS, U_RADAR_FML, DataTpms.DATA[U_RADAR_FML]);
			break;
		case U_RADAR_FMR:
			ModuleCallbackList.update(DataTpms.MCLS, U_RADAR_FMR, DataTpms.DATA[U_RADAR_FMR]);
			break;
		case U_RADAR_RML:
			ModuleCallbackList.update(DataTpms.MCLS, U_RADAR_RML, DataTpms.DATA[U_RADAR_RML]);
			break;
		case U_RADAR_RMR:
			ModuleCallbackList.update(DataTpms.MCLS, U_RADAR_RMR, DataTpms.DATA[U_RADAR_RMR]);
			break;
		}
	}

	@Override
	public void unregister(IModuleCallback callback, int updateCode)
			throws RemoteException {
	}
}
