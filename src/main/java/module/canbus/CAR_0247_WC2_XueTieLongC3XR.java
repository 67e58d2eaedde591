/*
 * Parses incoming CAN frames by the command byte at offset+1 and sends status frames back to the
 * MCU. Key frames 0x11 and 0x21 are mapped through KeyCanKeyTable into press and release key
 * events. Knob frame 0x22 becomes repeated key events, and other frames carry radar distances and
 * temperature. For output, a second tick and radio events send a status frame plus radio or DVD
 * info. A volume or mute change sends a volume frame instead and holds back the normal frame
 * through Vol_dis_cnt. in() and out() add and remove the same listeners, and both act only in
 * server-analysis mode.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC2_Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

public class CAR_0247_WC2_XueTieLongC3XR extends CanbusBase{

	/**
	 * Raw key codes last read from frames 0x11 and 0x21; CanKey2 already has 0x80 OR'd in.
	 */
	int CanKey,CanKey2;
	/**
	 * Table index of the key pressed in frame 0x11, or 0xFF when none; a release event is sent
	 * with this remembered index.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Number of mCarDisNormal calls left before the normal frame is sent again; mCarDisVolume sets
	 * it to 4.
	 */
	int Vol_dis_cnt = 0;
	/**
	 * Same role as TemCanKey, for frame 0x21.
	 */
	int TemCanKey2 = 0xFF;
	// {CAN key code, key event code}
	int[][] KeyCanKeyTable = new int[][]{{1,7},
									   {2,8},
									   {3,12},
							           {4,-1},
							           {5,18},
							           {6,26},
							           {7,-1},
			                           {8,4},
			                           {9,3},
			                           {10,5},
			                           {11,2},
			                           {15,29},
			                           {16,6},
			                           {17,4},
			                           {18,3},
			                           {19,1},
			                           {20,-1},
			                           {64,18},
			                           {0x81,0},
			                           {0x91,11},};

	/**
	 * Last absolute knob positions from frame 0x22 (sub-types 1 and 2), so only the change is
	 * turned into key events; ACC on resets both to 0.
	 */
	int turnvalue = 0;
	int turnvalue2 = 0;

	/**
	 * 处理CANBUS发上来的CAN消息
	 *
	 * @param buf
	 *            CAN消息的缓存
	 * @param offset
	 *            开始缓存数据
	 * @param size
	 *            数据大小
	 */
	@Override
	public void onHandle(byte[] buf, int offset, int size) {
		// Byte offset+1 is the command; payload bytes start at offset+2.
		switch (buf[offset+1]) {
		
		case (byte) 0xF0:
			// The version text is every byte after the two header bytes.
			String string = new String(buf, offset+2, size-2);
			HandlerCanbus.canbusVer(string);
			break;

		   // 模拟按键上传部分handle  
		case (byte) 0x11:
			
			if(DataCanbus.isAnalysisByServer()){
				
				// Byte 4 holds the key code and byte 5 the press state; if the code is not in the
				// table, the loop leaves i equal to the table length.
				CanKey = buf[offset+4]&0xFF;
				int i=0;
				for (; i<KeyCanKeyTable.length; i++) {
					if(CanKey == KeyCanKeyTable[i][0]){
						if (CanKey != 0){
							TemCanKey = i;
						}
						break;
					}
				}
				// A nonzero state is a press, sent with state 0. Zero is a release, sent with
				// state 1 for the remembered key and then cleared, so a repeated release sends
				// nothing.
				if((buf[offset+5]&0xFF) != 0){
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}				
				}else{
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xFF;
				}
				// Bytes 9 and 8 are passed on every 0x11 frame, whatever the key state.
				HandlerCanbus.HandguijNew(buf[offset+9], buf[offset+8], true, 540);	
			}
			break;

		case (byte) 0x21:
			if(DataCanbus.isAnalysisByServer()){
				// OR-ing 0x80 moves these codes onto the table's 0x81 and 0x91 rows. For example,
				// raw 0x11 becomes 0x91, which maps to event 11, so these codes never clash with
				// frame 0x11 codes.
				CanKey2 = (buf[offset+2]&0xFF)|0x80;
				int i=0;
				for (; i<KeyCanKeyTable.length; i++) {
					if(CanKey2 == KeyCanKeyTable[i][0]){
						if (CanKey2 != 0){
							TemCanKey2 = i;
						}
						break;
					}
				}
				if((buf[offset+3]&0xFF) != 0){
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}				
				}else{
					if (TemCanKey2 < KeyCanKeyTable.length && TemCanKey2 != 0xFF) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
					}
					TemCanKey2 = 0xFF;
				}
			}

			
			break;

		case (byte) 0x41:
			if (DataCanbus.isAnalysisByServer()) {
				// Bytes 2–5 are rear left to rear right and bytes 6–9 front left to front right;
				// each is converted by CarGetRadarDistance.
				HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance((buf[offset+2])&0xFF));
				HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance((buf[offset+3])&0xFF));
				HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance((buf[offset+4])&0xFF));
				HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance((buf[offset+5])&0xFF));

				HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistance((buf[offset+6])&0xFF));
				HandlerMain.radarFml(TypeWC2_Data.CarGetRadarDistance((buf[offset+7])&0xFF));
				HandlerMain.radarFmr(TypeWC2_Data.CarGetRadarDistance((buf[offset+8])&0xFF));
				HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistance((buf[offset+9])&0xFF));				
				break;
			}

			break;


		case (byte) 0x31:
			if (DataCanbus.isAnalysisByServer()) {	
				// Only byte 13 of this frame is read.
				int temperture = (buf[offset + 13])&0xFF;
				TypeWC2_Data.CarTemperature(temperture);
				 			
				break;
			}
			break;


		case (byte) 0x83:
			if (DataCanbus.isAnalysisByServer()) {
				// Bit 0 of byte 2 is published as 0 or 1 under code 1015.
				if ((buf[offset + 2] & 0xFF & 1) == 1) {
					HandlerCanbus.update(1015, new int[]{1});
				} else {
					HandlerCanbus.update(1015, new int[]{0});
				}
			}
			break;


		case 0x22:
			if (DataCanbus.isAnalysisByServer()) {
				// s7 selects the knob and s8 is its signed absolute position. For example, with
				// turnvalue 3 and s8 5, the code sends two presses of event 7 and then one
				// release. A lower position uses event 8 instead.
				int s7 = buf[offset + 2];
				int s8 = buf[offset + 3];
				switch (s7) {
				case 1:
					if (s8 != turnvalue) {	
						if(s8 > turnvalue){
							for(int ii=0;ii<s8-turnvalue;ii++){
								HandlerAnalysis.keyEvent(7, 0);							
							}
							HandlerAnalysis.keyEvent(7, 1);	
						}else if(s8 < turnvalue){
							for(int jj=0;jj<turnvalue-s8;jj++){
								HandlerAnalysis.keyEvent(8, 0);
							}
							HandlerAnalysis.keyEvent(8, 1);	
						}
						// Storing the position means the next frame reports only its delta.
						turnvalue = s8;
					}
					break;
				// The second knob works the same way, using event 31 for an increase and 30 for a
				// decrease.
				case 2:
					if (s8 != turnvalue2) {	
						if(s8 > turnvalue2){
							for(int ii=0;ii<s8-turnvalue2;ii++){
								HandlerAnalysis.keyEvent(31, 0);							
							}
							HandlerAnalysis.keyEvent(31, 1);	
						}else if(s8 < turnvalue2){
							for(int jj=0;jj<turnvalue2-s8;jj++){
								HandlerAnalysis.keyEvent(30, 0);
							}
							HandlerAnalysis.keyEvent(30, 1);	
						}
						turnvalue2 = s8;
					}
					break;
				default:
					break;
				}
			}
			break;

		}

	}

	@Override
	public void in() {
		// Every listener added here must be removed in out() under the same mode check.
		if (DataCanbus.isAnalysisByServer()){	
			// The second tick drives the periodic normal frame; radio frequency and band changes
			// send it at once, subject to Vol_dis_cnt.
			HandlerCanbus.addSecondTick(mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
			EventMain.NE_ACC_ON.addNotify(mAccOnOffInit, 1);

		}
	}

	@Override
	public void out() {
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.removeSecondTick(mCarDisNormal);
			EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
			EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
			EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
			EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
			EventMain.NE_ACC_ON.removeNotify(mAccOnOffInit);
		}

	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int what,
			int registerCode) throws RemoteException {
	}




	/**
	 * Maps the current app id, and for apps 1 and 4 the radio band or DVD device type, to a source
	 * byte. For example, app 1 with sBand 0x10001 gives 2. Unlisted app ids and bands leave it at
	 * 0.
	 */
	static int CarDisSourceIdGet() {
		int m_SendSourceId = 0;
		switch (DataMain.sAppId) {
		case 0:
			m_SendSourceId = 5;
			break;
		case 1: // 收音
			if (DataRadio.sBand - 0x10000 == 0) {
				m_SendSourceId = 1;
			} else if (1 == DataRadio.sBand - 0x10000) {
				m_SendSourceId = 2;
			} else if (2 == DataRadio.sBand - 0x10000) {
				m_SendSourceId = 3;
			} else if(DataRadio.sBand == 0){
				m_SendSourceId = 4;
			} else if (1 == DataRadio.sBand) {
				m_SendSourceId = 5;
			}
			break;
		case 2:
			m_SendSourceId = 10;
			break;
		case 3:
			m_SendSourceId = 5;
			break;
		case 4: // DVD
			if(DataDvd.sDeviceType == 1){
				m_SendSourceId = 7;
			}else if(DataDvd.sDeviceType == 2){
				m_SendSourceId = 14;
			}else if(DataDvd.sDeviceType == 3){
				m_SendSourceId = 13;
			}else{
				m_SendSourceId = 2;
			}
			break;
		case 5:
			m_SendSourceId = 5;
			break;
		case 6:
			m_SendSourceId = 5;
			break;
		case 7:
			m_SendSourceId = 5;
			break;
		case 8:
			m_SendSourceId = 5;
			break;
		case 10:
			m_SendSourceId = 5;
			break;
		default:
			break;
		}
		// Reverse state 1 forces 5 whatever the app.
		if (1 == DataMain.sHostBackcar) {
			m_SendSourceId = 5;
		}
		return m_SendSourceId;
	}


	/**
	 * Sends a 13-byte DVD frame after the 0xE3 prefix. It carries the disc flag, the track and the
	 * play time as minutes and seconds; for example, sPlayTime 125 gives 2 and 5.
	 */
	static void CarCanDisDvdInfo() {
		int DVD_NUM = 13;
		int[] buf  = new int[DVD_NUM];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = 0x20;//默认清除
		}

		buf[0] = 0x0B;
		buf[1] = 0xA4;
		buf[2] = 0x0F;
		buf[3] = DataDvd.sExistDiscOnDvd != 0 ? 64 : 0;
		buf[4] = 64;
		buf[5] = DataMain.sTrack & 0xFF;//曲目
		buf[6] = 0x00;
		buf[7] = DataMain.sPlayTime / 60;//播放时间
		buf[8] = DataMain.sPlayTime % 60;//播放时间
		buf[9] = 0x20;
		buf[10] = 0x20;
		buf[11] = DataMain.sTrack & 0xFF;//曲目
		buf[12] = 0x00;

		int[] data = new int[1 + DVD_NUM];
		data[0] = 0xE3;
		int lenxf = DVD_NUM > 13 ? 13 : DVD_NUM;
		for (int i = 0; i < lenxf; i++) {
			// The (byte) cast turns values above 0x7F negative, so 0xA4 reaches writeMcu as -92.
			data[1 + i] = (byte) buf[i];
		}
		ToolkitDev.writeMcu(data);
	}

	/**
	 * Sends the radio frame. The band code is 1 for sBand 0x10000, 2 for 0x10001 or 0x10002, and 4
	 * otherwise, and the frequency goes low byte first.
	 */
	static void CarCanDisRadioInfo() {
		int RADIO_NUM = 8;
		int[] buf  = new int[RADIO_NUM];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = 0x20;
		}

		buf[0] = 0x06;
		buf[1] = 0xA2;
		if (DataRadio.sBand - 0x10000 == 0) {
			buf[2] = 1;
		} else if (1 == DataRadio.sBand - 0x10000 || 2 == DataRadio.sBand - 0x10000) {
			buf[2] = 2;
		} else {
			buf[2] = 4;
		}
		buf[3] = DataRadio.sFreq &0xff;//频率
		buf[4] = (DataRadio.sFreq>>8) &0xff;
		// Folds the channel into 1..6: 6 or 12 gives 6, 7 gives 1, and 0 stays 0.
		if ((DataRadio.sChannel & 0xFF)%6 == 0 && (DataRadio.sChannel & 0xFF) != 0) {
			buf[5] = 6;
		} else {
			buf[5] = (DataRadio.sChannel & 0xFF)%6;
		}
		buf[6] = 0x00;
		buf[7] = 0x00;

		int[] data = new int[1 + RADIO_NUM];
		data[0] = 0xE3;
		int lenxf = RADIO_NUM > 8 ? 8 : RADIO_NUM;
		for (int i = 0; i < lenxf; i++) {
			data[1 + i] = (byte) buf[i];
		}
		ToolkitDev.writeMcu(data);
	}

	/**
	 * Returns 0x80 when sMcuOn is 1, otherwise 0; callers OR it into byte 2 of the status frame.
	 */
	static int CarCanPowerStatusGet() {
		int  m_PowerStatus = 0;
		if (DataMain.sMcuOn == 1) {
			m_PowerStatus = 0x80;
		}
		return m_PowerStatus;
	}

	/**
	 * Status frame with flag 0x40, carrying power, source and volume; volume is capped at 30, so
	 * 35 is sent as 30.
	 */
	static void CarsSendID() {
		int SEND_NUM = 5;
		int[] buf  = new int[SEND_NUM];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = 0x20;
		}
		buf[0] = 0x03;
		buf[1] = 0xA1;
		buf[2] = 0x40 | CarCanPowerStatusGet();
		buf[3] = CarDisSourceIdGet();		  
		buf[4] = DataSound.sVolDst;//音量  

		if (DataSound.sVolDst > 30) {
			buf[4] = 30;
		}
		
		int[] data = new int[1 + SEND_NUM];
		data[0] = 0xE3;
		int lenxf = SEND_NUM > 5 ? 5 : SEND_NUM;
		for (int i = 0; i < lenxf; i++) {
			data[1 + i] = (byte)buf[i];
		}
		ToolkitDev.writeMcu(data);
}

	/**
	 * Same layout as CarsSendID, but with flag 0x20 in byte 2.
	 */
	static void CarDisVolume() { // 音量
		int SEND_NUM = 5;
		int[] buf  = new int[SEND_NUM];

		for (int i = 0; i < buf.length; i++) {
			buf[i] = 0x20;
		}
		buf[0] = 0x03;
		buf[1] = 0xA1;
		buf[2] = 0x20 | CarCanPowerStatusGet();
		buf[3] = CarDisSourceIdGet();
		buf[4] = DataSound.sVolDst;//音量  

		if (DataSound.sVolDst > 30) {
			buf[4] = 30;
		}

		int[] data = new int[1 + SEND_NUM];
		data[0] = 0xE3;
		int lenxf = SEND_NUM > 5 ? 5 : SEND_NUM;
		for (int i = 0; i < lenxf; i++) {
			data[1 + i] = (byte)buf[i];
		}
		ToolkitDev.writeMcu(data);
}

	/**
	 * Always sends the status frame, then radio info for app 1 or DVD info for app 4.
	 */
	static void CarDisNormal() {
		CarsSendID();
		switch (DataMain.sAppId) {
		case 1: // 收音
			CarCanDisRadioInfo();
			break;
		case 4: // dvd
			CarCanDisDvdInfo();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The counter is decremented before it is checked. After mCarDisVolume sets it to 4, three
	 * calls are skipped (3, 2, 1), and the fourth reaches 0 and sends.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {											
			if(Vol_dis_cnt > 0){
				Vol_dis_cnt--;				
			}
			if(Vol_dis_cnt == 0){	
				CarDisNormal();			
			}
		}
	};		

	/**
	 * A volume or mute change sends the volume frame at once and arms the suppression counter.
	 */
	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			Vol_dis_cnt = 4;
			CarDisVolume();	
		}
	};		

	/**
	 * Resetting the positions means the first knob frame after ACC on is measured from 0.
	 */
	Runnable mAccOnOffInit = new Runnable() {
		@Override
		public void run() {
			turnvalue = 0;
			turnvalue2 = 0;
		}
	};	

}
