/*
 * Buffers bytes from the OBD serial link, cuts them into frames and dispatches each frame to
 * onHandle, which turns keys, radar, air and door data into HandlerCanbus/HandlerMain updates. A
 * frame is '.' (0x2E), a type byte, a length byte, that many payload bytes, then a checksum equal
 * to the bitwise NOT of the sum of every byte after the '.'. Each accepted frame is answered with
 * a single 0xFF byte. Outgoing commands from cmd are sent through the MCU and again as OBD frames
 * built with the same checksum rule by writeObd.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.DataDev;
import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.IReceiver;
import util.ModuleCallbackList;
import util.Print;
import util.log.LogType;

public class CAR_0452_OD_Lamborghini extends CanbusBase implements
		IReceiver {

	/**
	 * Receive buffer; a frame left incomplete at the end of onReceive stays here, moved to index
	 * 0.
	 */
	private	final byte[] DATA_MISC = new byte[1024];
	
	/**
	 * Number of valid bytes in DATA_MISC.
	 */
	private int mSize = 0;
	private int mFrameStartIndex = 0;	// 帧开始索引
	
	/**
	 * Zero when no frame is waiting; otherwise the checksum position of the incomplete frame that
	 * starts at index 0.
	 */
	private int mChecksumIndex = 0;
	
	
	/**
	 * Update codes 99 to 101 carry bits 4 to 6 of the 0x58 frame; U_CNT_MAX (102) bounds the codes
	 * accepted by register.
	 */
	public static final int
	U_CARINF_BEGIN = 98,
	U_CARINF_D58_D0_B4= U_CARINF_BEGIN+1,
	U_CARINF_D58_D0_B5= U_CARINF_BEGIN+2,
	U_CARINF_D58_D0_B6= U_CARINF_BEGIN+3,
	U_CNT_MAX = U_CARINF_BEGIN+4
	;
	
	int CanKey=0;
	/**
	 * Table row of the last pressed key, kept so the release event reuses it; 255 means no key is
	 * held.
	 */
	int TemCanKey = 255;
	
	/**
	 * Each row maps a received key code to the key code passed to HandlerAnalysis.keyEvent.
	 */
	int[][] KeyCanKeyTable =
			{
					{1,	7},
					{2,	8},
					{3,	4},
					{4,	3},
					{5,	18},
					{6,	12},
					{7, 2},
					{8,	13},
			};
	
	/**
	 * Appends the chunk, finishes any frame left pending by the previous call, scans the rest for
	 * frames, then shifts consumed bytes out of the buffer.
	 */
	@Override
	public void onReceive(byte[] data) {
		if (data != null) {
			ObjApp.getMsgView().msg(LogType.CANBUS,
					"OBD Rcv--> "
							+ Print.hex(data, 0, data.length));
		}
		if (data != null && data.length > 0) {
			// Data that would overflow the buffer drops everything held, including a pending
			// frame.
			if(mSize + data.length > DATA_MISC.length){
				mSize = 0;
				mFrameStartIndex = 0;
				mChecksumIndex = 0;
			}
			System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
			mSize += data.length;
			
			// 检验和处理
			if(mChecksumIndex != 0) {
				// The pending frame still lacks its checksum byte; wait for more input.
				if (mChecksumIndex >= mSize) {
					return;
				}
				// The pending frame starts at index 0, so its type byte at index 1 begins the sum.
				byte checksum = DATA_MISC[1];
				for(int i=2; i<mChecksumIndex; i++) {
					checksum += DATA_MISC[i];
				}
				checksum = (byte)~checksum;
				if (checksum == DATA_MISC[mChecksumIndex]) {
					onHandle(DATA_MISC, 1, mChecksumIndex-1);
					DataDev.SERIAL_CANBUS.write(new byte[] { (byte) 0xff });
					mFrameStartIndex = mChecksumIndex+1;
				} else {
					// Bad checksum: skip the '.' at index 0 and rescan for the next start byte.
					mFrameStartIndex = 1;
				}
				mChecksumIndex = 0;
			}
			
			// The bound keeps the length byte at mFrameStartIndex+2 inside the buffered data.
			for (mFrameStartIndex=mFrameStartIndex; mFrameStartIndex<mSize-2; mFrameStartIndex++) {
				if (DATA_MISC[mFrameStartIndex] != '.') {
					continue;
				}
				mChecksumIndex = DATA_MISC[mFrameStartIndex+2] & 0xFF;
				// For 2E 20 02 05 01 CS at index 0: length 2 gives checksum index 2+1+2 = 5, CS
				// must be ~(0x20+0x02+0x05+0x01) = 0xD7, and onHandle gets start 1, length 4.
				mChecksumIndex = mChecksumIndex + (mFrameStartIndex+1) + 2;
				if (mChecksumIndex < mSize) {
					byte checksum = DATA_MISC[mFrameStartIndex+1];
					for(int i=mFrameStartIndex+2; i<mChecksumIndex; i++) {
						checksum += DATA_MISC[i];
					}
					checksum = (byte)~checksum;
					if (checksum == DATA_MISC[mChecksumIndex]) {
						onHandle(DATA_MISC, mFrameStartIndex+1, mChecksumIndex-mFrameStartIndex-1);
						DataDev.SERIAL_CANBUS.write(new byte[] { (byte) 0xff });
						// The loop increment then moves past the checksum byte.
						mFrameStartIndex = mChecksumIndex;
					} else {
						mFrameStartIndex ++;
					}
					mChecksumIndex = 0;
				} else {
					// Made relative to the frame start, because the compaction below moves this
					// frame to index 0.
					mChecksumIndex-=mFrameStartIndex;
					break;
				}
			}
			
			// Drop bytes before mFrameStartIndex so later scans always begin at index 0.
			if (mFrameStartIndex != 0) {
				mSize -= mFrameStartIndex;
				if (mSize != 0) {
					System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
				}
				mFrameStartIndex = 0;
			}
		}else{
			// Null or empty input only pauses the calling thread via threadSleep(100).
			ToolkitApp.threadSleep(100);
		}
	}
	
	/**
	 * Writes the checksum into the last byte of data in place and sends it; the sum also includes
	 * that last byte, so callers leave it 0.
	 */
	public static void writeObd(byte[] data){
		if(data!=null&&data.length>2){
			byte chk = 0;
			for(int i=1; i<data.length; i++){
				chk += data[i];
			}
			chk = (byte) ~chk;
			data[data.length-1] = chk;
			ToolkitDev.writeCanbusDirect(data);
			ObjApp.getMsgView().msg(LogType.CANBUS, "WR OBD---->: "
					+ Print.hex(data, 0, data.length));
		}
	}
	
	/**
	 * data[start] is the frame type, data[start+1] the length and payload begins at data[start+2].
	 */
	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start]) {
			case 0x20:
				// 按键
				byte B0, B1;
				B0 = data[start + 2];
				B1 = data[start + 3];
			
				// When the code is not in the table, m ends equal to the table length and no press
				// event is sent.
				CanKey=B0&0xff;
				int m;
				for(m=0;m<KeyCanKeyTable.length;m++)
				{  
					if(CanKey==KeyCanKeyTable[m][0]){
						if(CanKey!=0){
							TemCanKey=m;
						}
						break;
					}   
				}
				switch (CanKey) {
				// Mode key acts only on press: key 26 when DataBt.sPhoneState is 3 or 5, else key
				// 18, each sent as press then release.
				case 5:// mode 
					switch (B1&0xff) {
					case 0x01://down
						switch (DataBt.sPhoneState) {
						case 0x5:
						case 0x3:
							HandlerAnalysis.keyEvent(26, 0);
							HandlerAnalysis.keyEvent(26, 1);
							break;
						default:// 发送模式键
							HandlerAnalysis.keyEvent(18, 0);
							HandlerAnalysis.keyEvent(18, 1);
							break;
						}
						break;
					default:
						break;
					}
			
					break;
				
				default:
					// Press sends keyEvent(code, 0); release sends keyEvent(code, 1) for the
					// remembered row, since the release frame's own key code is not used.
					switch (B1&0xff) {//1:down  0:up
					case 0x01://down
						if(m<KeyCanKeyTable.length){
							HandlerAnalysis.keyEvent(KeyCanKeyTable[m][1], 0);
						}
						break;
					case 0x00://up
						if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=255)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						TemCanKey = 255;
						break;
					default:
						break;
					}
					break;
				}
				break;
		
			case 0x22://雷达车后
				// Payload bytes 0 to 3 are the rear left, mid-left, mid-right and right distances.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance52((data[start + 2]&0xff)));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance52((data[start + 3]&0xff)));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance52((data[start + 4]&0xff)));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance52((data[start + 5]&0xff)));
				break;
			case 0x23://雷达车前
				int Flc,Flmc,Fmrc,Frc;
				Flc=data[start + 2]&0xff;
				Flmc=data[start + 3]&0xff;
				Fmrc=data[start + 4]&0xff;
				Frc=data[start + 5]&0xff;
				// All four zero turns the radar view off; otherwise it is turned on only when a
				// value changed from the last frame and DataMain.sHostBackcar is 0.
				if(Flc==0&&Flmc==0&&Fmrc==0&&Frc==0){
					HandlerMain.radar(0);
				}else if((Type1Xp1Data.RadarFl!=Flc||Type1Xp1Data.RadarFml!=Flmc||
					Type1Xp1Data.RadarFmr!=Fmrc||Type1Xp1Data.RadarFr!=Frc)){
					if(DataMain.sHostBackcar==0){
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum=4;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}	
				}
				// Stored after the comparison so the next frame is compared against this one.
				Type1Xp1Data.RadarFl=Flc;
				Type1Xp1Data.RadarFml=Flmc;
				Type1Xp1Data.RadarFmr=Fmrc;
				Type1Xp1Data.RadarFr=Frc;
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance52((data[start + 2]&0xff)));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance52((data[start + 3]&0xff)));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance52((data[start + 4]&0xff)));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance52((data[start + 5]&0xff)));
				break;
			case 0x24:
				byte B02;
				B02 = data[start + 2];
				// Bits 0 and 1 go to update codes 1 and 2, swapped when sDriverOnRight is nonzero.
				if(DataCanbus.sDriverOnRight==0){
					HandlerCanbus.update(1, new int[]{((B02>>0)&0x01)});
					HandlerCanbus.update(2, new int[]{((B02>>1)&0x01)});		
				}else{
					HandlerCanbus.update(1,new int[] {((B02>>1)&0x01)});
					HandlerCanbus.update(2,new int[] {((B02>>0)&0x01)});			
				}
				break;
			case 0x26:// 方向盘
				// Passes payload byte 1 before byte 0.
				HandlerCanbus.HandguijNew(data[start+3], data[start+2], false, 5560);		
				break;
			case 0x55:
				
				// When this property is true, the first temperature byte goes to code 28 and the
				// second to code 27.
				if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
					// Raw values below 10 are sent as -1.
					if((data[start + 2]&0xff)<10){
						HandlerCanbus.update(28, new int[]{-1});
					}else{	
				    	HandlerCanbus.update(28, new int[]{(data[start + 2]&0xff) });
				    }
				    if((data[start + 3]&0xff)<10){
				    	HandlerCanbus.update(27, new int[]{-1});
				    }else{
						HandlerCanbus.update(27, new int[]{(data[start + 3]&0xff)});
					}
		            
				}else{
					if((data[start + 2]&0xff)<10){
						HandlerCanbus.update(27, new int[]{-1});
					}else{	
				    	HandlerCanbus.update(27, new int[]{(data[start + 2]&0xff) });
				    }
				    if((data[start + 3]&0xff)<10){
				    	HandlerCanbus.update(28, new int[]{-1});
				    }else{
						HandlerCanbus.update(28, new int[]{(data[start + 3]&0xff)});
					}     
				}
					
				int fs = 0;
				int smzt = 0;
				int jszt = 0;
				// The mask yields the high nibble even for negative bytes: 1 sets fs, 2 fs and
				// jszt, 3 jszt, 4 smzt and jszt, 6 smzt; other values clear all three.
				switch (data[start + 4] >> 4 & 0xf) {
				case 1:
					fs = 1;
					break;
				case 2:
					fs = 1;
					jszt = 1;
					break;
				case 3:
					jszt = 1;
					break;
				case 4:
					smzt = 1;
					jszt = 1;
					break;
				case 6:
					smzt = 1;
					break;
				default:
					break;
				}
				HandlerCanbus.update(18, new int[] { smzt });
				HandlerCanbus.update(19, new int[] { fs });
				HandlerCanbus.update(20, new int[] { jszt });
				HandlerCanbus.update(21,
						new int[] { data[start + 4] >> 0 & 0xf });
				HandlerCanbus.update(29,
						new int[] { data[start + 5] >> 0 & 0x3 });
				HandlerCanbus.update(30,
						new int[] { data[start + 5] >> 4 & 0x3 });
				HandlerCanbus
						.update(13, new int[] { data[start + 6] >> 0 & 0x1 });
				HandlerCanbus
						.update(11, new int[] { data[start + 6] >> 1 & 0x1 });
				HandlerCanbus
						.update(14, new int[] { data[start + 6] >> 2 & 0x1 });
				HandlerCanbus
						.update(15, new int[] { data[start + 6] >> 5 & 0x1 });
				HandlerCanbus
						.update(16, new int[] { data[start + 6] >> 6 & 0x1 });
				HandlerCanbus
						.update(12, new int[] { data[start + 7] >> 0 & 0x3 });
				// Outside temperature is byte*10+600, so a raw 5 gives 650.
				HandlerMain.tempOut(((data[start + 9]&0xff)) *10+ 600);				
				break;

			case 0x57:
				String  mBtVersion;		
				// Bytes are appended as signed decimals, so values above 127 print as negative
				// numbers.
				mBtVersion="OD-23-05-20"+data[start + 4]+"_"+data[start + 5]+"_"+data[start + 6]+"_V"+data[start + 7];
				HandlerCanbus.canbusVer(mBtVersion);
				break;
			case 0x58:
				// Bits 4, 5 and 6 of the first payload byte each become a 0/1 value.
				HandlerCanbus.update(U_CARINF_D58_D0_B4, new int[]{(data[start + 2]>>4)&0x01});
				HandlerCanbus.update(U_CARINF_D58_D0_B5, new int[]{(data[start + 2]>>5)&0x01});
				HandlerCanbus.update(U_CARINF_D58_D0_B6, new int[]{(data[start + 2]>>6)&0x01});
				break;
			case 0x7D:
				switch (data[start + 2] & 0xFF) {
		    	case 0x01:
		    		// Sub-type 0x01 passes bits 3 and 4 to the 360-view handler and the whole byte
		    		// to the MCLS callbacks under code 1049 with tag 11.
		    		Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start + 3]>>3) & 0x1,((data[start + 3]>>4) & 0x1),0);
					ModuleCallbackList.update(DataCanbus.MCLS,
							1049, new int[]{11,data[start + 3]&0xff}, null, null);										
		    		break;
		    	
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Sets which features this car exposes and subscribes Type1Xp1Data.mAccOnOff to ACC-on events.
	 */
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	/**
	 * Undoes the ACC-on subscription and removes the CONTROL_CAR_ACCON tick.
	 */
	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Codes 0 and 1 read ints[0], so ints must hold at least one value; other codes are
		// ignored.
		switch (cmdCode) {
	    	case 0:
	    		setAirCmd(ints[0]);    					
	    		break;
	    	case 1:
	    		setButtonCmd(ints[0]);    					
	    		break;
			default:
				break;
		}
	}

	/**
	 * Id byte alternating between calls: 0x22 on the first call, 0xcc on the second, then 0x22
	 * again.
	 */
	int[] cmdid={0x22,0xcc};
	int cmdindex=0;
	private void setAirCmd(int data) {
		ToolkitDev.writeMcu(0xe3, 0x33, 0x05, data,
				cmdid[cmdindex%2], 0x25, 0,
				0xaa);
		ToolkitDev.writeMcu(0xe3, 0x33, 0x05, data,
				cmdid[cmdindex%2], 0x25, 0,
				0xaa);
		ToolkitDev.writeMcu(0xe3, 0x33, 0x05, data,
				cmdid[cmdindex%2], 0x25, 0,
				0xaa);


		// OBD form of the same command: '.', type 0x33, length 5, five payload bytes and a
		// checksum slot at index 3+5 = 8, matching the frame layout onReceive expects.
		byte[] aa1 = {
				(byte)0x2e,
				(byte)0x33,
				(byte)0x05,
				(byte) data,
				(byte)cmdid[cmdindex%2],
				(byte)0x25,
				(byte)0,
				(byte)0xAA,
				(byte)0
		};
		CAR_0452_OD_Lamborghini.writeObd(aa1);
		
		
		byte[] aa2 = {
				(byte)0x2e,
				(byte)0x33,
				(byte)0x05,
				(byte) data,
				(byte)cmdid[cmdindex%2],
				(byte)0x25,
				(byte)0,
				(byte)0xAA,
				(byte)0
		};
		CAR_0452_OD_Lamborghini.writeObd(aa2);
		
		
		byte[] aa3 = {
				(byte)0x2e,
				(byte)0x33,
				(byte)0x05,
				(byte) data,
				(byte)cmdid[cmdindex%2],
				(byte)0x25,
				(byte)0,
				(byte)0xAA,
				(byte)0
		};
		CAR_0452_OD_Lamborghini.writeObd(aa3);
		// Flips between 0 and 1 so the next call uses the other id.
		cmdindex++;
		cmdindex%=2;
		
	}
	
	/**
	 * Same scheme as setAirCmd with type 0x34 and its own alternating id counter.
	 */
	int[] cmdid2={0x22,0xcc};
	int cmdindex2=0;
	private void setButtonCmd(int data) {
		ToolkitDev.writeMcu(0xe3, 0x34, 0x05, data,
				cmdid2[cmdindex2%2], 0x25, 0,
				0xaa);
		ToolkitDev.writeMcu(0xe3, 0x34, 0x05, data,
				cmdid2[cmdindex2%2], 0x25, 0,
				0xaa);
		ToolkitDev.writeMcu(0xe3, 0x34, 0x05, data,
				cmdid2[cmdindex2%2], 0x25, 0,
				0xaa);


		byte[] aa1 = {
				(byte)0x2e,
				(byte)0x34,
				(byte)0x05,
				(byte) data,
				(byte)cmdid2[cmdindex2%2],
				(byte)0x25,
				(byte)0,
				(byte)0xAA,
				(byte)0
		};
		CAR_0452_OD_Lamborghini.writeObd(aa1);
		
		
		byte[] aa2 = {
				(byte)0x2e,
				(byte)0x34,
				(byte)0x05,
				(byte) data,
				(byte)cmdid2[cmdindex2%2],
				(byte)0x25,
				(byte)0,
				(byte)0xAA,
				(byte)0
		};
		CAR_0452_OD_Lamborghini.writeObd(aa2);
		
		
		byte[] aa3 = {
				(byte)0x2e,
				(byte)0x34,
				(byte)0x05,
				(byte) data,
				(byte)cmdid2[cmdindex2%2],
				(byte)0x25,
				(byte)0,
				(byte)0xAA,
				(byte)0
		};
		CAR_0452_OD_Lamborghini.writeObd(aa3);
		cmdindex2++;
		cmdindex2%=2;
	}
	
	
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// This module answers no get requests.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Sends the current DataCanbus.DATA value to a new callback for codes 0 to 101; other
		// codes get nothing.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}


}
