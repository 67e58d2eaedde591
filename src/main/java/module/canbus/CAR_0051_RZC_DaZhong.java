/*
 * Drives a car-bus adapter for a family of model ids. Serial bytes are gathered in onReceive,
 * split into checksummed frames, acknowledged with 0xFF and dispatched by command byte in
 * onHandle. onHandle turns each frame into HandlerCanbus slot updates, radar distances, key events
 * and page switches. Traffic toward the car goes through writeObd, which checksums frames, and
 * ToolkitDev.writeMcu, which sends MCU commands; these are issued from cmd(), from periodic tick
 * runnables and from event listeners that in() registers by DataCanbus.sCanbusId_H and out()
 * removes. Fields such as autopark, radar_onoff, the pressed-key indices and the navigation values
 * are written by frames or broadcasts and read by those runnables. Car amplifier volume passes
 * through CarAmpReg entries kept in a static registry.
 */
package module.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;
import android.util.Log;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.DataDev;
import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;

import util.ConcurrentSparseArray;
import util.EventUtil;
import util.HandlerHelper;
import util.HandlerNotRemove;
import util.HandlerRemove;
import util.IReceiver;
import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;
import util.SharedPreferencesHelper;
import util.ToolkitMath;
import util.log.LogType;

public class CAR_0051_RZC_DaZhong extends CanbusBase implements IReceiver {
	private static final int CAR_AMP_VOL = 0;
	/**
	 * Each of these holds the row index, in the matching key table, of the last button that went
	 * down; 0xff means none is held, so a release report with no earlier press sends no key-up.
	 */
	int TemCanKey = 0xff, TemCanKey2 = 0xff, TemCanKey3 = 0xff;
	private ReceiverBroadCast mReceiverBroadCast;
	int CanKey = 0;
	/**
	 * Rows are {code from the bus, key code passed to HandlerAnalysis.keyEvent}. Lookups scan from
	 * the top and stop at the first row whose first column matches, so several bus codes may share
	 * one key code but a repeated bus code would only ever hit its first row.
	 */
	int KeyCanKeyTable[][] = { { 0x01, 7 }, { 0x02, 8 }, { 0x03, 3 }, { 0x04, 4 }, { 0x05, 18 }, { 0x06, 12 }, { 0x07, 2 },{ 0x08, 13 }, { 0x09, 29 }, { 0x0a, 1 }, 
			{ 0x0b, 12 },{ 0x0c, 16 }, { 0x10, 1 }, { 0x11, 5 }, { 0x12, 24 }, { 0x13, 54 }, { 0x14, 25 }, {0x16, 29}, { 0x21, 40 }, { 0x22, 41 }, {0x23, 42},
			{0x24, 43}, {0x25, 44}, {0x26, 45}, {0x27, 46}, {0x28, 47}, {0x29, 48}};
	/**
	 * Second table, used for 0x27 frames that are not 8 bytes long; same row layout and lookup as
	 * KeyCanKeyTable.
	 */
	int CanKey2 = 0;
	int KeyCanKeyTable2[][] = { { 0x01, 54 }, { 0x02, 5 }, { 0x03, 18 }, { 0x04, 6 }, { 0x05, 55 }, { 0x06, 30 }, { 0x07, 31 }, {0x08, 29}, {0x09, 34}, {0x0a, 35},
			{0x0b, 53}, {0x0c, 24}, {0x0d, 1}, { 0x11, 30 }, { 0x12, 31 }, { 0x13, 32 }, {0x14, 34}, {0x15, 35}, {0x16, 33}};
	/**
	 * Third table, used for 0x28 frames except on id 0x90033; same row layout and lookup as
	 * KeyCanKeyTable.
	 */
	int CanKey3 = 0;
	int KeyCanKeyTable3[][] = { { 0x01, 29 }, { 0x02, 54 }, { 0x03, 9 }, { 0x04, 18 }, { 0x05, 1 }, { 0x06, 58 }, { 0x07, 63 }, {0x08, 55}, {0x09, -1}, {0x0a, 34},
			{0x0b, 32}, {0x0c, 3}, {0x0d, 33}, { 0x0E, 35 }, { 0x0F, 6 }, { 0x10, 4 }, {0x18, 24}, {0x38, 12}, {0x40, 7}, {0x41, 8}, {0x50, 30}, {0x51, 31}, {0x71, 9}};
	/**
	 * Last reverse bit seen in a 0x24 frame; page switching reacts only when the new bit differs
	 * from this one.
	 */
	int mbackCar = 0;
	/**
	 * Starts at -1, a value byte data in a 0x40 frame can never equal, so the first such frame
	 * always counts as a change.
	 */
	int jumpCarui = -1;
	/**
	 * Set when this class opened the aux or car-UI page for a 0x24 or 0x40 frame, so the matching
	 * close only sends the back key for a page it opened itself.
	 */
	private boolean iJumppage = false;
	int carmute = 0;
	/**
	 * Reassembly buffer for serial input; bytes 0 to mSize-1 are received but not yet consumed,
	 * and any partial frame is kept at index 0.
	 */
	private  final byte[] DATA_MISC = new byte[1024];
	private int mSize = 0;
	private int mFrameStartIndex = 0;
	/**
	 * 0 while no partial frame is pending; otherwise the checksum position of the frame waiting at
	 * index 0, relative to the buffer start.
	 */
	private int mChecksumIndex = 0;

	/**
	 * Last raw light byte from a 0x7D/0x01 frame, republished each second by mCarDisNormal.
	 */
	int lightstate = 0;
	/**
	 * Becomes true once a 0x7D/0x08 frame has been handled; from then on 0x26 frames are ignored,
	 * and nothing in this class sets it back.
	 */
	boolean recguij = false;

	/**
	 * Seconds left before mCarDisNormal may resend the normal display after a volume display;
	 * mCarDisVolume loads it with 4.
	 */
	int volcnt = 0;
	/**
	 * Runs from the second tick and on radio frequency changes. Each run counts volcnt down and
	 * sends the normal display only once it reaches 0, so a volume display stays up for about four
	 * runs before it is replaced. It also republishes lightstate to the callback list every run.
	 */
	private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
        	if(volcnt > 0){
        		volcnt--;
        	}
        	// Every run except on id 0x44 also writes this request, whether or not the display is
        	// sent.
        	if(DataCanbus.sCanbusId_H != 0x44)
        	ToolkitDev.writeMcu(227, 144, 2, 0x41, 0x02);
        	if(volcnt == 0){
	            if(DataCanbus.sCanbusId_H == 0x44)
	            {
	            	CarDisNormal_JH();
	            }else{
	            	Type1Xp1Data.CarDisNormal39();
	            }
        	}
            ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.U_6606_CARINF   lightstate ==  " + lightstate);
            ModuleCallbackList.update(DataCanbus.MCLS, 
            		1049, new int[]{11 , lightstate}, null, null);
        }
    };

	/**
	 * Sends the volume display at once on source volume or mute changes and holds off the normal
	 * display through volcnt.
	 */
	private Runnable mCarDisVolume = new Runnable() {

        @Override
        public void run() {
            if(DataCanbus.sCanbusId_H == 0x44)
            {
            	CarDisVolume_JH();
            }else{
            	Type1Xp1Data.CarDisVolume6();
            }
            // Set after the send: with ticks only, runs two to four decrement it to 3, 2, 1, and
            // the fifth run reaches 0 and sends the normal display; radio frequency events shorten
            // this because they also run mCarDisNormal.
            volcnt = 4;
        }
    };
    
    byte Longtime = 0;
	/**
	 * 100 ms tick that debounces held buttons: while Longtime is nonzero, a second button-down for
	 * 0x05 or the non-immediate table keys is ignored. The tick raises Longtime once per run and
	 * removes itself when it passes 11, after the 11th run, then clears Longtime.
	 */
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		
		@Override
		public void run() {
			Longtime++;
			if(Longtime > 11)
			{
				HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
				Longtime = 0;
			}
		}
	};
    /**
     * Listener added to source volume changes for ids with car volume, so each change pushes
     * mDstVol through the amplifier register.
     */
    Runnable setVol2Ic = new Runnable() {
		
		@Override
		public void run() {
			setVol2Ic();
		}
	};
	
	/**
	 * Persisted settings for radar volume, reverse type and screen type, under the keys
	 * C_RADAR_VOL, C_BACK_CAR_TYPE and C_SCREEN_TYPE.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	/**
	 * mCarVol is the volume the car last reported in a long 0x27 frame, clamped to 0..30; mDstVol
	 * is the volume wanted. Both are static, so every instance shares them.
	 */
	private static int mCarVol;
	private static int mDstVol;
	private static int mRadarVol = 0;
	private final int C_RADAR_VOL = 1;
	private static int mBackCarType = 0;
	private final int C_BACK_CAR_TYPE = 2;
	private static int mScreenType = 0;
	private final int C_SCREEN_TYPE = 3;
	int SrcVolPre = 0;
	/**
	 * Slot ids for HandlerCanbus.update and register(). They run upward from 98 in steps of one:
	 * U_MISC_END is 112, the per-frame fields start at 113, and U_CNT_MAX is 162.
	 */
	public static final int U_MISC_BEGIN = 98;
	public static final int U_CUR_OIL_EXPEND = U_MISC_BEGIN + 0;
	public static final int U_LOW_OIL_WARN = U_MISC_BEGIN + 1;
	public static final int U_LOW_BATTERY_WARN = U_MISC_BEGIN + 2;
	public static final int U_LIFE_BELT_WARN = U_MISC_BEGIN + 3;
	public static final int U_CLEAN_FLUIT_WARN = U_MISC_BEGIN + 4;
	public static final int U_HANDLE_BRAKE_WARN = U_MISC_BEGIN + 5;
	public static final int U_RESIDUAL_OIL = U_MISC_BEGIN + 6;
	public static final int U_BATTERY_VOLTAGE = U_MISC_BEGIN + 7;
	public static final int U_DRIVE_MILE = U_MISC_BEGIN + 8;
	public static final int U_PARK = U_MISC_BEGIN + 9;
	public static final int U_RADAR_MUTE = U_MISC_BEGIN + 10;
	public static final int U_CUR_SPEED = U_MISC_BEGIN + 11;
	public static final int U_ENGINE_SPEED = U_MISC_BEGIN + 12;
	public static final int U_OUT_TEMP = U_MISC_BEGIN + 13;
	public static final int U_MISC_END = U_MISC_BEGIN + 14;
	
	public static final int U_CARINF_D41_D11_D1_B76 = U_MISC_END + 1;
	public static final int U_CARINF_D41_D11_D1_B5 = U_MISC_END + 2;
	public static final int U_CARINF_D41_D11_D1_B4 = U_MISC_END + 3;
	public static final int U_CARINF_D41_D11_D1_B3 = U_MISC_END + 4;
	public static final int U_CARINF_D41_D11_D1_B20 = U_MISC_END + 5;
	
	public static final int U_CARSET_RADAR_VOL = U_MISC_END + 6;
	public static final int U_CARSET_BACKCAR_TYPE = U_MISC_END + 7;
	public static final int U_CARSET_SCREEN_TYPE = U_MISC_END + 8;
	
	public static final int U_AIR_TEMP_OUT = U_MISC_END + 9;
	public static final int U_CARSET_D25_D0_B32 = U_MISC_END + 10;
	
	public static final int U_CARSET_D27_D0_B70 = U_MISC_END + 11;
	public static final int U_CARSET_D27_D1_B70 = U_MISC_END + 12;
	public static final int U_CARSET_D27_D2_B70 = U_MISC_END + 13;
	public static final int U_CARSET_D27_D3_B70 = U_MISC_END + 14;
	public static final int U_CARSET_D27_D4_B70 = U_MISC_END + 15;
	public static final int U_CARSET_D27_D5_B70 = U_MISC_END + 16;
	public static final int U_CARSET_D27_D6_B70 = U_MISC_END + 17;
	public static final int U_CARSET_D27_D7_B70 = U_MISC_END + 18;
	
	public static final int U_CARSET_D41_D40_D1_B30 = U_MISC_END + 19;
	public static final int U_CARSET_D41_D40_D1_B74 = U_MISC_END + 20;
	public static final int U_CARSET_D41_D40_D2_B30 = U_MISC_END + 21;
	public static final int U_CARSET_D41_D40_D2_B74 = U_MISC_END + 22;
	public static final int U_CARSET_D41_D40_D3_B30 = U_MISC_END + 23;
	
	public static final int U_CARSET_D41_D80_D1_B70 = U_MISC_END + 24;
	public static final int U_CARSET_D41_D80_D2_B70 = U_MISC_END + 25;
	public static final int U_CARSET_D41_D80_D3_B70 = U_MISC_END + 26;
	public static final int U_CARSET_D41_D80_D4_B70 = U_MISC_END + 27;
	
	public static final int U_CARINF_D41_D11_D2_B7 = U_MISC_END + 28;
	public static final int U_CARINF_D41_D11_D2_B6 = U_MISC_END + 29;
	public static final int U_CARINF_D41_D11_D2_B5 = U_MISC_END + 30;
	
	public static final int U_CARINF_D41_D12_D1_B7 = U_MISC_END + 31;
	public static final int U_CARINF_D41_D12_D1_D2 = U_MISC_END + 32;
	public static final int U_CARINF_D41_D13_D1_D2 = U_MISC_END + 33;
	
	public static final int U_CARINF_D41_D04_D1_D2 = U_MISC_END + 34;
	public static final int U_CARINF_D41_D04_D3_D4 = U_MISC_END + 35;
	public static final int U_CARINF_D41_D04_D5_D6 = U_MISC_END + 36;
	public static final int U_CARINF_D41_D04_D7_D8 = U_MISC_END + 37;
	public static final int U_CARINF_D41_D04_D9_D10 = U_MISC_END + 38;
	
	public static final int U_CARSET_D41_D80_D5_B70 = U_MISC_END + 39;
	
	public static final int U_CARSET_D41_D80_D6_B70 = U_MISC_END + 40;
	
	public static final int U_CARSET_D41_DA8_D1_B5 = U_MISC_END + 41;
	public static final int U_CARSET_D41_DA8_D1_B4 = U_MISC_END + 42;
	public static final int U_CARSET_D41_DA8_D1_B32 = U_MISC_END + 43;
	public static final int U_CARSET_D41_DA8_D1_B10 = U_MISC_END + 44;

	public static final int U_CARSET_D41_D04_D1_B7 = U_MISC_END + 45;
	public static final int U_CARSET_D41_D04_D1_B6 = U_MISC_END + 46;
	public static final int U_CARSET_D41_D04_D1_B5 = U_MISC_END + 47;
	public static final int U_CARSET_D41_D04_D1_B4 = U_MISC_END + 48;
	public static final int U_CARSET_D41_D81_D1_B54 = U_MISC_END + 49;
	/**
	 * Exclusive upper bound that register() checks before it reads DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX = U_MISC_END + 50;
	// Source volume (index) to car amplifier volume
	private static final int[] MAIN_CARVOL_TABLE = new int[] {
		0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 
		0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13,
		0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D,
		0x1E, 0x1E, 0x1E, 0x1E, 0x1E, 0x1E, 0x1E
	};
	/**
	 * Indexed by the ICON extra from the navigation broadcast; WriteGpsinfo sends the entry at
	 * that index and sends nothing when ICON is outside 0..20.
	 */
	private static int[] IconID = new int[]{3, 3, 11, 12, 9, 8, 10, 10, 10, 3, 7, 5, 5, 3, 3, 7, 3, 6, 6, 8, 3};

	/**
	 * 200 ms tick: writes this MCU command only while the named package is on top or the persist
	 * property is true.
	 */
	private Runnable mCarBack = new Runnable() {
		@Override
		public void run() {
			if (JumpPage.isAppTop("com.valdetra.fourcamera2")
					|| SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
				ToolkitDev.writeMcu(227, 144, 2, 0x26, 0x00);
			}
		}
	};

	/**
	 * Runs on reverse-state events. For the listed ids it reopens the car UI, or aux when no car
	 * UI exists, while autopark is still 1, no 360 view is present and host reverse is off, so the
	 * parking page comes back after reverse ends.
	 */
	Runnable mBackState = new Runnable() {
		@Override
		public void run() {
			switch (DataCanbus.sCanbusId_H) {
			case 0x2C:
			case 0x2D:
			case 0x39:
			case 0x3A:
			case 0x3B:
			case 0x43:
			case 0x46:
			case 0x4A:
			case 0x4B:
			case 0x4C:
			case 0x4D:
			case 0x4E:
			case 0x4F:
				// has360 and sHostBackcar are checked first so this never competes with a 360 view
				// or the host reverse screen.
				if (!HandlerCanbus.has360() && DataMain.sHostBackcar == 0) {
					if (CANBUS_INFO.mExistCarUI == 1) {
						if (autopark == 1 && !JumpPage.isCarUiTop()) {
							iJumpCaruipage = true;
							JumpPage.carUI();
						}
					} else if (autopark == 1 && !JumpPage.isAuxTop()) {
						iJumpCaruipage = true;
						JumpPage.aux();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The car id in the upper 16 bits of sCanbusId picks a fixed destination volume: for example
	 * 0x20033 shifts to 0x2 and sets sVolDst to 30. Other ids leave sVolDst as it was.
	 */
	@Override
	public void calcVolDst() {
		int car = DataCanbus.sCanbusId >> 16 & 0xFFFF;
		switch (car) {
		case 0x02:
			DataSound.sVolDst = 30;
			break;
		default:
			break;
		}
	}

	/**
	 * Frame layout in DATA_MISC: 0x2E head, command, length N, N data bytes, then a checksum equal
	 * to the byte sum from the command through the last data byte, XOR 0xFF. Input may split or
	 * merge frames freely; partial frames are kept across calls and each verified frame gets a
	 * single 0xFF reply.
	 */
	@Override
	public void onReceive(byte[] data) {
		if (data != null) {
			ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
		}
		// Empty input sleeps 100 ms and returns, which throttles a read loop that keeps getting
		// nothing.
		if (data == null || data.length <= 0) {
			ToolkitApp.threadSleep(100);
			return;
		}
		// Everything buffered is dropped instead of growing the buffer, including any partial
		// frame, so the next frame has to start with a fresh head byte.
		if (mSize + data.length > 1024) {
			// Buff data overflow, drop all
			mSize = 0;
			mFrameStartIndex = 0;
			mChecksumIndex = 0;
		}
		System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
		mSize += data.length;
		// A frame left partial by the last call sits at index 0 and can be checked as soon as its
		// checksum byte has arrived.
		if (mChecksumIndex != 0) {
			// Last frame data not complete
			if (mChecksumIndex >= mSize) {
				// Data not end
				return;
			} else {
				// Data has end, do checksum
				byte checksum = DATA_MISC[1];
				// Sum starts at index 1, the command byte, because the head byte is not part of
				// the checksum.
				for (int i = 2; i < mChecksumIndex; i++) {
					checksum += DATA_MISC[i];
				}
				checksum ^= 0xFF;
				if (checksum == DATA_MISC[mChecksumIndex]) {
					// Correct Frame
					onHandle(DATA_MISC, 1, mChecksumIndex - 1);
					// Send confirm
					DataDev.SERIAL_CANBUS.write(new byte[] { (byte) 0xFF });
					// Scanning resumes just past the checksum; on a mismatch it restarts at index
					// 1, skipping only the head byte, so a real head inside the bad bytes is still
					// found.
					mFrameStartIndex = mChecksumIndex + 1;
				} else {
					// Wrong data, skip head
					mFrameStartIndex = 1;
				}
				mChecksumIndex = 0;
			}
		}
		// A head needs at least two bytes after it before the length byte can be read, so scanning
		// stops two bytes short of mSize.
		int end = mSize - 2;
		while (mFrameStartIndex < end) {
			// Check Head
			if (DATA_MISC[mFrameStartIndex] == 0x2E) {
				// Head OK, Cal end
				mChecksumIndex = DATA_MISC[mFrameStartIndex + 2] & 0xFF;
				// Example: head at 5 with length 3 gives checksum index 3 + 5 + 3 = 11, data at
				// 8..10.
				mChecksumIndex += mFrameStartIndex + 3;
				// A checksum at or beyond mSize means the frame is incomplete; the index is made
				// relative so it is still correct after compaction moves the head to 0.
				if (mChecksumIndex >= mSize) {
					// Frame not complete, keep checksum index relative to the frame head
					mChecksumIndex -= mFrameStartIndex;
					break;
				}
				// Checksum Check
				byte checksum = DATA_MISC[mFrameStartIndex + 1];
				// Same sum as the resumed path: command byte through last data byte.
				for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
					checksum += DATA_MISC[i];
				}
				checksum ^= 0xFF;
				if (checksum == DATA_MISC[mChecksumIndex]) {
					// Data check correct, hand it
					onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
					// Send confirm
					DataDev.SERIAL_CANBUS.write(new byte[] { (byte) 0xFF });
					// Current frame ok, jump to next frame
					mFrameStartIndex = mChecksumIndex;
				}
				// On a mismatch mFrameStartIndex is unchanged, so the ++ below moves only one byte
				// past the false head.
				mChecksumIndex = 0;
			}
			// Continue next frame
			mFrameStartIndex++;
		}
		// Consumed bytes are dropped and the rest moved to index 0, which keeps a pending frame
		// head at 0 as the resume path above expects.
		if (mFrameStartIndex != 0) {
			// Drop handled data
			mSize -= mFrameStartIndex;
			if (mSize != 0) {
				// Copy left data to head
				System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
			}
			mFrameStartIndex = 0;
		}
	}
	
	/**
	 * message[offset] is the command byte, message[offset + 1] the length, data starts at offset +
	 * 2, and length counts the command and length bytes as well. A keyEvent with 0 and then 1 is a
	 * press followed by a release; the table branches send 0 when the button state is 1 and 1 when
	 * it is 0.
	 */
	@Override
	public void onHandle(byte[] message, int offset, int length) {
		// Cases are matched against signed bytes, so commands of 0x80 and above need a (byte) cast
		// to match.
		switch (message[offset]) {
		case (byte) 0xD0:
			// For 0xD0 frames the selector is the second data byte; for some selectors the third
			// data byte must be 1 before anything is sent.
			switch (message[offset + 3]) {
			case (byte) 0xA5:
				if (message[offset + 4] == 1) {
					HandlerAnalysis.keyEvent(4, 0);
					HandlerAnalysis.keyEvent(4, 1);
				}
				break;
			case (byte) 0xAA:
				Log.v("zed", "rev D0 0xaa2222 .DataMain.sBlackScreen = " + DataMain.sBlackScreen);
				ToolkitDev.writeMcu(1, 0, 14);
				break;
			case (byte) 0xF0:
				Log.v("zed", "rev D0 0xf0333 .DataMain.sBlackScreen = " + DataMain.sBlackScreen);
				ToolkitDev.writeMcu(1, 0, 15);
				// After command 15, command 6 is also written, but only when sBlackScreen is 1.
				if (DataMain.sBlackScreen == 1) {
					ToolkitDev.writeMcu(1, 0, 6);
				}
				break;
			case 0x55:
				if (message[offset + 4] == 1) {
					HandlerAnalysis.keyEvent(16, 0);
					HandlerAnalysis.keyEvent(16, 1);
				}
				break;
			case 0x5A:
				if (message[offset + 4] == 1) {
					HandlerAnalysis.keyEvent(3, 0);
					HandlerAnalysis.keyEvent(3, 1);
				}
				break;
			default:
				break;
			}
			break;
		case 0x21:{
				// Ids 0x30033, 0x70033 and 0x40033 use a packed air layout handled in the else
				// branch; all other ids take one bit per slot here.
				if(DataCanbus.sCanbusId != 0x30033 && DataCanbus.sCanbusId != 0x70033
						&& DataCanbus.sCanbusId != 0x40033)
				{
					byte fl = message[offset + 2];
				    HandlerCanbus.update(10, new int[] {fl >> 7 & 0x1});
					HandlerCanbus.update(11, new int[] {fl >> 6 & 0x1});
					HandlerCanbus.update(12, new int[] {fl >> 5 & 0x1});
					HandlerCanbus.update(13, new int[] {fl >> 4 & 0x1});
				    HandlerCanbus.update(49, new int[] {fl >> 3 & 0x1});
				    HandlerCanbus.update(14, new int[] {fl >> 2 & 0x1});
				    HandlerCanbus.update(15, new int[] {fl >> 1 & 0x1});
				    HandlerCanbus.update(38, new int[] {fl >> 0 & 0x1});
				    
				    byte fm = message[offset + 3];
					HandlerCanbus.update(18, new int[] {fm >> 7 & 0x1});
					HandlerCanbus.update(19, new int[] {fm >> 6 & 0x1});
					HandlerCanbus.update(20, new int[] {fm >> 5 & 0x1});
					HandlerCanbus.update(21, new int[] {fm & 0xf});
					
					// The property swaps which data byte feeds slot 27 and which feeds slot 28;
					// the bytes themselves are passed as-is.
					if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
						HandlerCanbus.update(27,
								new int[] { message[offset + 5] & 0xFF });
						HandlerCanbus.update(28,
								new int[] { message[offset + 4] & 0xFF });
					} else {
						HandlerCanbus.update(27,
								new int[] { message[offset + 4] & 0xFF });
						HandlerCanbus.update(28,
								new int[] { message[offset + 5] & 0xFF });
					}
					byte fr = message[offset + 6];
					HandlerCanbus.update(54, new int[] {fr >> 7 & 0x1});
					
					// Id 0x90033 skips slots 29 and 30 here and sets them from 0x28 frames, as
					// 3-bit fields, instead.
					if (DataCanbus.sCanbusId != 0x90033) {
						HandlerCanbus.update(29, new int[] {fr >> 4 & 0x3});
						HandlerCanbus.update(30, new int[] {fr >> 0 & 0x3});
					}
					
					HandlerCanbus.update(67, new int[] {fr >> 3 & 0x1});
					
					// For the ids in this list, slot 53 is read from bit 6 of the byte instead of
					// bit 2, so slot 54 (bit 7) and slot 53 are next to each other in that case.
					if (DataCanbus.sCanbusId_H != 0x2E && DataCanbus.sCanbusId_H != 0x2F && DataCanbus.sCanbusId_H != 0x30
							&& DataCanbus.sCanbusId_H != 0x31 && DataCanbus.sCanbusId_H != 0x32
							&& DataCanbus.sCanbusId_H != 0x33 && DataCanbus.sCanbusId_H != 0x34
							&& DataCanbus.sCanbusId_H != 0x35 && DataCanbus.sCanbusId_H != 0x36
							&& DataCanbus.sCanbusId_H != 0x37 && DataCanbus.sCanbusId_H != 0x38
							&& DataCanbus.sCanbusId_H != 0x39 && DataCanbus.sCanbusId_H != 0x3A
							&& DataCanbus.sCanbusId_H != 0x3B && DataCanbus.sCanbusId_H != 0x3F
							&& DataCanbus.sCanbusId_H != 0x43 && DataCanbus.sCanbusId_H != 0x45
							&& DataCanbus.sCanbusId_H != 0x47 && DataCanbus.sCanbusId_H != 0x48
							&& DataCanbus.sCanbusId_H != 0x49) {
						HandlerCanbus.update(53, new int[] { fr >> 2 & 0x1});
					} else {
						HandlerCanbus.update(53, new int[] { fr >> 6 & 0x1});
					}
					
					// Only full id 0x2D0033 reads the extra bytes 7 and 8.
					if (DataCanbus.sCanbusId == 0x2D0033) {
						HandlerCanbus.update(22, new int[] {message[offset + 8] >> 7 & 0x1});
						HandlerCanbus.update(23, new int[] {message[offset + 8] >> 6 & 0x1});
						HandlerCanbus.update(24, new int[] {message[offset + 8] >> 5 & 0x1});
						HandlerCanbus.update(25, new int[] {message[offset + 8] >> 0 & 0xF});
						HandlerCanbus.update(26, new int[] {message[offset + 7] >> 0 & 0x1});
						HandlerCanbus.update(50, new int[] {message[offset + 7] >> 1 & 0x1});			
					}
				}else{
				// Logs from offset - 1 to include the head byte, and length + 2 to include the
				// checksum.
				ObjApp.getMsgView().msg(LogType.CANBUS, "OBD0x21 air data " + Print.hex(message, offset - 1, length + 2));
				int b2 = message[offset + 2] & 0xFF;
				
				int fl = 0;
				int fr = 0;
				int rl = 0;
				// Bits 7-5 pick which of slots 18, 19 and 20 get a 1: 1 sets 19, 2 sets 19 and 20,
				// 3 sets 20, 4 sets 18 and 20, 5 sets 18. Values 0, 6 and 7 clear all three. The
				// raw 3-bit value also goes to slot 77.
				switch (b2 >> 5 & 0x7) {
				case 0x1: fr = 0x1; break;
				case 0x2: fr = 0x1; rl = 0x1; break;
				case 0x3: rl = 0x1; break;
				case 0x4: fl = 0x1; rl = 0x1; break;
				case 0x5: fl = 0x1; break;
				default: break;
				}
				HandlerCanbus.update(18, new int[] { fl });
				HandlerCanbus.update(19, new int[] { fr });
				HandlerCanbus.update(20, new int[] { rl });
				HandlerCanbus.update(77, new int[] { b2 >> 5 & 7 });
				HandlerCanbus.update(13, new int[] { b2 >> 4 & 0x1 });
				// Slot 12 is written only when bit 3 or bit 2 is set, and bit 3 wins; with both
				// clear, it keeps its old value.
				if ((b2 >> 3 & 0x1) == 0x1) {
					HandlerCanbus.update(12, new int[] { 0x0 });
				} else if ((b2 >> 2 & 0x1) == 0x1) {
					HandlerCanbus.update(12, new int[] { 0x1 });
				}
				HandlerCanbus.update(11, new int[] { b2 >> 1 & 0x1 });
				// Slot 10 is the inverse of bit 0.
				if ((b2 >> 0 & 0x1) == 0x1) {
					HandlerCanbus.update(10, new int[] { 0x0 });
				} else {
					HandlerCanbus.update(10, new int[] { 0x1 });
				}
				int b3 = message[offset + 3] & 0xFF;
				HandlerCanbus.update(21, new int[] { b3 >> 4 & 0xf });
				HandlerCanbus.update(53, new int[] { b3 >> 3 & 0x1 });
				HandlerCanbus.update(15, new int[] { b3 >> 2 & 0x1 });
				HandlerCanbus.update(38, new int[] { b3 >> 1 & 0x1 });
				HandlerCanbus.update(14, new int[] { b3 >> 0 & 0x1 });
				
				// In this layout each temperature byte carries a 6-bit value in bits 7-2, so 0xA5
				// gives 0x29. The low two bits of the same bytes feed slots 29 and 30 below.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					HandlerCanbus.update(27,
							new int[] { message[offset + 5] >> 2 & 0x3F });
					HandlerCanbus.update(28,
							new int[] { message[offset + 4] >> 2 & 0x3F });
				} else {
					HandlerCanbus.update(27,
							new int[] { message[offset + 4] >> 2 & 0x3F });
					HandlerCanbus.update(28,
							new int[] { message[offset + 5] >> 2 & 0x3F });
				}

				HandlerCanbus.update(29,
						new int[] { message[offset + 4] >> 0 & 0x3 });
				HandlerCanbus.update(30,
						new int[] { message[offset + 5] >> 0 & 0x3 });
			}
			}
			break;
		// Rear distances are only handled when the server analyses the bus; each raw byte is
		// converted by CarGetRadarDistance9 before HandlerMain gets it.
		case 0x22:
			// Rear radar
			if (DataCanbus.isAnalysisByServer()) {
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance9(message[offset + 2] & 0xFF));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance9(message[offset + 3] & 0xFF));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance9(message[offset + 4] & 0xFF));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance9(message[offset + 5] & 0xFF));
			}
			break;
		case 0x23: {
			// With the property on, which is the default, front readings also control whether the
			// radar view shows. The four values are saved afterwards so the next frame is compared
			// with this one.
			if(SystemProperties.getBoolean("persist.fyt.radar_click", true)){
			int frontLeft = message[offset + 2] & 0xFF;
			int frontMidLeft = message[offset + 3] & 0xFF;
			int frontMidRight = message[offset + 4] & 0xFF;
			int frontRight = message[offset + 5] & 0xFF;
			// All four readings 0 hide the radar, but only while radar_onoff, bit 1 of the last
			// 0x25 frame, is 0.
			if(frontLeft == 0 && frontMidLeft == 0 && frontMidRight == 0 && frontRight == 0)
			{
				if(radar_onoff == 0)
				{
					HandlerMain.radar(0);
				}
			}else if(Type1Xp1Data.RadarFl != frontLeft || Type1Xp1Data.RadarFml != frontMidLeft || Type1Xp1Data.RadarFmr != frontMidRight || Type1Xp1Data.RadarFr != frontRight){
				// Any change while host reverse is off shows the radar and sets radarnum to 6,
				// then adds Type1Xp1Data's 1 s tick.
				if(DataMain.sHostBackcar == 0)
				{
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 6;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
				Type1Xp1Data.RadarFl = frontLeft;
				Type1Xp1Data.RadarFml = frontMidLeft;
				Type1Xp1Data.RadarFmr = frontMidRight;
				Type1Xp1Data.RadarFr = frontRight;
			}
				// Distances are forwarded whatever the property says.
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance9(message[offset + 2] & 0xFF));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance9(message[offset + 3] & 0xFF));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance9(message[offset + 4] & 0xFF));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance9(message[offset + 5] & 0xFF));
			}
			break;
		// Acts only when DATA[119] is 1 and host reverse is disabled. An edge to 1 opens aux
		// unless it is already on top; an edge to 0 sends the back key only if this class opened
		// aux and aux is still on top.
		case 0x24: {
			byte bType = message[offset + 2];
			int backCar = bType & 1;
			if (DataCanbus.DATA[119] == 1 && DataMain.sHostbackcarEnable == 0) {
				if (mbackCar != backCar) {
					mbackCar = backCar; 
					if (mbackCar == 1) {
						if(!JumpPage.isAuxTop())
						{
							iJumppage = true;
							JumpPage.aux();
						}
					} else if(mbackCar == 0 && iJumppage){
						if (JumpPage.isAuxTop()) {
							HandlerAnalysis.keyEvent(6, 0);
							HandlerAnalysis.keyEvent(6, 1);
						}
					}
				}
			}
			break;
		}
		// Bit 1 of the first data byte feeds both radar_onoff and autopark; bits 3-2, 1 and 0
		// always go to their slots at the end, whatever the id.
		case 0x25: {
            byte B0 = message[offset + 2];
            radar_onoff = (B0 >>1 & 1);
            switch(DataCanbus.sCanbusId_H)
    		{
            case 0x2C:
            case 0x2D:
            case 0x46:
            case 0x4A:
            case 0x4B:
            case 0x4D:
            case 0x4C:
            case 0x4E:
            case 0x4F:
            	// Only a change in the bit does anything. A 1 opens the car UI, or aux when no car
            	// UI exists, and records iJumpCaruipage; a 0 sends the back key only if that page
            	// is on top and this class opened it.
            	if(autopark != (message[offset + 2] >> 1 & 1)){
            		autopark = (message[offset + 2] >> 1 & 1);
            		if(!HandlerCanbus.has360()){
	            		if(CANBUS_INFO.mExistCarUI == 1)
	                	{
		            		if(autopark == 1)
	            			{
	            				if(!JumpPage.isCarUiTop())
	                			{
	            					iJumpCaruipage = true;
	            					JumpPage.carUI();
	                			}
	            			}else if(JumpPage.isCarUiTop() && iJumpCaruipage){
	            				// The flag is cleared after closing so a later 0 does not close a
	            				// page the user opened.
	            				HandlerAnalysis.keyEvent(6, 0);
	            				HandlerAnalysis.keyEvent(6, 1);
	            				iJumpCaruipage = false;
	            			}
	                	}else{
	                		if(autopark == 1)
	            			{
		            			if(!JumpPage.isAuxTop())
		            			{
		            				iJumpCaruipage = true;
		                			JumpPage.aux();
		            			}
	                		}else if(JumpPage.isAuxTop() && iJumpCaruipage)
	            			{
	            				HandlerAnalysis.keyEvent(6, 0);
	            				HandlerAnalysis.keyEvent(6, 1);
	            				iJumpCaruipage = false;
	            			}
	                	}
            		}
            	}
            	break;
            case 0x2E:
            case 0x2F:
            case 0x30:
            case 0x31:
            case 0x32:
            case 0x33:
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x37:
            case 0x38:
            case 0x39:
            case 0x3A:
            case 0x3B:
            case 0x3F:
            case 0x43:
            case 0x45:
            case 0x47:
            case 0x48:
            case 0x49:
            	// For this group, an edge to 0 first sets all eight front and rear distances to
            	// 10, before any page switching.
            	if(autopark != (message[offset + 2] >> 1 & 1)){
            		autopark = (message[offset + 2] >> 1 & 1);
            		if(autopark == 0){
            			HandlerMain.radarRl(10);
        				HandlerMain.radarRml(10);
        				HandlerMain.radarRmr(10);
        				HandlerMain.radarRr(10);
        				HandlerMain.radarFl(10);
        				HandlerMain.radarFml(10);
        				HandlerMain.radarFmr(10);
        				HandlerMain.radarFr(10);
            		}
	            	// Of this group only 0x39, 0x3A, 0x3B and 0x43 also switch pages, with the
	            	// same rules as the first group.
	            	switch(DataCanbus.sCanbusId_H)
					{
					case 0x39:
					case 0x3A:
					case 0x3B:
					case 0x43:
						if(!HandlerCanbus.has360()){
						if(CANBUS_INFO.mExistCarUI == 1)
	                	{
		            		if(autopark == 1)
	            			{
	            				if(!JumpPage.isCarUiTop())
	                			{
	            					iJumpCaruipage = true;
	            					JumpPage.carUI();
	                			}
	            			}else if(JumpPage.isCarUiTop() && iJumpCaruipage){
	            				HandlerAnalysis.keyEvent(6, 0);
	            				HandlerAnalysis.keyEvent(6, 1);
	            				iJumpCaruipage = false;
	            			}
	                	}else{
	                		if(autopark == 1)
	            			{
		            			if(!JumpPage.isAuxTop())
		            			{
		            				iJumpCaruipage = true;
		                			JumpPage.aux();
		            			}
	                		}else if(JumpPage.isAuxTop() && iJumpCaruipage)
	            			{
	            				HandlerAnalysis.keyEvent(6, 0);
	            				HandlerAnalysis.keyEvent(6, 1);
	            				iJumpCaruipage = false;
	            			}
	                	}
						}
						break;
					default:
						break;
					}
            	}
            	break;
            default:
            	break;
            }
            // These updates run for every id, including those not listed in the switch above.
            HandlerCanbus.update(U_CARSET_D25_D0_B32, new int[] {
	                B0 >> 2 & 0x3 });
	        HandlerCanbus.update(U_PARK, new int[] {
            		B0 >> 1 & 0x1});
            HandlerCanbus.update(U_RADAR_MUTE, new int[] {
            		B0 >> 0 & 0x1});
        }
			break;
		// Skipped once recguij is set, so 0x7D/0x08 frames take over from then on.
		case 0x26: {
			if (DataCanbus.isAnalysisByServer()) { // Canbus Analysis by Server
				if(!recguij)
				HandlerCanbus.HandguijNew(message[offset + 2] & 0xFF, message[offset + 3] & 0xFF, false, 540);
			}
		}
			break;
		case 0x27:// Can Control CarEQ
			if (DataCanbus.isAnalysisByServer()) { // Canbus Analysis by Server
				// The length byte tells the two layouts apart: a length of 8 carries eight setting
				// bytes, anything else is a button report.
				if(message[offset + 1] == 8)
				{
					int val = message[offset + 3] & 0xff;
					// The second setting byte, clamped to 0..30, becomes mCarVol, which
					// CONTROL_CAR_AMP compares with mDstVol to decide whether to push volume
					// again.
					mCarVol = ToolkitMath.clamp(val, 0, 30);
					// These bytes are passed without & 0xFF, so values from 0x80 up reach the
					// slots as negative numbers.
					HandlerCanbus.update(U_CARSET_D27_D0_B70, new int[] { message[offset + 2] });
					HandlerCanbus.update(U_CARSET_D27_D1_B70, new int[] { message[offset + 3] });
					HandlerCanbus.update(U_CARSET_D27_D2_B70, new int[] { message[offset + 4] });
					HandlerCanbus.update(U_CARSET_D27_D3_B70, new int[] { message[offset + 5] });
					HandlerCanbus.update(U_CARSET_D27_D4_B70, new int[] { message[offset + 6] });
					HandlerCanbus.update(U_CARSET_D27_D5_B70, new int[] { message[offset + 7] });
					HandlerCanbus.update(U_CARSET_D27_D6_B70, new int[] { message[offset + 8] });
					HandlerCanbus.update(U_CARSET_D27_D7_B70, new int[] { message[offset + 9] });
				}else{
					int bi = message[offset + 2] & 0xff;
					CanKey2 = bi;
					int i;
					// After the loop i is the matching row or KeyCanKeyTable2.length when no row
					// matches, and the default branch checks for that.
					for (i = 0; i < KeyCanKeyTable2.length; i++) {
						if (CanKey2 == KeyCanKeyTable2[i][0]) {
							if (CanKey2 != 0) {
								TemCanKey2 = i;
							}
							break;
						}
					}
					int n=0;
					switch (CanKey2) {
					// For 0x11 and 0x12 the second data byte is a step count: a count of 3 sends
					// three key-downs and then one key-up, and a count of 0 sends only the key-up.
					case 0x11:
						for(n = 0; n < (message[offset + 3] & 0xff); n++)
						{
							HandlerAnalysis.keyEvent(30, 0);
						}
						HandlerAnalysis.keyEvent(30, 1);
						break;
					case 0x12:
						for(n = 0; n < (message[offset + 3] & 0xff); n++)
						{
							HandlerAnalysis.keyEvent(31, 0);
						}
						HandlerAnalysis.keyEvent(31, 1);
						break;
					default:
						// State 1 presses the row just found; state 0 releases the row remembered
						// in TemCanKey2, so press and release pair up even if a release frame
						// carries a different code.
						if ((message[offset + 3] & 0xff) == 0x1) {
							if (i < KeyCanKeyTable2.length)
								HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
						} else if ((message[offset + 3] & 0xff) == 0x0) {
							if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xff)
								HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
							TemCanKey2 = 0xff;
						}
						break;
					}
				}
			}
			break;
		case 0x28: {
			// On id 0x90033 this frame carries air fields instead of buttons and returns before
			// any key handling.
			if (DataCanbus.sCanbusId == 0x90033) {
				HandlerCanbus.update(29, new int[] { message[offset + 2] >> 3 & 0x7 });
				HandlerCanbus.update(30, new int[] { message[offset + 2] >> 0 & 0x7 });
				break;
			}
			int bi = message[offset + 2] & 0xFF;
			CanKey3 = bi;
			int i;
			for (i = 0; i < KeyCanKeyTable3.length; i++) {
				if (CanKey3 == KeyCanKeyTable3[i][0]) {
					if (CanKey3 != 0)
						TemCanKey3 = i;
					break;
				}
			}
			int n = 0;
			// Codes 0x40, 0x41, 0x50 and 0x51 use the second data byte as a repeat count like the
			// 0x27 steps; everything else goes through KeyCanKeyTable3 with the press/release
			// pairing.
			switch (CanKey3) {
            case 0x40:
            	for(n = 0; n < (message[offset + 3] & 0xff); n++)
				{
            		 HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
            case 0x41:
            	for(n = 0; n < (message[offset + 3] & 0xff); n++)
				{
	            	HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
            	break;
            case 0x50:
	            for(n = 0; n < (message[offset + 3] & 0xff); n++)
				{
            		HandlerAnalysis.keyEvent(31, 0);
				}
				HandlerAnalysis.keyEvent(31, 1);
	            break;
            case 0x51:
            	for(n = 0; n < (message[offset + 3] & 0xff); n++)
				{
            		HandlerAnalysis.keyEvent(30, 0);
				}
				HandlerAnalysis.keyEvent(30, 1);
            	break;
            default:
            	if ((message[offset + 3] & 0xFF) == 0x1) {
            		if(i < KeyCanKeyTable3.length)
            		HandlerAnalysis.keyEvent(KeyCanKeyTable3[i][1], 0);
            	} else if ((message[offset + 3] & 0xFF) == 0x0) {
            		if(TemCanKey3 < KeyCanKeyTable3.length && TemCanKey3 != 0xff)
        			HandlerAnalysis.keyEvent(KeyCanKeyTable3[TemCanKey3][1], 1);
            		TemCanKey3 = 0xff;
            	}
            	break;
            }
			break;
		}
		// Buttons are handled only when the server analyses the bus. After the table lookup, i is
		// the matched row or the table length, and TemCanKey keeps the last matched row.
		case 0x20: 
	         // Can Control Button
			if (DataCanbus.isAnalysisByServer()) { //Canbus Analysis by Server
				int bi = message[offset + 2] & 0xFF;
				CanKey = bi;
				int i;
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0)
							TemCanKey = i;
						break;
					}
				}
				switch (CanKey) {
				case 0x03:
					if ((message[offset + 3] & 0xFF) == 0x1) {
						// On id 0x51 these two buttons become keys 18 and 26 while sPhoneState is
						// 3, 4 or 5, or while an external call is active, and keys 3 and 4
						// otherwise.
						if(DataCanbus.sCanbusId_H == 0x51){
							switch (DataBt.sPhoneState) {
		                    case 3:
		                    case 4:
		                    case 5:
		                    	HandlerAnalysis.keyEvent(18, 0);
								HandlerAnalysis.keyEvent(18, 1);
		                        break;
		                    default:
		                        if (ModuleMain.getInstance().isExtraCalling()) {
		                        	HandlerAnalysis.keyEvent(18, 0);
									HandlerAnalysis.keyEvent(18, 1);
		                        } else {
		                        	HandlerAnalysis.keyEvent(3, 0);
		    						HandlerAnalysis.keyEvent(3, 1);
		                        }
		                        break;
		                    }
						}else{
							HandlerAnalysis.keyEvent(3, 0);
							HandlerAnalysis.keyEvent(3, 1);
						}
					}
					break;
				case 0x04:
					if ((message[offset + 3] & 0xFF) == 0x1) {
						if(DataCanbus.sCanbusId_H == 0x51){
							switch (DataBt.sPhoneState) {
		                    case 3:
		                    case 4:
		                    case 5:
		                    	HandlerAnalysis.keyEvent(26, 0);
								HandlerAnalysis.keyEvent(26, 1);
		                        break;
		                    default:
		                        if (ModuleMain.getInstance().isExtraCalling()) {
		                        	HandlerAnalysis.keyEvent(26, 0);
									HandlerAnalysis.keyEvent(26, 1);
		                        } else {
		                        	HandlerAnalysis.keyEvent(4, 0);
				    				HandlerAnalysis.keyEvent(4, 1);
		                        }
		                        break;
		                    }
						}else{
							HandlerAnalysis.keyEvent(4, 0);
							HandlerAnalysis.keyEvent(4, 1);
						}
						
					}
					break;
				case 0x05:
					// Sends its key only on the first down report while Longtime is 0, then starts
					// the debounce tick; states 3 and 5 give key 26, all others key 18.
					if ((message[offset + 3] & 0xFF) == 0x1 && Longtime == 0) {
						Longtime++;
						switch (DataBt.sPhoneState) {
							case 0x3:
							case 0x5:
								HandlerAnalysis.keyEvent(26, 0);
								HandlerAnalysis.keyEvent(26, 1);
								break;
							case 0x4:
								HandlerAnalysis.keyEvent(18, 0);
								HandlerAnalysis.keyEvent(18, 1);
								break;
							default:
								HandlerAnalysis.keyEvent(18, 0);
								HandlerAnalysis.keyEvent(18, 1);
								break;
						}
						HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
					}
					break;
				case 0x06:
					if ((message[offset + 3] & 0xFF) == 0x1) {
						// Ids 0x21 and 0x23 get key 13 for this button, all others key 12.
						if(DataCanbus.sCanbusId_H != 0x21 && DataCanbus.sCanbusId_H != 0x23)
						{
							HandlerAnalysis.keyEvent(12, 0);
							HandlerAnalysis.keyEvent(12, 1);
						}else{
							HandlerAnalysis.keyEvent(13, 0);
							HandlerAnalysis.keyEvent(13, 1);
						}
					}
					break;
				default:
					// Ids 0x2E through 0x3B, 0x08 and 0x09 send a full press and release on any
					// nonzero state, using the remembered row; the release report is ignored.
					if( DataCanbus.sCanbusId_H >= 0x2E && DataCanbus.sCanbusId_H <= 0x3B 
							|| DataCanbus.sCanbusId_H == 0x08 || DataCanbus.sCanbusId_H == 0x9){
						if ((message[offset + 3] & 0xFF) != 0x0 && TemCanKey < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 0);
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
					}else{
						if ((message[offset + 3] & 0xFF) == 0x1) {
							// Other ids send only the key-down on state 1 and start the debounce
							// tick, so the key stays down until a state 0 report.
							if (i < KeyCanKeyTable.length && Longtime == 0){
								Longtime++;
								HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        		HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
							}
						} else if ((message[offset + 3] & 0xFF) == 0x0) {
							// The release also stops the debounce tick and clears Longtime, so the
							// next press is accepted at once.
							if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
								HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
								Longtime = 0;
							}
							TemCanKey = 0xff;
						}
					}
					break;
				}
			}
			break;
		case 0x29: {
			/*
			 * Can Control steer button
			 */
			final int b0 = message[offset + 2]; 
			final int b1 = message[offset + 3]; 
			// Only selector 2 is handled: the second data byte is an absolute position. The
			// difference from turnvalue is sent as that many key 7 or key 8 presses, for example 3
			// to 5 gives two key-7 downs and one key-up. The byte is signed, so 0x80 to 0xFF
			// compare as negative, and mAccStart resets turnvalue to 0.
			switch (b0) {
            case 2:	
                if (b1 != turnvalue) {
                    if (b1 > turnvalue) {
                        for(int i = 0; i < b1 - turnvalue; i++)
                        {
                        	HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                    } else if (b1 < turnvalue) {
                        for(int i = 0; i < turnvalue - b1; i++)
                        {
                        	HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                    }
                    turnvalue = b1;
                }
                break;
            default:
            	break;
			}
			break;
		}
		case 0x30: { // Can Control canbus Version
			// length - 2 leaves out the command and length bytes, so the string is exactly the
			// data bytes, decoded with the platform default charset.
			String ver = new String(message, offset + 2, length - 2);
			HandlerCanbus.canbusVer(ver);
			break;
		}
		case 0x32: {
			final int b1 = message[offset + 2]; 
			final int b2 = message[offset + 3]; 
			final int b3 = message[offset + 4]; 
			final int b4 = message[offset + 5]; 

			// Side radar bytes are passed signed, without & 0xFF, unlike the front and rear
			// handlers.
			HandlerMain.radarLSF(Type1Xp1Data.CarGetRadarDistance9(b1));
			HandlerMain.radarLSMF(Type1Xp1Data.CarGetRadarDistance9(b2));
			HandlerMain.radarLSMB(Type1Xp1Data.CarGetRadarDistance9(b3));
			HandlerMain.radarLSB(Type1Xp1Data.CarGetRadarDistance9(b4));
			break;
		}
		case 0x33: {
			final int b1 = message[offset + 2]; 
			final int b2 = message[offset + 3]; 
			final int b3 = message[offset + 4]; 
			final int b4 = message[offset + 5];

			HandlerMain.radarRSF(Type1Xp1Data.CarGetRadarDistance9(b1));
			HandlerMain.radarRSMF(Type1Xp1Data.CarGetRadarDistance9(b2));
			HandlerMain.radarRSMB(Type1Xp1Data.CarGetRadarDistance9(b3));
			HandlerMain.radarRSB(Type1Xp1Data.CarGetRadarDistance9(b4));
			break;
		}
		// The value byte acts only on change. For the listed ids a 0 opens aux, and 0x4B opens the
		// car UI instead; a 1 sends the back key if that page is on top and this class opened it.
		case 0x40:
			switch(DataCanbus.sCanbusId_H)
			{
			case 0x2C:
			case 0x2D:
			case 0x4A:
			case 0x4C:
			case 0x4D:
			case 0x4E:
			case 0x4F:
				if(jumpCarui != message[offset + 2])
				{
					jumpCarui = message[offset + 2];
					if(jumpCarui == 0)
					{
						if(!JumpPage.isAuxTop())
						{
							iJumppage = true;
							JumpPage.aux();
						}
					} else if(jumpCarui == 1 && iJumppage){
						if (JumpPage.isAuxTop()) {
							HandlerAnalysis.keyEvent(6, 0);
							HandlerAnalysis.keyEvent(6, 1);
						}
					}
				}
				break;
			case 0x4B:
				if(jumpCarui != message[offset + 2])
				{
					jumpCarui = message[offset + 2];
					if(jumpCarui == 0)
					{
						if(!JumpPage.isCarUiTop())
						{
							iJumppage = true;
							JumpPage.carUI();
						}
					} else if(jumpCarui == 1 && iJumppage){
						if (JumpPage.isCarUiTop()) {
							HandlerAnalysis.keyEvent(6, 0);
							HandlerAnalysis.keyEvent(6, 1);
						}
					}
				}
				break;
			default:
				break;
			}
			break;
		// The first data byte picks the sub-message; the fields start at the second data byte.
		case 0x41: {
			switch (message[offset + 2]) {
			case (byte) 0x80: {
				HandlerCanbus.update(U_CARSET_D41_D80_D1_B70, new int[]{message[offset + 3] & 0xff});
				HandlerCanbus.update(U_CARSET_D41_D80_D2_B70, new int[]{message[offset + 4] & 0xff});
				HandlerCanbus.update(U_CARSET_D41_D80_D3_B70, new int[]{message[offset + 5] & 0xff});
				HandlerCanbus.update(U_CARSET_D41_D80_D4_B70, new int[]{message[offset + 6] & 0xff});
				HandlerCanbus.update(U_CARSET_D41_D80_D5_B70, new int[]{message[offset + 7] & 0xff});
				HandlerCanbus.update(U_CARSET_D41_D80_D6_B70, new int[]{message[offset + 8] & 0xff});
				break;
			}
			// Bits 5-4 go to a slot. Bits 1-0 set to 1 send key 25 only while sBlackScreen is 1,
			// and set to 2 only while it is 0. Bits 3-2 set to 2 send key 12 only while muted, and
			// set to 1 only while not muted. Other values send nothing.
			case (byte) 0x81: {
				HandlerCanbus.update(U_CARSET_D41_D81_D1_B54, new int[]{message[offset + 3] >> 4 & 0x3});
				int cal = message[offset + 3] & 0x3;
				if (cal == 1) {
					if (DataMain.sBlackScreen == 1) {
						HandlerAnalysis.keyEvent(25, 0);
						HandlerAnalysis.keyEvent(25, 1);
					}
				} else if (cal == 2) {
					if (DataMain.sBlackScreen == 0) {
						HandlerAnalysis.keyEvent(25, 0);
						HandlerAnalysis.keyEvent(25, 1);
					}
				}
				cal = message[offset + 3] >> 2 & 0x3;
				if (cal == 2) {
					if (DataSound.sMuteSrc == 1) {
						HandlerAnalysis.keyEvent(12, 0);
						HandlerAnalysis.keyEvent(12, 1);
					}
				} else if (cal == 1) {
					if (DataSound.sMuteSrc == 0) {
						HandlerAnalysis.keyEvent(12, 0);
						HandlerAnalysis.keyEvent(12, 1);
					}
				}
				break;
			}
			case (byte) 0xA8:
			{
				HandlerCanbus.update(U_CARSET_D41_DA8_D1_B5, new int[]{message[offset + 3] >> 5 & 0x1});
				HandlerCanbus.update(U_CARSET_D41_DA8_D1_B4, new int[]{message[offset + 3] >> 4 & 0x1});
				HandlerCanbus.update(U_CARSET_D41_DA8_D1_B32, new int[]{message[offset + 3] >> 2 & 0x3});
				HandlerCanbus.update(U_CARSET_D41_DA8_D1_B10, new int[]{message[offset + 3] >> 0 & 0x3});
				break;
			}
			case (byte) 0x01: {
				byte b3 = message[offset + 3];
				HandlerCanbus.update(U_LIFE_BELT_WARN, new int[]{b3 >> 7 & 0x1});
				HandlerCanbus.update(U_CLEAN_FLUIT_WARN, new int[]{b3 >> 6 & 0x1});
				HandlerCanbus.update(U_HANDLE_BRAKE_WARN, new int[]{b3 >> 5 & 0x1});
				HandlerCanbus.update(5, new int[]{b3 >> 4 & 0x1});
				HandlerCanbus.update(4, new int[]{b3 >> 3 & 0x1});
				HandlerCanbus.update(3, new int[]{b3 >> 2 & 0x1});
				// With the driver on the right, bits 0 and 1 trade slots 1 and 2.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[]{b3 >> 0 & 0x1});
					HandlerCanbus.update(2, new int[]{b3 >> 1 & 0x1});
				} else {
					HandlerCanbus.update(1, new int[]{b3 >> 1 & 0x1});
					HandlerCanbus.update(2, new int[]{b3 >> 0 & 0x1});
				}
				break;
			}
			case (byte) 0x02: {
				HandlerCanbus.update(U_ENGINE_SPEED, new int[]{
					message[offset + 3] << 8 & 0xff00 | message[offset + 4] << 0 & 0xff});
				HandlerCanbus.update(1032, new int[]{
					message[offset + 3] << 8 & 0xff00 | message[offset + 4] << 0 & 0xff});
				// Speed is big-endian: bytes 0x13 and 0x88 give 5000, which goes unchanged to
				// U_CUR_SPEED.
				int speedvalue = message[offset + 5] << 8 & 0xff00 | message[offset + 6] << 0 & 0xff;
				HandlerCanbus.update(U_CUR_SPEED, new int[]{
					speedvalue});
				// Slot 1031 and the 1049 callback get speed / 100 with truncation, so 5000 becomes
				// 50 and 5099 becomes 50 as well.
				speedvalue = speedvalue/100;
				HandlerCanbus.update(1031, new int[]{
					speedvalue});
				ModuleCallbackList.update(DataCanbus.MCLS, 
                		1049, new int[]{1 , speedvalue}, null, null);
				HandlerCanbus.update(U_BATTERY_VOLTAGE, new int[]{
					message[offset + 7] << 8 & 0xff00 | message[offset + 8] << 0 & 0xff});
				HandlerCanbus.update(U_AIR_TEMP_OUT, new int[]{
					message[offset + 9] << 8 & 0xff00 | message[offset + 10] << 0 & 0xff});
				// Mileage is a 24-bit big-endian value: 0x01, 0x00, 0x00 gives 65536.
				HandlerCanbus.update(U_DRIVE_MILE, new int[]{
					message[offset + 11] << 16 & 0xff0000 | message[offset + 12] << 8 & 0xff00 | message[offset + 13] << 0 & 0xff});
				HandlerCanbus.update(U_RESIDUAL_OIL, new int[]{
					message[offset + 14] & 0xff});
				
				if(DataCanbus.isAnalysisByServer()){
					byte low = message[offset + 9];
					byte high = message[offset + 10];
					// The same two bytes as U_AIR_TEMP_OUT, read as a 16-bit value whose bit 15
					// marks a negative number in two's complement.
					int temperature = low << 8 & 0xff00 | high & 0xff;
					int tempunit = SystemProperties.getInt("persist.fyt.temperature",0);
					// Fahrenheit path, worked: 0x00FA (250) becomes 450 + 1320 = 1770; 0xFF38
					// (-200) becomes 1320 - 360 = 960. The /10*10 step then drops the last digit,
					// so 1507 becomes 1500.
					if (tempunit == 1) {
						// Fahrenheit, flagged with 0x10000000
						if ((temperature & 0x8000) != 0)
							temperature = 1320 - (65536 - temperature) * 9 / 5;
						else
							temperature = temperature * 9 / 5 + 1320;
						temperature = temperature / 10 * 10;
						temperature = (0x10000000 | temperature) & 0xffffffff;
					} else {
						// Celsius path adds 1000 to the signed value: 0x00FA gives 1250 and 0xFF38
						// gives 800.
						if ((temperature & 0x8000) != 0)
							temperature = 1000 - (65536 - temperature);
						else
							temperature += 1000;
					}
			    	HandlerMain.tempOut2(temperature);
				}
				break;
			}
			case (byte) 0x03: {
				byte b3 = message[offset + 3];
				HandlerCanbus.update(U_LOW_OIL_WARN, new int[]{b3 >> 7 & 0x1});
				HandlerCanbus.update(U_LOW_BATTERY_WARN, new int[]{b3 >> 6 & 0x1});
				break;
			}
			case (byte) 0x04: {
				// On id 0x51 this sub-message carries mute bits instead of five 16-bit values, and
				// it breaks out before those are read.
				if(DataCanbus.sCanbusId_H == 0x51){
					int value = (message[offset + 3] >> 4) & 0xF;
					// A change of the upper nibble to nonzero, while not muted, saves sVolSrc and
					// lowers the source to a fifth of it, at least 1: 23 gives 4 and 3 gives 1. A
					// change back to 0 restores the saved value.
					if(carmute != value)
					{
					if (value != 0) {
	                    if (DataSound.sMuteSrc != 1) {
	                        SrcVolPre = DataSound.sVolSrc;
	                        int vol = DataSound.sVolSrc / 5;
	                        if (vol < 1)
	                            vol = 1;
	                        HandlerSound.volSrc(vol);
	                    }
	                } else if (value == 0 ){
	                	HandlerSound.volSrc(SrcVolPre);
	                }
	                carmute = value;
					}
					
					byte b = message[offset + 3];
					HandlerCanbus.update(U_CARSET_D41_D04_D1_B7, new int[]{b >> 7 & 0x1});
					HandlerCanbus.update(U_CARSET_D41_D04_D1_B6, new int[]{b >> 6 & 0x1});
					HandlerCanbus.update(U_CARSET_D41_D04_D1_B5, new int[]{b >> 5 & 0x1});
					HandlerCanbus.update(U_CARSET_D41_D04_D1_B4, new int[]{b >> 4 & 0x1});
					break;
				}
				// For other ids, five big-endian 16-bit values are read from consecutive byte
				// pairs.
				HandlerCanbus.update(U_CARINF_D41_D04_D1_D2, new int[]{
					message[offset + 3] << 8 & 0xff00 | message[offset + 4] & 0xff});
				HandlerCanbus.update(U_CARINF_D41_D04_D3_D4, new int[]{
					message[offset + 5] << 8 & 0xff00 | message[offset + 6] & 0xff});
				HandlerCanbus.update(U_CARINF_D41_D04_D5_D6, new int[]{
					message[offset + 7] << 8 & 0xff00 | message[offset + 8] & 0xff});
				HandlerCanbus.update(U_CARINF_D41_D04_D7_D8, new int[]{
					message[offset + 9] << 8 & 0xff00 | message[offset + 10] & 0xff});
				HandlerCanbus.update(U_CARINF_D41_D04_D9_D10, new int[]{
					message[offset + 11] << 8 & 0xff00 | message[offset + 12] & 0xff});
				break;
			}
			case (byte) 0x11: {
				HandlerCanbus.update(U_CARINF_D41_D11_D1_B76, new int[]{message[offset + 3] >> 6 & 0x3});
				HandlerCanbus.update(U_CARINF_D41_D11_D1_B5, new int[]{message[offset + 3] >> 5 & 0x1});
				HandlerCanbus.update(U_CARINF_D41_D11_D1_B4, new int[]{message[offset + 3] >> 4 & 0x1});
				HandlerCanbus.update(U_CARINF_D41_D11_D1_B3, new int[]{message[offset + 3] >> 3 & 0x1});
				HandlerCanbus.update(U_CARINF_D41_D11_D1_B20, new int[]{message[offset + 3] >> 0 & 0x7});
				HandlerCanbus.update(U_CARINF_D41_D11_D2_B7, new int[]{message[offset + 4] >> 7 & 0x1});
				HandlerCanbus.update(U_CARINF_D41_D11_D2_B6, new int[]{message[offset + 4] >> 6 & 0x1});
				HandlerCanbus.update(U_CARINF_D41_D11_D2_B5, new int[]{message[offset + 4] >> 5 & 0x1});
				break;
			}
			case 0x12: {
				HandlerCanbus.update(U_CARINF_D41_D12_D1_B7, new int[]{message[offset + 3] >> 7 & 0x1});
				// 12-bit value: low nibble of the first byte as the high part, so 0x0A, 0x10 give
				// 0xA10 (2576); bit 7 of the first byte goes separately to its own slot.
				HandlerCanbus.update(U_CARINF_D41_D12_D1_D2, new int[]{(message[offset + 3] & 0xf) << 8 & 0xff00 | (message[offset + 4] & 0xff)});
				break;
			}
			case 0x13: {
				// 14-bit value: the low six bits of the first byte form the high part.
				HandlerCanbus.update(U_CARINF_D41_D13_D1_D2, new int[]{(message[offset + 3] & 0x3f) << 8 & 0xff00 | (message[offset + 4] & 0xff)});
				break;
			}
			case 0x40:
			{
				HandlerCanbus.update(U_CARSET_D41_D40_D1_B30, new int[]{message[offset + 3] >> 0 & 0xF});
				HandlerCanbus.update(U_CARSET_D41_D40_D1_B74, new int[]{message[offset + 3] >> 4 & 0xF});
				HandlerCanbus.update(U_CARSET_D41_D40_D2_B30, new int[]{message[offset + 4] >> 0 & 0xF});
				HandlerCanbus.update(U_CARSET_D41_D40_D2_B74, new int[]{message[offset + 4] >> 4 & 0xF});
				HandlerCanbus.update(U_CARSET_D41_D40_D3_B30, new int[]{message[offset + 5] >> 0 & 0xF});
				break;
			}
			default:
				break;
			}
			break;
		}
    // The 0x7D command carries its own sub-selector in the first data byte.
    case 0x7D:
        switch (message[offset + 2] & 0xff) {
            case 0x01:{
            	// The property picks which of the two Type1Xp1Data handlers gets bits 3 and 4 of
            	// the light byte; the whole byte is stored in lightstate and published at once.
            	if(SystemProperties.getInt("persist.fyt.leftrightlighttype",0) == 0)
            	{
	                Type1Xp1Data.CanbusRightAndLeft360View(message[offset + 3] >>3 &0x1, message[offset + 3] >>4&0x1, 0);
            	}else Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(message[offset + 3] >>3 &0x1, message[offset + 3] >>4&0x1, 0);
            	lightstate = message[offset + 3] & 0xff;
            	ModuleCallbackList.update(DataCanbus.MCLS, 
                		1049, new int[]{11 , lightstate}, null, null);
                break;
            }
            case 0x03:{
				// Unlike 0x41/0x02, this speed is little-endian: byte 3 is low, byte 4 high, so
				// 0x88, 0x13 gives 5000 and then 50.
				int speedvalue = message[offset + 4] << 8 & 0xff00 | message[offset + 3] << 0 & 0xff;	
                speedvalue = speedvalue/100;
				HandlerCanbus.update(1031, new int[]{
					speedvalue});
				ModuleCallbackList.update(DataCanbus.MCLS, 
                		1049, new int[]{1 , speedvalue}, null, null);
                break;
            }
            case 0x08:{
                byte B6 = message[offset + 3];
                byte B7 = message[offset + 4];
                // Sets recguij, which stops the 0x26 path for good.
                HandlerCanbus.HandguijNew(B6, B7, true, 540);
                recguij = true;
                break;
            }
            default:
            	break;
        }
        break;
        default:
            break;
        }
	}
	
	/**
	 * Chooses the display message by the active app; during host reverse it sends one fixed
	 * message and returns before the switch.
	 */
	private void CarDisNormal_JH(){
		if(DataMain.sHostBackcar == 1)
		{
			ToolkitDev.writeMcu(227, 208, 2, 0x11, 0x08);
			return;
		}
		switch (DataMain.sAppId) {
			case 1:
			{
				// Band values 0x10000 to 0x10002 scale the frequency by 10 first; bands 0 and 1
				// send it as it is, and any other band sends nothing. The value is split into
				// base-100 digits from low to high: 98100 gives 0, 81, 9.
				int temp = DataRadio.sFreq;
				switch (DataRadio.sBand) {
					case 0x10000:
					case 0x10001:
					case 0x10002:
						temp = DataRadio.sFreq * 10;
						ToolkitDev.writeMcu(227, 208, 5, 0x11, 0x04, temp % 100, temp % 10000 / 100, temp/10000); break;
					case 0x00:
					case 0x01:
						ToolkitDev.writeMcu(227, 208, 5, 0x11, 0x05, temp % 100, temp % 10000 / 100, temp / 10000);
						break;
				}
			}
			break;
			case 8:
			case 10:
				// Track count is split into base-100 digits from low to high, and play time into
				// hours, minutes and seconds: track 123 at 3725 s sends 23, 1, 1, 2, 5.
				ToolkitDev.writeMcu(227, 208, 7, 0x11, 0x03, DataMain.sTrackCnt % 100, DataMain.sTrackCnt / 100, DataMain.sPlayTime / 3600, (DataMain.sPlayTime % 3600) / 60,(DataMain.sPlayTime % 3600) % 60);
				break;
			case 9:
				ToolkitDev.writeMcu(227, 208, 7, 0x11, 0x06, DataMain.sTrackCnt % 100, DataMain.sTrackCnt / 100, DataMain.sPlayTime / 3600, (DataMain.sPlayTime % 3600) / 60,(DataMain.sPlayTime % 3600) % 60);
				break;
			case 2:
			case 3:
				ToolkitDev.writeMcu(227, 208, 2, 0x11, 0x01);
				break;
			default:
				ToolkitDev.writeMcu(227, 208, 2, 0x11, 0x07);
				break;
		}
	}
	
	/**
	 * Sends sVolDst, or 0 when muted or when sVolDst is 0.
	 */
	private void CarDisVolume_JH(){
		if (DataSound.sMuteSrc != 1 && DataSound.sVolDst != 0)
			ToolkitDev.writeMcu(227, 208, 3, 0x11, 0x02, DataSound.sVolDst);
		else ToolkitDev.writeMcu(227, 208, 3, 0x11, 0x02, 0);
	}

	/**
	 * The first block is skipped on id 0x51, so that id gets no display, request, reverse, heading
	 * or camera ticks. mAccStart is registered for every id.
	 */
	@Override
	public void in() {
		if(DataCanbus.sCanbusId_H != 0x51)
	      {
		 	HandlerCanbus.addSecondTick(mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			HandlerAnalysis.add1STick(CONTROL_CAR_REQDATA);
			EventMain.NE_BACKCAR.addNotify(mBackState, 1);
			HandlerAnalysis.add1STick(CONTROL_CAR_TYPE);
			EventUtil.NE_GPS_ANGLE.addNotify(mGpsAngle, 1);
			HandlerCanbus.add200msTick(mCarBack);
	      }
		EventMain.NE_ACC_ON.addNotify(mAccStart, 1);
		// 0x23 and 0x24 only set the side-radar flag and leave mNewExistAir_SP as it was, while
		// every other unlisted id clears it.
		switch (DataCanbus.sCanbusId_H) {
			case 0x03:
			case 0x04:
			case 0x07:
			CANBUS_INFO.mNewExistAir_SP = 1;
			break;
		case 0x23:
		case 0x24:
			CANBUS_INFO.mExistSideRadar = 1;
			break;
		default:
			CANBUS_INFO.mNewExistAir_SP = 0;
			break;
		}
		switch (DataCanbus.sCanbusId_H) {
			case 0x02:
			case 0x06:
			case 0x2f:
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
				CANBUS_INFO.mExistDoor = 1;
				CANBUS_INFO.mExistAir = 1;
				CANBUS_INFO.mExistTempOut = 1;
				CANBUS_INFO.mExistCarVol = 1;
				CANBUS_INFO.mExistCarField = 1;
				CANBUS_INFO.mExistCarEq = 0;
				// init() must run before initAmp and the listeners: controlCarAmp does nothing
				// until REG_ARRAY has the CAR_AMP_VOL register.
				if (DataCanbus.isAnalysisByServer()) {
					init();
					HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
					initAmp();
					EventSound.NE_VOL_SRC.addNotify(setVol2Ic, 1);
				}
				break;
			case 0x03:
			case 0x07:
			{
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
				CANBUS_INFO.mExistDoor = 1;
				CANBUS_INFO.mExistAir = 1;
				CANBUS_INFO.mExistTempOut = 1;
				CANBUS_INFO.mExistCarVol = 0;
				CANBUS_INFO.mExistCarField = 0;
				CANBUS_INFO.mExistCarEq = 0;
				// The last byte is the checksum slot, which writeObd fills in; it is 0 beforehand
				// because writeObd adds that slot into the sum too.
				byte[] data = new byte[] { 0x2E, (byte) 0x81, 0x01, 0x01, 0x00 };
				writeObd(data);
				EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
				break;
			}
			case 0x04:
			{
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
				CANBUS_INFO.mExistDoor = 1;
				CANBUS_INFO.mExistAir = 1;
				CANBUS_INFO.mExistTempOut = 1;
				CANBUS_INFO.mExistCarVol = 1;
				CANBUS_INFO.mExistCarField = 1;
				CANBUS_INFO.mExistCarEq = 0;
				byte[] data = new byte[] { 0x2E, (byte) 0x81, 0x01, 0x01, 0x00 };
				writeObd(data);
				EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
				if (DataCanbus.isAnalysisByServer()) {
					init();
					HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
					initAmp();
					EventSound.NE_VOL_SRC.addNotify(setVol2Ic, 1);
				}
				break;
			}
			case 0x25:
			case 0x26:
			case 0x27:
			case 0x2C:
			case 0x2D:
			case 0x40:
			case 0x46:
			case 0x4A:
			case 0x4C:
			case 0x4D:
			case 0x4E:
			case 0x4F:
			{
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
				CANBUS_INFO.mExistDoor = 1;
				CANBUS_INFO.mExistAir = 1;
				CANBUS_INFO.mExistTempOut = 1;
				CANBUS_INFO.mExistCarVol = 0;
				CANBUS_INFO.mExistCarField = 0;
				CANBUS_INFO.mExistCarEq = 0;
				EventMain.NE_APP_ID.addNotify(mAppIdChange, 1);
				// The persistence tick starts before the saved values are read and pushed back to
				// the MCU through the setters.
				mSph.addTick();
				setRadarVol(mSph.get(C_RADAR_VOL, 0));
				setScreentype(mSph.get(C_SCREEN_TYPE, 0));
				break;
			}
			case 0x29:
			case 0x30:
			{
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
				CANBUS_INFO.mExistDoor = 1;
				CANBUS_INFO.mExistAir = 1;
				CANBUS_INFO.mExistTempOut = 1;
				CANBUS_INFO.mExistCarVol = 0;
				CANBUS_INFO.mExistCarField = 0;
				CANBUS_INFO.mExistCarEq = 0;
				EventSound.NE_NAVI_SOUND_ON.addNotify(mCarSendNaviSound, 1);
				EventBt.NE_PHONE_STATE.addNotify(BtPhoneStateSrite, 1);
				break;
			}
			case 0x2A:
			case 0x31:
			{
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
				CANBUS_INFO.mExistDoor = 1;
				CANBUS_INFO.mExistAir = 1;
				CANBUS_INFO.mExistTempOut = 1;
				CANBUS_INFO.mExistCarVol = 1;
				CANBUS_INFO.mExistCarField = 1;
				CANBUS_INFO.mExistCarEq = 0;
				EventSound.NE_NAVI_SOUND_ON.addNotify(mCarSendNaviSound, 1);
				EventBt.NE_PHONE_STATE.addNotify(BtPhoneStateSrite, 1);
				if (DataCanbus.isAnalysisByServer()) {
					init();
					HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
					initAmp();
					EventSound.NE_VOL_SRC.addNotify(setVol2Ic, 1);
				}
				break;
			}
			case 0x35:
				CANBUS_INFO.mAppShow = null;
				CANBUS_INFO.mExistDoor = 1;
				CANBUS_INFO.mExistAir = 1;
				CANBUS_INFO.mExistTempOut = 1;
				CANBUS_INFO.mExistCarVol = 0;
				CANBUS_INFO.mExistCarField = 0;
				CANBUS_INFO.mExistCarEq = 0;
				break;
			case 0x36:
			case 0x37:
			case 0x45:
			case 0x47:
			case 0x48:
			case 0x49:
			{
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
				CANBUS_INFO.mExistDoor = 1;
				CANBUS_INFO.mExistAir = 1;
				CANBUS_INFO.mExistTempOut = 1;
				CANBUS_INFO.mExistCarVol = 0;
				CANBUS_INFO.mExistCarField = 0;
				CANBUS_INFO.mExistCarEq = 0;
				HandlerCanbus.addSecondTick(mSendTime);
				break;
			}
			case 0x38:
			case 0x39:
			case 0x3a:
			case 0x3b:
			case 0x3f:
			case 0x43:
			{
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
				CANBUS_INFO.mExistDoor = 1;
				CANBUS_INFO.mExistAir = 1;
				CANBUS_INFO.mExistTempOut = 1;
				CANBUS_INFO.mExistCarVol = 0;
				CANBUS_INFO.mExistCarField = 0;
				CANBUS_INFO.mExistCarEq = 0;
				// Whether the car UI is offered depends on the orientation at the time in() runs;
				// a later rotation does not change it.
				if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					// 竖屏
					CANBUS_INFO.mExistCarUI = 1;
				} else {
					// 横屏
					CANBUS_INFO.mExistCarUI = 0;
				}
				EventMain.NE_APP_ID.addNotify(mAppIdChange, 1);
				mSph.addTick();
				setRadarVol(mSph.get(C_RADAR_VOL, 0));
				setBackCartype(mSph.get(C_BACK_CAR_TYPE, 0));
				setScreentype(mSph.get(C_SCREEN_TYPE, 0));
				break;
			}
			case 0x4b:
			{
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
				CANBUS_INFO.mExistDoor = 1;
				CANBUS_INFO.mExistAir = 1;
				CANBUS_INFO.mExistTempOut = 1;
				CANBUS_INFO.mExistCarUI = 1;
				CANBUS_INFO.mExistCarVol = 0;
				CANBUS_INFO.mExistCarField = 0;
				CANBUS_INFO.mExistCarEq = 0;
				EventMain.NE_APP_ID.addNotify(mAppIdChange, 1);
				mSph.addTick();
				setRadarVol(mSph.get(C_RADAR_VOL, 0));
				setScreentype(mSph.get(C_SCREEN_TYPE, 0));
				break;
			}
			default:
				CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
				CANBUS_INFO.mExistDoor = 1;
				CANBUS_INFO.mExistAir = 1;
				CANBUS_INFO.mExistTempOut = 1;
				CANBUS_INFO.mExistCarVol = 0;
				CANBUS_INFO.mExistCarField = 0;
				CANBUS_INFO.mExistCarEq = 0;
				break;
		}
	}

	/**
	 * Removes every listener and tick that any in() branch registers, plus the ACC runnables they
	 * may add, so it does not depend on which branch ran.
	 */
	@Override
	public void out() {
		HandlerAnalysis.remove100msTick(CONTROL_CAR_AMP);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventUtil.NE_GPS_ANGLE.removeNotify(mGpsAngle);
        HandlerCanbus.removeSecondTick(mRequest);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		EventMain.NE_BACKCAR.removeNotify(mBackState);
		EventMain.NE_ACC_ON.removeNotify(mAccStart);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCSTART);
		EventSound.NE_VOL_SRC.removeNotify(setVol2Ic);
		HandlerAnalysis.remove1STick(CONTROL_CAR_REQDATA);
		HandlerAnalysis.remove1STick(CONTROL_CAR_TYPE);
		EventSound.NE_NAVI_SOUND_ON.removeNotify(mCarSendNaviSound);
		EventBt.NE_PHONE_STATE.removeNotify(BtPhoneStateSrite);
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_APP_ID.removeNotify(mAppIdChange);
		mSph.removeTick();
		HandlerCanbus.remove200msTick(mCarBack);
	}

	/**
	 * Clamps to 0..1 (5 becomes 1), publishes the slot, writes it to the MCU, and saves only when
	 * it differs from the stored value.
	 */
	private void setRadarVol(int vol) {
		if (vol < 0) {
			vol = 0;
		} else if (vol > 1) {
			vol = 1;
		}
		mRadarVol = vol;
		HandlerCanbus.update(U_CARSET_RADAR_VOL, new int[] {mRadarVol});
		ToolkitDev.writeMcu(227, (byte) 0xC6, 2, 0x00, mRadarVol);
		// Comparing before putDelay avoids a new delayed write when a stored value is only being
		// replayed by in().
		if (mSph.get(C_RADAR_VOL, 0) != mRadarVol) {
			mSph.putDelay(C_RADAR_VOL, mRadarVol);
		}
	}

	/**
	 * Same clamp-publish-write-persist pattern as setRadarVol, with range 0..1 under
	 * C_BACK_CAR_TYPE.
	 */
	private void setBackCartype(int vol) {
		if (vol < 0) {
			vol = 0;
		} else if (vol > 1) {
			vol = 1;
		}
		mBackCarType = vol;
		HandlerCanbus.update(U_CARSET_BACKCAR_TYPE, new int[] {mBackCarType});
		ToolkitDev.writeMcu(227, (byte) 0xC6, 2, 0x02, mBackCarType);
		if (mSph.get(C_BACK_CAR_TYPE, 0) != mBackCarType) {
			mSph.putDelay(C_BACK_CAR_TYPE, mBackCarType);
		}
	}
	/**
	 * Range 0..3 here: -2 becomes 0 and 7 becomes 3.
	 */
	private void setScreentype(int vol) {
		if (vol < 0) {
			vol = 0;
		} else if (vol > 3) {
			vol = 3;
		}
		mScreenType = vol;
		HandlerCanbus.update(U_CARSET_SCREEN_TYPE, new int[] {mScreenType});
		ToolkitDev.writeMcu(227, (byte) 0xC6, 2, 0x03, mScreenType);
		if (mSph.get(C_SCREEN_TYPE, 0) != mScreenType) {
			mSph.putDelay(C_SCREEN_TYPE, mScreenType);
		}
	}

	// Frame: head, cmd, length, data..., checksum slot (filled here)
	public static void writeObd(byte[] data) {
		// Arrays of two bytes or fewer are ignored. The checksum covers index 1 through the last
		// slot; with the slot preset to 0, 2E 81 01 01 00 sums to 0x83 and gets 0x7C.
		if (data != null && data.length > 2) {
			int checksumIndex = data.length - 1;
			byte checksum = 0;
			for (int i = 1; i <= checksumIndex; i++) {
				checksum += data[i];
			}
			checksum ^= 0xFF;
			data[checksumIndex] = checksum;
			ToolkitDev.writeCanbusDirect(data);
			ObjApp.getMsgView().msg(LogType.CANBUS, "OBD    Wr " + Print.hex(data, 0, data.length));
		}
	}

	/**
	 * Each case checks that ints is long enough before reading it; a short or null array makes the
	 * command do nothing.
	 */
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
		case 13:
			if (ints != null && ints.length >= 5)
				ToolkitDev.writeMcu(227, 152, 9, ints[0], ints[1], ints[2], ints[3], ints[4], 0, 0, 0, 0);
			break;
		case 2:
			if (intsOk(ints, 1)) ToolkitDev.writeMcu(227, 198, 2, 0x00, ints[0]);
			break;
		case 7:
			if (ints == null || ints.length < 2)
				break;
			// Sub-ids 0, 2 and 3 go through the setters so they are clamped and persisted; any
			// other sub-id is written raw.
			switch(ints[0])
            {     
				case 0x00:
					setRadarVol(ints[1]);
	            break;
				case 0x02:
					setBackCartype(ints[1]);
	            break;
				case 0x03:
					setScreentype(ints[1]);
	            break;
	            default:
	            	ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
	            	break;   
            }
			break;
		case 0:
			ToolkitDev.writeMcu(227, 198, 2, 0x02, 0x00);
			break;
		case 1:
			ToolkitDev.writeMcu(227, 198, 2, 0x02, 0x01);
			break;
		case 3:
			if(ints != null && ints.length > 0)
			{
				// Enables or disables the periodic request in CONTROL_CAR_REQDATA.
				startreq = (ints[0]==1) ? true : false;
			}
			break;
		case 4:
		{
			if (ints == null || ints.length < 6)
				break;
			// Six bytes are sent in a 0xC7 frame, each cut to its low 8 bits by the byte cast.
			byte[] data = new byte[] { 0x2E, (byte) 0xC7, 0x06, (byte) ints[0], (byte) ints[1], (byte) ints[2], (byte) ints[3], (byte) ints[4], (byte) ints[5], 0x00 };
			writeObd(data);
			
			// When all six are 0, it waits 100 ms and then requests the 0x21 air frame.
			if(ints[0]==0&&ints[1]==0&&ints[2]==0&&ints[3]==0&&ints[4]==0&&ints[5]==0)
            {
				ToolkitApp.threadSleep(100);
            	byte[] data1 = new byte[] { 0x2E, (byte) 0x90, 0x01, 0x21, 0x00 };
    			writeObd(data1);
            }
			// num = 1 makes the next CONTROL_CAR_ACCON run skip its request and count num down to
			// 0, so the request starts again on the run after that.
			num = 1;
		}
			break;
		case 9:
			if (ints != null && ints.length >= 2)
				ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
			break;
		case 8:
			if (ints != null && ints.length >= 2)
				ToolkitDev.writeMcu(227, 160, 2, ints[0], ints[1]);
			break;
		case 10:
		if (ints != null && ints.length >= 2)
		{
			byte[] data = new byte[] { 0x2E, (byte) 0xA8, 0x02, (byte) ints[0], (byte) ints[1], 0x00 };
			writeObd(data);
		}
			break;
		case 5:
			if (ints != null && ints.length >= 1)
				ToolkitDev.writeMcu(227, 239, 3, 125, 75, ints[0]);
			break;
		case 6:
			if (ints != null && ints.length >= 3)
				ToolkitDev.writeMcu(227, 166, 3, ints[0], ints[1], ints[2]);
			break;
		case 11:
			if (ints != null && ints.length >= 2)
				ToolkitDev.writeMcu(227, 168, 2, ints[0], ints[1]);
			break;
		case 12:
			if (ints != null && ints.length >= 2)
				ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
			break;
		case 1029:
			// Touch event, scaled to 1280x720
			if (ints != null && ints.length >= 3) {
				// Coordinates are scaled to 1280x720 with integer division: on a 1024-wide screen
				// x 512 becomes 640, then sent as high and low bytes (0x02, 0x80).
				int touch_x = (ints[1] * 1280) / ObjApp.getWidth();
				int touch_y = (ints[2] * 720) / ObjApp.getHeight();
				// ints[0] of 0 sends flag 0x01 and ints[0] of 1 sends flag 0x00; any other value
				// sends nothing.
				if (ints[0] == 0) {
					ToolkitDev.writeMcu(227, 152, 9, 0x01, touch_x >> 8, touch_x & 0xFF, touch_y >> 8, touch_y & 0xFF, 0, 0, 0, 0);
				} else if (ints[0] == 1) {
					ToolkitDev.writeMcu(227, 152, 9, 0x00, touch_x >> 8, touch_x & 0xFF, touch_y >> 8, touch_y & 0xFF, 0, 0, 0, 0);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int group, int flag) throws RemoteException {
		switch (group) {
		default:
			// Only group ids from 0 up to U_CNT_MAX - 1 get their current DATA value pushed to the
			// new callback.
			if (group >= 0 && group < U_CNT_MAX) {
				ModuleCallbackList.update(cb, group, new int[] { DataCanbus.DATA[group] });
			}
			break;
		}
	}

	/**
	 * Maps the source volume through MAIN_CARVOL_TABLE after clamping the index to 0..36: 12 gives
	 * 12 and 40 gives 0x1E. It only sets mDstVol; setVol2Ic or CONTROL_CAR_AMP does the sending.
	 */
	@Override
	public void vol2Ic(int vol) {
		if (DataCanbus.isAnalysisByServer()) {
			if (CANBUS_INFO.mExistCarVol == 1) {
				mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(vol, 0, MAIN_CARVOL_TABLE.length - 1)];
			}
		}
	}

	/**
	 * Hands the current mDstVol to the CAR_AMP_VOL register, which batches writes.
	 */
	private synchronized void setVol2Ic() {
		if (CANBUS_INFO.mExistCarVol != 0) {
			int vol = mDstVol;
			controlCarAmp(CAR_AMP_VOL, vol);
		}
	}

	/**
	 * Registers the volume register with a 100 ms write delay.
	 */
	private void init() {
		REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL, 100));
	}

	private void initAmp() {
		vol2Ic(DataSound.sVolSrc);
		field2Ic(null);
	}

	/**
	 * Does nothing for a command with no registered CarAmpReg.
	 */
	public static void controlCarAmp(int carCmd, int value) {
		CarAmpReg reg = REG_ARRAY.get(carCmd);
		if (reg != null) {
			reg.setValue(value);
		}
	}

	/**
	 * Static, so registers are shared by every instance and outlive out().
	 */
	private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<CarAmpReg>();

	/**
	 * Coalesces writes for one command: setValue stores the newest value and posts itself once,
	 * and run writes whatever value is current when the delay ends. Ten setValue calls within 100
	 * ms give one MCU write with the last value.
	 */
	public static class CarAmpReg implements Runnable {
		// ~~~~~fields ====================================

		private final int mCmdId;
		private final int mRunDelay;
		private int mValue;

		private boolean mWait4Run = false; // 是否在Runnable队列中

		// ~~~~~methods ====================================

		public CarAmpReg(int cmdId, int runDelay) {
			mCmdId = cmdId;
			mRunDelay = runDelay;
		}

		public synchronized void setValue(int value) {
			mValue = value;
			// While a post is pending, only mValue changes; mWait4Run is read and written under
			// the same lock as run(), so an update made during a write starts a new post after it.
			if (!mWait4Run) {
				// 队列中没有等待执行的Runnable
				mWait4Run = true;
				HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
			}
		}

		/**
		 * Clears mWait4Run after the write so the next setValue posts again.
		 */
		@Override
		public synchronized void run() {
			ToolkitDev.writeMcu(227, 160, 2, mCmdId, mValue);
			mWait4Run = false; // 已经执行
		}
	}

	boolean startreq = false;
	/**
	 * 1 s tick added by in(); it sends both requests only after cmd 3 has set startreq.
	 */
	private Runnable CONTROL_CAR_REQDATA = new Runnable() {
		
		@Override
		public void run() {
			if(startreq)
			{
				ToolkitDev.writeMcu(227, 144, 2, 0x41, 0x01);
				ToolkitDev.writeMcu(227, 144, 2, 0x41, 0x03);
			}
		}
	};
	/**
	 * 1 s tick writing a model index picked by sCanbusId_H; ids not listed write nothing, and some
	 * indices are shared by more than one id.
	 */
	private Runnable CONTROL_CAR_TYPE = new Runnable() {

		@Override
		public void run() {
			switch (DataCanbus.sCanbusId_H) {
			case 0x25:
			case 0x2E:
			case 0x2F:
				ToolkitDev.writeMcu(227, 133, 1, 1);
				break;
			case 0x26:
			case 0x30:
			case 0x31:
				ToolkitDev.writeMcu(227, 133, 1, 2);
				break;
			case 0x27:
			case 0x36:
				ToolkitDev.writeMcu(227, 133, 1, 3);
				break;
			case 0x2C:
			case 0x32:
			case 0x33:
			case 0x34:
			case 0x37:
				ToolkitDev.writeMcu(227, 133, 1, 4);
				break;
			case 0x2D:
			case 0x38:
				ToolkitDev.writeMcu(227, 133, 1, 5);
				break;
			case 0x39:
			case 0x40:
				ToolkitDev.writeMcu(227, 133, 1, 6);
				break;
			case 0x3F:
				ToolkitDev.writeMcu(227, 133, 1, 7);
				break;
			case 0x43:
				ToolkitDev.writeMcu(227, 133, 1, 8);
				break;
			case 0x45:
				ToolkitDev.writeMcu(227, 133, 1, 9);
				break;
			case 0x46:
				ToolkitDev.writeMcu(227, 133, 1, 7);
				break;
			case 0x47:
				ToolkitDev.writeMcu(227, 133, 1, 10);
				break;
			case 0x48:
				ToolkitDev.writeMcu(227, 133, 1, 11);
				break;
			case 0x49:
				ToolkitDev.writeMcu(227, 133, 1, 12);
				break;
			case 0x4A:
			case 0x4D:
				ToolkitDev.writeMcu(227, 133, 1, 8);
				break;
			case 0x4B:
				ToolkitDev.writeMcu(227, 133, 1, 9);
				break;
			case 0x4C:
				ToolkitDev.writeMcu(227, 133, 1, 10);
				break;
			case 0x4E:
				ToolkitDev.writeMcu(227, 133, 1, 11);
				break;
			case 0x4F:
				ToolkitDev.writeMcu(227, 133, 1, 12);
				break;
			default:
				break;
			}
		}
	};
	private boolean iJumpCaruipage;
	int num = 0;
	/**
	 * On each ACC event it adds the 1 s CONTROL_CAR_ACCON tick.
	 */
	Runnable mAccOnOff = new Runnable() {
		
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
		}
	};
	/**
	 * Each run requests the 0x21 air frame unless num is positive; cmd 4 sets num so the request
	 * after a settings write is skipped once.
	 */
	private Runnable CONTROL_CAR_ACCON = new Runnable() {
		
		@Override
		public void run() {
			if(num == 0)
			{
				// Request air conditioner data (0x21)
				byte[] data = new byte[] { 0x2E, (byte) 0x90, 0x01, 0x21, 0x00 };
				writeObd(data);
	        }
			if(num > 0) num--;
		}
	};
	int autopark = 0;
	int radar_onoff = 0;
	/**
	 * Sends the three 0x41 request commands in one run.
	 */
	private Runnable mRequest = new Runnable() {

		@Override
		public void run() {
			ToolkitDev.writeMcu(227, 144, 2, 0x41, 0x01);
			ToolkitDev.writeMcu(227, 144, 2, 0x41, 0x02);
			ToolkitDev.writeMcu(227, 144, 2, 0x41, 0x03);
		}
	};
	int AppId = -1;
	/**
	 * Acts only on a real change of sAppId: apps 5 and 13 send 1, all others 0, so repeated events
	 * for the same app write nothing.
	 */
	Runnable mAppIdChange = new Runnable() {

		@Override
		public void run() {
			if (AppId != DataMain.sAppId) {
				AppId = DataMain.sAppId;
				if (DataMain.sAppId != 5 && DataMain.sAppId != 13) {
					ToolkitDev.writeMcu(227, 198, 2, 0x01, 0x00);
				} else {
					ToolkitDev.writeMcu(227, 198, 2, 0x01, 0x01);
				}
			}
		}
	};
	private int DATA_TO_CANBUS_DELAY_TIME = 100;
	private int checkCnt = 0;
	/**
	 * 100 ms tick for ids with car volume. It works out the wanted volume and calls setVol2Ic
	 * whenever it differs from the last volume the car reported, so the push repeats until a 0x27
	 * frame shows a match.
	 */
	private Runnable CONTROL_CAR_AMP = new Runnable() {

		@Override
		public void run() {
			if (DataCanbus.isAnalysisByServer()) {
				// Skip one tick out of every DATA_TO_CANBUS_DELAY_TIME / 100
				if (DATA_TO_CANBUS_DELAY_TIME > 100) {
					// With a delay above 100, one tick in every delay/100 is skipped: 300 skips
					// every third. At the current 100 nothing is skipped.
					checkCnt++;
					if (checkCnt == DATA_TO_CANBUS_DELAY_TIME / 100) {
						checkCnt = 0;
						return;
					}
				}
				int accOn = DataMain.sAccOn;
				int mcuOn = DataMain.sMcuOn;
				int muteSrc = DataSound.sMuteSrc;
				// With ACC off, the MCU off or the source muted, the target is table entry 0.
				if (accOn != 0 && mcuOn != 0 && muteSrc != 1) {
					mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(DataSound.sVolSrc, 0, MAIN_CARVOL_TABLE.length - 1)];
				} else {
					mDstVol = MAIN_CARVOL_TABLE[0];
				}
				if (CANBUS_INFO.mExistCarVol == 1 && mCarVol != mDstVol) {
					setVol2Ic();
				}
			}
		}
	};
	/**
	 * On each ACC event it restarts the confirmation sequence and resets the steering position
	 * used by 0x29 frames.
	 */
	Runnable mAccStart = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCSTART);
			Recvflag = 5;
			turnvalue = 0;
		}
	};
	byte Recvflag = 5;
	/**
	 * Recvflag counts 4, 3, 2, 1 with a send each time, then 0 removes the tick and resets it to
	 * 5, so each ACC event sends four rounds.
	 */
	private Runnable CONTROL_CAR_ACCSTART = new Runnable() {
		
		@Override
		public void run() {
			Recvflag--;
			if(Recvflag > 0)
			{
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				ToolkitDev.writeMcu(227, 144, 1, 0x30);
			}else{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCSTART);
				Recvflag = 5;
			}
		}
	};
	int turnvalue;
	/**
	 * 1 s tick for some ids that sends the local date and time.
	 */
	Runnable mSendTime =  new Runnable() {
		@Override
		public void run() {
			Time nt = new Time(Time.getCurrentTimezone());
			nt.setToNow();
			// The year is sent as an offset from 2000 and the month is moved from Time's 0-based
			// month to 1-based.
			byte S0 = (byte) (nt.year-2000);
            byte S1 = (byte) (nt.month+1);
            byte S2 = (byte) (nt.monthDay);
            byte S3 = (byte) (nt.hour);
            byte S4 = (byte) (nt.minute);
            byte S5 = (byte) (nt.second);
            ToolkitDev.writeMcu(227, (byte) 0xA6, 7, 0x10, S0, S1, S2, S3, S4, S5);
		}
	};
	int Soundstate = 0;
	/**
	 * Sends only when the navigation sound state changes: bit 7 carries the sound state and bit 6
	 * keeps the current BTstate.
	 */
	Runnable mCarSendNaviSound = new Runnable() {
        
        @Override
        public void run() {
            if (Soundstate != DataSound.sNaviSoundOn) {
                Soundstate = DataSound.sNaviSoundOn;
                if(Soundstate == 1)
                	ToolkitDev.writeMcu(227, 161, 1, 0x80 | (BTstate << 6 & 0x40));
                else ToolkitDev.writeMcu(227, 161, 1, (BTstate << 6 & 0x40) & 0x7f);
            }
        }
    };
    int BTstate = 0;
    /**
     * Phone states 3, 4 and 5 set BTstate and bit 6; the other states clear them. Bit 7 keeps
     * Soundstate so the two listeners do not overwrite each other.
     */
    private Runnable BtPhoneStateSrite = new Runnable() {
        
        @Override
        public void run() {
        	switch (DataBt.sPhoneState) {
            case 3:
            case 4:
            case 5:
            	BTstate = 1;
            	ToolkitDev.writeMcu(227, 161, 1, 0x40 | (Soundstate << 7 & 0x80 ));
                break;
            default:
            	BTstate = 0;
            	ToolkitDev.writeMcu(227, 161, 1, 0 | (Soundstate << 7 & 0x80 & 0xbf));
                break;
            }
        }
    };
    
	/**
	 * Navigation state filled in by ReceiverBroadCast and sent by WriteGpsinfo; Gps_enable and
	 * Road_guide become bits 7 and 6 of the first byte.
	 */
	String CUR_ROAD_NAME = ""; 
	String NEXT_ROAD_NAME = ""; 
	int SEG_REMAIN_DIS = 0;  
	int ROUTE_REMAIN_DIS = 0; 
	int direction = 0;  
	int ROUTE_ALL_TIME = 0; 
	int Percent = 0; 
	int ICON = 0; 
	int Road_guide = 0;  
	int Gps_enable = 1;  
	int Gps_state = 0xff;  
	
	/**
	 * Posted 20 s after each navigation update: if no other update comes first, it clears the
	 * enable and guide bits and sends them.
	 */
	private final Runnable mUpdateRemove = new Runnable() {
	    
	    @Override
	    public void run() {
	    	Gps_enable = 0;
	    	Road_guide = 0;
	        WriteGpsinfo();
	    }
	};
	
	private float bear = 0;
	private int Old_bear = 0xff;
	private int New_bear = 0xff;
	/**
	 * Sends the heading only while route guidance is off and only when its sector changes. Setting
	 * Old_bear to 0xff forces the next run to send.
	 */
	private Runnable mGpsAngle = new Runnable() {
		@Override
		public void run() {
			if(Road_guide == 0)
			{
				bear = DataMain.sGpsAngle;
				// Angles above 360 wrap: 370 becomes 10.
				if (bear > 360)
	            {
	            	bear = bear % 360;
	            }
	            // Negative angles keep their sign under % and are then measured back from 360: -30
	            // becomes 330 and -400 becomes 320.
	            if (bear < 0)
	            {
	            	bear = bear % 360;
	            	bear = 360 - Math.abs(bear);
	            }
			   // Eight 45-degree sectors coded 0, 2, 4 … 14: 10 gives 0, 100 gives 4, 330 gives
			   // 14.
			   if((bear <= 22.5 && bear >= 0) || (bear >= 337.5 && bear <= 360))
			   {
				   New_bear = 0;
			   }else if(bear > 22.5 && bear < 67.5){
				   New_bear = 2;
			   }else if((bear >= 67.5 && bear <= 112.5)){
				   New_bear = 4;
			   }else if(bear > 112.5 && bear < 157.5){
				   New_bear = 6;
			   }else if((bear >= 157.5 && bear <= 202.5)){
				   New_bear = 8;
			   }else if(bear > 202.5 && bear < 247.5){
				   New_bear = 10;
			   }else if((bear >= 247.5 && bear <= 292.5)){
				   New_bear = 12;
			   }else if(bear > 292.5 && bear < 337.5){
				   New_bear = 14;
			   }else{
					New_bear = 0;
				}
			   if(New_bear != Old_bear)
			   {
				   ToolkitDev.writeMcu(227, 162, 8, 0x80, New_bear, 0, 0, 0, 0, 0, 0);
				   Old_bear = New_bear;
			   }
			}
		}
	};
	
	/**
	 * Integer version of the sector code in mGpsAngle, used for the CAR_DIRECTION value; 200 gives
	 * 8.
	 */
	private int Get_gps_Direction(int Dir){
        int gps_Dir = 15;
        if (Dir > 360){
            Dir = Dir % 360;
        }
        if (Dir < 0){
            Dir = Dir % 360;
            Dir = 360 - Math.abs(Dir);
        }
        if ((Dir <= 22.5 && Dir >= 0) || (Dir >= 337.5 && Dir <= 360)){
            gps_Dir = 0;
        }else if ((Dir > 22.5 && Dir < 67.5)){
            gps_Dir = 2;
        }else if ((Dir >= 67.5 && Dir <= 112.5)){
            gps_Dir = 4;
        }else if ((Dir > 112.5 && Dir < 157.5)){
            gps_Dir = 6;
        }else if ((Dir >= 157.5 && Dir <= 202.5)){
            gps_Dir = 8;
        }else if ((Dir > 202.5 && Dir < 247.5)){
            gps_Dir = 10;
        }else if ((Dir >= 247.5 && Dir <= 292.5)){
            gps_Dir = 12;
        }else if ((Dir > 292.5 && Dir < 337.5)){
            gps_Dir = 14;
        }
        return gps_Dir;
    }
	
	private void WriteGpsinfo() {
		// Sends only for an ICON inside IconID and only when guidance or a direction is set.
		if(ICON >=0 && ICON < IconID.length && (Road_guide != 0 || direction != 0))
		{
			// Distances are multiplied by 10 and sent as 16 bits: 1234 becomes 12340, sent as 0x30
			// 0x34; 7000 becomes 70000, of which only 4464 fits.
			int Sec_remain = SEG_REMAIN_DIS * 10;
	        int Route_remain = ROUTE_REMAIN_DIS * 10;
	        ToolkitDev.writeMcu(227, 162, 16, 0x80 & (Gps_enable << 7 & 0x80 ) | (Road_guide << 6) & 0x40, Get_gps_Direction(direction),
	        		(Sec_remain >> 8) & 0xFF,Sec_remain & 0xFF,(Route_remain >> 8) & 0xFF,Route_remain & 0xFF,IconID[ICON],0,0,0,0,0,0,0,0,0);
		}
        
    }

	/**
	 * Handles the navigation broadcast: state messages set the enable and guide bits, and guidance
	 * messages store distances, direction, time and icon. Any change sends them at once and
	 * restarts the 20 s clear timer.
	 */
	private class ReceiverBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			int send = 0;
			boolean isNavi = "AUTONAVI_STANDARD_BROADCAST_SEND".equals(action);
			try {
				if (isNavi && bundle != null) {
					// Navigation state
					if (bundle.getInt("KEY_TYPE") == 10019) {
						// States 2, 9, 11, 12 and 39 turn guidance off and, with ACC on, schedule
						// a heading resend after 1 s; states 8 and 10 turn guidance on. Others
						// change nothing.
						int state = bundle.getInt("EXTRA_STATE");
						switch (state) {
						case 2:
						case 9:
						case 11:
						case 12:
						case 39:
							Gps_enable = 1;
							Road_guide = 0;
							send = 1;
							if (DataMain.sAccOn == 1) {
								Old_bear = 0xff;
								HandlerHelper.postDelayed(HandlerRemove.getInstance(), mGpsAngle, 1000L);
							}
							break;
						case 8:
						case 10:
							Gps_enable = 1;
							Road_guide = 1;
							send = 1;
							break;
						default:
							break;
						}
					}
					// Guide info
					if (bundle.getInt("KEY_TYPE") == 10001) {
						// The next road name is stored but does not set send.
						if (!NEXT_ROAD_NAME.equals(bundle.getString("NEXT_ROAD_NAME"))
								&& bundle.getString("NEXT_ROAD_NAME") != null) {
							NEXT_ROAD_NAME = bundle.getString("NEXT_ROAD_NAME");
						}
						if (SEG_REMAIN_DIS != bundle.getInt("SEG_REMAIN_DIS")) {
							SEG_REMAIN_DIS = bundle.getInt("SEG_REMAIN_DIS");
							send = 1;
						}
						if (ROUTE_REMAIN_DIS != bundle.getInt("ROUTE_REMAIN_DIS")) {
							ROUTE_REMAIN_DIS = bundle.getInt("ROUTE_REMAIN_DIS");
							// A remaining route over 100 with ACC on turns enable and guidance
							// back on after mUpdateRemove has cleared them.
							if (Gps_enable == 0 && ROUTE_REMAIN_DIS > 100 && DataMain.sAccOn == 1) {
								Gps_enable = 1;
								Road_guide = 1;
							}
							// A zero ROUTE_ALL_DIS keeps the last Percent.
							if (bundle.getInt("ROUTE_ALL_DIS") != 0) {
								// Progress in whole percent: total 5000 with 1250 remaining gives
								// 75.
								Percent = (bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100
										/ bundle.getInt("ROUTE_ALL_DIS");
							}
							send = 1;
						}
						if (direction != bundle.getInt("CAR_DIRECTION")) {
							direction = bundle.getInt("CAR_DIRECTION");
							send = 1;
						}
						if (ROUTE_ALL_TIME != bundle.getInt("ROUTE_REMAIN_TIME")) {
							ROUTE_ALL_TIME = bundle.getInt("ROUTE_REMAIN_TIME");
							send = 1;
						}
						if (ICON != bundle.getInt("ICON")) {
							ICON = bundle.getInt("ICON");
							// An icon of 2 or more also turns guidance on.
							if (ICON >= 2) {
								Gps_enable = 1;
								Road_guide = 1;
							}
							send = 1;
						}
					}
					// The removeCallbacks before posting keeps only one clear timer pending, so
					// guidance clears 20 s after the last change.
					if (send == 1) {
						WriteGpsinfo();
						// Clear guide info if no update comes within 20 s
						HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mUpdateRemove);
						HandlerHelper.postDelayed(HandlerRemove.getInstance(), mUpdateRemove, 20000L);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
