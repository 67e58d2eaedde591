/*
 * Decodes a serial CAN-bus byte stream for one vehicle setup and sends commands back to it.
 * onReceive gathers bytes into a shared buffer and cuts out frames whose checksum matches. It
 * acknowledges each good frame with 0xFF and passes it to onHandle, which dispatches on the
 * command byte and publishes lamps, climate, keys, knob turns, radar, outside temperature and car
 * info through HandlerCanbus, HandlerMain and HandlerAnalysis. in() sets the features offered for
 * the current sCanbusId_H and registers a per-second clock sync, a preference tick and an ACC-on
 * reset; out() undoes those registrations. cmd() turns UI requests into MCU writes or outgoing
 * frames built by writeObd, whose checksum matches the one checked on receive.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import java.util.Arrays;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.DataDev;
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
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0132_WC2_HavalH2 extends CanbusBase implements IReceiver
{
	/**
	 * Car-info slots follow the shared update codes: battery voltage is 99, coolant 100 and
	 * transmission oil 101, so U_CNT_MAX is 103 and register() accepts codes 0 to 102.
	 */
	public static final int U_CARINFO_BEGIN = 98;

	public static final int U_CARINFO_BATTERY_VOLGATE = U_CARINFO_BEGIN+1;
	public static final int U_CARINFO_COOLANT_TEMP = U_CARINFO_BEGIN+2;
	public static final int U_CARINFO_TRANS_OIL_TEMP = U_CARINFO_BEGIN+3;
	public static final int U_CARINFO_END = U_CARINFO_BEGIN+4;
	public static final int U_CNT_MAX = U_CARINFO_END + 1;
    /**
     * Pairs of incoming key code and the code handed to HandlerAnalysis.keyEvent; the lookup stops
     * at the first row whose left value matches, and codes 129 and above are reached by 0x21
     * frames, which set bit 0x80.
     */
    int[][] KeyCanKeyTable = new int[][]{
    		{1,7}, {2,8}, {3,12}, {4,12}, {5,18}, {6,26}, {7,-1}, {8,3}, {9,4}, 
    		{12,2}, {13,3}, {14,4}, {15,29}, {16,6}, {129,0}, {130,3}, {131,4}, {134,6}, {135,21}, {137,12}, 
    		{151,34}, {152,35}, {153,32}, {154,33}, {160,1}, {164,54}, {168,18}, {170,29}, {172,2}, {175,5}, 
    		{179,24}, {180,18}, {181,26}, {183,55}, {191,5}, {194,38}, {195,12}, {197,7}, {198,8}, {199,18}, 
    		{200,26}, {201,21}, {202,55}, {203,1},
    };
    /**
     * Persists the camera mode under key CAMERA_MODE; in() starts its tick and out() stops it.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
    private final int CAMERA_MODE = 1;
    private static int mCameraMode = 0;
	int CanKey;
	/**
	 * Row index in KeyCanKeyTable of the key last pressed in a 0x11 frame, or 255 when none is
	 * held; 255 lies past the last row, so it fails the bound check on release.
	 */
	int TemCanKey = 255;
	int CanKey2;
	/**
	 * Same role as TemCanKey, for keys from 0x21 frames.
	 */
	int TemCanKey2 = 255;
	/**
	 * Last knob position seen in a 0x22 frame; a new position is compared with it to count steps.
	 */
	int turnvalue=0;
	int turnvalue2=0;
    /**
     * Reassembly buffer: mSize bytes are valid, mFrameStartIndex is the scan position, and a
     * nonzero mChecksumIndex means a frame starting at index 0 still waits for its checksum byte
     * at that index.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0, mFrameStartIndex = 0, mChecksumIndex=0;
    /**
     * Temporary for swapping the two header bytes of a good frame.
     */
    private byte mChangdata=0;
    /**
     * Runs on ACC on, so the first knob report after ignition is measured from position 0 instead
     * of a stale one.
     */
    Runnable mAccOnOffInit = new Runnable()
    {
		
		@Override
		public void run() {
			turnvalue=0;
			turnvalue2=0;
		}
	};
	/**
	 * Runs once per second while in() is active and sends the current local hour, minute and
	 * second to the MCU.
	 */
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			ToolkitDev.writeMcu(0xE3, 0x03, (byte)0xB5, (byte)t.hour, (byte)t.minute, (byte)t.second);
		}
	};
    // Frames start with 0x2E, followed by two header bytes (the second is the payload length),
    // the payload and an inverted additive checksum
    @Override
    public void onReceive(byte[] data)
    {
    	// Input longer than the 1024-byte buffer is fed back in buffer-sized chunks, so the copy
    	// below never overruns it.
    	if (null != data && data.length > DATA_MISC.length) {
    		for (int pos = 0; pos < data.length; pos += DATA_MISC.length) {
    			onReceive(Arrays.copyOfRange(data, pos, Math.min(pos + DATA_MISC.length, data.length)));
    		}
    		return;
    	}
    	if (null != data) {
    		ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
    	}
    	if(data!=null&&data.length>0)
    	{
			// If the new bytes would not fit, all buffered bytes and any half-received frame are
			// dropped and the buffer restarts empty.
			if(mSize + data.length > 1024)
			{
				mSize = 0;
				mFrameStartIndex = 0;
				mChecksumIndex = 0;
			}
			System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
			mSize += data.length;
			// A frame cut off by the previous call was moved to index 0, so its checksum index is
			// absolute here; if its checksum byte has still not arrived, the method waits for more
			// data.
			if(mChecksumIndex != 0)
			{
				if(mChecksumIndex >= mSize)
				{
					return;
				}

				// The additive checksum runs over the bytes after the 0x2E start byte up to the
				// checksum, then is inverted with ^ 0xFF; writeObd computes the same sum when
				// sending.
				byte xor = DATA_MISC[1];
				for (int i = 2; i < mChecksumIndex; i++) {
					xor += DATA_MISC[i];
				}
				xor ^= 0xFF;
				if(xor == DATA_MISC[mChecksumIndex])
				{
					// Swapping puts the length byte at the handed offset and the command byte one
					// past it, which is the layout onHandle expects.
					mChangdata = DATA_MISC[1];
					DATA_MISC[1] = DATA_MISC[2];
					DATA_MISC[2] = mChangdata;
					// Length counts both header bytes and the payload: a payload length byte of 3
					// puts the checksum at index 6 and passes length 5.
					onHandle(DATA_MISC, 1, mChecksumIndex-1);
					DataDev.SERIAL_CANBUS.write(new byte[]{(byte)0xFF});
					mFrameStartIndex = mChecksumIndex + 1;
				}
				else
				{
					// A bad checksum skips only the 0x2E at index 0, so scanning resumes at the
					// next byte in search of a real start.
					mFrameStartIndex = 1;
				}
				mChecksumIndex = 0;
			}
			// The loop needs the start byte and both header bytes to be present, so it stops two
			// bytes before the end of the data.
			final int end = mSize - 2;
			while (mFrameStartIndex < end) {
				if (DATA_MISC[mFrameStartIndex] == 0x2E)
				{
					// Checksum index = start + 3 + payload length; for a start at 10 with length
					// byte 4 it is 17, giving the frame indices 10 to 17.
					mChecksumIndex = DATA_MISC[mFrameStartIndex + 2] & 0xFF;
					mChecksumIndex += mFrameStartIndex+3;

					// An incomplete frame stores its checksum index relative to its start and
					// leaves the scan position there, so the shift below moves it to index 0.
					if(mChecksumIndex >= mSize)
					{
						mChecksumIndex -= mFrameStartIndex;
						break;
					}

					byte xor = DATA_MISC[mFrameStartIndex + 1];
					for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
						xor += DATA_MISC[i];
					}
					xor ^= 0xFF;
					if(xor == DATA_MISC[mChecksumIndex])
					{
						mChangdata = DATA_MISC[mFrameStartIndex + 1];
						DATA_MISC[mFrameStartIndex + 1] = DATA_MISC[mFrameStartIndex + 2];
						DATA_MISC[mFrameStartIndex + 2] = mChangdata;
						onHandle(DATA_MISC, mFrameStartIndex+1, mChecksumIndex -mFrameStartIndex-1);
						DataDev.SERIAL_CANBUS.write(new byte[]{(byte)0xFF});
						// Set to the checksum index; the increment at the loop bottom moves the
						// scan to the first byte after the frame.
						mFrameStartIndex = mChecksumIndex;
					}
					else
					{
						// Together with the increment at the loop bottom, a bad frame advances the
						// scan by two bytes.
						++mFrameStartIndex;
					}
					mChecksumIndex = 0;
				}
				++mFrameStartIndex;
			}

			// Bytes before the scan position are consumed and are shifted out so that the next
			// call appends after what remains.
			if(mFrameStartIndex != 0)
			{
				mSize -= mFrameStartIndex;
				if(mSize != 0)
				{
					System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
				}

				mFrameStartIndex = 0;
			}
		}
    	else{
    		// Empty or null input pauses the calling thread for 100 ms.
    		ToolkitApp.threadSleep(100);
    	}
    }
    
    @Override
    public void onHandle(byte[] data, int offset, int length)
    {
    	// data[offset] holds the length byte and data[offset + 1] the command after onReceive's
    	// swap; payload bytes start at offset + 2, and length is the payload size plus 2.
    	switch (data[offset + 1])
    	{

    		case (byte) 0xE8:
    			// Needs two payload bytes: byte 0 nonzero opens the right camera unless its app is
    			// already on top, and zero closes it only if it is on top.
    			if (length < 4) {
    				break;
    			}
    			int B100_E8 = data[offset+2] & 0xFF;
    			int B101_E8 = data[offset+3] & 0xFF;
    			// The second byte is shifted down by one and clamped to 0–2 before update 1013:
    			// raw 1 gives 0, raw 0 also gives 0, raw 5 gives 2.
    			B101_E8=B101_E8-1;
    			if (B101_E8<0) {
    				B101_E8=0;
    			}else if (B101_E8>2) {
    				B101_E8=2;
    			}
    			HandlerCanbus.update(1013, new int[]{B101_E8});
    			if(B100_E8 !=0) {
    				if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
        				HandlerCanbus.OpenRightCamera();
        			}
    			}else {
    				if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
    					HandlerCanbus.CloseRightCamera();
         			}
    			}
    			break;
    		case (byte) 0x11:
    			// Key frame: the code at payload byte 2 is looked up in KeyCanKeyTable, and the
    			// state at byte 3 decides press or release.
    			if(DataCanbus.isAnalysisByServer() && length > 9) {//原车模式
        			int AirAC = 0x00;
        			byte B000 = data[offset+4];
        			byte B001 = data[offset+5];
        			AirAC = ((int)B000) & 0xFF;
        			CanKey = AirAC;
        			int i;
        			for (i = 0; i < KeyCanKeyTable.length; i++) {
                    	if(CanKey == KeyCanKeyTable[i][0]) {
                    		// The row is remembered so that a later release frame, which may carry
                    		// a different code, still releases the key that was pressed.
                    		if(CanKey != 0) {
                        		TemCanKey = i;
                    		}
                         break;
        				}
        			}
        			// A nonzero state sends a press (second argument 0) for a code in the table; a
        			// zero state sends a release (1) for the remembered row and clears it to 255.
        			if((((int)B001) & 0xFF) != 0) {
        				if(i<KeyCanKeyTable.length) {
                			HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
        				}
                		
        			}else if(TemCanKey < KeyCanKeyTable.length){
        				if(TemCanKey != 255) {
        					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
        				}
           				TemCanKey = 255;
        			}
        			HandlerCanbus.HandguijNew(data[offset+9],data[offset+8],true, 0X021C);
    			}
    			break;
    		case (byte) 0xF0:
    			// The version text is the whole payload, length − 2 bytes, decoded with the
    			// platform default charset.
    			HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
    			break;
    		case 0x12:

    			if (length < 5) {
    				break;
    			}
    			byte BYd2Type4 = data[offset + 4];
    			// Bits 7 and 6 of payload byte 2 feed updates 1 and 2 in swapped order when
    			// sDriverOnRight is nonzero.
    			if(DataCanbus.sDriverOnRight==0) {
        			HandlerCanbus.update(1, new int[]{BYd2Type4 >> 7 & 0x01});// 后雾灯
        			HandlerCanbus.update(2, new int[]{BYd2Type4 >> 6 & 0x01});// 前雾灯
            	}
    			else {
    				HandlerCanbus.update(1, new int[]{BYd2Type4 >> 6 & 0x01});// 后雾灯
        			HandlerCanbus.update(2, new int[]{BYd2Type4 >> 7 & 0x01});// 前雾灯
    			}
    			
    			// Bits 5, 4 and 3 of the same byte feed updates 3, 4 and 5 in either driving side.
    			HandlerCanbus.update(3, new int[]{BYd2Type4 >> 5 & 0x01});// 双闪
    			HandlerCanbus.update(4, new int[]{BYd2Type4 >> 4 & 0x01});// 远光
    			HandlerCanbus.update(5, new int[]{BYd2Type4 >> 3 & 0x01});// 近光	

			break;
    		case (byte) 0x21:
    			if(DataCanbus.isAnalysisByServer() && length > 3) {//原车模式
        			int B000 = data[offset+3];; 
        			// OR-ing 0x80 moves raw codes into the table's upper rows: raw 0x03 becomes
        			// 131, which maps to 4.
        			CanKey2 = (((int)data[offset+2]) & 0xFF);
        			CanKey2 = CanKey2 | 0x80;;
        			
        			int i;
        			for (i = 0; i < KeyCanKeyTable.length; i++) {
                    	if(CanKey2 == KeyCanKeyTable[i][0]) {
                    		if(CanKey2 != 0) {
                        		TemCanKey2 = i;
                    		}
                         	break;
        				}
        			}
        			// Press and release follow the same rule as the 0x11 handler, with TemCanKey2
        			// holding the pressed row.
        			if(B000 != 0) {

        				if(i<KeyCanKeyTable.length) {
                			HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
        				}
        			}else if(TemCanKey2 < KeyCanKeyTable.length){
        				if(TemCanKey2 != 255) {
        					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);

        				}
    					TemCanKey2 = 255;
        			}
        			
    			}
			break;
    		case (byte) 0x22:
    			if(DataCanbus.isAnalysisByServer() && length > 3) {//原车模式
        			// Both bytes are sign-extended, so raw values above 0x7F come out negative.
        			int B00X = (int)data[offset+2]; 
        			int B0y = (int)data[offset+3];;
        			switch(B00X)//信息类别
        			{
        				case 1:
        					// The difference from the last position gives the number of presses:
        					// from 3 to 5 sends two presses of code 7 and one release; from 5 to 3
        					// sends two presses of code 8 and one release.
        					if (B0y != turnvalue) {
    							if (B0y>turnvalue) {
    								int loop = B0y-turnvalue;  
    								for(int i=0;i<loop;i++) {
                            			HandlerAnalysis.keyEvent(7, 0);
    								}
                            			HandlerAnalysis.keyEvent(7, 1);
    							}else if(B0y<turnvalue) {
    							    int loop = turnvalue-B0y;  
    							    for(int i=0;i<loop;i++) {
                            			HandlerAnalysis.keyEvent(8, 0);
                            		}
                            			HandlerAnalysis.keyEvent(8, 1);
    							}
 
    							turnvalue= B0y;
    						}
        					break;
        				default:
        					break;
        			}
    			}
			break;
    		case 0x31://空调信息

    			// Setups 4 and 5 take climate data from 0x55 frames instead, so this handler skips
    			// them; length above 9 ensures payload bytes 0 to 7 exist.
    			if(DataCanbus.sCanbusId_H != 4 && DataCanbus.sCanbusId_H != 5 && length > 9)
    			{
	    			byte B000 = data[offset+2];//ac
	    			int tmpac = 0;
	    			if ((B000 & 0x40) == 0) {
	    				tmpac = 0;
	    			}else {
	    				tmpac = 1;
	    			}
	    			HandlerCanbus.update(10, new int[]{tmpac});// ac
	    			HandlerCanbus.update(14, new int[]{B000 >>2 & 0x1});// inside
	    			// Auto is on when either of the two low bits is set; update 12 on the next
	    			// byte is 1 when bit 4 is clear.
	    			HandlerCanbus.update(11, new int[]{(B000 & 0x03) == 0 ? 0x0 : 0X1});// auto
	
	    			byte B001 = data[offset+3];
	    			HandlerCanbus.update(12, new int[]{(B001 & 0x10) == 0 ? 0X1 : 0X0});// maxdefrost
	    			HandlerCanbus.update(13, new int[]{B001 >> 3 & 0x01});// dualauto
	    			
	    			byte B002 = data[offset+4];
	    			HandlerCanbus.update(16, new int[]{B002 >> 5 & 0x01});
	    			HandlerCanbus.update(65, new int[]{B002 >> 4 & 0x01});

	    			byte B003 = data[offset+6]; //循环图标
	    			int circle1 = 0;
	    			int circle2 = 0;
	    			int circle3 = 0;
	    			// Only the listed values set any of the three flags; every other value clears
	    			// all three.
	    			switch (B003) {
		    			case 0x02:
		    				circle1 = 1;
		    				break;
		    	        case 0x03:
		    	        	circle3 = 1;
		    	            break;
		    	        case 0x04:
		    	        	circle1 = 1;
		    	        	circle3 = 1;
		    	            break;
		    	        case 0x05:
		    	        	circle2 = 1;
		    	        	circle3 = 1;
		    	            break;
		    	        case 0x06:
		    	        	circle2 = 1;
		    	            break;
		    	        case 0x07:
		    	        	circle1 = 1;
		    	        	circle2 = 1;
		    	            break;
		    	        case 0x0A:
		    	        	circle1 = 1;
		    	        	circle2 = 1;
		    	        	circle3 = 1;
		    	            break;
		    	        default:
		    	            break;
	    			}
	    			HandlerCanbus.update(18, new int[]{circle1});// 上
	    			HandlerCanbus.update(19, new int[]{circle2});// 中
	    			HandlerCanbus.update(20, new int[]{circle3});// 下
	
	    			byte B004 = data[offset+7]; //风速
	    			int windslevel = ((int)B004) & 0xFF;
	    			// Fan speed is capped at 8, so a raw 12 is published as 8.
	    			windslevel = windslevel >8 ? 8 : windslevel;
	    			
	    			HandlerCanbus.update(21, new int[]{windslevel});
	
	    			byte B005 = data[offset+8]; //主驾驶温度
	    			// Raw 0x00 and 0xFF are published as the markers −2 and −3; any other byte is
	    			// passed on unsigned.
	    			switch(B005)
		    		{
			    		case (byte)0x00:
			    			HandlerCanbus.update(27, new int[]{-2});//低
			    			break;
			    		case (byte)0xff:
			    			HandlerCanbus.update(27, new int[]{-3});//高
			    			break; 
			    		default:
			    			HandlerCanbus.update(27, new int[]{B005&0xFF});
			    			break;
		    		}
	    			byte B006 = data[offset+9]; //副驾驶驾驶温度
	    			switch(B006)
		    		{
			    		case (byte)0x00:
			    			HandlerCanbus.update(28, new int[]{-2});//低
			    			break;
			    		case (byte)0xff:
			    			HandlerCanbus.update(28, new int[]{-3});//高
			    			break; 
			    		default:
			    			HandlerCanbus.update(28, new int[]{B006&0xFF});
			    			break;
		    		}
	    			if(DataCanbus.isAnalysisByServer()) {//原车模式
	    				// The outside-temperature byte is payload byte 11, so the frame must be at
	    				// least 14 bytes long.
	    				if (length < 14) {
	    					break;
	    				}
	    				int B11=(int)data[offset+13]&0xFF;  //外环温度
	    				
	    				CarTemperature(B11);
	    			}
    			}
			break;
			case (byte) 0x32:
				// Needs 15 bytes so that payload byte 12 exists; the three values are published
				// unsigned with no scaling.
				if (length < 15) {
					break;
				}
				HandlerCanbus.update(U_CARINFO_BATTERY_VOLGATE, new int[] {data[offset+8]&0xFF});	
				HandlerCanbus.update(U_CARINFO_COOLANT_TEMP, new int[] {data[offset+11]&0xFF});
				HandlerCanbus.update(U_CARINFO_TRANS_OIL_TEMP, new int[] {data[offset+14]&0xFF});
			break;
			case 0x55:
			{
				// Climate layout used only by setups 4 and 5, where the 0x31 handler is skipped.
				if ((DataCanbus.sCanbusId_H == 4 || DataCanbus.sCanbusId_H == 5) && length > 7) {
					// With this property set, payload byte 0 goes to update 28 and byte 1 to 27,
					// the reverse of the else branch.
					if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
						switch(data[offset+2] & 0xFF)
						{
							case 0x10:
								HandlerCanbus.update(28, new int[]{-3});//高
								break;
							case 0x50:
								HandlerCanbus.update(28, new int[]{-2});//低
								break;
							default:
								// Precedence makes this ((66 − b) & 0xFF) + 34, which equals 100 −
								// b for b up to 66: 0x22 (34) becomes 66 and 48 becomes 52; larger
								// bytes wrap through the mask.
								HandlerCanbus.update(28, new int[]{(66-(data[offset + 2])&0XFF)+34});
								break;
						}
						switch(data[offset+3] & 0xFF)
						{
							case 0x10:
								HandlerCanbus.update(27, new int[]{-2});//低
								break;
							case 0x50:
								HandlerCanbus.update(27, new int[]{-3});//高
								break;
							default:
								HandlerCanbus.update(27, new int[]{data[offset + 3] & 0xFF});
								break;
						}
					} else {
						switch(data[offset+2] & 0xFF)
						{
							case 0x10:
								HandlerCanbus.update(27, new int[]{-2});//低
								break;
							case 0x50:
								HandlerCanbus.update(27, new int[]{-3});//高
								break;
							default:
								HandlerCanbus.update(27, new int[]{data[offset + 2] & 0xFF});
								break;
						}
						switch(data[offset+3] & 0xFF)
						{
							case 0x10:
								HandlerCanbus.update(28, new int[]{-2});//低
								break;
							case 0x50:
								HandlerCanbus.update(28, new int[]{-3});//高
								break;
							default:
								HandlerCanbus.update(28, new int[]{data[offset + 3] & 0xFF});
								break;
						}
					}
					{
						HandlerCanbus.update(21, new int[]{data[offset+4] &0x0F});
						int circle1 = 0;
		    			int circle2 = 0;
		    			int circle3 = 0;
		    			// The high nibble of payload byte 2 maps to the three airflow flags with a
		    			// different table than 0x31, and is also published unchanged as update 77.
		    			switch ((data[offset+4]>>4 & 0x0f)) {
			    			case 0x01:
			    				circle2 = 1;
			    				break;
			    	        case 0x02:
			    	        	circle2 = 1;
			    	        	circle3 = 1;
			    	            break;
			    	        case 0x03:
			    	        	circle3 = 1;
			    	            break;
			    	        case 0x04:
			    	        	circle1 = 1;
			    	        	circle3 = 1;
			    	            break;
			    	        case 0x06:
			    	        	circle1 = 1;
			    	            break;
			    	        default:
			    	            break;
		    			}
		    			HandlerCanbus.update(18, new int[]{circle1});// 上
		    			HandlerCanbus.update(19, new int[]{circle2});// 中
		    			HandlerCanbus.update(20, new int[]{circle3});// 下
						HandlerCanbus.update(77, new int[]{data[offset+4]>>4 &0x0F});
					}
					// Payload byte 3 holds four 2-bit fields, lowest bits first, for updates 29 to
					// 32.
					HandlerCanbus.update(29, new int[]{(data[offset+5]>>0) &0x03});
					HandlerCanbus.update(30, new int[]{(data[offset+5]>>2) &0x03});
					HandlerCanbus.update(31, new int[]{(data[offset+5]>>4) &0x03});
					HandlerCanbus.update(32, new int[]{(data[offset+5]>>6) &0x03});
					{
						HandlerCanbus.update(13, new int[]{(data[offset+6]>>0) &0x01});
						HandlerCanbus.update(11, new int[]{(data[offset+6]>>1) &0x01});
						// Update 14 is inverted here: bit 2 set publishes 0, while the 0x31
						// handler publishes its bit directly.
						if (((data[offset+6]>>2) &0x01) == 1) {
							HandlerCanbus.update(14, new int[]{0x00});
							
						}else {
							HandlerCanbus.update(14, new int[]{0x01});
						}
						HandlerCanbus.update(65, new int[]{((data[offset+6]>>5) &0x01)});
						HandlerCanbus.update(16, new int[]{((data[offset+6]>>6) &0x01)});
					}	
					{
						HandlerCanbus.update(12, new int[]{(data[offset+7]>>0) &0x03});
					}
				}
			}
			break;
    		case (byte) 0x41:
    				 if (length < 10) {
    				 	break;
    				 }
    				 // Eight payload bytes in order rear left, rear middle left, rear middle
    				 // right, rear right, then the front ones; corners use the 3-step scale, rear
    				 // middles the 7-step and front middles the 5-step scale.
    				 HandlerMain.radarRl(CarGetRadarDistance3(data[offset+2]&0XFF));
    				 HandlerMain.radarRml(CarGetRadarDistance7(data[offset+3]&0XFF));
    				 HandlerMain.radarRmr(CarGetRadarDistance7(data[offset+4]&0XFF));
    				 HandlerMain.radarRr(CarGetRadarDistance3(data[offset+5]&0XFF));
    				 HandlerMain.radarFl(CarGetRadarDistance3(data[offset+6]&0XFF));
    				 HandlerMain.radarFml(CarGetRadarDistance5(data[offset+7]&0XFF));
    				 HandlerMain.radarFmr(CarGetRadarDistance5(data[offset+8]&0XFF));
    				 HandlerMain.radarFr(CarGetRadarDistance3(data[offset+9]&0XFF));
    				 // Only the four front bytes decide whether the radar is shown; all zero hides
    				 // it, otherwise it is shown with four sensors and a one-second tick, but only
    				 // when sHostBackcar is 0.
    				 if((((data[offset+6]&0XFF)) == 0) && (((data[offset+7]&0XFF)) == 0) && (((data[offset+8]&0XFF)) == 0) && (((data[offset+9]&0XFF)) == 0)){
    				 	HandlerMain.radar(0);
    				 }else if(DataMain.sHostBackcar == 0){
			    		 HandlerMain.radar(1);
			    		 	Type1Xp1Data.radarnum=4;//雷达个数
			    		 	HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
    				 	}
    				 	
    				break;
    		
    			default:
    			break;
    		
    	}
    }
    /**
     * Every branch reduces to 600 + 5 × byte: 80 gives 1000 and 39 gives 795; 0xFF leaves 0 and
     * byte 0 gives 600, so neither passes the check below and nothing is published.
     */
    public static void CarTemperature(int data)
	{
		data = data&0xFF;
		int a=0;
		if (data!=0xFF) {
			int ere=data/2;
			int erle=data%2;
			if(data<40){
				if(erle>0) a=1000-(40-ere-1)*10-erle*5;
				else a=1000-(40-ere)*10-erle*5;
			}
			else{
				a=1000+(ere-40)*10+erle*5;
			}
		}
		if (a > 600) {
			HandlerMain.tempOut(a);
		}
	}
	
    /**
     * Raw steps 1 to 3 become 0, 4 and 8; any other value, including 0, gives 0x0F.
     */
    static int CarGetRadarDistance3(int data)
	{
		int ret = 0x00;
		switch(data)
		{
			case 0x01:
				ret = (0*4);//0-0.40;
				break;
			case 0x02:
				ret = (1*4);//0.41-0.79;
				break;
			case 0x03:
				ret = (2*4);//0.80-1.20;
				break;
			default:
				ret = 0x0F;	//>1.20			
				break;
		}
		return ret;
	}
    /**
     * Raw steps 1 to 5 become 0, 2, 4, 6 and 8; any other value gives 0x0F.
     */
    static int CarGetRadarDistance5(int data)
	{
		
		int ret = 0x00;
		switch(data)
		{
			case 0x01:
				ret = (0*2);//0-0.30;
				break;
			case 0x02:
				ret = (1*2);//0.31-0.60;
				break;
			case 0x03:
				ret = (2*2);//0.61-0.90;
				break;
			case 0x04:
				ret = (3*2);//0.91-1.20;
				break;
			case 0x05:
				ret = (4*2);//1.21-1.50;
				break;
			default:
				ret = 0x0F;
				break;
		}
		return ret;
	}
    /**
     * Raw steps 1 to 7 map through the table below; any other value gives 0x0F.
     */
    static int CarGetRadarDistance7(int data)
	{
		int ret = 0x00;
		switch(data)
		{
			case 0x01:
				ret = 0x00;
				break;
			case 0x02:
				ret = 0x02;
				break;
			case 0x03:
				ret = 0x03;
				break;
			case 0x04:
				ret = 0x04;
					break;
			case 0x05:
				ret = 0x06;
						break;
			case 0x06:
				ret = 0x07;
							break;
			case 0x07:
				ret = 0x09;
				break;
			default:
				ret = 0x0F;
				break;
		}
		return ret;
	}
	
    @Override
    public void in() 
    {
    	// Setup 3 offers the canbus app with door and climate screens; setups 4 and 5 show the app
    	// only in portrait, drop the climate screens and send a startup frame; other setups show
    	// no app.
    	switch(DataCanbus.sCanbusId_H) {
    	case 3:
    		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;
			CANBUS_INFO.mExistAirControl = 1;
    		break;
    	case 4:
    	case 5:
			if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
			} else {
				CANBUS_INFO.mAppShow = null;
			}
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 0;
			CANBUS_INFO.mExistTempOut = 1;
			CANBUS_INFO.mExistAirControl = 0;
			// The frame is sent three times with payload length 5; the trailing 0x00 is the
			// checksum slot that writeObd fills.
			writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x00, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
			writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x00, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
			writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x00, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
			// Flipping the index after the three copies means the next command carries the other
			// cmdid value.
			cmdindex++;
			cmdindex%=2;
    		break;
    	default:
			CANBUS_INFO.mAppShow = null;
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;
			break;
    	}
    	// Each registration here has its counterpart in out(), so in() and out() must be called in
    	// pairs.
    	mSph.addTick();
		HandlerCanbus.addSecondTick(mSendTime);
		EventMain.NE_ACC_ON.addNotify(mAccOnOffInit, 1);
    }
    
    @Override
    public void out() 
    {
		mSph.removeTick();
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOffInit);
    }
    
    @Override
    public void cmd(int what, int[] args1, float[] args2, String[] args3) throws RemoteException {
		switch (what){
		case 0:
			// Requests with fewer than two arguments are ignored.
			if (args1 != null && args1.length >= 2) {
				ToolkitDev.writeMcu(0XE3, 0x02, 0X3D, args1[0], args1[1]);
			}
			break;
		case 1:
			if(args1 != null){
				switch(args1[0])
				{
				case 9://左后角盲区
					// With the driver on the right the four corner codes are mirrored: 9 becomes
					// 0x0B, 10 becomes 0x0C, 11 becomes 0x0A and 12 becomes 0x09.
					if (DataCanbus.sDriverOnRight == 0) {
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
					}else {
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x0B, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x0B, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x0B, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
					}
					break;
				case 10://右前角盲区
					if (DataCanbus.sDriverOnRight == 0) {
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
					}else {
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x0C, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x0C, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x0C, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
					}
					break;
				case 11://右后角盲区
					if (DataCanbus.sDriverOnRight == 0) {
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
					}else {
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x0A, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x0A, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x0A, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
					}
					break;
				case 12://左前角盲区
					if (DataCanbus.sDriverOnRight == 0) {
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
					}else {
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x09, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x09, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
						writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) 0x09, (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
					}
					break;
				default:
					// Codes without a mirror are sent as given, in the same 0x33 frame, three
					// times.
					writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
					writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
					writeObd(new byte[]{(byte) 0x2E, (byte) 0x33, (byte) 0x05, (byte) args1[0], (byte) cmdid[cmdindex % 2], (byte) 0x25, (byte) 0x00, (byte) 0xAA, (byte) 0x00});
					
			}
			}
			// The index flips even when args1 is null and no frame was sent.
			cmdindex++;
			cmdindex%=2;
			break;
		case 1005:
			if (null != args1 && args1.length > 0) {
				// The requested mode is clamped to 0–2 and shifted to 1–3 before sending: 5
				// becomes 3 and −1 becomes 1; the caller's array is changed in place.
				if (args1[0] < 0) {
					args1[0] = 0;
				} else if (args1[0] > 2) {
					args1[0] = 2;
				}
				args1[0] += 1;
				 setCameraMode(args1[0]);
			}
			break;
		default:
		}
    }
	/**
	 * Successive 0x33 commands alternate between these two bytes, and the three copies of one
	 * command share the same value.
	 */
	int[] cmdid = new int[]{0x22, 0xCC};
	int cmdindex = 0;
	/**
	 * Arrays of 2 bytes or fewer are dropped without sending.
	 */
	public static void writeObd(byte[] obd) {
		if (null != obd && obd.length > 2) {
			byte xor = 0;
			int ant = obd.length - 1;
			// The sum includes the last slot, so callers must leave it 0 for the result to equal
			// the checksum onReceive expects; the slot is then overwritten and the caller's array
			// changed.
			for (int i = 1; i <= ant; i++) {
				xor += obd[i];
			}
			xor &= 0xFF;
			xor ^= 0xFF;
			obd[ant] = xor;
			ToolkitDev.writeCanbusDirect(obd);
			}
	}
    private void setCameraMode(int val) {
		mCameraMode = val;
		ToolkitDev.writeMcu(0xE3, 0x02, (byte)0xF2, 0x0A, (byte)mCameraMode);
		// The preference is written only when the stored mode differs, which avoids a write for a
		// repeated request.
		if (mSph.get(CAMERA_MODE, 0) != mCameraMode) mSph.putDelay(CAMERA_MODE, mCameraMode);
	}

    @Override
    public ModuleObject get(int what, int[] args1, float[] args2, String[] args3) throws RemoteException
    {
    	// No query is answered; every request returns null.
    	return null;
    }
    
    @Override
    public void register(IModuleCallback callbackFun, int updateCode, int update) throws RemoteException {
        // Codes outside 0 to U_CNT_MAX − 1 are ignored; valid ones get the current DATA value at
        // once instead of waiting for the next update.
        if(updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callbackFun, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}
