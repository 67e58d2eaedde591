/*
 * Decodes framed bytes from the canbus link into DataCanbus updates, key events, radar distances
 * and source switches, and sends display text, clock, ID3 title, air-control and amplifier frames
 * back through the MCU and the direct CAN link. onReceive collects chunks in a 1024-byte buffer,
 * finds 0x5a 0xa5 framed packets, checks their checksums and passes each good packet to onHandle,
 * which dispatches on the command byte. in() registers timed and event-driven runnables for the
 * clock, display refresh, ID3 title and, in portrait only, a data request, and out() removes them.
 * Air-control requests from cmdAirToCanbus and cmd become press/release pairs. Amplifier volume,
 * EQ and balance/fade values go through controlCarAmp, where one CarAmpReg per command merges
 * rapid changes into a single MCU write.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.Calendar;
import java.util.TimeZone;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.tv.DataTv;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.IReceiver;
import util.JumpPage;
import util.ModuleCallbackList;
import util.NotifyEvent;
import util.Print;
import util.ToolkitMath;
import util.log.LogType;

/**
 * Instance fields hold frame-reassembly and key state; the amp values and REG_ARRAY are static, so
 * every instance of this class shares them.
 */
public class CAR_0442_WC1_Nissan_All extends CanbusBase implements IReceiver {

	/**
	 * register() answers only for what in [0, U_CNT_MAX); the two slots just below the top hold
	 * values decoded from command 0x32.
	 */
	public static final int U_CNT_MAX = 100;
	public static final int U_CUR_SPEED = U_CNT_MAX - 2;
	public static final int U_ENGINE_SPEED = U_CNT_MAX - 1;
	
	/**
	 * Amp register ids, sent as the fourth argument of the 0xad MCU command by CarAmpReg.run; each
	 * needs a CarAmpReg in REG_ARRAY (see init) or controlCarAmp ignores it.
	 */
	private static final int CAR_AMP_VOL = 1;
	private static final int CAR_AMP_BAL = 2;
	private static final int CAR_AMP_FAD = 3;
	private static final int CAR_AMP_BASS = 4;
	private static final int CAR_AMP_TRE = 6;
	private static final int CAR_AMP_MID = 8;
	
	// 车辆音量段位
	private static final int[] MAIN_CARVOL_TABLE = new int[] { 0, 2, 3, 5, 6, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
			24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, };
	 // eq 段位
	private static final int[] EQ_TABLE = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	// balance 段位
	private static final int[] BALANCE_FADE_TABLE = new int[] { 0, 1, 1, 2, 2, 3, 3, 4, 5, 6, 7, 8, 8, 9, 9, 10 };
	
	// 车辆数据
	private static int mCurrVol;
	/**
	 * Target of the volume ramp; mCurrVol is the value last sent and moves one step per 100 ms
	 * toward this.
	 */
	private static int mDstVol;
	
	/**
	 * EQ and field values after clamping, used as indexes into EQ_TABLE or BALANCE_FADE_TABLE.
	 */
	private static int mBass;
	private static int mTreble;

	private static int mFad;
	private static int mBal;
	
	/**
	 * Middle band, taken from EQ_GAIN_SRC[1].
	 */
	private static int mSenor;
	
	/**
	 * Read only by CAR_AMP_CONTROL; the amp is reloaded only when this and the ACC and MCU flags
	 * are all exactly 1.
	 */
	private static int mCarAmpState = 0;
	private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<>();
	
	
	/**
	 * Last knob position from payload byte 1 of command 0x74; the next frame is compared with it
	 * to get the turn direction.
	 */
	int CarTurboStpValueTemp;
	int CanKey;
	/**
	 * Table row of the key held through command 0x72, or 0xff when none; at release it selects the
	 * row for the key-up event. TemCanKey2 and TemCanKey3 do the same for 0x74 buttons and knob
	 * turns.
	 */
	int TemCanKey = 0xff;
	int TemCanKey2 = 0xff;
	int TemCanKey3 = 0xff;
	/**
	 * Set to 4 by CarDisVolume; mCarDisNormal counts it down and redraws the normal display only
	 * at 0, so the volume text stays for about four refreshes.
	 */
	int Vol_dis_cnt=0;
	int CanKey2=0;
	int CarAroundCam;

	// CAN key code -> key event
	int KeyCanKeyTable[][] = 
	{
		{ 
			0x01 , 7,
		},
		{ 
			0x02, 8,
		},
		{ 
			0x03, 13,
		},
		{ 
			0x04, 13,
		},
		{ 
			0x05, 18,
		},
		{ 
			0x06, 26,
		},
		{ 
			0x07, -1,
		},
		{ 
			0x08, 3,
		},
		{ 
			0x09, 4,
		},
		{ 
			0x0a, 2,
		},
		{ 
			0x0b, 2,
		},
		{ 
			0x0d, 3,
		},
		{ 
			0x0e, 4,
		},
		{ 
			0x0f, 16,
		},
		{ 
			0x10, 6,
		},
		{ 
			0x81, 34,
		},
		{ 
			0x82, 35,
		},
		{ 
			0x83, 32,
		},
		{ 
			0x84, 33,
		},
		{ 
			0x85, 3,
		},
		{ 
			0x86, 4,
		},
		{ 
			0x87, 32,
		},
		{ 
			0x88, 33,
		},
		{ 
			0x89, 6,
		},
		{ 
			0x8a, 9,
		},
		{ 
			0x8d, 1,
		},
		{ 
			0x8b, 9,
		},
		{ 
			0x8d, 9,
		},
	};
	
    /**
     * Reassembly buffer: each onReceive call appends its chunk at mSize, and scanning consumes
     * bytes from mFrameStartIndex.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    /**
     * Non-zero only between calls, when a header was found but its checksum byte had not arrived;
     * it then holds the checksum position relative to the frame start, and the shift at the end of
     * onReceive puts that start at index 0.
     */
    private int mChecksumIndex = 0;

	/**
	 * Frame from index s: 0x5a, 0xa5, length L, command, L data bytes, checksum at s+L+4. The
	 * checksum is the sum of bytes s+2 to s+L+3, minus 1, masked to 8 bits; e.g. L 1, command
	 * 0xe0, data 0x23 gives 0x104, minus 1 and masked = 0x03.
	 */
	@Override
	public void onReceive(byte[] canbusInfo) {
		if (canbusInfo != null) {
			ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Rcv--> " + Print.hex(canbusInfo, 0, canbusInfo.length));
		}
		if (canbusInfo == null || canbusInfo.length <= 0) {
			return;
		}

		// On overflow every buffered byte is dropped, including a pending partial frame; the
		// buffer does not grow.
		if (mSize + canbusInfo.length > 1024) {
			mSize = 0;
			mFrameStartIndex = 0;
			mChecksumIndex = 0;
		}
		System.arraycopy(canbusInfo, 0, DATA_MISC, mSize, canbusInfo.length);
		mSize += canbusInfo.length;

		// finish a frame that was incomplete in the previous chunk
		if (mChecksumIndex != 0) {
			// The checksum byte is still missing, so wait for more data.
			if (mChecksumIndex >= mSize) {
				return;
			}
			// The pending frame sits at index 0, so its length byte is at 2 and the sum runs from
			// 2 to mChecksumIndex-1.
			int checksum = DATA_MISC[2];
			for (int j = 3; j < mChecksumIndex; j++) {
				checksum += DATA_MISC[j];
			}
			checksum = (checksum - 1) & 255;
			if (checksum == (DATA_MISC[mChecksumIndex] & 255)) {
				onHandle(DATA_MISC, 2, DATA_MISC[2] & 255);
				// On success scanning resumes after the checksum byte; on failure it restarts at
				// 2, so the bytes after the bad header are searched for a new frame.
				mFrameStartIndex = mChecksumIndex + 1;
			} else {
				mFrameStartIndex = 2;
			}
			mChecksumIndex = 0;
		}

		// frames: 0x5a 0xa5 len ... checksum
		final int end = mSize - 3;
		// A header check reads up to index+3, so scanning stops three bytes short of mSize; those
		// trailing bytes are kept for the next call.
		while (mFrameStartIndex < end) {
			if (((DATA_MISC[mFrameStartIndex] & 255) == 90) && ((DATA_MISC[mFrameStartIndex + 1] & 255) == 165)) {
				if (mChecksumIndex > 512) {
					mChecksumIndex = 0;
				} else {
					// start + 2 header bytes + length byte + command byte + L data bytes; e.g.
					// start 0 and L 1 give 5.
					mChecksumIndex = mFrameStartIndex + 2 + (DATA_MISC[mFrameStartIndex + 2] & 255) + 2;
					// Incomplete frame: store the checksum position relative to the frame start
					// and stop scanning; the shift below moves the frame to index 0.
					if (mChecksumIndex >= mSize) {
						mChecksumIndex -= mFrameStartIndex;
						break;
					}
					int checksum2 = DATA_MISC[mFrameStartIndex + 2];
					for (int j2 = mFrameStartIndex + 3; j2 < mChecksumIndex; j2++) {
						checksum2 += DATA_MISC[j2];
					}
					checksum2 = (checksum2 - 1) & 255;
					if (checksum2 == (DATA_MISC[mChecksumIndex] & 255)) {
						onHandle(DATA_MISC, mFrameStartIndex + 2, DATA_MISC[mFrameStartIndex + 2] & 255);
						// With the ++ below, scanning continues right after the checksum byte;
						// after a bad checksum the two increments skip the 0x5a 0xa5 pair.
						mFrameStartIndex = mChecksumIndex;
					} else {
						mFrameStartIndex++;
					}
					mChecksumIndex = 0;
				}
			}
			mFrameStartIndex++;
		}

		// Consumed bytes are dropped by moving the unread tail to index 0, which also puts a
		// pending frame's header at 0.
		if (mFrameStartIndex != 0) {

			mSize -= mFrameStartIndex;
			if (mSize != 0) {
				System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
			}
			mFrameStartIndex = 0;
		}
	}
	// a frame is: len, cmd, len data bytes
	private static boolean hasPayload(byte[] data, int begin, int len, int count) {
		return len >= count && begin + 2 + count <= data.length;
	}

	/**
	 * Each case first checks its payload length, so short frames are dropped without effect.
	 */
	@Override
	public void onHandle(byte[] canbusInfo, int begin, int len) {
		if (canbusInfo == null || begin < 0 || begin + 1 >= canbusInfo.length) {
			return;
		}
		switch (canbusInfo[begin + 1] & 255) {
		case 0xe0:
			if (!hasPayload(canbusInfo, begin, len, 1)) {
				break;
			}
			CarMediaSrcTypeHandle(canbusInfo[begin + 2] & 0xff);
			break;
		case 0xf0:
			if (!hasPayload(canbusInfo, begin, len, 2)) {
				break;
			}
			// Builds a string from len-2 bytes starting at the payload, using the platform default
			// charset.
			HandlerCanbus.canbusVer(new String(canbusInfo, begin + 2, len - 2));
			break;
		case 0x32:
			if (!hasPayload(canbusInfo, begin, len, 6)) {
				break;
			}
			// Big-endian 16-bit value from payload bytes 2 and 3; e.g. 0x0b 0xb8 gives 3000,
			// published under both U_ENGINE_SPEED and 1032.
			HandlerCanbus.update(U_ENGINE_SPEED, new int[] { canbusInfo[begin + 4] << 8 & 65280 | canbusInfo[begin + 5] & 255 });
			HandlerCanbus.update(1032, new int[] { canbusInfo[begin + 4] << 8 & 65280 | canbusInfo[begin + 5] & 255 });
			
			HandlerCanbus.update(U_CUR_SPEED, new int[] { canbusInfo[begin + 6] << 8 & 65280 | canbusInfo[begin + 7] & 255 });
			
			break;
		case 0x31:
			if (!hasPayload(canbusInfo, begin, len, 8)) {
				break;
			}
			// Uses payload bytes 0 to 2 and 4 to 7; payload byte 3 is not read.
			byte B0 = canbusInfo[begin + 2];
			byte B1 = canbusInfo[begin + 3];
			byte B2 = canbusInfo[begin + 4];
		
			byte B4 = canbusInfo[begin + 6];
			byte B5 = canbusInfo[begin + 7];
			byte B6 = canbusInfo[begin + 8];
			byte B7 = canbusInfo[begin + 9];
			
			// Each flag is a single bit; e.g. B0 = 0x41 publishes 1 for bits 6 and 0 and 0 for bit
			// 2.
			HandlerCanbus.update(10, new int[] { (B0 >> 6) & 0x01 });
			HandlerCanbus.update(62, new int[] { (B0 >> 2) & 0x01 });
			HandlerCanbus.update(11, new int[] { (B0 >> 0) & 0x01 });
			HandlerCanbus.update(12, new int[] { (B1 >> 4) & 0x01 });
			HandlerCanbus.update(13, new int[] { (B1 >> 3) & 0x01 });
			HandlerCanbus.update(16, new int[] { (B2 >> 5) & 0x01 });
			HandlerCanbus.update(65, new int[] { (B2 >> 4) & 0x01 });

			// All mode flags start at 0 and only the matching mode sets any, so other codes
			// publish every flag as 0; dvr stays 0 in every case.
			int defrostFront = 0;
			int ac = 0;
			int dvr = 0;
			int face = 0;
			int boot = 0;
			switch (B4 & 0xff) {
			case 0x01:
				ac = 1;
				break;
			case 0x05:
				face = 1;
				boot = 1;
				break;
			case 0x06:
				face = 1;
				break;
			case 0x03:
				boot = 1;
				break;
			case 0x0c:
				defrostFront = 1;
				boot = 1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(15, new int[] { dvr });
			HandlerCanbus.update(18, new int[] { defrostFront });
			HandlerCanbus.update(19, new int[] { face });
			HandlerCanbus.update(20, new int[] { boot });
			HandlerCanbus.update(49, new int[] { ac });
			// The raw mode byte is published as a signed value, so codes 0x80 and above arrive
			// negative.
			HandlerCanbus.update(77, new int[] { B4 });
			int wind = B5 & 0xFF;
			HandlerCanbus.update(21, new int[] { wind });
			// When the persist.fyt.reversetemp property is true, the two temperature bytes trade
			// places.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				B6 = canbusInfo[begin + 9];
				B7 = canbusInfo[begin + 8];
			}

			// 0xfe and 0xff become -2 and -3; any other byte passes through as 0 to 253.
			int val = B6 & 255;
			switch (val) {
			case 0xfe:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 0xff:
				HandlerCanbus.update(27, new int[] { -3 });
				break;

			default:
				HandlerCanbus.update(27, new int[] { val });
				break;
			}

			val = B7 & 0xFF;
			switch (val) {
			case 0xfe:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 0xff:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			default:
				HandlerCanbus.update(28, new int[] { val });
				break;
			}
			
			break;
		case 0x41:
			if (!hasPayload(canbusInfo, begin, len, 8)) {
				break;
			}
			// Eight one-byte levels, rear four then front four, each converted by
			// CarGetRadarDistance.
			HandlerMain.radarRl(CarGetRadarDistance(canbusInfo[begin + 2] & 255));
			HandlerMain.radarRml(CarGetRadarDistance(canbusInfo[begin + 3] & 255));
			HandlerMain.radarRmr(CarGetRadarDistance(canbusInfo[begin + 4] & 255));
			HandlerMain.radarRr(CarGetRadarDistance(canbusInfo[begin + 5] & 255));
			HandlerMain.radarFl(CarGetRadarDistance(canbusInfo[begin + 6] & 255));
			HandlerMain.radarFml(CarGetRadarDistance(canbusInfo[begin + 7] & 255));
			HandlerMain.radarFmr(CarGetRadarDistance(canbusInfo[begin + 8] & 255));
			HandlerMain.radarFr(CarGetRadarDistance(canbusInfo[begin + 9] & 255));
			break;
			
			case 0x72:
				if (!hasPayload(canbusInfo, begin, len, 6)) {
					break;
				}
				if((canbusInfo[begin + 2 ]&0xff & 0x80)==0x80)
					{
					CarAroundCam= 1;
					}
				else
					CarAroundCam= 0;
				HandlerCanbus.HandguijNew8(canbusInfo[begin + 6]&0xff,canbusInfo[begin + 7]&0xff,0x86);
				CanKey = canbusInfo[begin + 4]&0xff;
			
				// i is declared in the switch body, which Java treats as one scope, so case 0x74
				// reuses it. The first matching row wins, and i ends at the table length when the
				// code is unknown.
				int i;
				for (i = 0; i < KeyCanKeyTable.length; i++)
				{
					if(CanKey == KeyCanKeyTable[i][0])
						{
						if(CanKey != 0)	TemCanKey = i;
						break;
						}
				}
				if(CanKey != 0)
				{
					if(i < KeyCanKeyTable.length)
					{
						// Key-down goes out only while Longtime is 0. The 100 ms tick raises
						// Longtime and clears it after it passes 5, so a held key sends another
						// key-down on the first 0x72 frame after about 500 ms.
						if(Longtime == 0)
						{
							Longtime++;
							// Code 0x0f sends a fixed MCU command instead of a key event, but only
							// when DataCanbus.sCanbusId_H is 2.
							if((KeyCanKeyTable[i][0] == 0x0f) && (DataCanbus.sCanbusId_H == 2))
							{
								CarQjWcOriSideVideHandle();
							}
							else
								HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
							HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
						}
					}
				}
				else
				{
					// Code 0 means release: send action 1 for the row saved at press, stop the
					// tick, clear Longtime and forget the row.
					if(TemCanKey<KeyCanKeyTable.length && TemCanKey != 0xff)
					{
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
					Longtime = 0;
					}
					TemCanKey = 0xff;
				}
					break;
					
				case 0x74:
					if (!hasPayload(canbusInfo, begin, len, 2)) {
						break;
					}
					// Non-zero codes get bit 7 set, so these buttons use the 0x81 and higher rows
					// of the table; e.g. 0x03 becomes 0x83.
					CanKey2 = canbusInfo[begin + 2]&0xff;
					if(CanKey2 != 0) CanKey2 |= 0x80;
					for (i = 0; i < KeyCanKeyTable.length; i++)
					{
						if(CanKey2 == KeyCanKeyTable[i][0])
							{
							if(CanKey2 != 0)	TemCanKey2 = i;
							break;
							}
					}
					// These buttons have no long-press timer: every frame with a non-zero code
					// sends key-down.
					if(CanKey2 != 0)
					{
						if(i < KeyCanKeyTable.length)
							{
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
							}
					}
					else
					{
						if(TemCanKey2 < KeyCanKeyTable.length && TemCanKey2 != 0xff)
						{
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
						}
						TemCanKey2 = 0xff;
					}
					// knob rotation: compare with the last value to get the direction
					if(CanKey2 == 0)
					{
					// Direction 1 means increase and 2 means decrease, with 0 to 0xff counted as a
					// decrease and 0xff to 0 as an increase. E.g. 0x10 to 0x12 gives one event
					// with code 1, whatever the distance. Codes 1 and 2 select table rows 0x01 and
					// 0x02.
					if(((canbusInfo[begin + 3]&0xff) != CarTurboStpValueTemp))
						{
						if(CarTurboStpValueTemp == 0 && (canbusInfo[begin + 3]&0xff) == 0xff)
							CanKey2 = 2;
						else if(CarTurboStpValueTemp == 0xff&& (canbusInfo[begin + 3]&0xff) == 0)
							CanKey2 = 1;
						else if((canbusInfo[begin + 3]&0xff) > CarTurboStpValueTemp)
							 CanKey2 = 1;
						else 
							CanKey2 = 2;
						}
					// Saved on every frame with no button pressed, so the next comparison uses
					// this frame.
					CarTurboStpValueTemp = (canbusInfo[begin + 3]&0xff);
					
					for (i = 0; i < KeyCanKeyTable.length; i++)
					{
						if(CanKey2 == KeyCanKeyTable[i][0])
						{
						if(CanKey2 != 0)	TemCanKey3 = i;
						break;
						}
					}
					// A turn sends only key-down; the matching action 1 follows on the next frame
					// with no button and no knob change.
					if(CanKey2 != 0)
					{
						if(i < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
					else
					{
						if(TemCanKey3 < KeyCanKeyTable.length && TemCanKey3 != 0xff)
						{
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey3][1], 1);
						}
						TemCanKey3 = 0xff;
					}

					}
					break;
	}
	
	}
	/**
	 * Maps DataMain.sAppId, plus the radio band or DVD device type, to the display source byte;
	 * unmatched cases give 0. Radio bands 65536 to 65538 give 1 to 3, and bands 0 and 1 give 4 and
	 * 5.
	 */
	static byte CarDisSourceIdGet()
	{
		byte sourceid = 0;
		switch (DataMain.sAppId) {
		case 1:
			if(DataRadio.sBand - 65536 == 0){
				sourceid = 0x01;
			}else if(1 == DataRadio.sBand - 65536){
				sourceid = 0x02;
			} else if (2 == DataRadio.sBand - 65536) {
				sourceid = 0x03;
			}else if(DataRadio.sBand + 0 == 0){
				sourceid = 0x04;
			}else if(1 == DataRadio.sBand + 0){
				sourceid = 0x05;
			}
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				sourceid = 0x07;
			} else if (DataDvd.sDeviceType == 2) {
				sourceid = 0x0e;
			} else if (DataDvd.sDeviceType == 3) {
				sourceid = 0x0d;
			}
			break;
		case 5:
			sourceid = 0x0c;
			break;
		case 3:
		case 2:
			sourceid = (byte) 0x0a;
			break;
		case 8:
		case 10:
			sourceid = 0x0d;
			break;
		case 0:
			sourceid = (byte) 0x09;
			break;
		case 6:
			sourceid = (byte) 0x08;
			break;
		case 7:
			sourceid = (byte) 0x0b;
			break;
		default:
			break;
		}
		// While DataMain.sHostBackcar is 1, the source is forced to 0x10 whatever the app.
		if (DataMain.sHostBackcar == 1) {
			sourceid = (byte) 0x10;
		}
		return sourceid;
	}
	
	/**
	 * Builds the 15-byte display frame: header 0x0d 0xd2, the source byte, then text bytes that
	 * start as 0x20 and take digits as 0x30 plus the digit value.
	 */
	static void CarDisNormal()
	{
		{
			int []CanData = new int[15];
			for (int i = 0; i < CanData.length; i++) {
				CanData[i] = 0x20;
			}
			CanData[0] = 0x0d;
			CanData[1] = 0xd2;
			CanData[2] = CarDisSourceIdGet(); // 车机源
			switch (DataMain.sAppId) {
			case 8:
			case 9:
				// E.g. track 12 at 125 s gives digits 0,1,2, a 0x20 gap, then minutes 0,2 and
				// seconds 0,5.
				if(DataMain.sTrackCnt != 0)
				{
					CanData[3] = (DataMain.sTrack/100)%10+0x30;
					CanData[4] = (DataMain.sTrack/10)%10+0x30;
					CanData[5] = (DataMain.sTrack)%10+0x30;
					CanData[6] = 0x20;
					CanData[7] = (DataMain.sPlayTime/60)/10 + 0x30;
					CanData[8] = (DataMain.sPlayTime/60)%10 + 0x30;
					CanData[9] = ((DataMain.sPlayTime)%60)/10 + 0x30;
					CanData[10] = ((DataMain.sPlayTime)%60)%10 + 0x30;
				}
				break;
			case 1:
				// Bands outside 65536 to 65538: five frequency digits with no separator, and a
				// zero in either of the first two places left as 0x20; e.g. sFreq 1530 gives
				// 0x20,'1','5','3','0'. The preset digit (sChannel & 0xff) % 6 + 1 ranges over 1
				// to 6.
				if(DataRadio.sBand - 65536 != 0 && 1 != DataRadio.sBand - 65536
						&& 2 != DataRadio.sBand - 65536)
					{
					CanData[3] = 0x30;
					CanData[4] = ((DataRadio.sChannel & 0xff)%6)+1  + 0x30;
					if(CanData[4] == 0) CanData[4] = 6 + 0x30;
					CanData[6] = ((DataRadio.sFreq / 10000)==0) ? ((DataRadio.sFreq / 10000)+0x20) : ((DataRadio.sFreq / 10000)+0x30);
					CanData[7] = (((DataRadio.sFreq % 10000) / 1000)==0) ? (((DataRadio.sFreq % 10000)/1000)+0x20) : (((DataRadio.sFreq % 10000)/1000)+0x30);
					CanData[8] = ((DataRadio.sFreq % 1000) / 100) + 0x30;
					CanData[9] = ((DataRadio.sFreq % 100) / 10) + 0x30;
					CanData[10] = (DataRadio.sFreq % 10) + 0x30;
					}
				else
					{
					// Bands 65536 to 65538: four digits with 0x2e before the last one, and the
					// final digit of sFreq is not shown; e.g. 10130 gives '1','0','1',0x2e,'3'.
					CanData[3] = 0x30;
					CanData[4] = ((DataRadio.sChannel & 0xff)%6)+1 + 0x30;
					if(CanData[4] == 0) CanData[4] = 6 + 0x30;
					CanData[6] = ((DataRadio.sFreq / 10000)==0) ? ((DataRadio.sFreq / 10000)+0x20) : ((DataRadio.sFreq / 10000)+0x30);
					CanData[7] = ((DataRadio.sFreq % 10000)/1000) + 0x30;
					CanData[8] = ((DataRadio.sFreq % 1000)/100) + 0x30;
					CanData[9] = 0x2e;
					CanData[10] = ((DataRadio.sFreq % 100)/10) + 0x30;
					}
				break;
			case 6:
				// For sTvType 1: the channel (tens digit only from 10 up), 0x2d, then sFreq/100
				// with 0x2e before its last two digits; e.g. charlong 55250 gives 5,5,2,0x2e,5,0.
				if (DataTv.sTvType == 1) {
					if((DataTv.sChannel / 10)>0)
					CanData[3] = (DataTv.sChannel / 10) + 0x30; 
					CanData[4] = (DataTv.sChannel % 10) + 0x30; 
					CanData[5] = 0x2d;
					int charlong = DataTv.sFreq/100;
					if((charlong / 10000)>0)
					CanData[6] = (charlong / 10000) + 0x30; 
					CanData[7] = ((charlong % 10000)/1000) + 0x30;
					CanData[8] = ((charlong % 1000)/100) + 0x30;
					CanData[9] = 0x2e;
					CanData[10] = ((charlong % 100)/10) + 0x30;
					CanData[11] = ((charlong % 10)/1) + 0x30;
				}
				break;
			case 4:
				if (DataDvd.sTotalTrack != 0) {
					CanData[3] = DataDvd.sPlayTrack / 100%10  + 0x30;
					CanData[4] = DataDvd.sPlayTrack / 10%10 + 0x30;
					CanData[5] = DataDvd.sPlayTrack%10 + 0x30;
					CanData[6] = 0x20;
					CanData[7] = DataDvd.sPlayTime / 60/10 + 0x30;
					CanData[8] = DataDvd.sPlayTime / 60 % 10 +  0x30;
					CanData[9] = DataDvd.sPlayTime % 60/10  + 0x30;
					CanData[10] = DataDvd.sPlayTime % 60%10 + 0x30;
				}
				break;
			}

			// The MCU frame is 0xe3 followed by the 15 bytes; the (byte) cast turns values above
			// 0x7f negative, e.g. 0xd2 becomes -46.
			int[] data = new int[15 + 1];
			data[0] = 0xe3;
			int len = data.length > 15 ? 15 : data.length;
			for (int i = 0; i < len; i++) {
				data[i + 1] = (byte) CanData[i];
			}
			ToolkitDev.writeMcu(data);
		}
	}
	
	/**
	 * Shows the volume in the same 15-byte frame as CarDisNormal and sets Vol_dis_cnt, so the next
	 * four mCarDisNormal runs leave it on screen.
	 */
	void CarDisVolume()
	{
		int []CanData = new int[15];
		Vol_dis_cnt = 4;
		for (int i = 0; i < CanData.length; i++) {
			CanData[i] = 0x20;
		}
		CanData[0] = 0x0d;
		CanData[1] = 0xd2;
		CanData[2] = CarDisSourceIdGet(); // 车机源
		
		// Muted or volume 0 shows a fixed four-byte label. Otherwise a three-byte label is
		// followed by the volume in bytes 7 and 8, with the tens digit only from 10 up; e.g. 25
		// gives '2','5' and 7 gives 0x20,'7'.
		if(DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) // mute
		{
			CanData[3] = 0x4d;
			CanData[4] = 0x55;
			CanData[5] = 0x54;
			CanData[6] = 0x45;
		}
		else
		{
			CanData[3] = 0x56;
			CanData[4] = 0x4F;
			CanData[5] = 0x4C;
			if(DataSound.sVolDst >= 10)
			{
			CanData[7] = (DataSound.sVolDst) / 10 + 0x30;
			}
			CanData[8] = (DataSound.sVolDst) % 10 + 0x30;
		}
		int[] data = new int[15 + 1];
		data[0] = 0xe3;
		int len = data.length > 15 ? 15 : data.length;
		for (int i = 0; i < len; i++) {
			data[i + 1] = (byte) CanData[i];
		}
		ToolkitDev.writeMcu(data);
	}
	/**
	 * Combines front and rear values into one position from 0 to 40 with 20 at the center. A
	 * non-zero F takes precedence and gives 20 - F/7, R gives 20 + R/7, and 0x86 or more saturates
	 * at 0 or 40. E.g. F 70 gives 10; F 0 with R 70 gives 30; both 0 give 20.
	 */
	static int CarBackTrackHandle(int F,int R)
	{
	   int result=0;
	   if(F!=0)
	   {
		   if(F>=0x86)
			   result=0;
	       else
	       result=20-(F/7);
	   }
	   else 
	   {
		   if(R!=0)
		   {
			   if(R>=0x86)
				   result=40;
			   else
			   {
				   result=(R/7);
				   result=result+20;
			   }
		   }
		   else
			   result=20;
	   }
	   return result;
	}

	/**
	 * Converts level 0 to 4 into 15, 9, 6, 3, 0; any other level also gives 15, the same as level
	 * 0.
	 */
	static int CarGetRadarDistance(int value) {
		switch (value) {
		case 0:
			value = 15;
			break;
		case 1:
			value = 9;
			break;
		case 2:
			value = 6;
			break;
		case 3:
			value = 3;
			break;
		case 4:
			value = 0;
			break;
		default:
			value = 15;
			break;
		}
		return value;
	}

	void CarQjWcOriSideVideHandle()
	{
		ToolkitDev.writeMcu(0xe3, 2, 0xfd, 1,0);
	}
	/**
	 * Acts on the source value from command 0xe0: 0x20 selects radio band -2, 0x21 and 0x22 band
	 * -3, and 0x23 to 0x27 open pages, with 0x24 and 0x27 both opening the audio player; other
	 * values are ignored.
	 */
	void CarMediaSrcTypeHandle(int Mtype)
	{
		switch (Mtype) {
		case 0x20:
			DataRadio.sCmd.band(-2);
			break;
		case 0x21:
		case 0x22:
			DataRadio.sCmd.band(-3);
			break;
		case 0x23:

			JumpPage.dvd();
			break;
		case 0x24:
			JumpPage.audioPlayer();
			break;
		case 0x25:
			JumpPage.btPageBtAvForce();
			break;
		case 0x26:
			
			JumpPage.aux();// AUX
			break;
		case 0x27:
			JumpPage.audioPlayer();
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Long-press timer for 0x72 keys, run every 100 ms: it counts Longtime up, then at 6 it
	 * removes itself and clears Longtime, which allows the held key to send key-down again.
	 */
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		public void run() {
			Longtime++;
			if (Longtime > 5) {
				HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
				Longtime = 0;
			}
		}
	};
	
	byte Longtime =0;
	/**
	 * Runs every second and on radio frequency or band changes; each run counts Vol_dis_cnt down,
	 * so radio notifications also shorten the volume display.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			if (Vol_dis_cnt > 0)
				Vol_dis_cnt--;
			if (Vol_dis_cnt == 0)
				CarDisNormal();
		}
	};

	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			CarDisVolume();
		}
	};

	/**
	 * Sends the current ID3 title with command 0xd3 when NE_ID3_TITLE fires.
	 */
	private Runnable mId3Song = new Runnable() {

		@Override
		public void run() {
			writeID3Cmd(0xd3, DataMain.sId3Title);
		}
	};
	
	
	/**
	 * Periodic data request, added to the 500 ms tick only in portrait orientation.
	 */
	private Runnable mRequestData = new Runnable() {
		
		@Override
		public void run() {
			ToolkitDev.writeMcu(0xe3, 2, 0x0a, 1, 50);
		}
	};
	
	/**
	 * Runs every second but writes only when the minute count or the 12/24-hour setting changes,
	 * so the MCU gets about one clock frame per minute.
	 */
	private Runnable mSendTime = new Runnable() {
		
		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			
			long millis = t.toMillis(false)/60000;
			int format = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
			if (mLastMillis != millis || mLastFormat != format) {
				mLastMillis = millis;
				mLastFormat = format;
				// The year is sent minus 2000, and the month plus 1 because Time.month counts from
				// 0.
				byte year = (byte) (t.year - 2000);
				byte month = (byte) (t.month + 1);
				byte day = (byte) t.monthDay;
				byte hour = (byte) t.hour;
				byte minute = (byte) t.minute;
				byte pm = (byte) (Calendar.getInstance(TimeZone.getDefault())
						.get(Calendar.AM_PM) == Calendar.AM ? 0 : 1);
				ToolkitDev.writeMcu(0xe3, 10, -53, year, month, day, hour, minute, format, pm,
						0, 0, 0);
			}
		}
	};
	/**
	 * -1 never equals a real minute count or format flag, so the first run after in() always
	 * sends.
	 */
	private long mLastMillis = -1;
	private int mLastFormat = -1;
	
	/**
	 * Resets the clock cache, registers the runnables and notifiers, and fills CANBUS_INFO; out()
	 * must undo every registration made here.
	 */
	@Override
	public void in() {
		mLastMillis = -1;
		mLastFormat = -1;
		EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
		HandlerCanbus.addSecondTick(mSendTime);
		if(App.getInstance().getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT)
		{
			HandlerCanbus.add500msTick(mRequestData);
		}
		HandlerCanbus.addSecondTick(mCarDisNormal);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 1;
		// The air-control types that cmdAirToCanbus handles.
		CANBUS_INFO.mAirControlSupport = new int[] {
				33,
				34,
				35,
				36,
				37,
				38,
				39,
				41,
				42 };

		CANBUS_INFO.mExistParonama = 0;
		// mExistParonama is set only for sCanbusId_H 1 and 2.
		switch (DataCanbus.sCanbusId_H) {
		case 1:
		case 2:
			CANBUS_INFO.mExistParonama = 1;
			break;
		
		default:
			break;
		}
	}
	
	
	/**
	 * Removes what in() added; the 500 ms tick is removed under the same portrait check that added
	 * it.
	 */
	@Override
	public void out() {
		EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
		HandlerCanbus.removeSecondTick(mSendTime);
		if(App.getInstance().getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
			HandlerCanbus.remove500msTick(mRequestData);
		}
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
	}

	/**
	 * Frame: 0xe3, 16, the command, then up to seven characters, each sent as the high then low
	 * byte of codePointAt; unused bytes stay 0. E.g. code 0x4e2d gives 0x4e, 0x2d. A null title
	 * sends only zeros after the header.
	 */
	private void writeID3Cmd(int cmd, String str) {
		if (str == null) {
			str = "";
		}
		
		int[] data = new int[19];
		data[0] = 0xe3;
		data[1] = 16;// id3 Length
		data[2] = cmd;// id3 cmd
		int len = str.length() > 7 ? 7 : str.length();
		for (int i = 0; i < len; i++) {
			int code = str.codePointAt(i);
			data[3+(i<<1)] = (code>>8)&0xff;
			data[4+(i<<1)] = code&0xff;
		}
		ToolkitDev.writeMcu(data);
	}

	/**
	 * For what 0, air key ints[0] goes as a press (ints[1] 1) or release (ints[1] 0) on both the
	 * direct CAN link and the MCU; other ints[1] values send nothing. what 1003 sends a fixed MCU
	 * command.
	 */
	@Override
	public void cmd(int what, int[] ints, float[] floats, final String[] strings) throws RemoteException {
		switch (what) {
		case 0:
			if (ints != null && ints.length > 1) {
				if (ints[1] == 1) {
					byte[] bs = new byte[] { (byte) 0x5a, (byte) 0xa5, (byte) 0x02, (byte) 0x3d, (byte) ints[0], (byte) 0x01, 0 };
					writeObd(bs);
				} else if (ints[1] == 0) {
					byte[] bs = new byte[] { (byte) 0x5a, (byte) 0xa5, (byte) 0x02, (byte) 0x3d, (byte) ints[0], 0, 0 };
					writeObd(bs);
				}

				if (ints[1] == 1) {
					ToolkitDev.writeMcu(0xe3, 2, 0x3d, ints[0], 1);
				} else if (ints[1] == 0) {
					ToolkitDev.writeMcu(0xe3, 2, 0x3d, ints[0], 0);
				}
			}
			break;
		case 1003:
			ToolkitDev.writeMcu(0xe3, 2, -3, 1,0);

			break;
		}
	}
	
	/**
	 * Sends a full press and then a release of the given air key on both links, so each call acts
	 * as one key tap.
	 */
	private void ControlAir(int number)
	{
		byte[] bs = new byte[] { (byte) 0x5a, (byte) 0xa5, (byte) 0x02, (byte) 0x3d, (byte) number, (byte) 0x01, 0 };
		writeObd(bs);
		bs = new byte[] { (byte) 0x5a, (byte) 0xa5, (byte) 0x02, (byte) 0x3d, (byte) number, 0, 0 };
		writeObd(bs);
		ToolkitDev.writeMcu(0xe3, 2, 0x3d, number, 1);
		ToolkitDev.writeMcu(0xe3, 2, 0x3d, number, 0);
	}

	/**
	 * canValue[0] is the type and canValue[1] the wanted state. For on/off types a tap is sent
	 * only when DataCanbus.DATA, at the index the 0x31 handler updates for that function, differs
	 * from the request; e.g. type 33 with 1 taps key 1 when DATA[10] is 0 and sends nothing when
	 * it is 1.
	 */
	@Override
	public void cmdAirToCanbus(int[] canValue) {
		if ((canValue != null) && (canValue.length >= 2)) {
			switch (canValue[0]) {// 类型
			case 33:
				if (canValue[1] != 0) {
					if (DataCanbus.DATA[10] == 0) {
						ControlAir(1);
					}
				} else {
					if (DataCanbus.DATA[10] == 1) {
						ControlAir(1);
					}
				}
				break;
			case 34:
				if (canValue[1] != 0) {
					if (DataCanbus.DATA[11] == 0) {
						ControlAir(2);
					}
				} else {
					if (DataCanbus.DATA[11] == 1) {
						ControlAir(2);
					}
				}
				break;
			case 35:
				if (canValue[1] != 0) {
					if (DataCanbus.DATA[13] == 0) {
						ControlAir(4);
					}
				} else {
					if (DataCanbus.DATA[13] == 1) {
						ControlAir(4);
					}
				}
				break;
			case 36:
				if (canValue[1] != 0) {
					if (DataCanbus.DATA[65] == 0) {
						ControlAir(5);
					}
				} else {
					if (DataCanbus.DATA[65] == 1) {
						ControlAir(5);
					}
				}
				break;
			case 37:
				if (canValue[1] != 0) {
					if (DataCanbus.DATA[16] == 0) {
						ControlAir(6);
					}
				} else {
					if (DataCanbus.DATA[16] == 1) {
						ControlAir(6);
					}
				}
				break;
			case 38:
				// Type 38 acts only on exactly 1 or 0, while the types above treat any non-zero
				// value as on.
				if (canValue[1] == 1) {
					if (DataCanbus.DATA[12] == 0) {
						ControlAir(7);
					}
				} else if (canValue[1] == 0) {
					if (DataCanbus.DATA[12] == 1) {
						ControlAir(7);
					}
				}
				break;

			case 39:
				// Types 39, 41 and 42 always send a tap, with one key per direction chosen by the
				// value; for 39 only -1 selects key 11.
				if (canValue[1] == -1) {
					ControlAir(11);
				} else {
					ControlAir(12);
				}
				break;
			case 41:
				if (canValue[1] != 0) {
					ControlAir(13);
				} else {
					ControlAir(14);
				}
				break;
			case 42:

				if (canValue[1] != 0) {
					ControlAir(15);
				} else {
					ControlAir(16);
				}
				break;
			}
		}
	}
	/**
	 * Writes the checksum into the last byte and sends the frame straight to the CAN link; frames
	 * of three bytes or fewer are ignored. The sum includes the last byte, so callers must leave
	 * it 0; e.g. 5a a5 02 3d 01 01 00 sums to 320, masked to 0x40.
	 */
	public static void writeObd(byte[] canbusDatas) {
		if ((canbusDatas == null) || (canbusDatas.length <= 2)) {
			return;
		}
		// the last byte holds the checksum
		int end = canbusDatas.length - 1;
		int checkSum = canbusDatas[0];
		for (int i = 1; i <= end; i++) {
			checkSum += canbusDatas[i];
		}
		checkSum &= 255;
		canbusDatas[end] = ((byte) checkSum);
		
		ToolkitDev.writeCanbusDirect(canbusDatas);
	}
	
	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	/**
	 * Sends the current value of slot what to the new callback at once; an out-of-range what gets
	 * no initial value.
	 */
	@Override
	public void register(IModuleCallback cb, int what, int update) throws RemoteException {
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(cb, what, new int[] { DataCanbus.DATA[what] });
		}
		
	}
	
	/**
	 * Does nothing unless CANBUS_INFO.mExistCarVol is 1. The step is clamped to 0..36 and mapped
	 * through MAIN_CARVOL_TABLE, e.g. 10 gives 14 and 50 gives 40, and then the ramp starts.
	 */
	@Override
	public void vol2Ic(int val) {
		if (CANBUS_INFO.mExistCarVol == 1) {
			mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(val, 0, MAIN_CARVOL_TABLE.length - 1)];
			setVol2Ic(mDstVol);
		}
	}

	/**
	 * False while a ramp step is pending; synchronousCarVol acts only when it is true.
	 */
	private boolean isVolEnd = true;
	// steps the amp volume one unit every 100 ms towards mDstVol
	private synchronized void setVol2Ic(int vol) {
		// Each call moves mCurrVol one step toward mDstVol and posts itself again after 100 ms. It
		// reads mDstVol rather than its argument, so a target changed by vol2Ic during a ramp
		// changes the running ramp too. E.g. 10 to 14 takes four steps, then a final call sends 14
		// again.
		if (mCurrVol < mDstVol) {
			isVolEnd = false;
			mCurrVol += 1;
			controlCarAmp(CAR_AMP_VOL, mCurrVol);
			HandlerNotRemove.getInstance().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setVol2Ic(mCurrVol);
				}
			}, 100);
		} else if (mCurrVol > mDstVol) {
			isVolEnd = false;
			mCurrVol -= 1;
			controlCarAmp(CAR_AMP_VOL, mCurrVol);
			HandlerNotRemove.getInstance().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setVol2Ic(mCurrVol);
				}
			}, 100);
		} else {
			isVolEnd = true;
			mCurrVol = mDstVol;
			controlCarAmp(CAR_AMP_VOL, mDstVol);
		}
		
	}
	/**
	 * On the 500 ms tick, once no ramp is running, sends mDstVol and removes itself.
	 */
	private Runnable synchronousCarVol = new Runnable() {
		
		@Override
		public void run() {
			if (isVolEnd) {
				setVol2Ic(mDstVol);
				HandlerCanbus.remove500msTick(synchronousCarVol);
			}
		}
	};
	
	/**
	 * EQ_GAIN_SRC gains are halved and clamped to 0..10, e.g. 14 becomes 7, then passed through
	 * EQ_TABLE. Null or empty indexs sends all three bands; otherwise indexs[1] picks bass (0),
	 * middle (1) or treble (2), and a one-element array sends nothing.
	 */
	@Override
	public void eq2Ic(int[] indexs) {
		if (CANBUS_INFO.mExistCarEq == 1) {
			mBass = ToolkitMath.clamp((DataSound.EQ_GAIN_SRC[0]) >> 1, 0, 10);
			mSenor = ToolkitMath.clamp((DataSound.EQ_GAIN_SRC[1]) >> 1, 0, 10);
			mTreble = ToolkitMath.clamp((DataSound.EQ_GAIN_SRC[2]) >> 1, 0, 10);
			if (indexs == null || indexs.length == 0) {
				controlCarAmp(CAR_AMP_BASS, EQ_TABLE[mBass]);
				controlCarAmp(CAR_AMP_MID, EQ_TABLE[mSenor]);
				controlCarAmp(CAR_AMP_TRE, EQ_TABLE[mTreble]);
			} else if (indexs.length > 1) {

				switch (indexs[1]) {
				case 0:
					controlCarAmp(CAR_AMP_BASS, EQ_TABLE[mBass]);
					break;
				case 2:
					controlCarAmp(CAR_AMP_TRE, EQ_TABLE[mTreble]);
					break;
				case 1:
					controlCarAmp(CAR_AMP_MID, EQ_TABLE[mSenor]);
					break;
				default:
					break;
				}

			}
		}
	}
	
	/**
	 * sFadeSrc and sBalSrc are clamped to 0..15 and scaled by BALANCE_FADE_TABLE to 0..10, e.g. 7
	 * becomes 4; indexs[1] 0 sends balance and 1 sends fade.
	 */
	@Override
	public void field2Ic(int[] indexs) {
		if (CANBUS_INFO.mExistCarField == 1) {
			mFad = ToolkitMath.clamp(DataSound.sFadeSrc, 0, BALANCE_FADE_TABLE.length - 1);
			mBal = ToolkitMath.clamp(DataSound.sBalSrc, 0, BALANCE_FADE_TABLE.length - 1);
			if (indexs == null || indexs.length == 0) {
				controlCarAmp(CAR_AMP_FAD, BALANCE_FADE_TABLE[mFad]);
				controlCarAmp(CAR_AMP_BAL, BALANCE_FADE_TABLE[mBal]);
			} else if (indexs.length > 1) {
				switch (indexs[1]) {
				case 0:
					controlCarAmp(CAR_AMP_BAL, BALANCE_FADE_TABLE[mBal]);
					break;
				case 1:
					controlCarAmp(CAR_AMP_FAD, BALANCE_FADE_TABLE[mFad]);
					break;
				default:
					break;
				}
			}

		}
	}
	
	/**
	 * Creates one CarAmpReg per amp command with a 100 ms delay; until this runs, controlCarAmp
	 * drops every value.
	 */
	private void init() {
		REG_ARRAY.put(CAR_AMP_FAD, new CarAmpReg(CAR_AMP_FAD, 100));
		REG_ARRAY.put(CAR_AMP_BAL, new CarAmpReg(CAR_AMP_BAL, 100));
		REG_ARRAY.put(CAR_AMP_BASS, new CarAmpReg(CAR_AMP_BASS, 100));
		REG_ARRAY.put(CAR_AMP_TRE, new CarAmpReg(CAR_AMP_TRE, 100));
		REG_ARRAY.put(CAR_AMP_MID, new CarAmpReg(CAR_AMP_MID, 100));
		REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL, 100));
	}
	
	/**
	 * Sends volume, EQ and field again, using the current DataSound values.
	 */
	private void initAmp() {
		vol2Ic(DataSound.sVolSrc);
		eq2Ic(null);
		field2Ic(null);
	}

	public static void controlCarAmp(int cmd, int value) {
		CarAmpReg reg = REG_ARRAY.get(cmd);
		if (reg != null) {
			reg.setValue(value);
		}
	}
	
	
/**
 * Holds the latest value for one amp command and writes it to the MCU with command 0xad at most
 * once per delay window.
 */
public static class CarAmpReg implements Runnable {
		
		private final int mCmdId;
		private int mValue;
		private final int mRunDelay;
		private boolean mWait4Run = false;
		
		public CarAmpReg(int cmdId, int runDelay) {
			mCmdId = cmdId;
			mRunDelay = runDelay;
		}
		
		// coalesces value changes; only the latest value is sent after the delay
		public synchronized void setValue(int value) {
			mValue = value;
			// E.g. setValue 10, 11 and 12 within 100 ms posts once and writes 12.
			if (!mWait4Run) {
				mWait4Run = true;
				HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
			}
		}


		/**
		 * Clearing mWait4Run after the write lets the next setValue post again; both methods lock
		 * this object, so a value set during a write waits until the write ends.
		 */
		@Override
		public synchronized void run() {
			ToolkitDev.writeMcu(0xE3, 2, 0xad, mCmdId, mValue);
			mWait4Run = false;
		}

	}
	private static final NotifyEvent NE_CARAMP_ON = new NotifyEvent();
	/**
	 * Sets the amp volume to 0 unless ACC, MCU and mCarAmpState are all non-zero, and reloads
	 * every amp setting only when all three are exactly 1.
	 */
	private Runnable CAR_AMP_CONTROL = new Runnable() {
		
		@Override
		public void run() {
			if (!(DataMain.sAccOn != 0 && DataMain.sMcuOn != 0 && mCarAmpState != 0)) {
				vol2Ic(0);
			} else if (DataMain.sAccOn == 1 && DataMain.sMcuOn == 1 && mCarAmpState == 1) {
				initAmp();
			}
		}
		
	};
	
	/**
	 * With ACC and MCU both 1, copies the head-unit mute to the amp: volume 0 when muted,
	 * otherwise the source volume through vol2Ic.
	 */
	private Runnable MAIN_VOL_MUTE = new Runnable() {
		
		@Override
		public void run() {
			if (DataMain.sAccOn == 1 && DataMain.sMcuOn == 1) {
				if (DataSound.sMuteSrc == 1) {
					vol2Ic(0);
				} else {
					vol2Ic(DataSound.sVolSrc);
				}
			}
			
		}
	};
	
}
