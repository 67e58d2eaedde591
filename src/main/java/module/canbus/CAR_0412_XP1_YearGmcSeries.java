/*
 * Decodes framed serial messages from the CAN bus link into update codes, key events and an
 * outside temperature, and sends command frames back. onReceive collects raw bytes in a shared
 * buffer and finds frames that start with 0x2E. It checks each frame's checksum, passes valid
 * frames to onHandle and answers each one with a single 0xFF byte. onHandle switches on the
 * frame's type byte and publishes what it decodes through HandlerCanbus, HandlerAnalysis and
 * HandlerMain. in and out add and remove the periodic and ACC-on runnables, and writeObd applies
 * the same checksum to outgoing frames built by cmd and by the ACC timer.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.DataDev;
import dev.DevSerialInfo;
import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.IReceiver;
import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;
import util.log.LogType;

public class CAR_0412_XP1_YearGmcSeries extends CanbusBase implements IReceiver {
	/**
	 * Update codes 98 to 117 extend the shared DataCanbus slots that onHandle fills; the D38 names
	 * give the payload byte and bit range each one is read from.
	 */
	public static final int U_CAR_SPEED = 98;
	public static final int U_CARSET_D38_D0_B10 = 99;
	public static final int U_CARSET_D38_D0_B2 = 100;
	public static final int U_CARSET_D38_D0_B3 = 101;
	public static final int U_CARSET_D38_D0_B4 = 102;
	public static final int U_CARSET_D38_D0_B5 = 103;
	public static final int U_CARSET_D38_D0_B6 = 104;
	public static final int U_CARSET_D38_D0_B7 = 105;
	public static final int U_CARSET_D38_D1_B0 = 106;
	public static final int U_CARSET_D38_D1_B1 = 107;
	public static final int U_CARSET_D38_D1_B2 = 108;
	public static final int U_CARSET_D38_D1_B3 = 109;
	public static final int U_CARSET_D38_D1_B4 = 110;
	public static final int U_CARSET_D38_D1_B75 = 111;
	public static final int U_CARSET_D38_D2_B0 = 112;
	public static final int U_CARSET_D38_D2_B1 = 113;
	public static final int U_CARSET_D38_D2_B2 = 114;
	public static final int U_CARSET_D38_D2_B3 = 115;
	public static final int U_CARSET_D38_D2_B4 = 116;
	public static final int U_CARSET_D38_D3_B70 = 117;
	/**
	 * Exclusive upper bound, equal to the 118 that register checks before it reads
	 * DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX = 118;
	int CanKey = 0;
	/**
	 * 0xff means no key is being held; otherwise it is the table row of the last matched key code,
	 * which a later release frame uses.
	 */
	int TemCanKey = 0xff;
	int CarTemperaturetemp = 0;
	int CarTemperatureUnit = 0;
	/**
	 * Receive buffer. mSize counts its valid bytes, mFrameStartIndex is the scan position, and a
	 * nonzero mChecksumIndex marks a frame that was cut off and has been moved to index 0, with
	 * its checksum offset counted from that start.
	 */
	private final byte[] DATA_MISC = new byte[1024];
	private int mSize = 0;
	private int mFrameStartIndex = 0;
	private int mChecksumIndex = 0;
	private Runnable mCarBack;
	int Recvflag = 0;

	// CAN key code -> key event
	int KeyCanKeyTable[][]={
			{0x01,7},
			{0x02,8},
			{0x07,2},
			{0x08,12},
			{0x09,18},
			{0x0a,26},
			{0x0b,22},
			{0x0c,13},
			{0x12,16},
			{0x13,3},
			{0x14,4},
			{0x18,55},
			{0x20,49},
			{0x21,40},
			{0x22,41},
			{0x23,42},
			{0x24,43},
			{0x25,44},
			{0x26,45},
			{0x27,46},
			{0x28,47},
			{0x29,48},
			{0x31,5},
			{0x32,1},
			{0x33,5},
			{0x34,1},
			{0x35,58},
			{0x36,18},
			{0x37,62},
			{0x38,6},
			{0x039,24},
			{0x3a,54},
			{0x3b,0},
			{0x3c,67},
			{0x3d,68},
			{0x3e,21},
			{0x3f,25},
			{0x40,38},
			{0x41,8},
			{0x42,7},
			{0x43,30},
			{0x44,31},
			{0x45,6},
			{0x46,5},
			{0x47,2},
			{0x48,16},
	};

	/**
	 * Runs on each ACC-on notification and starts CONTROL_CAR_ACCON on the one-second tick with a
	 * fresh count of 5.
	 */
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	
	protected DevSerialInfo mSerialOld = null;

	public CAR_0412_XP1_YearGmcSeries(){
		mCarBack = new Runnable() {
			
			@Override
			public void run() {
				// Runs every 100 ms while the module is in, and resends the same MCU command on
				// each tick while any of the three conditions holds.
				if(DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)){
					ToolkitDev.writeMcu(0xe3, 0x90, 2, 0x29, 0x00);
				}
			}
		};
	}
	
	protected DevSerialInfo mCanbusSerial = null;
	
	
	@Override
	public void onReceive(byte[] data) {
		if(data != null){
			ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Rcv--> "+Print.hex(data, 0, data.length));
		}
		if (data != null && data.length > 0) {
			// If the new bytes would not fit, everything buffered is dropped, including a pending
			// partial frame, and the scan restarts from an empty buffer.
			if (mSize + data.length > DATA_MISC.length) {
				mSize = 0;
				mFrameStartIndex = 0;
				mChecksumIndex = 0;
			}
			System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
			mSize += data.length;

			// finish a frame left incomplete by the previous call
			if (mChecksumIndex != 0) {
				// The pending frame's checksum byte has still not arrived, so the call stops here;
				// the frame already sits at index 0 and needs no compaction.
				if (mChecksumIndex >= mSize) {
					return;
				}

				// Checksum rule: add every byte from the type byte through the last data byte,
				// skipping the 0x2E marker, then invert. For 2E 16 02 A0 05 the sum is 0xBD and
				// the checksum byte must be 0x42.
				byte checksum = DATA_MISC[1];
				for (int i = 2; i < mChecksumIndex; i++) {
					checksum += DATA_MISC[i];
				}
				checksum ^= 0xFF;
				if (checksum == DATA_MISC[mChecksumIndex]) {
					onHandle(DATA_MISC, 1, mChecksumIndex-1);
					DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xFF});
					mFrameStartIndex = mChecksumIndex + 1;
				} else {
					// On a mismatch the scan resumes just after the 0x2E at index 0, so that byte
					// is not taken as a frame start again.
					mFrameStartIndex = 1;
				}
				mChecksumIndex = 0;
			}

			// Scanning stops two bytes short of the end because the length byte at start+2 must be
			// readable.
			int size = mSize - 2;
			for (; mFrameStartIndex < size; mFrameStartIndex++) {
				if (DATA_MISC[mFrameStartIndex] != 46){
					continue;
				}
				// Frame layout is marker, type, length, length data bytes, then checksum, so the
				// checksum index is start + length + 3; a length of 2 at start 0 puts it at 5.
				mChecksumIndex = (DATA_MISC[mFrameStartIndex + 2] & 0xff)
						+ mFrameStartIndex + 3;
				if (mChecksumIndex >= mSize) {
					// The frame is incomplete; the offset is made relative to the frame start,
					// because the compaction below moves that start to index 0.
					mChecksumIndex -= mFrameStartIndex;
					break;
				}

				byte checksum = DATA_MISC[mFrameStartIndex + 1];
				for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
					checksum += DATA_MISC[i];
				}
				checksum ^= 0xFF;
				if (checksum == DATA_MISC[mChecksumIndex]) {
					// The index passed points at the type byte, and the length covers type, length
					// byte and data, which is the data length plus 2.
					onHandle(DATA_MISC, 1 + mFrameStartIndex, mChecksumIndex
							- 1 - mFrameStartIndex);
					DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xFF});
					// The loop's increment then moves the scan to the byte after the checksum.
					mFrameStartIndex = mChecksumIndex;
				}
				mChecksumIndex = 0;
			}
			// Bytes before the scan position are consumed and dropped; the rest, such as a partial
			// frame or up to two unscanned tail bytes, is moved to the front.
			if (mFrameStartIndex != 0) {
				mSize -= mFrameStartIndex;
				if (mSize != 0) {
					System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0,
							mSize);
				}
				mFrameStartIndex = 0;
			}
		}else{
			// Called with no bytes, the method only pauses 100 ms, which slows a caller that polls
			// in a loop.
			ToolkitApp.threadSleep(100);
		}
	}

	@Override
	public void onHandle(byte[] data, int index, int length) {
		switch ((data[index])) {
			case 0x16:
				// Example: data bytes 0x40 and 0x01 give 0x40/16 + 0x100 = 4 + 256 = 260.
				HandlerCanbus.update(U_CAR_SPEED, new int[]{(data[index + 2] & 0xff) / 16 + ((data[index + 3] << 8) & 0xff00)});
				break;
			case 32:
				if (DataCanbus.isAnalysisByServer()){
					int programKey = data[index + 2] & 0xFF;
					CanKey = programKey;

					// After the loop keyIndex is the matching row, or the table length when the
					// code is not listed; TemCanKey is updated on every match, whether the frame
					// is a press or a release.
					int keyIndex = 0;
					for(;keyIndex<KeyCanKeyTable.length;keyIndex++)
					{
						if(CanKey == KeyCanKeyTable[keyIndex][0])
						{
							if(CanKey != 0)
							{
								TemCanKey=keyIndex;
							}
							break;
						}
					}
					switch(CanKey)
					{
						// For these four codes the second data byte is a repeat count: the code is
						// sent that many times with state 0, then once with state 1.
						case 0x41:
							for(int i=0;i<(data[index + 3]&0xff);i++)
							{
								HandlerAnalysis.keyEvent(8, 0);
							}
							HandlerAnalysis.keyEvent(8, 1);
							break;
						case 0x42:
							for(int i=0;i<(data[index + 3]&0xff);i++)
							{
								HandlerAnalysis.keyEvent(7, 0);
							}
							HandlerAnalysis.keyEvent(7, 1);
							break;
						case 0x43:
							for(int i=0;i<(data[index + 3]&0xff);i++)
							{
								HandlerAnalysis.keyEvent(30, 0);
							}
							HandlerAnalysis.keyEvent(30, 1);
							break;
						case 0x44:
							for(int i=0;i<(data[index + 3]&0xff);i++)
							{
								HandlerAnalysis.keyEvent(31, 0);
							}
							HandlerAnalysis.keyEvent(31, 1);
							break;
						default:
							// State 1 presses the looked-up key. State 0 releases the remembered
							// key, so a release frame carrying an unlisted code such as 0x00 still
							// releases the key pressed before it, for example event 7 after a
							// press of 0x01.
							if((data[index + 3]&0xff)==1){
								if(keyIndex < KeyCanKeyTable.length){
									HandlerAnalysis.keyEvent(KeyCanKeyTable[keyIndex][1], 0);
								}
							}else if((data[index + 3]&0xff)==0){
								if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff){
									HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
								}
								TemCanKey = 0xff;
							}
							break;

					}

					
				}
				break;
			case 0x24:
				int CanbusBCMLAMPaSTATUS= data[index + 2];
				// The two top bits swap targets according to the driver side, so updates 1 and 2
				// always stay tied to the same seat side whichever way the car is built.
				if(DataCanbus.sDriverOnRight == 1){
					HandlerCanbus.update(1, new int[]{(CanbusBCMLAMPaSTATUS >> 7) & 0x01});
					HandlerCanbus.update(2, new int[]{(CanbusBCMLAMPaSTATUS >> 6) & 0x01});
				}else{
					HandlerCanbus.update(1, new int[]{(CanbusBCMLAMPaSTATUS >> 6) & 0x01});
					HandlerCanbus.update(2, new int[]{(CanbusBCMLAMPaSTATUS >> 7) & 0x01});
				}

				HandlerCanbus.update(4, new int[]{(CanbusBCMLAMPaSTATUS >>5) & 0x01});

				HandlerCanbus.update(3, new int[]{(CanbusBCMLAMPaSTATUS>>4) & 0x01});		
				
				HandlerCanbus.update(5, new int[]{(CanbusBCMLAMPaSTATUS>>3) & 0x01});		

				HandlerCanbus.update(0, new int[]{(CanbusBCMLAMPaSTATUS>>2) & 0x01});

				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[index + 3]>>4) &01, (data[index + 3]>>3) &01, 0);

				break;
			case 0x27:
				if (DataCanbus.isAnalysisByServer()){
				 // The unit byte is stored before the call because Send_Temperature_To_Arm reads
				 // CarTemperatureUnit from the field, not from a parameter.
				 CarTemperaturetemp = data[index + 2] & 0x00FF;
				 CarTemperatureUnit = data[index + 3] & 0x00FF;
				 Send_Temperature_To_Arm(CarTemperaturetemp);
				}
				break;
			case 0x28: {
				int B0 = data[index + 2] & 0xff;
				int B1 = data[index + 3] & 0xff;
				int B2 = data[index + 4] & 0xff;
				int B3 = data[index + 5] & 0xff;
				// Bit 3 of the first byte and bit 4 of the second byte are not published.
				HandlerCanbus.update(10, new int[]{(B0 >> 7) & 0x01});
				HandlerCanbus.update(11, new int[]{(B0 >> 6) & 0x01});
				HandlerCanbus.update(12, new int[]{(B0 >> 5) & 0x01});
				HandlerCanbus.update(13, new int[]{(B0 >> 4) & 0x01});
				HandlerCanbus.update(14, new int[]{(B0 >> 2) & 0x01});
				HandlerCanbus.update(15, new int[]{(B0 >> 1) & 0x01});
				HandlerCanbus.update(16, new int[]{(B0 >> 0) & 0x01});
				HandlerCanbus.update(18, new int[]{(B1 >> 7) & 0x01});
				HandlerCanbus.update(19, new int[]{(B1 >> 6) & 0x01});
				HandlerCanbus.update(20, new int[]{(B1 >> 5) & 0x01});
				HandlerCanbus.update(21, new int[]{B1 & 0x0f});
				// swap left and right temperature
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					B2 = data[index + 5] & 0xff;
					B3 = data[index + 4] & 0xff;
				}
				// Bit 0 of the fifth data byte picks the temperature encoding and is also
				// published as update 37. When it is clear, 0 gives -2, 31 gives -3, 1..29 give
				// 180..320, 32..35 give 160..175, 36..37 give 150..155, and anything else gives
				// -1.
				if (((data[index + 6] >> 0) & 0x01) == 0) {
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
							} else if (B2 >= 32 && B2 <= 35) {
								HandlerCanbus.update(27, new int[]{(B2 - 32) * 5 + 160});
							} else if (B2 >= 36 && B2 <= 37) {
								HandlerCanbus.update(27, new int[]{(B2 - 36) * 5 + 150});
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
							} else if (B3 >= 32 && B3 <= 35) {
								HandlerCanbus.update(28, new int[]{(B3 - 32) * 5 + 160});
							} else if (B3 >= 36 && B3 <= 37) {
								HandlerCanbus.update(28, new int[]{(B3 - 36) * 5 + 150});
							} else {
								HandlerCanbus.update(28, new int[]{-1});
							}
							break;
					}
				} else {
					// With the bit set, the raw byte is scaled by 10, for example 22 becomes 220,
					// while 0 and 255 keep the special values -2 and -3.
					switch (B2) {
						case 0:
							HandlerCanbus.update(27, new int[]{-2});
							break;
						case 255:
							HandlerCanbus.update(27, new int[]{-3});
							break;
						default:
							HandlerCanbus.update(27, new int[]{B2 * 10});
							break;
					}
					switch (B3) {
						case 0:
							HandlerCanbus.update(28, new int[]{-2});
							break;
						case 255:
							HandlerCanbus.update(28, new int[]{-3});
							break;
						default:
							HandlerCanbus.update(28, new int[]{B3 * 10});
							break;
					}
				}
				HandlerCanbus.update(37, new int[]{(data[index + 6] >> 0) & 0x01});
				break;
			}
			case 0x29:
				    HandlerCanbus.HandguijNew(data[index + 2], data[index + 3], true, 4500);
				    break;
			case 0x30:
                                // The payload is everything after the type and length bytes,
                                // decoded with the platform's default charset.
                                HandlerCanbus.canbusVer(new String(data, index + 2, length - 2));
	                            break;	
			case 0x38:
				//A
				HandlerCanbus.update(U_CARSET_D38_D0_B10, new int[]{( data[index + 2]>>0) & 0x03});
				HandlerCanbus.update(U_CARSET_D38_D0_B2, new int[]{( data[index + 2]>>2) & 0x01});
				HandlerCanbus.update(U_CARSET_D38_D0_B3, new int[]{( data[index + 2]>>3) & 0x01});		
				HandlerCanbus.update(U_CARSET_D38_D0_B4, new int[]{( data[index + 2]>>4) & 0x01});
				HandlerCanbus.update(U_CARSET_D38_D0_B5, new int[]{( data[index + 2]>>5) & 0x01});
				HandlerCanbus.update(U_CARSET_D38_D0_B6, new int[]{( data[index + 2]>>6) & 0x01});
				HandlerCanbus.update(U_CARSET_D38_D0_B7, new int[]{( data[index + 2]>>7) & 0x01});
				
				//B
				HandlerCanbus.update(U_CARSET_D38_D1_B0, new int[]{( data[index + 3]>>0) & 0x01});
				HandlerCanbus.update(U_CARSET_D38_D1_B1, new int[]{( data[index + 3]>>1) & 0x01});
				HandlerCanbus.update(U_CARSET_D38_D1_B2, new int[]{( data[index + 3]>>2) & 0x01});		
				HandlerCanbus.update(U_CARSET_D38_D1_B3, new int[]{( data[index + 3]>>3) & 0x01});
				HandlerCanbus.update(U_CARSET_D38_D1_B4, new int[]{( data[index + 3]>>4) & 0x01});
				// Bits 5 to 7 of the second byte form one 3-bit value from 0 to 7, and the fourth
				// byte is published whole.
				HandlerCanbus.update(U_CARSET_D38_D1_B75, new int[]{( data[index + 3]>>5) & 0x07});

				//C
				HandlerCanbus.update(U_CARSET_D38_D2_B0, new int[]{( data[index + 4]>>0) & 0x01});
				HandlerCanbus.update(U_CARSET_D38_D2_B1, new int[]{( data[index + 4]>>1) & 0x01});
				HandlerCanbus.update(U_CARSET_D38_D2_B2, new int[]{( data[index + 4]>>2) & 0x01});		
				HandlerCanbus.update(U_CARSET_D38_D2_B3, new int[]{( data[index + 4]>>3) & 0x01});
				HandlerCanbus.update(U_CARSET_D38_D2_B4, new int[]{( data[index + 4]>>4) & 0x01});
					
				//D
				HandlerCanbus.update(U_CARSET_D38_D3_B70, new int[]{( data[index + 5]) & 0xff}); 
				
				break;
			case 0x39:			
				if((data[index + 2] & 0xff) == 0x01){
								HandlerCanbus.update(1015, new int[]{1});
							  	}
				  	 else {
								HandlerCanbus.update(1015, new int[]{0});
				  		 }
				break;
			
			default:
				break;
		}
	}

	/**
	 * The result is the temperature times 10 plus 1000. Bit 0 of the unit byte chooses between an
	 * unsigned value with bit 1 as its sign, which also sets 0x8000, and a signed byte.
	 */
	private void Send_Temperature_To_Arm(int CarTemperaturetemp2) {
		int Temperature;
        int Temperaturetemp = CarTemperaturetemp2;//端口过来的

        if ((CarTemperatureUnit & 0x01) != 0) {// F度
            if ((CarTemperatureUnit & 0x02) != 0) {// F负
                Temperature = 0x8000 | (1000 - (Temperaturetemp * 10));
            } else {
                Temperature = 0x8000 | (1000 + (Temperaturetemp * 10));
            }

        } else {// 正常度
            if ((CarTemperaturetemp2 & 0x80) != 0) {
                // Two's complement of the byte: 0xF6 gives 10 and so 1000 - 100 = 900, while a
                // positive 25 gives 1250.
                Temperature = 1000 - ((((((~CarTemperaturetemp2) + 1) & 0xff)) * 10));// 温度负时
            } else {
                Temperature = 1000 + (Temperaturetemp * 10);
            }
        }
        HandlerMain.tempOut(Temperature); 
        
	}

	@Override
	public void cmd(int what, int[] ints, float[] flts, String[] strs) throws RemoteException {
		switch (what) {
		case 0:
			// Each case reads ints[0] and ints[1], so callers must pass at least two values; cases
			// 2 and 3 cut them to single bytes.
			ToolkitDev.writeMcu(0xe3, 0xc6, 2, ints[0], ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xe3, 0x90, 2, ints[0], ints[1]);
			break;
		case 2:
			// The sixth byte is left zero for writeObd, which overwrites it with the checksum.
			byte[] possions = new byte[6];
			possions[0] = 0x2e;
			possions[1] = (byte) 0xe0;
			possions[2] = 2;
			possions[3] = (byte) ints[0];
			possions[4] = (byte) ints[1];
			writeObd(possions);
			break;

		case 3:
			byte[] buttonPossions = new byte[6];
			buttonPossions[0] = 0x2e;
			buttonPossions[1] = (byte) 0x86;
			buttonPossions[2] = 2;
			buttonPossions[3] = (byte) ints[0];
			buttonPossions[4] = (byte) ints[1];
			writeObd(buttonPossions);
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int value) throws RemoteException {
		// Only slots below U_CNT_MAX are answered, and the callback gets the slot's current value
		// at once.
		if(updateCode >= 0 && updateCode < 118){  
		       ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}

	@Override
	public void in() {
		// Flags are reset first, so a high ID byte that no case matches leaves no app shown and
		// air control off.
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistAirControl = 0;
		switch (DataCanbus.sCanbusId_H) {
		case 0x04:
		case 0x05:
		case 0x06:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
			break;
		case 0x07:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
			CANBUS_INFO.mExistAirControl = 1;
			// ID 0x07 enables air control only when the screen is not in portrait.
			if(App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				CANBUS_INFO.mExistAirControl = 0;
			}
			break;
	  	default:
	  		break;
	  	}
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		HandlerAnalysis.add100msTick(mCarBack);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Removes the ACC timer even if it is still counting, so no further ACC frames go out once
		// the module is out.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerAnalysis.remove100msTick(mCarBack);
	}
	
	// sends the ACC state a few times after ACC changes
    Runnable CONTROL_CAR_ACCON=new Runnable(){
    	 @Override
    	 public void run() {
    		 // Starting from 5, the state frame is sent on counts 4 down to 1, four one-second
    		 // ticks in all; on reaching 0 the timer removes itself and resets the count.
    		 Recvflag--;
    		 if(Recvflag > 0){
    			 if(DataCanbus.sCanbusId_H == 0x07){
    			 	if(DataMain.sAccOn == 1){
    			 		writeObd(new byte[]{0x2e, (byte) 0x81, 0x01, 0x01, 0x00});
    			 	}else{
    			 		writeObd(new byte[]{0x2e, (byte) 0x81, 0x01, 0x00, 0x00});
    			 	}
    			 }
    		 }else{
    			 HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    			 Recvflag = 5;
    		 }
    	 }
     };
	
	// fills the checksum into the last byte and sends the frame
 	public static void writeObd(byte[] datas) {
 		// Frames of two bytes or fewer are dropped without sending. The sum runs from byte 1
 		// through the last byte, so the last byte must be zero on entry. For 2E 81 01 01 00 the
 		// sum is 0x83 and 0x7C is written.
 		if(datas != null && datas.length > 2){
 			int index = datas.length - 1;
 			byte checksum = 0;
 			for (int i = 1; i <= index; i++) {
 				checksum += datas[i];
 			}
 			checksum ^= 0xFF;
 			datas[index] = checksum;
			
 			ToolkitDev.writeCanbusDirect(datas);
 			ObjApp.getMsgView().msg(LogType.CANBUS, "WR OBD---->: "+Print.hex(datas, 0, datas.length));
 		}
 	}
 	
}
