/*
 * Drives a vehicle CAN adapter over a serial link, for a family of adapter IDs chosen by
 * DataCanbus.sCanbusId. Raw bytes arrive in onReceive, which rebuilds one of three frame formats
 * in a shared 1024-byte buffer, checks each frame's checksum and passes the payload to onHandle.
 * onHandle decodes doors, climate, radar, keys, trip data, EQ and camera state and publishes them
 * through HandlerCanbus.update under shared codes and the U_ codes declared here. UI commands come
 * in through cmd and leave through ToolkitDev.writeMcu or writeObd, and many settings are also
 * saved in a SharedPreferencesHelper so the ACC runnables can send them again. in() must run
 * before data flows, since it registers the timers, notifications and broadcast receiver that
 * out() later removes.
 */
package module.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.jni.ToolsJni;

import dev.DataDev;
import dev.ToolkitDev;

import java.util.Locale;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;

import util.IReceiver;
import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;
import util.SharedPreferencesHelper;
import util.log.LogType;

/**
 * Keeps parser state, key state and sound state in instance fields, while the values applied by
 * the setters sit in static fields shared by every instance of the class.
 */
public  class CAR_0439_LUZ_Toyato_All extends  CanbusBase implements IReceiver{
	/**
	 * Camera bit from the last 0x32 frame; cmd 1005 sends setting 32 for value 4 only while it is
	 * non-zero.
	 */
	private static int isFlagCamera=0;
	/**
	 * Last values applied by the setters further down. mCarUIVol, mAndroidVol and mAuxCtrlType are
	 * also read by cmd 46 and mAppIdChange, so their starting values matter before any setter has
	 * run.
	 */
	private static int mSystermEqVol=0;
	private static int mCarScreenW=0;
	private static int mCarScreenH=0;
	private static int mCarUIVol=20;
	private static int mAndroidVol=36;
	private static int mAuxCtrlType=1;
	private static int mAirType=0;
	private static int mCarType=0;
	private static int mCarRearScreenLock=0;
	private static int mCarAmLightOn=0;
	private static int mCarAmLightLev=50;
	private static int mCarAmLightRValue=128;
	private static int mCarAmLightGValue=128;
	private static int mCarAmLightBValue=128;
	private static int mCarAllScreenOn=0;
	
	private static int mCarAmpLeftOrRight=0;
	private static int mCarRearScreen=0;
	/**
	 * 0xff means no air type has been set; CONTROL_CAR_ACCON sends its per-ID default air type
	 * only while it holds 0xff.
	 */
	private static int mCarAirType=0xff;
	public CAR_0439_LUZ_Toyato_All() {
	}
	/**
	 * Created in in() only for the five 0x6A adapter IDs; out() unregisters it only when it is
	 * non-null, then clears it.
	 */
	private ReceiverBroadCast mReceiverBroadCast;

	/**
	 * Index into the active key table of the key being held, or 0xFF when none. The release event
	 * is looked up through it, so the release is reported for the pressed key whatever key byte
	 * the release frame carries.
	 */
	int TemCanKey = 0xFF;
	int TemCanKey_p = 0xFF;
	/**
	 * Last array sent for each of the 15 per-minute and 5 trip consumption slots. Slots start null
	 * and are replaced only when HandlerCanbus.update returns true for the new array.
	 */
	private int[][] mMinuteoilexpend = new int[15][];
	private int[][] mTripoilexpend = new int[5][];
	@Override
	public void onReceive(byte[] data)
	{
		if (data != null) {
			ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
			// For the three 0x5A 0xA5 adapter IDs, the raw chunk is also sent as ints to callback
			// code 1052 before framing. The copy loop stops one short of the end, so the last slot
			// of postData stays 0.
			switch (DataCanbus.sCanbusId) {
				case 4063687:
				case 4129223:
				case 4719047:
					int[] postData = new int[data.length];
					for (int i = 0, size = data.length - 1; i < size; i++) {
						postData[i] = (data[i] & 0xff);
					}
					ModuleCallbackList.update(DataCanbus.MCLS, 1052, postData);
					break;
				default:
					break;
			}
		}
		// DATA_MISC, mSize, mFrameStartIndex and mChecksumIndex are shared by three parsers: the
		// 0x6A group and the default 0x2E group in this branch, and the 0x5A 0xA5 group in the
		// else branch. Each parser appends the chunk, finishes a frame left pending by the
		// previous chunk, scans for new headers, and moves the unused bytes to index 0.
		if (DataCanbus.sCanbusId != 4129223 && DataCanbus.sCanbusId != 4063687 && DataCanbus.sCanbusId != 4719047) {
			if (DataCanbus.sCanbusId == 5112263 || DataCanbus.sCanbusId == 5177799 || DataCanbus.sCanbusId == 5243335 || DataCanbus.sCanbusId == 5308871 || DataCanbus.sCanbusId == 5505479) {
				// 0x6A frames: fixed length of 5, sum checksum in the last byte
				if (data != null && data.length > 0) {
					// If the new chunk would not fit in the 1024-byte buffer, all buffered bytes
					// and any pending frame are dropped, and the chunk starts a fresh buffer.
					if (mSize + data.length > 1024) {
						mSize = 0;
						mFrameStartIndex = 0;
						mChecksumIndex = 0;
					}
					System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
					mSize += data.length;

					// A non-zero mChecksumIndex means the previous call found a header whose
					// checksum byte had not arrived yet. It was stored relative to the header, and
					// compaction moved the header to index 0, so it is now an absolute index. If
					// that byte is still missing, the method returns and waits for more data.
					if (mChecksumIndex != 0) {
						if (mChecksumIndex >= mSize) {
							return;
						}
						// Sums the header and the three bytes after it in byte arithmetic, so
						// modulo 256. For the poll frame 6A FF 00 00 69 sent by this class, 0x6A +
						// 0xFF = 0x169, whose low byte 0x69 equals the last byte.
						byte checksum = DATA_MISC[0];
						for (int i = 1; i < mChecksumIndex; i++) {
							checksum = (byte) (DATA_MISC[i] + checksum);
						}
						ObjApp.getMsgView().msg(LogType.CANBUS, "checksum1--> " + (int) checksum + "DATA_MISC[mChecksumIndex]--> " + (int) DATA_MISC[mChecksumIndex]);
						checksum &= 0xff;
						ObjApp.getMsgView().msg(LogType.CANBUS, "checksum2--> " + (int) checksum + "DATA_MISC[mChecksumIndex]--> " + (int) DATA_MISC[mChecksumIndex]);
						// On a match, byte 3 is kept as the rear power value that
						// ReceiverBroadCast reads, and scanning resumes after the checksum. On a
						// mismatch, scanning resumes at index 1, so only the header byte is
						// skipped and the rest is searched again.
						if (checksum == DATA_MISC[mChecksumIndex]) {
							HaitesRearPower = DATA_MISC[3];
							mFrameStartIndex = mChecksumIndex + 1;
						} else {
							mFrameStartIndex = 1;
						}
						mChecksumIndex = 0;
					}

					// The scan stops one byte before the end. When no header is found, every byte
					// but the last is dropped by the compaction below.
					for (int end = mSize - 1; mFrameStartIndex < end; mFrameStartIndex++) {
						if (DATA_MISC[mFrameStartIndex] == 106) {//0x6a
							mChecksumIndex = mFrameStartIndex + 4;
							ObjApp.getMsgView().msg(LogType.CANBUS, "mFrameStartIndex--> " + mFrameStartIndex + "mChecksumIndex--> " + mChecksumIndex);
							// If the checksum byte lies beyond the data, the index is stored
							// relative to the header and the loop exits with mFrameStartIndex
							// still on the header. Compaction then keeps the partial frame at
							// index 0 for the next call.
							if (mChecksumIndex >= mSize) {
								mChecksumIndex -= mFrameStartIndex;
								break;
							}
							byte checksum = DATA_MISC[mFrameStartIndex];
							for (int i = mFrameStartIndex + 1; i < mChecksumIndex; i++) {
								checksum = (byte) (DATA_MISC[i] + checksum);
							}
							checksum &= 0xff;
							ObjApp.getMsgView().msg(LogType.CANBUS, "checksum2--> " + (int) checksum + "DATA_MISC[mChecksumIndex]--> " + (int) DATA_MISC[mChecksumIndex]);
							if (checksum == DATA_MISC[mChecksumIndex]) {
								HaitesRearPower = DATA_MISC[mFrameStartIndex + 3];
								// Moving mFrameStartIndex to the checksum byte lets the loop's
								// increment step past it, so the search continues at the next
								// frame. After a failed checksum only the header byte is skipped.
								mFrameStartIndex = mChecksumIndex;
							}
							mChecksumIndex = 0;
						}
					}
					// Drops the bytes before mFrameStartIndex and moves the rest to the front, so
					// mSize always counts unused bytes starting at index 0.
					if (mFrameStartIndex != 0) {
						mSize -= mFrameStartIndex;
						if (mSize != 0) {
							System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
						}
						mFrameStartIndex = 0;
					}
				} else {
					// A null or empty chunk only causes a 100 ms pause; the buffered bytes and any
					// pending frame are kept.
					ToolkitApp.threadSleep(100L);
				}
			} else {
				// 0x2E frames: length byte, inverted sum checksum, acknowledged with 0xFF
				if (data != null && data.length > 0) {
					if (mSize + data.length > 1024) {
						mSize = 0;
						mFrameStartIndex = 0;
						mChecksumIndex = 0;
					}
					System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
					mSize += data.length;

					if (mChecksumIndex != 0) {
						if (mChecksumIndex >= mSize) {
							return;
						}
						// With the header moved to index 0, the sum runs from the command byte at
						// index 1 up to the byte before the checksum, and is then inverted with
						// XOR 0xFF.
						byte checksum = DATA_MISC[1];
						for (int i = 2; i < mChecksumIndex; i++) {
							checksum = (byte) (DATA_MISC[i] + checksum);
						}
						checksum ^= 0xff;
						if (checksum == DATA_MISC[mChecksumIndex]) {
							// onHandle gets the frame from the command byte on, so data[start] is
							// the command and data[start + 1] the length byte. The length passed
							// counts the command, the length byte and the payload.
							onHandle(DATA_MISC, 1, mChecksumIndex - 1);
							DataDev.SERIAL_CANBUS.write(new byte[] { -1 });
							mFrameStartIndex = mChecksumIndex + 1;
						} else {
							mFrameStartIndex = 1;
						}
						mChecksumIndex = 0;
					}

					// The scan stops two bytes before the end, because the length byte at header +
					// 2 must be present before the checksum position can be computed.
					for (int end = mSize - 2; mFrameStartIndex < end; mFrameStartIndex++) {
						if (DATA_MISC[mFrameStartIndex] == 46) {//0x2e
							// The checksum sits at header + 3 + length byte. For example, 2E 81 01
							// 01 has length 1, so its checksum is at offset 4 and must be (0x81 +
							// 0x01 + 0x01) XOR 0xFF = 0x7C.
							mChecksumIndex = DATA_MISC[(mFrameStartIndex + 2)] & 0xFF;
							mChecksumIndex += mFrameStartIndex + 3;
							if (mChecksumIndex >= mSize) {
								mChecksumIndex -= mFrameStartIndex;
								break;
							}
							byte checksum = DATA_MISC[(mFrameStartIndex + 1)];
							for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
								checksum = (byte) (DATA_MISC[i] + checksum);
							}
							checksum ^= 0xff;
							// On a mismatch mFrameStartIndex is left on the header, and the loop's
							// increment moves one byte past it.
							if (checksum == DATA_MISC[mChecksumIndex]) {
								onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
								DataDev.SERIAL_CANBUS.write(new byte[] { -1 });
								mFrameStartIndex = mChecksumIndex;
							}
							mChecksumIndex = 0;
						}
					}

					if (mFrameStartIndex != 0) {
						mSize -= mFrameStartIndex;
						if (mSize != 0) {
							System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
						}
						mFrameStartIndex = 0;
					}
				} else {
					ToolkitApp.threadSleep(100L);
				}
			}
		} else if (data != null && data.length > 0) {
			// 0x5A 0xA5 frames: length byte, sum checksum minus one
			if (mSize + data.length > 1024) {
				mSize = 0;
				mFrameStartIndex = 0;
				mChecksumIndex = 0;
			}
			System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
			mSize += data.length;

			if (mChecksumIndex != 0) {
				if (mChecksumIndex >= mSize) {
					return;
				}
				// After compaction the header bytes 0x5A 0xA5 sit at indexes 0 and 1, so the sum
				// starts at the length byte at index 2.
				byte checksum = DATA_MISC[2];
				for (int i = 3; i < mChecksumIndex; i++) {
					checksum = (byte) (DATA_MISC[i] + checksum);
				}
				// Subtracting one has the same effect as adding 0x5A + 0xA5 = 0xFF, which is -1
				// modulo 256. writeObd relies on this for these IDs: it sums from the first header
				// byte on.
				checksum = (byte) ((checksum - 1) & 0xff);
				if (checksum == DATA_MISC[mChecksumIndex]) {
					// Here onHandle starts at the length byte, so data[start + 1] is the command.
					// That is why the 0x31 climate decoding in onHandle switches on data[start +
					// 1], while 0x2E frames are switched on data[start]. The length passed is the
					// value of the length byte.
					onHandle(DATA_MISC, 2, DATA_MISC[2] & 0xFF);
					mFrameStartIndex = mChecksumIndex + 1;
				} else {
					mFrameStartIndex = 2;
				}
				mChecksumIndex = 0;
			}

			// The two header bytes and the length byte must all be present, hence the scan stops
			// three bytes before the end.
			for (int end = mSize - 3; mFrameStartIndex < end; mFrameStartIndex++) {
				if (DATA_MISC[mFrameStartIndex] == 90 && DATA_MISC[(mFrameStartIndex + 1)] == -91) {
					if (mChecksumIndex <= 512) {
						// The checksum sits at header + length + 4: the two header bytes and the
						// length byte, then length + 1 more bytes, then the checksum. The 15-byte
						// time frame from mSendTime has length 0x0A, so its checksum is at index
						// 14, its last byte.
						mChecksumIndex = (DATA_MISC[(mFrameStartIndex + 2)] & 0xFF) + mFrameStartIndex + 4;
						if (mChecksumIndex >= mSize) {
							mChecksumIndex -= mFrameStartIndex;
							break;
						}
						byte checksum = DATA_MISC[(mFrameStartIndex + 2)];
						for (int i = mFrameStartIndex + 3; i < mChecksumIndex; i++) {
							checksum = (byte) (DATA_MISC[i] + checksum);
						}
						checksum = (byte)((checksum - 1)&0xff);
						if (checksum == DATA_MISC[mChecksumIndex]) {
							onHandle(DATA_MISC, mFrameStartIndex + 2, DATA_MISC[(mFrameStartIndex + 2)] & 0xFF);
							mFrameStartIndex = mChecksumIndex;
						}else {
							// On a mismatch, this extra step plus the loop's own increment skips
							// both header bytes.
							mFrameStartIndex++;
						}
						mChecksumIndex = 0;
					} else {
						mChecksumIndex = 0;
					}
				}
			}

			if (mFrameStartIndex != 0) {
				mSize -= mFrameStartIndex;
				if (mSize != 0) {
					System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
				}
				mFrameStartIndex = 0;
			}
		}
	}
	/**
	 * Writes a checksum into the last byte of data, in place, and sends the array straight to the
	 * CAN serial port; arrays of two bytes or fewer are ignored. The loop also adds the last slot
	 * itself, so callers must leave it 0 for the sum to come out right.
	 */
	public static  void writeObd(byte[] data)
	{
		if (DataCanbus.sCanbusId == 4129223|| DataCanbus.sCanbusId == 4063687 || DataCanbus.sCanbusId == 4719047) {
			if (data != null && data.length > 2) {
				int checksumIndex = data.length - 1;
				// For the 0x5A 0xA5 IDs the plain sum starts at byte 0, header included. For cmd
				// 33 with values 1 and 0, the frame 5A A5 02 3D 01 00 sums to 0x13F, so the
				// checksum is 0x3F. The receiving rule gives the same value: 0x02 + 0x3D + 0x01 =
				// 0x40, minus one.
				byte checksum = data[0];
				for (int i = 1; i <= checksumIndex; i++) {
					checksum = (byte)(data[i] + checksum);
				}
				checksum = (byte)(checksum & 0xff);
				data[checksumIndex] = checksum;
				ToolkitDev.writeCanbusDirect(data);
				ObjApp.getMsgView().msg(LogType.CANBUS, "WR OBD---->: " + Print.hex(data, 0, data.length));
			}
		} else if (data != null && data.length > 2) {
			// For every other ID the sum starts at byte 1 and is inverted. For 2E 81 01 01 00, the
			// sum is 0x83, and 0x83 XOR 0xFF = 0x7C is written into the last byte.
			int checksumIndex = data.length - 1;
			byte checksum = 0;
			for (int i = 1; i <= checksumIndex; i++) {
				checksum = (byte)(data[i] + checksum);
			}
			checksum = (byte)(checksum ^ 0xFF);
			data[checksumIndex] = checksum;
			ToolkitDev.writeCanbusDirect(data);
			ObjApp.getMsgView().msg(LogType.CANBUS, "WR OBD---->: " + Print.hex(data, 0, data.length));
		}
	}
	/**
	 * Update codes this class publishes, numbered 98 to 164. register serves any code below 165,
	 * which is the value of U_CNT_MAX.
	 */
	public static final int U_CUR_TRIP_OIL_EXPEND = 99;
	public static final int U_DRIVING_MILEAGE = 98;
	public static final int U_TRIP_OIL_EXPEND = 100;
	public static final int U_DAYTIME_RUNING_LIGHTS_ON = 101;
	public static final int U_SENSITIVITY_OPEN_BIGLAMP = 102;
	public static final int U_CLOSE_INSIDELAMP_TIME = 103;
	public static final int U_CLOSE_BIGLAMP_TIME = 104;
	public static final int U_AUTOLOCK_BY_SPEED = 105;
	public static final int U_AUTOLOCK_BY_SHIFT_FROM_P = 106;
	public static final int U_AUTOLOCK_BY_SHIFT_TO_P = 107;
	public static final int U_REMOTE_2PRESS_UNLOCK = 108;
	public static final int U_LOCK_UNLOCK_FEEDBACK_TONE = 109;
	public static final int U_2TIMES_KEY_UNLOCK = 110;
	public static final int U_UNLOCK_BY_DRIVERS_DOOR_OPEN = 111;
	public static final int U_UNLOCK_BY_SMART_DOOR = 112;
	public static final int U_SMARTLOCK_AND_ONE_KEY_BOOT = 113;
	public static final int U_LOCK_UNLOCK_LAMP_FLASH = 114;
	public static final int U_WARNNING_LOW_OIL = 115;
	public static final int U_AIR_BY_AUTO_KEY = 116;
	public static final int U_IN_OUT_AIR_BY_AUTO_KEY = 117;
	public static final int U_CAR_CAMERA_LOUCS = 118;
	public static final int U_LAST_N_MINUTE_OIL_EXPEND = 119;
	public static final int U_CARINFO_AUTO_RELOCK_TIME = 120;
	public static final int U_INFO_CAR_AIR_INOUT_SENSOR = 121;
	public static final int U_INFO_CAR_SEAT_AUTO = 122;
	public static final int U_INFO_CAR_TOTAL_MILEAGE = 123;
	public static final int U_INFO_CAR_DRIVE_MILEAGE = 124;
	public static final int U_RADAR_REAR_DISTANCE = 125;
	public static final int U_RADARR_ONOFF = 126;
	public static final int U_RADARR_VOL_LEV = 127;
	public static final int U_CARINF_EQ_FAD = 128;
	public static final int U_CARINF_EQ_BAL = 129;
	public static final int U_CARINF_EQ_BASS = 130;
	public static final int U_CARINF_EQ_TREB = 131;
	public static final int U_CARINF_EQ_MID = 132;
	public static final int U_CARINF_EQ_ASL = 133;
	public static final int U_CARINF_EQ_VOL = 134;
	public static final int U_CARINF_EQ_SUROUND = 135;
	public static final int U_CARINF_SYSEQ_VOL = 136;
	public static final int U_CAR_BELT_STATE = 137;
	public static final int U_CAR_HANDBRAKE_STATE = 138;
	public static final int U_CAR_LIGHT_FAR = 139;
	public static final int U_CAR_SCREEN_W = 140;
	public static final int U_CAR_SCREEN_H = 141;
	public static final int U_CAR_UI_VOL= 142;
	public static final int U_CARAUX_CTRL_TYPE= 143;
	public static final int U_CARAIR_CTRL_TYPE= 144;
	public static final int U_CAR_ANDROID_UI_VOL= 145;
	public static final int U_CARINF_EQ_POS = 146;
	public static final int U_CAR_SET_TYPE= 147;
	public static final int U_CAR_REARSCREEN_LOCK= 148;
	public static final int U_CUR_OIL_EXPEND= 149;
	public static final int U_CARSET_OIL_UNIT= 150;
	public static final int U_DRIVING_TIME= 151;
	public static final int U_AVERAGE_SPEED= 152;
	public static final int U_CAR_LIGHT_D99_D0_B7= 153;
	public static final int U_CAR_LIGHT_D99_D1_B70= 154;
	public static final int U_CAR_LIGHT_D99_D2_B70= 155;
	public static final int U_CAR_LIGHT_D99_D3_B70= 156;
	public static final int U_CAR_LIGHT_D99_D4_B70= 157;
	public static final int U_SHOW_AIRMODE= 158;
	public static final int U_CARSET_D26_D4_B65= 159;
	public static final int	U_CAR_ALLSCREEN_ON= 160;
	public static final int	U_CAR_AMP_LEFTORRIGHT= 161;
	public static final int	U_CAR_AIR_TYPE= 162;
	public static final int	U_CAR_REARSCREEN_ONOFF= 163;
	public static final int 	U_CAR_BACKCAR_UI= 164;
	public static final int U_CNT_MAX = 165;
	
	
	/**
	 * Each pair is {key byte from a 0x20 frame, key code passed to HandlerAnalysis.keyEvent};
	 * several key bytes map to the same key code. KeyCanKeyTable2 replaces this table for IDs
	 * 8126917 and 8192453.
	 */
	int CanKey = 0;
	int [][]KeyCanKeyTable = { { 1, 7 }, { 2, 8 }, { 3, 3 }, { 4, 4 }, { 5, 2 }, { 6, 12 }, { 7, 13 }, { 8, 18 }, { 9, 26 }, { 10, 5 },
							   { 11, 32 }, { 12, 33 }, { 13, 34 }, { 14, 35 }, { 15, 1 }, { 17, 54 }, { 18, 5 }, { 19, 3 }, { 20, 4 }, { 21, 6 }, { 22, 29 },
							   { 23, 31 }, { 24, 30 }, { 25, 62 }, { 129, 7 }, { 130, 8 }, { 131, 3 }, { 132, 4 }, { 133, 3 }, { 134, 4 }, { 135, 25 },
							   { 136, 2 }, { 137, 74 }, { 138, 58 }, { 139, 55 }, { 140, 16 },
					  };
	int [][]KeyCanKeyTable2 = { { 1, 7 }, { 2, 8 }, { 7, 2 }, { 8, 13 }, { 9, 18 }, { 10, 26 }, { 19, 3 }, { 20, 4 }, { 21, 21 }, { 22, 52 },
							   { 23, 22 }, { 24, 38 }, { 25, 3 }, { 26, 4 }, { 27, 1 }, { 28, 75 }, { 29, 74 }, { 30, 64 }, { 135, 12 },
							   };
				
	int CanKey_p = 0;
	/**
	 * Key table for 0x64 frames. It is used with CanKey_p and TemCanKey_p in the same press and
	 * release scheme as the 0x20 keys.
	 */
	int[][] KeyCanKeyTable_p = {{ 1, 75 }, { 2, 74 }, { 3, 74 }, { 4, 53 }, { 5, 1 }, { 6, 2 }, { 7, 9 }, { 8, 58 }, { 9, 25 }, { 16, 38 },
						  { 17, 62 }
						 };
	/**
	 * Buffer and cursors shared by all three parsers in onReceive. mSize counts valid bytes from
	 * index 0, mFrameStartIndex is the scan position, and mChecksumIndex is non-zero only while a
	 * frame is waiting for its checksum byte.
	 */
	private final byte[] DATA_MISC = new byte[1024];
	private int mSize = 0;
	private int mFrameStartIndex = 0;
	private int mChecksumIndex = 0;
	/**
	 * Byte 3 of the last valid 0x6A frame. ReceiverBroadCast picks which of two frames to send by
	 * whether it is 0.
	 */
	private int HaitesRearPower = 0;
	@Override
	public void in() {
		// ACC changes start the replay in mAccOnOff; mSendTime runs every second and mGetGuij
		// every 100 ms.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mSendTime);
		HandlerAnalysis.add100msTick(mGetGuij);
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;
		CANBUS_INFO.mExistCarUI = 0;
		// mSph.addTick is paired with removeTick in out(). The stored system EQ volume is
		// published at once, so the UI has a value before any frame arrives.
		mSph.addTick();
		setSystermEQVol(mSph.get(SYS_EQ_VOL, 0));
		// For IDs with a car UI, app ID changes are watched. The navigation sound, voice audio,
		// phone state and lamp notifications are added only when the version file contains Ls18 or
		// Lt18.
		switch(DataCanbus.sCanbusId) {
		case 1114567:
		case 1180103:
		case 2621894:
		case 4587975:
		case 4719047:
		case 4915655:
		case 5505479:
		case 12648900:
		case 16253383:
			CANBUS_INFO.mExistCarUI = 1;
			EventMain.NE_APP_ID.addNotify(mAppIdChange, 1);
			if(HandlerCanbus.readFile("/sys/fytver/fyt_bin_version").contains("Ls18") ||
					HandlerCanbus.readFile("/sys/fytver/fyt_bin_version").contains("Lt18")){
				EventSound.NE_NAVI_SOUND_ON.addNotify(mCarSendNaviSound, 1);
				EventMain.NE_AUDIO_OCCUPEID.addNotify(mAudioOccupeid, 1);
				EventBt.NE_PHONE_STATE.addNotify(BtPhoneState, 1);
				EventMain.NE_LAMPLET_ON.addNotify(D1Changed, 1);
			}
			break;
		case 7340471:
			CANBUS_INFO.mExistCarVol = 1;
			break;
		// These two IDs remove the two timers added at the top of in(), so they get no clock
		// frames and no reverse polling.
		case 8126917:
		case 8192453:
			HandlerAnalysis.remove100msTick(mGetGuij);
			HandlerCanbus.removeSecondTick(mSendTime);
			break;
		case 12714436:
			CANBUS_INFO.mExistCarUI = 1;
			break;
		default:break;
		}
		CANBUS_INFO.mExistAirControl = 1;
		// Air control starts enabled and is turned off for the listed IDs; the orientation check
		// below can change it again.
		switch(DataCanbus.sCanbusId) {
		case 2621894:
		case 3211719:
		case 3670471:
		case 3736007:
		case 4587975:
		case 10092999:
		case 10158535:
		case 10551751:
		case 14877126:
		case 14942662:
		case 16253382:
		case 16318918:
		case 16384454:
			CANBUS_INFO.mExistAirControl = 0;
			break;
		default:break;
		}
		switch(DataCanbus.sCanbusId) {
		case 5112263:
		case 5177799:
		case 5243335:
		case 5308871:
		case 5505479:
			// The click receiver exists only for the 0x6A IDs, whose frames give the rear power
			// byte that it reads.
			mReceiverBroadCast = new ReceiverBroadCast();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.valdetra.canbus.fb.click");
			App.getInstance().registerReceiver(mReceiverBroadCast, intentFilter);
			break;
		default:break;
		}
		// Orientation 1 is Configuration.ORIENTATION_PORTRAIT. In portrait, air control is turned
		// off unless ObjApp.getWidth() returns 1080.
		if (App.getInstance().getResources().getConfiguration().orientation == 1) {
			CANBUS_INFO.mExistAirControl = 0;
			if (ObjApp.getWidth() == 1080) {
				CANBUS_INFO.mExistAirControl = 1;
			}
		}
	}

	@Override
	public void out() {
		// Removes every hook in() may have added, including ones never added for the current ID.
		// It also stops the 1 s replay tick that mAccOnOff may have started.
		mSph.removeTick();
		HandlerAnalysis.remove100msTick(mGetGuij);
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_APP_ID.removeNotify(mAppIdChange);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		EventSound.NE_NAVI_SOUND_ON.removeNotify(mCarSendNaviSound);
		EventBt.NE_PHONE_STATE.removeNotify(BtPhoneState);
		EventMain.NE_AUDIO_OCCUPEID.removeNotify(mAudioOccupeid);
		EventMain.NE_LAMPLET_ON.removeNotify(D1Changed);
		if (mReceiverBroadCast != null) {
			App.getInstance().unregisterReceiver(mReceiverBroadCast);
			mReceiverBroadCast = null;
		}
		// Sends the same hide intent that setCarRearScreenOnoff sends for value 0.
		Intent localIntent = new Intent("android.fyt.screenbutton.CanbusHide");
		localIntent.setPackage("com.fyt.screenbutton");
		App.getInstance().startService(localIntent);
	}
	/**
	 * Countdown for CONTROL_CAR_ACCON; mAccOnOff sets it to 5 and each 1 s tick lowers it by one.
	 */
	int Recvflag=0;
	/**
	 * Slot keys into mSph. The same keys, with their default values, are read by the setters and
	 * by CONTROL_CAR_ACCON.
	 */
	private final int SYS_EQ_VOL=1;
	private final int CAR_SCREEN_W_SET=8;
	private final int CAR_SCREEN_H_SET=9;
	private final int CAR_UI_VOL_SET=10;
	private final int ANDROID_UI_VOL_SET=11;
	private final int CAR_AUXCTRL_TYPE=2;
	private final int CAR_AIRTRL_TYPE=3;
	private final int CAR_CARSET_TYPE=4;
	private final int CAR_REARSCREEN_LOCK=5;
	private final int CAR_AMLIGHT_ONOFF=18;
	private final int CAR_AMLIGHT_LEVEL=19;
	private final int CAR_AMLIGHT_R_VALUE=20;
	private final int CAR_AMLIGHT_G_VALUE=21;
	private final int CAR_AMLIGHT_B_VALUE=22;
	private final int CAR_ALLSCREEN_ON_SET=23;
	private final int CAR_AMP_LEFTRIGHT_SET=24;
	private final int CAR_REAR_SCREEN_SET=25;
	private final int CAR_AIR_TYPE_SET=26;
	/**
	 * Settings store named after the class's simple name. The setters read each slot back before
	 * calling putDelay, so unchanged values are not written again.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// For the car UI IDs on Ls18 or Lt18 systems, every ACC change sets the output that
			// SoundChangeTo drives back to 0. The output is chosen from ro.fyt.platform in the
			// same way.
			if(DataCanbus.sCanbusId == 12648900 || DataCanbus.sCanbusId == 16253383
					|| DataCanbus.sCanbusId == 2621894 || DataCanbus.sCanbusId == 4915655
					|| DataCanbus.sCanbusId == 4587975 || DataCanbus.sCanbusId == 4719047
					|| DataCanbus.sCanbusId == 5505479 || DataCanbus.sCanbusId == 1114567
					|| DataCanbus.sCanbusId == 1180103 ){
				if(HandlerCanbus.readFile("/sys/fytver/fyt_bin_version").contains("Ls18") ||
						HandlerCanbus.readFile("/sys/fytver/fyt_bin_version").contains("Lt18")){
					String strPlatformID = SystemProperties.get("ro.fyt.platform", "");

					if ("6521".equals(strPlatformID)) {
						ToolsJni.cmd_31_fan_en( 0);
					} else if ("6316".equals(strPlatformID) || "6312".equals(strPlatformID)) {
						ToolsJni.cmd_251_Normal_Io_Set(13, 0);
					} else if ("6315".equals(strPlatformID) || "6318".equals(strPlatformID)) {
						ToolsJni.cmd_251_Normal_Io_Set(14, 0);
					} else {
						ToolsJni.cmd_251_Normal_Io_Set(5, 0);
					}
				}
			}
			// With Recvflag at 5, CONTROL_CAR_ACCON sends on its next four ticks, as the count
			// reaches 4, 3, 2 and 1, and removes itself when it reaches 0.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// Each tick sends the ACC state again, plus the stored rear screen lock, amplifier
			// side and air type; slots never stored come back as the get defaults.
			Recvflag--;
			if(Recvflag>0){
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				ToolkitDev.writeMcu(227, -112, 2, 0x28, 0x00);
				setCarRearScreenLock(mSph.get(CAR_REARSCREEN_LOCK, 0));
				setCarAmpLeftOrRight(mSph.get(CAR_AMP_LEFTRIGHT_SET, 0));
				setCarAirType(mSph.get(CAR_AIR_TYPE_SET, 0xff));
				// The rest of the replay runs only while ACC is on.
				if(DataMain.sAccOn==1){
					switch(DataCanbus.sCanbusId)
					{
					case 5112263:
					case 5177799:
					case 5243335:
					case 5308871:
					case 5505479:
						// For the five 0x6A IDs, the stored rear screen state is applied again and
						// the 5-byte poll frame is sent at once, without waiting for mSendTime.
						setCarRearScreenOnoff(mSph.get(CAR_REAR_SCREEN_SET, 0));
						ToolkitDev.writeCanbusDirect(new byte[]{
								(byte) 0x6A,(byte) 0xFF,(byte)0x00,(byte)0x00,(byte) 0x69
						});
						break;
					default:
						break;
					}
					
					// Each group of IDs has its own default air type code for slot 0x27. It is
					// sent only while mCarAirType is 0xff, meaning no type has been set through
					// setCarAirType.
					switch(DataCanbus.sCanbusId)
					{					
					case 65991:
					case 5243333:
					case 14287303:
						if(mCarAirType == 0xff){
							ToolkitDev.writeMcu(227, -125, 2, 0x27, 0x08);
						}
						break;
					case 131527:
					case 3604935:
					case 3670471:
					case 5112263:
					case 5243335:
					case 8126903:
					case 10092999:
					case 10879431:
					case 14942662:
					case 15204806:
					case 16318918:
						if(mCarAirType == 0xff){
							ToolkitDev.writeMcu(227, -125, 2, 0x27, 0x00);
						}
						break;
					case 197063:
					case 3736007:
					case 4194759:
					case 4784583:
					case 5177799:
					case 5308871:
					case 8192439:
					case 10158535:
					case 16187846:
					case 16253382:
					case 16384454:
						if(mCarAirType == 0xff){
							ToolkitDev.writeMcu(227, -125, 2, 0x27, 0x01);
						}
						break;
					case 1114567:
					case 1180103:
					case 2621894:
					case 4587975:
					case 4719047:
					case 4915655:
					case 5505479:
					case 12648900:
					case 16253383:
						// Restores the ambient light, with defaults of off, level 50 and 128 for
						// each colour value.
						setCarAMLightOn(mSph.get(CAR_AMLIGHT_ONOFF, 0),mSph.get(CAR_AMLIGHT_LEVEL, 50),
								mSph.get(CAR_AMLIGHT_R_VALUE, 128),mSph.get(CAR_AMLIGHT_G_VALUE, 128),
								mSph.get(CAR_AMLIGHT_B_VALUE, 128) );
						if(DataCanbus.sCanbusId == 1114567){
							if(mCarAirType == 0xff){
								ToolkitDev.writeMcu(227, -125, 2, 0x27, 0x00);
							}
						}else if(DataCanbus.sCanbusId == 1180103 || DataCanbus.sCanbusId == 4587975
								|| DataCanbus.sCanbusId == 5505479){
							if(mCarAirType == 0xff){
								ToolkitDev.writeMcu(227, -125, 2, 0x27, 0x01);
							}
						}else if(DataCanbus.sCanbusId == 4915655){
							if(mCarAirType == 0xff){
								ToolkitDev.writeMcu(227, -125, 2, 0x27, 0x08);
							}
						}else if(DataCanbus.sCanbusId == 16253383){
							setCarUIVol(mSph.get(CAR_UI_VOL_SET, 20));
							setAndroidUIVol(mSph.get(ANDROID_UI_VOL_SET, 36));
						}else if(HandlerCanbus.readFile("/sys/fytver/fyt_bin_version").contains("Ls18") ||
								HandlerCanbus.readFile("/sys/fytver/fyt_bin_version").contains("Lt18")){
							setAuxCtrlType(mSph.get(CAR_AUXCTRL_TYPE, 1));
							setAirCtrlType(mSph.get(CAR_AIRTRL_TYPE, 0));
							setCarUIVol(mSph.get(CAR_UI_VOL_SET, 20));
							setAndroidUIVol(mSph.get(ANDROID_UI_VOL_SET, 36));
							
							// Unless the car video app is in front, sends the same MCU command
							// that cmd 46 sends for 0, and sets the source volume to the Android
							// volume.
							if(!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)){
								ToolkitDev.writeMcu(227,227, 1,0);
								HandlerSound.volSrcCmd( mAndroidVol);
							}
							setCarSetlType(mSph.get(CAR_CARSET_TYPE, 0));
							// The system property is rewritten only when a non-zero stored width
							// differs from persist.sys.width. The setCarScreenW call after it
							// publishes the value again.
							if ((mSph.get(CAR_SCREEN_W_SET, 0) != 0) && (SystemProperties.getInt("persist.sys.width", 0) != mSph.get(CAR_SCREEN_W_SET, 0))){					
								String temscreen = String.format(Locale.US, "%d", mSph.get(CAR_SCREEN_W_SET, 0));	
								SystemProperties.set("persist.sys.width", temscreen);
							}
							setCarScreenW(mSph.get(CAR_SCREEN_W_SET, 0));
							if ((mSph.get(CAR_SCREEN_H_SET, 0) != 0) && (SystemProperties.getInt("persist.sys.height", 0) != mSph.get(CAR_SCREEN_H_SET, 0))){
								String temscreen = String.format(Locale.US, "%d", mSph.get(CAR_SCREEN_H_SET, 0));
								SystemProperties.set("persist.sys.height", temscreen);
							}	
							setCarScreenH(mSph.get(CAR_SCREEN_H_SET, 0));	
							setCarAllScreenOn(mSph.get(CAR_ALLSCREEN_ON_SET, 0));
						}
						break;
					case 3211719:
					case 10551751:
						if(mCarAirType == 0xff){
							ToolkitDev.writeMcu(227, -125, 2, 0x27, 0x03);
						}
						break;						
					case 3473863:
						if(mCarAirType == 0xff){
							ToolkitDev.writeMcu(227, -125, 2, 0x27, 0x10);
						}
						break;
					case 3539399:
						if(mCarAirType == 0xff){
							ToolkitDev.writeMcu(227, -125, 2, 0x27, 0x11);
						}
						break;
					case 5177797:
					case 14221767:
					case 15073734:
						if(mCarAirType == 0xff){
							ToolkitDev.writeMcu(227, -125, 2, 0x27, 0x07);
						}
						break;
					case 6619590:
						writeObd(new byte[]{
								0x2E,(byte)0x81,0x01,0x01,0x00
						});
						break;
					case 8126917:
						ToolkitDev.writeMcu(227, -30, 1, 106);
						break;
					case 8192453:
						ToolkitDev.writeMcu(227, -30, 1, 107);
						break;
					case 12714436:
						if(mCarAirType == 0xff){
							ToolkitDev.writeMcu(227, -125, 2, 0x27, 0x06);
						}
						break;
					default:
						break;
					}
				}
				
				// isAmpExist is set by 0x32 frames. When it is true, the EQ volume is published
				// again and the amplifier is switched on or off to follow ACC.
				if(isAmpExist){
					setSystermEQVol(mSph.get(SYS_EQ_VOL, 0));
					if(DataMain.sAccOn==1){
						ampCmd(1);
					} else{
						ampCmd(0);
					}
				}
			}else{
				// When the count runs out, the tick removes itself; Recvflag stays at 6 until the
				// next ACC change sets it back to 5.
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 6;
			}
		}
	};
	
	int curappid = 0;
	Runnable mAppIdChange = new Runnable() {
		@Override
		public void run() {
			// Acts only when DataMain.sAppId changes, and only when the app left was 13 on an Ls18
			// or Lt18 system; curappid is updated on every change.
			if (DataMain.sAppId != curappid) {
				if (curappid == 13
						&& (HandlerCanbus.readFile("/sys/fytver/fyt_bin_version").contains("Ls18")
						|| HandlerCanbus.readFile("/sys/fytver/fyt_bin_version").contains("Lt18"))) {
					// With a non-zero aux control type, the same command is sent five times, 50 ms
					// apart, blocking the calling thread for about 200 ms.
					if (mAuxCtrlType != 0) {
						ToolkitDev.writeMcu(227, 131, 2, 42, 6);
						ToolkitApp.threadSleep(50L);
						ToolkitDev.writeMcu(227, 131, 2, 42, 6);
						ToolkitApp.threadSleep(50L);
						ToolkitDev.writeMcu(227, 131, 2, 42, 6);
						ToolkitApp.threadSleep(50L);
						ToolkitDev.writeMcu(227, 131, 2, 42, 6);
						ToolkitApp.threadSleep(50L);
						ToolkitDev.writeMcu(227, 131, 2, 42, 6);
					}
					// Restores the Android source volume and turns off any audio output that
					// SoundChangeTo had turned on.
					HandlerSound.volSrcCmd(mAndroidVol);
					if (SoundChangeFlag) {
						SoundChangeTo(false);
					}
				}
				curappid = DataMain.sAppId;
			}
		}
	};
	
	/**
	 * Publishes the width masked to 16 bits, so 0x10500 shows as 0x0500, but stores the full
	 * value. persist.sys.width and the store are written only when the value differs from the
	 * stored width.
	 */
	private void setCarScreenW(int mCarScreenWtem){
		HandlerCanbus.update(U_CAR_SCREEN_W,new int[]{mCarScreenWtem & 0xffff});
		mCarScreenW = mCarScreenWtem;
		if (mSph.get(CAR_SCREEN_W_SET, 0) != mCarScreenW){
			String temscreen = String.format(Locale.US, "%d", mCarScreenW);	
			SystemProperties.set("persist.sys.width", temscreen);
			mSph.putDelay(CAR_SCREEN_W_SET, mCarScreenW);
		}
	}
	/**
	 * Same scheme as setCarScreenW, using persist.sys.height and the height slot.
	 */
	private void setCarScreenH(int mCarScreenHtem){
		HandlerCanbus.update(U_CAR_SCREEN_H,new int[]{mCarScreenHtem & 0xffff});
		mCarScreenH=mCarScreenHtem;
		if (mSph.get(CAR_SCREEN_H_SET, 0) != mCarScreenH) {
			String temscreen = String.format(Locale.US, "%d", mCarScreenH);
			SystemProperties.set("persist.sys.height", temscreen);
			mSph.putDelay(CAR_SCREEN_H_SET, mCarScreenH);
		}
	}
	private void setCarUIVol(int mCarUIVoltem){
		HandlerCanbus.update(U_CAR_UI_VOL,new int[]{mCarUIVoltem});
		mCarUIVol = mCarUIVoltem;
		if ( mSph.get(CAR_UI_VOL_SET, 20) != mCarUIVol) {
			mSph.putDelay(CAR_UI_VOL_SET, mCarUIVol);
		}
	}
	private void setAuxCtrlType(int iAuxCtrlType){
		HandlerCanbus.update(U_CARAUX_CTRL_TYPE,new int[]{iAuxCtrlType});
		mAuxCtrlType = iAuxCtrlType;

		if (mSph.get(CAR_AUXCTRL_TYPE, 1) != mAuxCtrlType) {
			mSph.putDelay(CAR_AUXCTRL_TYPE, mAuxCtrlType);
		}
	}
	/**
	 * Types 0 to 3 send MCU codes 4, 5, 7 and 8 under 0x27; any other value is only published and
	 * stored.
	 */
	private void setAirCtrlType(int iAirCtrlType){
		HandlerCanbus.update(U_CARAIR_CTRL_TYPE,new int[]{iAirCtrlType});
		mAirType = iAirCtrlType;
		switch (mAirType){
		case 0:
			ToolkitDev.writeMcu(227, 131, 2, 0x27, 0x04);
			break;
		case 1:
			ToolkitDev.writeMcu(227, 131, 2, 0x27, 0x05);
			break;
		case 2:
			ToolkitDev.writeMcu(227, 131, 2, 0x27, 0x07);
			break;
		case 3:
			ToolkitDev.writeMcu(227, 131, 2, 0x27, 0x08);
			break;
		default:
			break;
		}
		
		if (mSph.get(CAR_AIRTRL_TYPE, 1) != mAirType) {
			mSph.putDelay(CAR_AIRTRL_TYPE, mAirType);
		}
	}
	private void setAndroidUIVol(int mAndroidVoltem){
		HandlerCanbus.update(U_CAR_ANDROID_UI_VOL,new int[]{mAndroidVoltem});
		mAndroidVol = mAndroidVoltem;
		if (mSph.get(ANDROID_UI_VOL_SET, 36) != mAndroidVol) {
			mSph.putDelay(ANDROID_UI_VOL_SET, mAndroidVol);
		}
	}
	private void setCarSetlType(int iCarType){
		HandlerCanbus.update(U_CAR_SET_TYPE,new int[]{iCarType});
		mCarType = iCarType;
		
		if (mSph.get(CAR_CARSET_TYPE, 0) != mCarType) {
			mSph.putDelay(CAR_CARSET_TYPE, mCarType);
		}
	}
	/**
	 * Publishes the lock value, sends it to the MCU under 0x61, and stores it only if it changed.
	 */
	private void setCarRearScreenLock(int iRearscreenLock){
		HandlerCanbus.update(U_CAR_REARSCREEN_LOCK,new int[]{iRearscreenLock});
		mCarRearScreenLock = iRearscreenLock;
		
		ToolkitDev.writeMcu(227, 132, 2, 0x61, mCarRearScreenLock);
		
		if (mSph.get(CAR_REARSCREEN_LOCK, 0) != mCarRearScreenLock) {
			mSph.putDelay(CAR_REARSCREEN_LOCK, mCarRearScreenLock);
		}
	}
	/**
	 * Publishes the on flag, level and three colour values under five codes and sends them in one
	 * MCU command. Each value is then stored only if it differs from the store.
	 */
	private void setCarAMLightOn(int iAMLighton,int iAMLightLev,int iAMLightRValue,int iAMLightGValue,int iAMLightBValue){
		HandlerCanbus.update(U_CAR_LIGHT_D99_D0_B7,new int[]{iAMLighton});
		HandlerCanbus.update(U_CAR_LIGHT_D99_D1_B70,new int[]{iAMLightLev});
		HandlerCanbus.update(U_CAR_LIGHT_D99_D2_B70,new int[]{iAMLightRValue});
		HandlerCanbus.update(U_CAR_LIGHT_D99_D3_B70,new int[]{iAMLightGValue});
		HandlerCanbus.update(U_CAR_LIGHT_D99_D4_B70,new int[]{iAMLightBValue});
		
		ToolkitDev.writeMcu(227, 153, 5, iAMLighton,iAMLightLev,iAMLightRValue,iAMLightGValue,iAMLightBValue);
		                                                           
		mCarAmLightOn = iAMLighton;
		if (mSph.get(CAR_AMLIGHT_ONOFF, 0) != mCarAmLightOn) {
			mSph.putDelay(CAR_AMLIGHT_ONOFF, mCarAmLightOn);
		}
		
		mCarAmLightLev = iAMLightLev;
		if (mSph.get(CAR_AMLIGHT_LEVEL, 0) != mCarAmLightLev) {
			mSph.putDelay(CAR_AMLIGHT_LEVEL, mCarAmLightLev);
		}
		
		mCarAmLightRValue = iAMLightRValue;
		if (mSph.get(CAR_AMLIGHT_R_VALUE, 0) != mCarAmLightRValue) {
			mSph.putDelay(CAR_AMLIGHT_R_VALUE, mCarAmLightRValue);
		}
		
		mCarAmLightGValue = iAMLightGValue;
		if (mSph.get(CAR_AMLIGHT_G_VALUE, 0) != mCarAmLightGValue) {
			mSph.putDelay(CAR_AMLIGHT_G_VALUE, mCarAmLightGValue);
		}
		
		mCarAmLightBValue = iAMLightBValue;
		if (mSph.get(CAR_AMLIGHT_B_VALUE, 0) != mCarAmLightBValue) {
			mSph.putDelay(CAR_AMLIGHT_B_VALUE, mCarAmLightBValue);
		}
	}

	/**
	 * 0xff is published and stored but not sent, so CONTROL_CAR_ACCON falls back to its per-ID
	 * default. Any other value is sent under slot 0x27.
	 */
	private void setCarAirType(int iAirType){
		HandlerCanbus.update(U_CAR_AIR_TYPE,new int[]{iAirType});
		mCarAirType=iAirType;
		if(mCarAirType != 0xff){
			ToolkitDev.writeMcu(227, -125, 2, 0x27, iAirType);
		}
		if (mSph.get(CAR_AIR_TYPE_SET, 255) != mCarAirType) {
			mSph.putDelay(CAR_AIR_TYPE_SET, mCarAirType);
		}
	}
	/**
	 * persist.sys.allscreenon is written together with the store, and only when the value changed.
	 */
	private void setCarAllScreenOn(int iAllScreenOn){
		HandlerCanbus.update(U_CAR_ALLSCREEN_ON,new int[]{iAllScreenOn});
		mCarAllScreenOn=iAllScreenOn;
		if (mSph.get(CAR_ALLSCREEN_ON_SET, 0) != mCarAllScreenOn) {
			String temscreen = String.format(Locale.US, "%d", mCarAllScreenOn);	
			SystemProperties.set("persist.sys.allscreenon", temscreen);
			mSph.putDelay(CAR_ALLSCREEN_ON_SET, mCarAllScreenOn);
		}
	}
	/**
	 * Sends nothing to the MCU; the value only decides whether 0x31 frames mirror the balance
	 * value.
	 */
	private void setCarAmpLeftOrRight(int iCarAmpLeftOrRight){
		HandlerCanbus.update(U_CAR_AMP_LEFTORRIGHT,new int[]{iCarAmpLeftOrRight});
		mCarAmpLeftOrRight = iCarAmpLeftOrRight;

		if (mSph.get(CAR_AMP_LEFTRIGHT_SET, 0) != mCarAmpLeftOrRight) {
			mSph.putDelay(CAR_AMP_LEFTRIGHT_SET, mCarAmpLeftOrRight);
		}
	}
	/**
	 * 1 sends the show intent and 0 the hide intent to the screen button service; other values are
	 * only published and stored.
	 */
	private void setCarRearScreenOnoff(int iRearScreenOnoff){
		HandlerCanbus.update(U_CAR_REARSCREEN_ONOFF,new int[]{iRearScreenOnoff});
		mCarRearScreen = iRearScreenOnoff;
		if(iRearScreenOnoff == 1){
			Intent intent = new Intent("android.fyt.screenbutton.CanbusShow");
			intent.setPackage("com.fyt.screenbutton");
			App.getInstance().startService(intent);
		} else if(iRearScreenOnoff == 0){
			Intent intent = new Intent("android.fyt.screenbutton.CanbusHide");
			intent.setPackage("com.fyt.screenbutton");
			App.getInstance().startService(intent);
		}
		
		if (mSph.get(CAR_REAR_SCREEN_SET, 0) != mCarRearScreen) {
			mSph.putDelay(CAR_REAR_SCREEN_SET, mCarRearScreen);
		}
	}
	/**
	 * Publishes first, then stores only if the value differs from the store.
	 */
	private void setSystermEQVol(int value){
		mSystermEqVol = value;
		HandlerCanbus.update(U_CARINF_SYSEQ_VOL,new int[]{mSystermEqVol});
		if (mSph.get(SYS_EQ_VOL, 0) != mSystermEqVol) {
			mSph.putDelay(SYS_EQ_VOL, mSystermEqVol);
		}
	}
	int count=-1;
	/**
	 * Builds an 8-byte 0x2E frame with command 0x33 and length 4, so its checksum falls at index 3
	 * + 4 = 7, the slot writeObd fills. Byte 4 alternates between 0x22 and 0xCC on each call;
	 * count starts at -1, so the first call uses 0x22.
	 */
	private   void ControlAirKYC(int cmd) {
		byte[] bom=new byte[8];
		count =(count+1)%2;
		bom[0]=0x2e;
		bom[1]=0x33;
		bom[2]=0x04;
		bom[3]=(byte)cmd;
		if (count==0) {
			bom[4]=0x22;
		}else if (count==1) {
			bom[4]=(byte)0xcc;
		}
		writeObd(bom);
	}
	@Override
	public void onHandle( byte[] data, int start, int length) {
		// The first switch reads the byte after start, which is the command in 0x5A 0xA5 frames.
		// The second reads data[start], the command in 0x2E frames. Both switches run for every
		// frame.
		switch (data[start + 1]) {
		case 49:
			if (DataCanbus.sCanbusId == 4063687 || DataCanbus.sCanbusId == 4129223
					|| DataCanbus.sCanbusId == 4719047) {
				// Climate flags from single bits and 2-bit groups of bytes 2 to 5, each published
				// under its own shared code.
				HandlerCanbus.update(10, new int[]{data[start + 2] >> 6 & 1});
				HandlerCanbus.update(53, new int[]{data[start + 2] >> 5 & 1});
				HandlerCanbus.update(42, new int[]{data[start + 2] >> 4 & 1});
				HandlerCanbus.update(13, new int[]{data[start + 2] >> 3 & 1});
				HandlerCanbus.update(92, new int[]{data[start + 2] >> 1 & 1});
				HandlerCanbus.update(37, new int[]{data[start + 2] >> 0 & 1});
				HandlerCanbus.update(67, new int[]{data[start + 3] >> 7 & 1});
				HandlerCanbus.update(11, new int[]{data[start + 3] >> 6 & 1});
				HandlerCanbus.update(12, new int[]{data[start + 3] >> 4 & 1});
				HandlerCanbus.update(54, new int[]{data[start + 3] >> 3 & 1});
				HandlerCanbus.update(14, new int[]{data[start + 3] >> 2 & 1});
				HandlerCanbus.update(52, new int[]{data[start + 3] >> 1 & 1});
				HandlerCanbus.update(34, new int[]{data[start + 3] >> 0 & 1});
				HandlerCanbus.update(43, new int[]{data[start + 4] >> 7 & 1});
				HandlerCanbus.update(16, new int[]{data[start + 4] >> 5 & 1});
				HandlerCanbus.update(65, new int[]{data[start + 4] >> 4 & 1});
				HandlerCanbus.update(30, new int[]{data[start + 4] >> 2 & 3});
				HandlerCanbus.update(29, new int[]{data[start + 4] >> 0 & 3});
				HandlerCanbus.update(32, new int[]{data[start + 5] >> 6 & 3});
				HandlerCanbus.update(31, new int[]{data[start + 5] >> 4 & 3});
				HandlerCanbus.update(75, new int[]{data[start + 5] >> 2 & 1});
				HandlerCanbus.update(80, new int[]{data[start + 5] >> 1 & 1});
				HandlerCanbus.update(77, new int[]{data[start + 6] >> 0 & 0xf});
				int win = 0;
				int body = 0;
				int foot = 0;
				// The low nibble of byte 6 sets the foot, body and win flags: 3 gives foot, 6
				// body, 5 foot and body, 12 foot and win, 13 body and win, 14 all three. Any other
				// value clears all three.
				switch (data[start + 6] >> 0 & 0xf) {
				case 3:
					foot = 1;
					break;
				case 5:
					foot = 1;
					body = 1;
					break;
				case 6:
					body = 1;
					break;
				case 12:
					foot = 1;
					win = 1;
					break;
				case 13:
					body = 1;
					win = 1;
					break;
				case 14:
					foot = 1;
					body = 1;
					win = 1;
					break;
				default:
					break;
				}
				HandlerCanbus.update(20, new int[]{foot});
				HandlerCanbus.update(19, new int[]{body});
				HandlerCanbus.update(18, new int[]{win});
				// The win flag is published under both 18 and 22.
				HandlerCanbus.update(22, new int[]{win});
				HandlerCanbus.update(21, new int[]{data[start + 7] & 0xf});
				int temp;
				// persist.fyt.reversetemp swaps which byte feeds code 27 and which feeds code 28.
				if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					temp = data[start + 8] & 0xff;
				} else {
					temp = data[start + 9] & 0xff;
				}
				// 254 and 255 become -2 and -3; any other byte is multiplied by 5, so 44 gives
				// 220.
				if (temp == 254) {
					HandlerCanbus.update(27, new int[]{-2});
				} else if (temp == 255) {
					HandlerCanbus.update(27, new int[]{-3});
				} else {
					HandlerCanbus.update(27, new int[]{temp * 5});
				}
				if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					temp = data[start + 9] & 0xff;
				} else {
					temp = data[start + 8] & 0xff;
				}
				if (temp == 254) {
					HandlerCanbus.update(28, new int[]{-2});
				} else if (temp == 255) {
					HandlerCanbus.update(28, new int[]{-3});
				} else {
					HandlerCanbus.update(28, new int[]{temp * 5});
				}
				int foot_rear = 0;
				int body_rear = 0;
				// Rear mode byte: 1 sets foot_rear, 2 body_rear, 3 both; other values clear both.
				switch (data[start + 10] & 0xff) {
				case 1:
					foot_rear = 1;
					break;
				case 2:
					body_rear = 1;
					break;
				case 3:
					body_rear = 1;
					foot_rear = 1;
					break;
				default:
					break;
				}
				HandlerCanbus.update(47, new int[]{foot_rear});
				HandlerCanbus.update(46, new int[]{body_rear});
				HandlerCanbus.update(44, new int[]{data[start + 11] & 0xf});
				temp = data[start + 12] & 0xff;
				if (temp == 254) {
					HandlerCanbus.update(40, new int[]{-2});
				} else if (temp == 255) {
					HandlerCanbus.update(40, new int[]{-3});
				} else {
					HandlerCanbus.update(40, new int[]{temp * 5});
				}
			}
			break;
		default:
			break;
		}
		switch (data[start]) {
		case 0x1D: {
			// Front radar frame with one byte per zone, bytes 2 to 5.
			final int Radarfl = data[start + 2] & 0xff;
			final int Radarfml = data[start + 3] & 0xff;
			final int Radarfmr = data[start + 4] & 0xff;
			final int Radarfr = data[start + 5] & 0xff;
			
			// All four zones at zero turns the radar display off. Otherwise, if any zone changed
			// and the host reverse signal is off, the display is shown, radarnum is set to 4 and
			// Type1Xp1Data.CONTROL_CAR_RADAR is queued as a 1 s tick. The new values are stored
			// either way, so the next frame is compared with them.
			if(Radarfl == 0 && Radarfml == 0 && Radarfmr == 0 && Radarfr == 0){
				HandlerMain.radar(0);
			}else if(Type1Xp1Data.RadarFl != Radarfl || Type1Xp1Data.RadarFml != Radarfml
					|| Type1Xp1Data.RadarFmr != Radarfmr || Type1Xp1Data.RadarFr != Radarfr) {
				if(DataMain.sHostBackcar==0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum=4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			Type1Xp1Data.RadarFl = Radarfl;
			Type1Xp1Data.RadarFml = Radarfml;
			Type1Xp1Data.RadarFmr = Radarfmr;
			Type1Xp1Data.RadarFr = Radarfr;
			// Each raw zone byte is converted through CarGetRadarDistance before it is published.
			HandlerMain.radarFl(CarGetRadarDistance(data[start + 2] & 0xff));
			HandlerMain.radarFml(CarGetRadarDistance(data[start + 3] & 0xff));
			HandlerMain.radarFmr(CarGetRadarDistance(data[start + 4] & 0xff));
			HandlerMain.radarFr(CarGetRadarDistance(data[start + 5] & 0xff));
			break;
		}
		case 0x1E:
			HandlerMain.radarRl(CarGetRadarDistance(data[start + 2] & 0xff));
			HandlerMain.radarRml(CarGetRadarDistance(data[start + 3] & 0xff));
			HandlerMain.radarRmr(CarGetRadarDistance(data[start + 4] & 0xff));
			HandlerMain.radarRr(CarGetRadarDistance(data[start + 5] & 0xff));
			
			// Byte 6 holds the rear distance flag in bit 6, the on/off flag in bit 7 and a 3-bit
			// volume level in bits 0 to 2.
			HandlerCanbus.update(U_RADAR_REAR_DISTANCE, new int [] {data[start + 6] >> 6 & 1});
			HandlerCanbus.update(U_RADARR_ONOFF, new int [] {data[start + 6] >> 7 & 1});
			HandlerCanbus.update(U_RADARR_VOL_LEV, new int [] {data[start + 6] >> 0 & 7});
			break;
		case 0x20: {
			byte B0 = data[start + 2];
			byte B1 = data[start + 3];
			// Byte 2 is the key and byte 3 its state. A non-zero state sends keyEvent(code, 0) for
			// the key found, and a zero state sends keyEvent(code, 1) for the index held in
			// TemCanKey, then clears it. A key missing from the table sends nothing on press.
			CanKey = (B0 & 0xff);
			int i;
			
			switch (DataCanbus.sCanbusId) {
			case 8126917:
			case 8192453:
				for (i = 0; i < KeyCanKeyTable2.length; i++) {
					if (CanKey == KeyCanKeyTable2[i][0]) 
					{
						if (CanKey != 0)
							TemCanKey = i;
						break;
					}
				}
				if ((B1 & 0xff) != 0) {
						if (i < KeyCanKeyTable2.length) 
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);							
				} else {			
						if ( TemCanKey < KeyCanKeyTable2.length && TemCanKey != 0xFF ) 
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey][1], 1);							
						TemCanKey = 0xFF;
				}
				break;
			default:
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) 
				{
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}
			switch(CanKey){
			// Keys 3 and 4 react only to state 1 and send a full press and release at once. While
			// app 13 is current and the car video app is not in front, they go to the MCU as
			// settings 15 and 16, first 1 then 0, instead of as key events.
			case 0x03:
				if (B1 == 1) {
					if (DataMain.sAppId == 13 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
						ToolkitDev.writeMcu(227, -125, 2, 15, 1);
						ToolkitDev.writeMcu(227, -125, 2, 15, 0);
					} else {
						HandlerAnalysis.keyEvent(3, 0);
						HandlerAnalysis.keyEvent(3, 1);
					}
				}
				break;
			case 0x04:
				if (B1 == 1) {
					if (DataMain.sAppId == 13 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
						ToolkitDev.writeMcu(227, -125, 2, 16, 1);
						ToolkitDev.writeMcu(227, -125, 2, 16, 0);
					} else {
						HandlerAnalysis.keyEvent(4, 0);
						HandlerAnalysis.keyEvent(4, 1);
					}
				}
				break;
			case 0x12:
				if(((HandlerCanbus.readFile("/sys/fytver/fyt_bin_version").contains("Ls18")) ||
					(HandlerCanbus.readFile("/sys/fytver/fyt_bin_version").contains("Lt18")) || 
						(DataCanbus.sCanbusId == 12648900) || (DataCanbus.sCanbusId == 16253383))) {
					// short press sends the key, long press opens the car UI
					if (pressstate != B1) {
						// Only changes of the state byte are acted on. 1 then 2 opens the car UI,
						// or sends key 5 if the car video app is in front; 1 then 0 sends key 5
						// only when it is not in front.
						if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
							if (B1 == 0x02 && pressstate == 0x01) {
								HandlerAnalysis.keyEvent(0x05, 0);
								HandlerAnalysis.keyEvent(0x05, 1);
							} 
						}else {
							if (B1 == 0x02 && pressstate == 0x01) {
								JumpPage.carUI();
							} else if (B1 == 0x00 && pressstate == 0x01) {
								HandlerAnalysis.keyEvent(0x05, 0);
								HandlerAnalysis.keyEvent(0x05, 1);
							}
						}
						pressstate = B1;
					}
				}else{
					// On other systems, key 0x12 sends key 5 on state 1 only.
					if (B1 == 0x01) {
						HandlerAnalysis.keyEvent(0x05, 0);
						HandlerAnalysis.keyEvent(0x05, 1);
					}
				}
				break;
			default:
					// Every other key follows the table scheme described at the top of this case.
					if ((B1 & 0xff) != 0x00) {			
						if (i < KeyCanKeyTable.length)					
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					} else {			
						if ( TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF ) 
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);		
						
						TemCanKey = 0xFF;
					}
					break;
				}
				break;			
			}
			
			break;
		}
		case 0x23: {
			// The unit byte goes into the top 8 bits of each value: unit 1 and reading 0x0123 give
			// 0x01000123. A reading of 0xFFFF is published as 0.
			int unitOilExpand = (data[start + 2] & 0xff) << 24;
			int value = (data[start + 3] & 0xff) << 8 | data[start + 4] & 0xff;
			if (value == 65535) {
				value = 0;
			}
			HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND, new int[]{value | unitOilExpand});
			// Callback 1049 gets sub-code 16, with the unit in bits 16 to 23 and the raw 16-bit
			// reading, with no replacement of 0xFFFF.
			ModuleCallbackList.update(DataCanbus.MCLS, 1049,
					new int[]{16, data[start + 2] << 16 & 0xff0000 | data[start + 3] << 8 & 0xff00 | data[start + 4] & 0xff},
					null, null);
			// Five trip values follow as big-endian pairs from byte 5. Each goes out as {index,
			// value} and is remembered only when update returns true.
			for (int i = 0; i < 5; i++) {
				int[] value1 = new int[2];
				value1[0] = i;
				value1[1] = (data[i * 2 + start + 5] & 0xff) << 8 | data[i * 2 + start + 6] & 0xff | unitOilExpand;
				if (HandlerCanbus.update(U_TRIP_OIL_EXPEND, value1, mTripoilexpend[i]))
					mTripoilexpend[i] = value1;
			}
			break;
		}
		case 0x24: {
			int B0 = data[start + 2] & 0xff;
			// Bits 7 and 6 feed codes 1 and 2; they are swapped when DataCanbus.sDriverOnRight is
			// non-zero.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{B0 >> 7 & 1});
				HandlerCanbus.update(2, new int[]{B0 >> 6 & 1});
			} else {
				HandlerCanbus.update(1, new int[]{B0 >> 6 & 1});
				HandlerCanbus.update(2, new int[]{B0 >> 7 & 1});
			}
			HandlerCanbus.update(3, new int[]{B0 >> 5 & 1});
			HandlerCanbus.update(4, new int[]{B0 >> 4 & 1});
			HandlerCanbus.update(5, new int[]{B0 >> 3 & 1});
			HandlerCanbus.update(0, new int[]{B0 >> 0 & 1});
			HandlerCanbus.update(U_CAR_BELT_STATE, new int[]{B0 >> 1 & 1});
			HandlerCanbus.update(U_CAR_HANDBRAKE_STATE, new int[]{data[start + 3] >> 1 & 1});
			// The reverse bit in byte 3 is used only while the host reverse signal is disabled. A
			// change sets mbackCarCntCheck to 5, so mGetGuij acts after its countdown. Leaving
			// reverse also clears the UI flag at once, and if this class opened the car UI and it
			// is still in front, restores the saved volume and clears persist.lesc.video.ignore
			// after 350 ms.
			if (DataMain.sHostbackcarEnable == 0 && mbackCar != (data[start + 3] & 1)) {
				mbackCar = data[start + 3] & 1;
				if (mbackCar == 1) {
					mbackCarCntCheck = 5;
				} else if (mbackCar == 0) {
					mbackCarCntCheck = 5;
					HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{0});
					if (iJumppage && JumpPage.isCarUiTop()) {
						HandlerSound.volSrc(SrcVolPre);
						ToolkitApp.threadSleep(350L);
						SystemProperties.set("persist.lesc.video.ignore", "false");
						iJumppage = false;
					}
				}
			}
			break;
		}
		case 0x26: {
			byte B0 = data[start + 2];
			// Each setting is one bit or a small bit group of bytes 2 to 6. For example, byte 2 =
			// 0xB5 gives daytime lights 1, lamp sensitivity 3, inside lamp time 1 and big lamp
			// time 1.
			HandlerCanbus.update(U_DAYTIME_RUNING_LIGHTS_ON, new int[]{(B0 & 0x80) == 0 ? 0 : 1});
			HandlerCanbus.update(U_SENSITIVITY_OPEN_BIGLAMP, new int[]{(B0 & 0x70) >> 4});
			HandlerCanbus.update(U_CLOSE_INSIDELAMP_TIME, new int[]{(B0 & 0xc) >> 2});
			HandlerCanbus.update(U_CLOSE_BIGLAMP_TIME, new int[]{B0 & 3});
			byte B1 = data[start + 3];
			HandlerCanbus.update(U_AUTOLOCK_BY_SPEED, new int[]{(B1 & 0x80) == 0 ? 0 : 1});
			HandlerCanbus.update(U_AUTOLOCK_BY_SHIFT_FROM_P, new int[]{(B1 & 0x40) == 0 ? 0 : 1});
			HandlerCanbus.update(U_AUTOLOCK_BY_SHIFT_TO_P, new int[]{(B1 & 0x20) == 0 ? 0 : 1});
			HandlerCanbus.update(U_REMOTE_2PRESS_UNLOCK, new int[]{(B1 & 0x10) == 0 ? 0 : 1});
			HandlerCanbus.update(U_LOCK_UNLOCK_FEEDBACK_TONE, new int[]{B1 & 7});
			byte B2 = data[start + 4];
			HandlerCanbus.update(U_2TIMES_KEY_UNLOCK, new int[]{(B2 & 0x80) == 0 ? 0 : 1});
			HandlerCanbus.update(U_UNLOCK_BY_DRIVERS_DOOR_OPEN, new int[]{(B2 & 0x40) == 0 ? 0 : 1});
			HandlerCanbus.update(U_UNLOCK_BY_SMART_DOOR, new int[]{(B2 & 0x20) == 0 ? 0 : 1});
			HandlerCanbus.update(U_SMARTLOCK_AND_ONE_KEY_BOOT, new int[]{(B2 & 0x10) == 0 ? 0 : 1});
			HandlerCanbus.update(U_LOCK_UNLOCK_LAMP_FLASH, new int[]{(B2 & 8) == 0 ? 0 : 1});
			HandlerCanbus.update(U_WARNNING_LOW_OIL, new int[]{B2 & 7});
			byte B3 = data[start + 5];
			HandlerCanbus.update(U_AIR_BY_AUTO_KEY, new int[]{(B3 & 0x80) == 0 ? 0 : 1});
			HandlerCanbus.update(U_IN_OUT_AIR_BY_AUTO_KEY, new int[]{(B3 & 0x40) == 0 ? 0 : 1});
			HandlerCanbus.update(U_CAR_CAMERA_LOUCS, new int[]{B3 >> 2 & 3});
			HandlerCanbus.update(U_CARINFO_AUTO_RELOCK_TIME, new int[]{B3 & 3});
			byte B4 = data[start + 6];
			HandlerCanbus.update(U_INFO_CAR_AIR_INOUT_SENSOR, new int[]{B4 >> 2 & 7});
			HandlerCanbus.update(U_INFO_CAR_SEAT_AUTO, new int[]{B4 & 3});
			HandlerCanbus.update(U_CARSET_D26_D4_B65, new int[]{B4 >> 5 & 3});
			break;
		}
		case 0x27: {
			// Fifteen per-minute values start at byte 3, with the unit packed into the top byte as
			// in 0x23.
			int unitOilExpand = (data[start + 2] & 0xff) << 24;
			for (int i = 0; i < 15; i++) {
				int[] value = new int[2];
				value[0] = i;
				value[1] = (data[i * 2 + start + 3] & 0xff) << 8 | data[i * 2 + start + 4] & 0xff | unitOilExpand;
				if (HandlerCanbus.update(U_LAST_N_MINUTE_OIL_EXPEND, value, mMinuteoilexpend[i]))
					mMinuteoilexpend[i] = value;
			}
			break;
		}
		case 0x28:
			// Climate frame for every ID except 6619590 and the three 0x5A 0xA5 IDs, which report
			// climate in 0x55 and in the 0x31 branch above.
			if (DataCanbus.sCanbusId != 6619590 && DataCanbus.sCanbusId != 4063687
					&& DataCanbus.sCanbusId != 4129223 && DataCanbus.sCanbusId != 4719047) {
				int B0 = data[start + 2] & 0xff;
				HandlerCanbus.update(10, new int[]{B0 >> 7 & 1});
				HandlerCanbus.update(11, new int[]{B0 >> 6 & 1});
				HandlerCanbus.update(12, new int[]{B0 >> 5 & 1});
				HandlerCanbus.update(58, new int[]{B0 >> 4 & 1});
				HandlerCanbus.update(13, new int[]{B0 >> 3 & 1});
				HandlerCanbus.update(14, new int[]{B0 >> 2 & 1});
				HandlerCanbus.update(15, new int[]{B0 >> 1 & 1});
				HandlerCanbus.update(17, new int[]{B0 >> 0 & 1});
				int B1 = data[start + 3] & 0xff;
				HandlerCanbus.update(18, new int[]{B1 >> 7 & 1});
				HandlerCanbus.update(19, new int[]{B1 >> 6 & 1});
				HandlerCanbus.update(20, new int[]{B1 >> 5 & 1});
				// Code 77 reads bits 5 to 7 of byte 3 as one 3-bit value; the same bits also feed
				// codes 18 to 20 one by one.
				HandlerCanbus.update(77, new int[]{B1 >> 5 & 7});
				// The fan nibble is capped at 7, so 0x0A is published as 7.
				int windLevel = B1 & 0xf;
				if (windLevel > 7) {
					windLevel = 7;
				}
				HandlerCanbus.update(21, new int[]{windLevel});
				int B2 = data[start + 4] & 0xff;
				int B3 = data[start + 5] & 0xff;
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					B2 = data[start + 5] & 0xff;
					B3 = data[start + 4] & 0xff;
				}
				// 0 and 31 become -2 and -3. 1 to 29 map to 180 to 320 in steps of 5 (B2 * 5 +
				// 175), 33 to 38 map to 150 to 175, and anything else gives -1.
				switch (B2) {
				case 0:
					HandlerCanbus.update(27, new int[]{-2});
					break;
				case 31:
					HandlerCanbus.update(27, new int[]{-3});
					break;
				default:
					if (B2 >= 1 && B2 <= 29) {
						HandlerCanbus.update(27, new int[]{B2 * 5 + 175});
					} else if (B2 >= 33 && B2 <= 38) {
						HandlerCanbus.update(27, new int[]{(B2 - 33) * 5 + 150});
					} else {
						HandlerCanbus.update(27, new int[]{-1});
					}
					break;
				}
				switch (B3) {
				case 0:
					HandlerCanbus.update(28, new int[]{-2});
					break;
				case 31:
					HandlerCanbus.update(28, new int[]{-3});
					break;
				default:
					if (B3 >= 1 && B3 <= 29) {
						HandlerCanbus.update(28, new int[]{B3 * 5 + 175});
					} else if (B3 >= 33 && B3 <= 38) {
						HandlerCanbus.update(28, new int[]{(B3 - 33) * 5 + 150});
					} else {
						HandlerCanbus.update(28, new int[]{-1});
					}
					break;
				}
				int B4 = data[start + 6] & 0xff;
				HandlerCanbus.update(33, new int[]{B4 >> 7 & 1});
				HandlerCanbus.update(16, new int[]{B4 >> 6 & 1});
				HandlerCanbus.update(54, new int[]{B4 >> 5 & 1});
				HandlerCanbus.update(76, new int[]{B4 >> 4 & 1});
				HandlerCanbus.update(35, new int[]{B4 >> 3 & 1});
				switch (DataCanbus.sCanbusId) {
				case 1114567:
				case 1180103:
				case 3604935:
				case 4194759:
				case 4784583:
				case 10092999:
				case 10158535:
				case 15204806:
				case 16187846:
					// For these IDs, when bit 2 of byte 6 falls to 0 while the listed air activity
					// is in front, key 6 is sent as a press and release. rearlock_state keeps the
					// last bit so only changes act.
					if (rearlock_state != (B4 >> 2 & 1)) {
						rearlock_state = B4 >> 2 & 1;
						if (rearlock_state == 0 && HandlerCanbus.getTopActivityName()
								.equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
							HandlerAnalysis.keyEvent(6, 0);
							HandlerAnalysis.keyEvent(6, 1);
						}
					}
					break;
				default:
					break;
				}
				HandlerCanbus.update(67, new int[]{B4 >> 2 & 1});
				HandlerCanbus.update(37, new int[]{B4 & 1});
				int B5 = data[start + 7] & 0xff;
				switch (B5) {
				case 0:
					HandlerCanbus.update(40, new int[]{-2});
					break;
				case 31:
					HandlerCanbus.update(40, new int[]{-3});
					break;
				default:
					if (B5 >= 1 && B5 <= 29) {
						// (B5 + 35) * 5 equals B5 * 5 + 175, the same scale as the front
						// temperatures: 10 gives 225.
						HandlerCanbus.update(40, new int[]{(B5 + 35) * 5});
					} else if (B5 >= 33 && B5 <= 38) {
						HandlerCanbus.update(40, new int[]{(B5 - 33) * 5 + 150});
					} else {
						HandlerCanbus.update(40, new int[]{-1});
					}
					break;
				}
				int B6 = data[start + 8] & 0xff;
				HandlerCanbus.update(42, new int[]{B6 >> 7 & 1});
				HandlerCanbus.update(46, new int[]{B6 >> 6 & 1});
				HandlerCanbus.update(47, new int[]{B6 >> 5 & 1});
				HandlerCanbus.update(43, new int[]{B6 >> 4 & 1});
				HandlerCanbus.update(44, new int[]{B6 & 0xf});
				// Flags from byte 10 are read before byte 9's temperature.
				HandlerCanbus.update(85, new int[]{data[start + 10] >> 4 & 1});
				HandlerCanbus.update(92, new int[]{data[start + 10] >> 2 & 1});
				HandlerCanbus.update(34, new int[]{data[start + 10] >> 3 & 1});
				HandlerCanbus.update(75, new int[]{data[start + 10] >> 1 & 1});
				int B7 = data[start + 9] & 0xff;
				switch (B7) {
				case 0:
					HandlerCanbus.update(41, new int[]{-2});
					break;
				case 31:
					HandlerCanbus.update(41, new int[]{-3});
					break;
				default:
					if (B7 >= 1 && B7 <= 29) {
						HandlerCanbus.update(41, new int[]{(B7 + 35) * 5});
					} else if (B7 >= 33 && B7 <= 38) {
						HandlerCanbus.update(41, new int[]{(B7 - 33) * 5 + 150});
					} else {
						HandlerCanbus.update(41, new int[]{-1});
					}
					break;
				}
				// Only these two IDs also publish the two nibbles of byte 11 under codes 29 and
				// 30.
				switch (DataCanbus.sCanbusId) {
				case 3473863:
				case 3539399:
					HandlerCanbus.update(29, new int[]{data[start + 11] >> 4 & 0xf});
					HandlerCanbus.update(30, new int[]{data[start + 11] >> 0 & 0xf});
					break;
				default:
					break;
				}
			}
			break;
		// 0x29 and 0x35 both pass two bytes to HandguijNew3 with the same false and 380 arguments;
		// 0x35 passes them in the opposite order.
		case 0x29:
			HandlerCanbus.HandguijNew3(data[start + 2], data[start + 3], false, 380);
			break;
		case 0x2A: {
			// Bits 2 and 3 of byte 2 move to bits 3 and 4 of a state word, with DataMain.sLamplet
			// in bit 6. Right 1, left 0 and lamplet 1 give 0x48, which is sent to callback 1049
			// with sub-code 11.
			int rightstate = data[start + 2] >> 2 & 1;
			int leftstate = data[start + 2] >> 3 & 1;
			int state = rightstate << 3 & 8 | leftstate << 4 & 0x10 | DataMain.sLamplet << 6 & 0x40;
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, state}, null, null);
			Type1Xp1Data.WCCanbusRightAndLeft360View(data[start + 2] >> 2 & 1, data[start + 2] >> 3 & 1, 0);
			int value = (data[start + 3] & 0xff) << 8 | (data[start + 4] & 0xff);
			HandlerCanbus.update(1032, new int[]{value});
			// Total mileage is 24 bits from bytes 7 to 9. The 16-bit value from bytes 10 and 11
			// feeds two codes and callback sub-code 5.
			int value1 = (data[start + 7] & 0xff) << 16 & 0xff0000 | (data[start + 8] & 0xff) << 8 & 0xff00
					| (data[start + 9] & 0xff);
			HandlerCanbus.update(U_INFO_CAR_TOTAL_MILEAGE, new int[]{value1});
			int value2 = (data[start + 10] & 0xff) << 8 & 0xff00 | (data[start + 11] & 0xff);
			HandlerCanbus.update(U_INFO_CAR_DRIVE_MILEAGE, new int[]{value2});
			HandlerCanbus.update(U_DRIVING_MILEAGE, new int[]{value2});
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{5, value2}, null, null);
			// Byte 12 is a two's complement value scaled by 10 around 1000: 0xF6 gives 1000 - 10 *
			// 10 = 900, and 25 gives 1250. Zero reports 0.
			int val = data[start + 12] & 0xff;
			if (val == 0) {
				HandlerMain.tempOut(0);
			} else if ((val & 0x80) == 128) {
				val = 256 - val;
				HandlerMain.tempOut(1000 - val * 10);
			} else {
				HandlerMain.tempOut(val * 10 + 1000);
			}
			break;
		}
		case 0x2B: {
			// Same unit packing as 0x23. The unit byte is also published alone, and the average
			// speed carries it too; driving time does not.
			int unitOilExpand = (data[start + 2] & 0xff) << 24;
			int value = (data[start + 3] & 0xff) << 8 | data[start + 4] & 0xff;
			if (value == 65535) {
				value = 0;
			}
			HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{value | unitOilExpand});
			HandlerCanbus.update(U_CARSET_OIL_UNIT, new int[]{data[start + 2] & 0xff});
			HandlerCanbus.update(U_AVERAGE_SPEED,
					new int[]{(data[start + 5] & 0xff) << 8 | data[start + 6] & 0xff | unitOilExpand});
			HandlerCanbus.update(U_DRIVING_TIME, new int[]{(data[start + 7] & 0xff) << 8 | data[start + 8] & 0xff});
			break;
		}
		case 0x30:
			// The version text starts after the command and length bytes; the bounds check skips
			// frames too short for that. new String uses the platform default charset.
			if (length >= 2 && start + length <= data.length) {
				HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			}
			break;
		case 0x31: {
			HandlerCanbus.update(U_CARINF_EQ_FAD, new int[]{data[start + 2] >> 4 & 0xf});
			int bal = data[start + 2] >> 0 & 0xf;
			// When the amplifier side flag is 1, the balance is mirrored: 3 becomes 11, and 7
			// stays 7.
			if (mCarAmpLeftOrRight == 1) {
				bal = 14 - bal;
			}
			HandlerCanbus.update(U_CARINF_EQ_BAL, new int[]{bal});
			HandlerCanbus.update(U_CARINF_EQ_BASS, new int[]{data[start + 3] >> 4 & 0xf});
			HandlerCanbus.update(U_CARINF_EQ_TREB, new int[]{data[start + 3] >> 0 & 0xf});
			HandlerCanbus.update(U_CARINF_EQ_MID, new int[]{data[start + 4] >> 4 & 0xf});
			HandlerCanbus.update(U_CARINF_EQ_ASL, new int[]{data[start + 4] >> 0 & 0xf});
			HandlerCanbus.update(U_CARINF_EQ_VOL, new int[]{data[start + 5] >> 0 & 0xff});
			HandlerCanbus.update(U_CARINF_EQ_SUROUND, new int[]{data[start + 6] >> 0 & 1});
			HandlerCanbus.update(U_CARINF_EQ_POS, new int[]{data[start + 6] >> 4 & 3});
			break;
		}
		case 0x32: {
			byte B0 = data[start + 2];
			int amp = (B0 & 1) >> 6;
			// Bit 0 of byte 2 marks an amplifier: ampCmd(1) is sent and isAmpExist set. Bit 3 is
			// the camera flag, published under 1013.
			if ((B0 & 1) != 0) {
				if (amp == 0) {
					ampCmd(1);
				}
				isAmpExist = true;
			} else {
				isAmpExist = false;
			}
			isFlagCamera = (B0 & 8) == 0 ? 0 : 1;
			HandlerCanbus.update(1013, new int[]{isFlagCamera});
			// With the host reverse signal disabled, a camera bit change acts here at once.
			// Entering opens the car UI after setting persist.lesc.video.ignore and waiting 200
			// ms. Leaving clears that property after 350 ms but does not reset iJumppage or the
			// volume.
			if (DataMain.sHostbackcarEnable == 0) {
				if (mbackCar != isFlagCamera) {
					mbackCar = isFlagCamera;
					if (mbackCar == 1) {
						HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{1});
						if (!JumpPage.isCarUiTop()) {
							SystemProperties.set("persist.lesc.video.ignore", "true");
							ToolkitApp.threadSleep(200L);
							iJumppage = true;
							JumpPage.carUI();
						}
					} else if (mbackCar == 0) {
						HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{0});
						if (iJumppage && JumpPage.isCarUiTop()) {
							ToolkitApp.threadSleep(350L);
							SystemProperties.set("persist.lesc.video.ignore", "false");
						}
					}
				}
			} else if (!HandlerCanbus.has360()) {
				if (DataCanbus.sCanbusId == 10879431) {
					if (mbackCar != isFlagCamera) {
						mbackCar = isFlagCamera;
						if (mbackCar == 1) {
							if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
								HandlerCanbus.OpenRightCamera();
							}
						} else if (mbackCar == 0 && JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
							HandlerCanbus.CloseRightCamera();
						}
					}
				} else if (isFlagCamera != 0) {
					HandlerCanbus.ArmBackCar(1);
				} else {
					HandlerCanbus.ArmBackCar(0);
				}
			}
			break;
		}
		case 0x35:
			HandlerCanbus.HandguijNew3(data[start + 3], data[start + 2], false, 380);
			break;
		case 0x55:
			if (DataCanbus.sCanbusId == 6619590) {
				HandlerCanbus.update(37, new int[]{data[start + 5] >> 7 & 1});
				// Bit 7 of byte 5 is published as code 37 and also selects the temperature scale.
				// With it set, 34 to 54 map to B0 * 10 + 310, so 34 gives 650. Otherwise 32 to 64
				// map to B0 * 5, so 32 gives 160. 16 and 80 give -2 and -3; anything else gives
				// -1.
				int tempunit = data[start + 5] >> 7 & 1;
				int B0 = data[start + 2] & 0xff;
				int B1 = data[start + 3] & 0xff;
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					B0 = data[start + 3] & 0xff;
					B1 = data[start + 2] & 0xff;
				}
				switch (B0) {
				case 16:
					HandlerCanbus.update(27, new int[]{-2});
					break;
				case 80:
					HandlerCanbus.update(27, new int[]{-3});
					break;
				default:
					if (tempunit == 1) {
						if (B0 >= 34 && B0 <= 54) {
							HandlerCanbus.update(27, new int[]{B0 * 10 + 310});
						} else {
							HandlerCanbus.update(27, new int[]{-1});
						}
					} else if (B0 >= 32 && B0 <= 64) {
						HandlerCanbus.update(27, new int[]{B0 * 5});
					} else {
						HandlerCanbus.update(27, new int[]{-1});
					}
					break;
				}
				switch (B1) {
				case 16:
					HandlerCanbus.update(28, new int[]{-2});
					break;
				case 80:
					HandlerCanbus.update(28, new int[]{-3});
					break;
				default:
					if (tempunit == 1) {
						if (B1 >= 34 && B1 <= 54) {
							HandlerCanbus.update(28, new int[]{B1 * 10 + 310});
						} else {
							HandlerCanbus.update(28, new int[]{-1});
						}
					} else if (B1 >= 32 && B1 <= 64) {
						HandlerCanbus.update(28, new int[]{B1 * 5});
					} else {
						HandlerCanbus.update(28, new int[]{-1});
					}
					break;
				}
				HandlerCanbus.update(21, new int[]{data[start + 4] & 0xf});
				int win = 0;
				int body = 0;
				int foot = 0;
				// The high nibble of byte 4 sets the flags: 1 body, 2 body and foot, 3 foot, 4
				// foot and win, 5 body and win, 6 win, 7 all three.
				switch (data[start + 4] >> 4 & 0xf) {
				case 1:
					body = 1;
					break;
				case 2:
					body = 1;
					foot = 1;
					break;
				case 3:
					foot = 1;
					break;
				case 4:
					foot = 1;
					win = 1;
					break;
				case 5:
					body = 1;
					win = 1;
					break;
				case 6:
					win = 1;
					break;
				case 7:
					body = 1;
					foot = 1;
					win = 1;
					break;
				default:
					break;
				}
				HandlerCanbus.update(18, new int[]{win});
				HandlerCanbus.update(19, new int[]{body});
				HandlerCanbus.update(20, new int[]{foot});
				HandlerCanbus.update(67, new int[]{data[start + 5] >> 2 & 1});
				HandlerCanbus.update(17, new int[]{data[start + 5] >> 3 & 1});
				HandlerCanbus.update(13, new int[]{data[start + 6] >> 0 & 1});
				HandlerCanbus.update(11, new int[]{data[start + 6] >> 1 & 1});
				HandlerCanbus.update(62, new int[]{data[start + 6] >> 2 & 1});
				HandlerCanbus.update(12, new int[]{data[start + 6] >> 3 & 1});
				HandlerCanbus.update(16, new int[]{data[start + 6] >> 6 & 1});
				HandlerCanbus.update(15, new int[]{data[start + 6] >> 7 & 1});
				// Outside temperature is val * 10 + 600, so 40 gives 1000; 0 and 255 report 0.
				int val = data[start + 7] & 0xff;
				if (val != 0 && val != 255) {
					HandlerMain.tempOut(val * 10 + 600);
				} else {
					HandlerMain.tempOut(0);
				}
			}
			break;
		case 0x56:
			if (DataCanbus.sCanbusId == 6619590) {
				HandlerCanbus.update(71, new int[]{data[start + 6] >> 1 & 1});
				HandlerCanbus.update(66, new int[]{data[start + 6] >> 2 & 1});
				HandlerCanbus.update(52, new int[]{data[start + 6] >> 3 & 1});
			}
			break;
		case 0x57:
			if (DataCanbus.sCanbusId == 6619590) {
				HandlerCanbus.update(29, new int[]{data[start + 2] >> 4 & 3});
				HandlerCanbus.update(30, new int[]{data[start + 2] >> 0 & 3});
				HandlerCanbus.update(31, new int[]{data[start + 2] >> 6 & 3});
				HandlerCanbus.update(32, new int[]{data[start + 2] >> 2 & 3});
				HandlerCanbus.update(49, new int[]{data[start + 5] >> 0 & 1});
				HandlerCanbus.update(50, new int[]{data[start + 5] >> 1 & 1});
			}
			break;
		case 0x62:
			// When the UI type byte changes to anything but 3, the car video activity is opened
			// unless it is already in front.
			if (caruitype != data[start + 2]) {
				caruitype = data[start + 2];
				if (caruitype != 3 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
					JumpPage.activityByIntentName(DataApp.sActionCarVideo);
				}
			}
			break;
		case 0x64: {
			byte B0 = data[start + 2];
			byte B1 = data[start + 3];
			// Same press and release scheme as 0x20, using KeyCanKeyTable_p and TemCanKey_p.
			CanKey_p = B0 & 0xff;
			int i;
			for (i = 0; i < KeyCanKeyTable_p.length; i++) {
				if (CanKey_p == KeyCanKeyTable_p[i][0]) {
					if (CanKey_p != 0)
						TemCanKey_p = i;
					break;
				}
			}
			if ((B1 & 0xff) != 0) {
				if (i < KeyCanKeyTable_p.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable_p[i][1], 0);
			} else {
				if (TemCanKey_p < KeyCanKeyTable_p.length && TemCanKey_p != 0xFF)
					HandlerAnalysis.keyEvent(KeyCanKeyTable_p[TemCanKey_p][1], 1);
				TemCanKey_p = 0xFF;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Maps zone bytes 1 to 4 to 0, 3, 6 and 9; 0 and every other value give 15.
	 */
	private int CarGetRadarDistance(int Radar)
	{
		switch(Radar)
		{
			case 0x00:
				return 15;
			case 0x01:
				return 0;
			case 0x02:
				return 3;
			case 0x03:
				return 6;
			case 0x04:
				return 9;
			default:
				return 15;
		}
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// Most cases clamp ints[0] in place, writing into the caller's array, and send it with
		// sendSettingCmd. The setting ID is not the cmd code: cmd 0 sends 6, cmds 1 to 5 send 0 to
		// 4, cmd 6 sends 5, and cmd 11 sends 12.
		switch (cmdCode) {
		case 0:// radar
			if (ints != null && ints.length > 0) {
				// Radar level is clamped to 0 to 4, so 7 is sent as 4.
				if (ints[0] < 0) {
					ints[0] = 0;
				} else if (ints[0] > 4) {
					ints[0] = 4;
				}
				sendSettingCmd((byte) 6, ints[0]);
			}
			break;
		case 1:
			if (ints != null && ints.length > 0) {
				// Any non-zero value is sent as 1.
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				sendSettingCmd((byte) 0, ints[0]);
			}
			break;
		case 2:
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				sendSettingCmd((byte) 1, ints[0]);
			}
			break;
		case 3:
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				sendSettingCmd((byte) 2, ints[0]);
			}
			break;
		case 4:
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				sendSettingCmd((byte) 3, ints[0]);
			}
			break;
		case 5:
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				sendSettingCmd((byte) 4, ints[0]);
			}
			break;
		case 6:
			if (ints != null && ints.length > 0) {
				if (ints[0] < 0) {
					ints[0] = 0;
				} else if (ints[0] > 6) {
					ints[0] = 6;
				}
				sendSettingCmd((byte) 5, ints[0]);
			}
			break;
		case 7:
			if (ints != null && ints.length > 0) {
				if (ints[0] < 0) {
					ints[0] = 0;
				} else if (ints[0] > 3) {
					ints[0] = 3;
				}
				sendSettingCmd((byte) 7, ints[0]);
			}
			break;
		case 8://factory
			sendSettingCmd((byte) 8, 0);
			break;
		case 9:
			sendSettingCmd((byte) 9, 0);
			break;
		case 10://exit
			sendSettingCmd((byte) 10, 0);
			break;
		case 11:
			if (ints != null && ints.length > 0) {
				if (ints[0] < 0) {
					ints[0] = 0;
				} else if (ints[0] > 3) {
					ints[0] = 3;
				}
				sendSettingCmd((byte) 12, ints[0]);
			}
			break;
		case 12:
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				sendSettingCmd((byte) 13, ints[0]);
			}
			break;
		case 13:
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				sendSettingCmd((byte) 14, ints[0]);
			}
			break;
		case 14:
			// Only 0 and 1 are sent; any other value is dropped.
			if (ints != null && ints.length > 0) {
				switch (ints[0]) {
				case 0:
					sendSettingCmd((byte) 15, 0);
					break;
				case 1:
					sendSettingCmd((byte) 15, 1);
					break;
				}
			}
			break;
		case 15:
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				sendSettingCmd((byte) 16, ints[0]);
			}
			break;
		case 16:
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				sendSettingCmd((byte) 17, ints[0]);
			}
			break;
		case 17:
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				sendSettingCmd((byte) 18, ints[0]);
			}
			break;
		case 18:
			if (ints != null && ints.length > 0) {
				if (ints[0] != 0) {
					ints[0] = 1;
				}
				sendSettingCmd((byte) 19, ints[0]);
			}
			break;
		case 19:
			if (ints != null && ints.length > 0) {
				sendSettingCmd((byte) 35, ints[0]);
			}
			break;
		case 20:
			if (ints != null && ints.length > 0) {
				// 0x41 sends steps 1, 2 and 3 in order; 0x1F sends 0; other values send nothing.
				if (ints[0] == 0x41) {
					ToolkitDev.writeMcu(227, -112, 2, 0x41, 0x01);
					ToolkitDev.writeMcu(227, -112, 2, 0x41, 0x02);
					ToolkitDev.writeMcu(227, -112, 2, 0x41, 0x03);
				} else if (ints[0] == 0x1F) {
					ToolkitDev.writeMcu(227, -112, 2, 0x1F, 0x00);
				}
			}
			break;
		case 21:
			if (ints != null && ints.length > 0) {
				sendSettingCmd((byte) 34, ints[0]);
			}
			break;
		case 22:
			if (ints != null && ints.length > 1) {
				// With persist.fyt.reversetemp set, air codes 2 and 4 swap, and 3 and 5 swap,
				// matching the swapped temperature bytes in the frame decoders.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false) == true) {
					if (ints[0] == 2) {
						cmdAirControl(4, ints[1]);
					} else if (ints[0] == 3) {
						cmdAirControl(5, ints[1]);
					} else if (ints[0] == 4) {
						cmdAirControl(2, ints[1]);
					} else if (ints[0] == 5) {
						cmdAirControl(3, ints[1]);
					} else {
						cmdAirControl(ints[0], ints[1]);
					}
				} else {
					cmdAirControl(ints[0], ints[1]);
				}
			}
			break;
		case 23:
			if (ints != null && ints.length > 0) {
				sendSettingCmd((byte) 20, ints[0]);
			}
			break;
		case 24:
			if (ints != null && ints.length > 0) {
				ToolkitDev.writeMcu(227, 51, 1, (byte) ints[0]);
			}
			break;
		case 25:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(227, 132, 2, ints[0],
						ints[1]);
			}
			break;
		case 27:
			if (ints != null && ints.length > 0) {
				sendSettingCmd((byte) 38, ints[0]);
			}
			break;
		case 29:
			if (ints != null && ints.length > 0) {
				sendSettingCmd((byte) 37, ints[0]);
			}
			break;
		case 30:
			if (ints != null && ints.length > 0) {
				HandlerCanbus.update(U_SHOW_AIRMODE,new int[]{ints[0]});
			}
			break;	
		// From here on, apart from cases 40 to 44, 1005 and 1029, ints is read without a length
		// check. Callers must pass every index used, which is five entries for cmd 57.
		case 33:
			writeObd(new byte[] { 0x5a, (byte) 0xa5, 0x02, 0x3d,
					(byte) ints[0], (byte) ints[1], 0x00 });
			break;
		case 34:
			switch (DataCanbus.sCanbusId) {
			case 5243335:
			case 5308871:
			case 5505479:
					// 1 opens the air UI if a different activity is on top; 0 sends key 0x3e as a
					// press and release.
					if (ints[0] == 0x01) {
						if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_LZ_Haites_Toyota_UI")) {
							jumpYlToyotaUi();						
						}
					}else if (ints[0] == 0x00){
						HandlerAnalysis.keyEvent(0x3e, 0);
						HandlerAnalysis.keyEvent(0x3e, 1);
					}
				break;
				default:
					if (ints[0] == 0x01) {
						if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_WC_YL_Toyota_UI")) {
							jumpYlToyotaUi();						
						}
					}else if (ints[0] == 0x00){
						HandlerAnalysis.keyEvent(0x3e, 0);
						HandlerAnalysis.keyEvent(0x3e, 1);
					}
					break;
			}
			break;
		case 35:
			HandlerCanbus.update(U_SHOW_AIRMODE,new int[]{ints[0]});
			break;
		case 40:
			if (intsOk(ints, 2)) {
				// Slot 0x27 goes through setCarAirType, so it is also published and stored; other
				// slots go straight to the MCU.
				if(ints[0]==0x27){
					setCarAirType(ints[1]);
				}else{
					ToolkitDev.writeMcu(227, -125, 2,ints[0], ints[1]);
				}
			}
			break;
		case 41:
			if (intsOk(ints, 1)) {
				// When the air window is enabled, callback 1001 gets the inverse: 1 becomes 0, and
				// anything else 1.
				if (DataCanbus.sAirWindowEnable == 1) {
					if (ints[0] == 1) {
						ModuleCallbackList.update(DataCanbus.MCLS, 1001, 0);
					} else {
						ModuleCallbackList.update(DataCanbus.MCLS, 1001, 1);
					}
				}
				ToolkitDev.writeMcu(227, -29, 1,ints[0]);
			}
			break;
		case 42:
			if (intsOk(ints, 2)) {
				ToolkitDev.writeMcu(227, -122, 2,ints[0], ints[1]);
			}
			break;
		case 43:
			if (intsOk(ints, 2)) {
				ToolkitDev.writeMcu(227, 144, 2,ints[0], ints[1]);
			}
			break;
			
		case 44:
			if (intsOk(ints, 2)) {
				// 0x61 to 0x63 go through their setters, which publish and store them. 0x07 is
				// stored as the system EQ volume and also sent; other slots are only sent.
				switch (ints[0]) {
				case 0x63:
						setCarRearScreenOnoff(ints[1]);
					break;
				case 0x62:
						setCarAmpLeftOrRight(ints[1]);
					break;
				case 0x61:
						setCarRearScreenLock(ints[1]);
					break;
				case 0x07:
					setSystermEQVol(ints[1]);
					ToolkitDev.writeMcu(227, 132, 2,ints[0], ints[1]);
					break;
				default:
					ToolkitDev.writeMcu(227, 132, 2,ints[0], ints[1]);
					break;
				}
			}
			break;
		case 45:// set screen Width and Height
			setCarScreenW(ints[0]);
			setCarScreenH(ints[1]);
			break;
		case 46:
			// Entering with 1 first sets the source volume to the car UI volume; the flag is then
			// sent to the MCU.
			if (ints[0] == 1){
				HandlerSound.volSrcCmd( mCarUIVol);
			}
			
			if (DataCanbus.sAirWindowEnable == 1) {
				if (ints[0] == 1) {
					ModuleCallbackList.update(DataCanbus.MCLS, 1001, 0);
				} else {
					ModuleCallbackList.update(DataCanbus.MCLS, 1001, 1);
				}
			}
			ToolkitDev.writeMcu(227, 227, 1, ints[0]);
			break;
		case 47:
			setCarUIVol(ints[0]);
			break;
		case 48:
			setAuxCtrlType(ints[0]);
			break;
		case 49:
			setAirCtrlType(ints[0]);
			break;
		case 50:
			setAndroidUIVol(ints[0]);
			break;
		case 51:
			setCarSetlType(ints[0]);
			break;
		case 52:
			ControlAirKYC(ints[0]);
			break;
		case 53:
			setCarAllScreenOn(ints[0]);
			break;
			
		case 57:
			setCarAMLightOn(ints[0],ints[1],ints[2],ints[3],ints[4]);
			break;
		case 1005:
			if (ints != null && ints.length > 0) {
				// Maps 0, 1, 3 and 2 to sub-values 1, 2, 3 and 6 of setting 33. Value 4 sends
				// setting 32 only while the camera flag is set.
				if (ints[0] == 0) {
					sendSettingCmd((byte) 33, 0x01);
				} else if (ints[0] == 1) {
					sendSettingCmd((byte) 33, 0x02);
				} else if (ints[0] == 3) {
					sendSettingCmd((byte) 33, 0x03);
				} else if (ints[0] == 2) {
					sendSettingCmd((byte) 33, 0x06);
				}									
				if (isFlagCamera != 0 && ints[0] == 4) {
					sendSettingCmd((byte) 32, 0x00);						
				}
			}
			break;
		case 1029:
			if (intsOk(ints, 3)){
				// scale touch coordinates to 0..255
				int ix=ints[1]*255/ObjApp.getWidth();
				int iy=ints[2]*255/ObjApp.getHeight();
				// With integer division, x = 512 on a 1024-wide screen gives 127. In portrait the
				// y divisor is 520 instead of the screen height.
				if (App.getInstance().getResources().getConfiguration().orientation == 1) {
					iy =ints[2]*255/520;
				}
				// Mode 0 sends the scaled point; any other mode sends 0, 0.
				if(ints[0]==0){
					ToolkitDev.writeMcu(227, 134, 2,ix, iy);
				}else{
					ToolkitDev.writeMcu(227, 134, 2,0,0);
				}
				
			}
			break;	
		default:
			break;
		}
	}
	
	/**
	 * Opens one of two air activities by class name in a new task, chosen by adapter ID, unless it
	 * is already on top. cmd 34 checks the same names before calling.
	 */
	private void jumpYlToyotaUi() {
		switch (DataCanbus.sCanbusId) {
			case 5243335:
			case 5308871:
			case 5505479:
			if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_LZ_Haites_Toyota_UI")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus",
					"com.valdetra.carinfo.air.Air_Activity_LZ_Haites_Toyota_UI");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(intent);
			}
			break;
			
			default:
			if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_WC_YL_Toyota_UI")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus",
					"com.valdetra.carinfo.air.Air_Activity_WC_YL_Toyota_UI");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(intent);
			}
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints,
			float[] flts, String[] strs) throws RemoteException {
		// No get codes are served; every request returns null.
		return null;
	}
	
	@Override
	public void register(IModuleCallback callback, int updateCode,
			int update) throws RemoteException { 
		// Sends the current value of one code to a new callback. Codes outside 0 to 164 are
		// ignored and nothing is sent.
		if ((updateCode >= 0) && (updateCode < 165)) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}
	
	/**
	 * Both values are cast to byte, so anything above 127 wraps: 200 becomes -56.
	 */
	private void sendSettingCmd(int currentId, int currentSubId) {
		ToolkitDev.writeMcu(227, -125, 2,(byte) currentId,
				(byte) currentSubId);
	}
	private void ampCmd(int on) {
		// Any non-zero argument is sent as 1.
		ToolkitDev.writeMcu(227, 132, 2, 8, on != 0 ? 1 : on);
	}
	private void cmdAirControl(int cmdCode, int touchState) {
		ToolkitDev.writeMcu(227, -32, 2, (byte) cmdCode, (byte) touchState);
	}
	private Runnable D1Changed = new Runnable() {
		public void run() {
			// Only lamp states 0 and 1 are mirrored to U_CAR_LIGHT_FAR; other values leave it
			// unchanged.
			switch (DataMain.sLamplet) {
			case 0:
				HandlerCanbus.update(U_CAR_LIGHT_FAR, new int[] { 0 });
				break;
			case 1:
				HandlerCanbus.update(U_CAR_LIGHT_FAR, new int[] { 1 });
				break;
			}

		}

	};
	int rearlock_state = 0;
	int Soundstate=0;
	private Runnable mCarSendNaviSound = new Runnable() {
		public void run() {
			Soundstate = DataSound.sNaviSoundOn;	
			ObjApp.getMsgView().msg(LogType.CANBUS, "mCarSendNaviSound DataSound.sNaviSoundOn= "+ DataSound.sNaviSoundOn +"---- caruitype =   " + caruitype);
			// While app 13 is current, navigation sound turns the output on. Its end turns the
			// output off only when voice audio is not also active. Outside app 13, an output left
			// on is turned off.
			if (DataMain.sAppId == 13) {
				switch (DataSound.sNaviSoundOn) {
				case 0:
					if(DataMain.sVaAudioOccupeid==0){
						SoundChangeTo(false);
					}
					break;
				case 1:
					SoundChangeTo(true);
					break;
				}
			}else{
				if(SoundChangeFlag) SoundChangeTo(false);
			}
		}
	};
	int VaSoundstate = 0;
	boolean Audiojumpcarui = false;
	private Runnable mAudioOccupeid = new Runnable() {
		public void run() {
			// Acts only when the voice audio state changes. During phone states 3 to 5 it does
			// nothing, leaving the output as BtPhoneState set it; otherwise it mirrors
			// mCarSendNaviSound with the two roles swapped.
			if (VaSoundstate != DataMain.sVaAudioOccupeid) {
				VaSoundstate = DataMain.sVaAudioOccupeid;
				switch (DataBt.sPhoneState) {
				case 3:
				case 4:
				case 5:
					break;

				default:
					if (DataMain.sAppId == 13) {
					switch (DataMain.sVaAudioOccupeid) {
					case 0:
						if(DataSound.sNaviSoundOn==0){
							SoundChangeTo(false);
						}
						break;
					case 1:
						SoundChangeTo(true);
						break;
					}
					} else {
						if(SoundChangeFlag) SoundChangeTo(false);
					}
					break;
				}
			}
		}
	};
		
	boolean SoundChangeFlag =false;
	boolean SoundFlag = false;
	private Runnable BtPhoneState = new Runnable() {
		public void run() {
			// When app 13 is current or the car video app is in front, phone states 3 to 5 turn
			// the output on and every other state turns it off, whatever navigation or voice audio
			// is doing.
			if((DataMain.sAppId == 13)
					|| JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)){
				switch (DataBt.sPhoneState) {
				case 3:
				case 4:
				case 5:
					SoundChangeTo(true);
					break;
				default:
					SoundChangeTo(false);
					break;
				}
			}
		}
	};
	int pressstate = 0;
	int caruitype=-1;
	boolean isAmpExist = false;

	/**
	 * Acts only with ACC on and only when the requested state differs from SoundChangeFlag, so
	 * repeated calls send nothing; while ACC is off the flag is not updated. ro.fyt.platform
	 * selects either the fan enable call or one of three numbered IO lines.
	 */
	private void SoundChangeTo(boolean SoundChange) {
		if(DataMain.sAccOn != 0){
			ObjApp.getMsgView().msg(LogType.CANBUS, "SoundChangeTo 1111111=== " +SoundChangeFlag );
			if (SoundChangeFlag != SoundChange) {
				SoundChangeFlag = SoundChange;
				ObjApp.getMsgView().msg(LogType.CANBUS, "SoundChangeTo 222222=== " +SoundChangeFlag );
				String strPlatformID = SystemProperties.get("ro.fyt.platform", "");
				if ("6521".equals(strPlatformID)) {
					if (SoundChange) {
						ToolsJni.cmd_31_fan_en( 1);
					} else {
						ToolsJni.cmd_31_fan_en( 0);
					}
				} else if ("6316".equals(strPlatformID) || "6312".equals(strPlatformID)) {
					if (SoundChange) {
						ToolsJni.cmd_251_Normal_Io_Set(13, 1);
					} else {
						ToolsJni.cmd_251_Normal_Io_Set(13, 0);
					}
				} else if ("6315".equals(strPlatformID) || "6318".equals(strPlatformID)) {
					if (SoundChange) {
						ToolsJni.cmd_251_Normal_Io_Set(14, 1);
					} else {
						ToolsJni.cmd_251_Normal_Io_Set(14, 0);
					}
				} else {
					if (SoundChange) {
						ToolsJni.cmd_251_Normal_Io_Set(5, 1);
					} else {
						ToolsJni.cmd_251_Normal_Io_Set(5, 0);
					}
				}
			}
		}
	}
	

	/**
	 * mbackCar is the last reverse or camera bit seen from 0x24 or 0x32; mbackCarCntCheck is the
	 * countdown that mGetGuij runs before acting on it.
	 */
	int mbackCar =0,mbackCarCntCheck = 0;
	private Runnable mGetGuij = new Runnable(){
		@Override
		public void run(){
			if(DataMain.sHostbackcarEnable == 0) {
				// Countdown from 5 on 100 ms ticks: six ticks take it to -1, and it acts from the
				// seventh tick on, about 0.7 s after the change. It then acts again on every tick,
				// and the isCarUiTop checks keep this from repeating the jump.
				if(mbackCarCntCheck >= 0){
					mbackCarCntCheck--;
				}else{
					if(mbackCar == 1){
						HandlerCanbus.update(U_CAR_BACKCAR_UI,new int[]{1});
						if(!JumpPage.isCarUiTop()){
							SystemProperties.set("persist.lesc.video.ignore","true");
							ToolkitApp.threadSleep(200);
							iJumppage=true;
							JumpPage.carUI();
							// The source volume is scaled by sBackcarPercent over
							// sBackcarPercentMax and rounded by adding 0.5 before the int cast; 30
							// at 50 of 100 gives 15. It is 0 when sBackcarMute is non-zero. The
							// old volume is saved for the return.
							int nVolSrc=(int)(DataSound.sBackcarMute == 0 ? (DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5f):0.0f);
							SrcVolPre=DataSound.sVolSrc;
							HandlerSound.volSrc(nVolSrc);
						}
					}else if(mbackCar==0){
						HandlerCanbus.update(U_CAR_BACKCAR_UI,new int[]{0});
						if(iJumppage && JumpPage.isCarUiTop()){
							HandlerSound.volSrc(SrcVolPre);
							ToolkitApp.threadSleep(100);
							ToolkitApp.threadSleep(350);
							SystemProperties.set("persist.lesc.video.ignore","false");
							iJumppage = false;
						}
					}
				}
			}

			// While the checked camera app is in front, or persist.lsec.fourcamera2.show is true,
			// 0x35, 0 is sent to the MCU every 100 ms.
			if(JumpPage.isAppTop("com.valdetra.fourcamera2") 
					|| SystemProperties.getBoolean("persist.lsec.fourcamera2.show",false)){
					ToolkitDev.writeMcu(227, 144, 2, 0x35, 0);
			}
		}
	};
	/**
	 * True while the car UI was opened by this class for reverse; only then are the volume and
	 * persist.lesc.video.ignore restored.
	 */
	boolean iJumppage = false; 
	int SrcVolPre = 0;
	private Runnable mSendTime = new Runnable() {
		public void run() {
			byte min; 
			byte hour;
			// Android's Time class gives the local time. The MCU always gets a 12-hour value: 13
			// becomes 1, while 0 and 12 pass unchanged.
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			hour = (byte) t.hour;
			min = (byte) t.minute;
			byte format = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
			if(hour > 12) hour = (byte) (hour - 12);
			ToolkitDev.writeMcu(227, 133, 6, 0, 0, 0,hour, min, 0);
			
			// The 0x5A 0xA5 IDs also get a 15-byte frame: hour at byte 5 (the 24-hour value when
			// the system uses 24-hour format), minute at byte 6 and the format flag at byte 9.
			// writeObd fills byte 14 with the checksum.
			if (DataCanbus.sCanbusId==4063687||DataCanbus.sCanbusId==4129223||DataCanbus.sCanbusId==4719047){
				final byte [] sTime5A=new byte[15];
				sTime5A[0] = 0x5A;
				sTime5A[1] = (byte) 0xa5;
				sTime5A[2] = 0x0a;
				sTime5A[3] = (byte) 0xcb;
				sTime5A[5] = format == 1 ? (byte) t.hour : hour;
				sTime5A[6] = min;
				sTime5A[9] = format;
				writeObd(sTime5A);
			}
			// The 0x6A IDs get the 5-byte poll frame every second. Its replies carry the rear
			// power byte that onReceive stores.
			switch (DataCanbus.sCanbusId) {
			case 5112263:
			case 5177799:
			case 5243335:
			case 5308871:
			case 5505479:
				ToolkitDev.writeCanbusDirect(new byte[]{(byte) 0x6A,(byte) 0xFF, (byte) 0x00,(byte) 0x00,(byte) 0x69 });
				break;
			default:
				break;
			}
		}
	
	};

	/**
	 * Registered in in() for the click action, only for the 0x6A IDs. Each click sends 0x60, 0 to
	 * the MCU, then the 0x67 frame when the rear power byte is 0, or the 0x65 frame otherwise.
	 * Both use the 0x6A sum checksum: 0x67 + 0xFF gives 0x66. Exceptions are printed and dropped.
	 */
	private class ReceiverBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String clickAction = "com.valdetra.canbus.fb.click";
			String action = intent.getAction();

			try {
				if (clickAction.equals(action)) {
					ToolkitDev.writeMcu(227, 132, 2, 0x60, 0);
					switch (DataCanbus.sCanbusId) {
					case 5112263:
					case 5177799:
					case 5243335:
					case 5308871:
					case 5505479:
						if (HaitesRearPower == 0) {
							ToolkitDev.writeCanbusDirect(new byte[] { (byte) 0x67, (byte) 0xff, (byte) 0x00, (byte) 0x00,(byte) 0x66 });
						} else {
							ToolkitDev.writeCanbusDirect(new byte[] { (byte) 0x65, (byte) 0xff, (byte) 0x00, (byte) 0x00,(byte) 0x64 });
						}
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
