/*
 * Decodes frames from the car unit and turns them into numbered state updates, radar distances,
 * key events and screen switches, and sends requests from the UI back to the MCU. onHandle
 * switches on the frame type byte at data[off] and reads its payload from off+2, passing values to
 * HandlerCanbus, HandlerMain and HandlerAnalysis. cmd turns request codes into ToolkitDev.writeMcu
 * packets. in() must run first, since it attaches the per-second tick and the ACC and app-change
 * listeners that out() removes. Fields carry state between frames: sourceId (set by 0x62, read by
 * cmd), recguij (set by 0x7D/0x08, it mutes 0x29), and the pending-release key indices.
 */
package module.canbus;

import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.ToolkitMisc;

public class CAR_0439_RZC_Toyato_13HuangGuan extends CanbusBase{
	/**
	 * register accepts update codes 0 to 113 only. U_CARINFO_SOURCE shares the value 98 with
	 * U_CARINFO_BEGIN.
	 */
	public static final int U_CNT_MAX = 114,

	U_CARINFO_BEGIN = 98,
	U_CARINFO_END = 113,
	U_CARINFO_RADIO_BAND = 99,
	U_CARINFO_RADIO_FREQ = 100,
	U_CARINFO_RADIO_CHANNEL_ID= 101,
	U_CARINFO_RADIO_SEARCH_STATE = 102,
	U_CARINFO_RADIO_CHANNEL_PRESET = 103,
	     
	U_CARINFO_SOURCE = 98,
	U_CARINFO_DVD_ID=105,
	U_CARINFO_DVD_CURRENT_TRACK = 106,
	U_CARINFO_DVD_TOTAL_TRACK = 107,
	U_CARINFO_DVD_PLAY_MODE_RPT = 108,
	U_CARINFO_DVD_PLAY_MODE_RAND = 109,
	U_CARINFO_DVD_DISC_MODE_RPT = 110,
	U_CARINFO_DVD_DISC_MODE_RAND = 111,
	U_CARINFO_DVD_PLAYTIME = 112;
	
	/**
	 * Source byte from the last 0x62 frame, starting at 0. It is compared with each new frame to
	 * act only on a change, and cmd case 2 reads it to choose radio or non-radio codes.
	 */
	int sourceId;
	public int[] CHANNEL_AM_FREQ_PRESET = new int[7];
	public int[] CHANNEL_FM_FREQ_PRESET = new int[7];
	public int[] CHANNEL_FM2_FREQ_PRESET = new int[7];
	/**
	 * Index 0 holds the band byte and indices 1 to 6 hold the six preset values from a 0x62 preset
	 * frame. The whole array is pushed to callbacks at once.
	 */
	public int[] CHANNEL_UPDATE_FREQ_PRESET = new int[7];
	
	/**
	 * Maps a raw key code from 0x20 frames (column 0) to the key id given to
	 * HandlerAnalysis.keyEvent (column 1). The scan stops at the first matching row.
	 */
	int[][] KeyCanKeyTable = {
			{ 0x01, 7},
			{ 0x02, 8},
					
			{ 0x03, 35},
			{ 0x04, 34},
			{ 0x07, 2},
			{ 0x08, 13},
			{ 0x09, 18},
			{ 0x0A, 26},
			{ 0x0B, 1},
	
			{ 0x13, 3},//加音量
			{ 0x14, 4},//减音量
			{ 0x15, 6},//模式切换
			{ 0x16, 29},
			
			{ 0x81, 7},
	        { 0x82, 8},
			{ 0x83, 4},
			{ 0x84, 3},
			
			{ 0x85, 34},
			{ 0x86, 35},
	
			{ 0x87, 25},
			{ 0x88, 2},
	};
	
	int CanKey=0;
	/**
	 * Row index of the key whose press still awaits a release. 255 means none is pending.
	 */
	int TemCanKey = 255;
	/**
	 * Used by 0x51 frames. Codes 0x81, 0x82, 0x85 and 0x86 have their own cases in the switch, so
	 * only rows 0x87 and 0x16 reach the shared press/release path.
	 */
	int [][] KeyCanKeyTable_panel = {
			{ 0x87, 0},
			{ 0x16, 29},
	
			{ 0x81, 7},
	        { 0x82, 8},
			{ 0x85, 31},
			{ 0x86, 30},
	};
	
	int CanKey_panel = 0;
	int TemCanKey_panel = 255;	
	@Override
	public void onHandle(byte[] data, int off, int len) {
		// Each case reads fixed offsets, up to off+15 for a disc frame, so the caller must pass a
		// frame at least that long.
		switch (data[off]) {
		case 0x24:
			// With the driver on the left, bit 6 goes to code 1 and bit 7 to code 2; a right-hand
			// drive swaps them. For example, byte 0x40 on a left-hand car gives code1=1 and
			// code2=0.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] {((data[off + 2] >> 6) & 0x1)});
				HandlerCanbus.update(2, new int[] {((data[off + 2] >> 7) & 0x1)});
			} else {
				HandlerCanbus.update(1, new int[] {((data[off + 2] >> 7) & 0x1)});
				HandlerCanbus.update(2, new int[] {((data[off + 2] >> 6) & 0x1)});
			}
			HandlerCanbus.update(3, new int[] {((data[off + 2] >> 4) & 0x1)});
			HandlerCanbus.update(4, new int[] {((data[off + 2] >> 5) & 0x1)});
			HandlerCanbus.update(5, new int[] {((data[off + 2] >> 3) & 0x1)});
			break;
		case 0x1D:
			// Payload bytes 2 to 5 hold the four front sensors, left to right, and each is mapped
			// through CarGetRadarDistance.
			HandlerMain.radarFl(CarGetRadarDistance(data[off + 2] & 0xff));
			HandlerMain.radarFml(CarGetRadarDistance(data[off + 3] & 0xff));
			HandlerMain.radarFmr(CarGetRadarDistance(data[off + 4] & 0xff));
			HandlerMain.radarFr(CarGetRadarDistance(data[off + 5] & 0xff));
			break;
		case 0x58:
			// Byte 5 bits 4, 5, 7 and 6 go to codes 17, 76, 33 and 35, in that order.
			HandlerCanbus.update(17, new int[] {((data[off + 5] >> 4) & 0x1)});
			HandlerCanbus.update(76, new int[] {((data[off + 5] >> 5) & 0x1)});
			HandlerCanbus.update(33, new int[] {((data[off + 5] >> 7) & 0x1)});
			HandlerCanbus.update(35, new int[] {((data[off + 5] >> 6) & 0x1)});
			break;
		case 0x1E:
			HandlerMain.radarRl(CarGetRadarDistance(data[off + 2] & 0xff));
			HandlerMain.radarRml(CarGetRadarDistance(data[off + 3] & 0xff));
			HandlerMain.radarRmr(CarGetRadarDistance(data[off + 4] & 0xff));
			HandlerMain.radarRr(CarGetRadarDistance(data[off + 5] & 0xff));
			break;
		case 0x28:
			// Bits 7 to 1 of byte 2 become one-bit flags. Bit 0 is not read.
			HandlerCanbus.update(0xA, new int[] {(data[off + 2] >> 7) & 0x1});
			HandlerCanbus.update(0xB, new int[] {(data[off + 2] >> 6) & 0x1});
			HandlerCanbus.update(0xC, new int[] {(data[off + 2] >> 5) & 0x1});
			HandlerCanbus.update(0xD, new int[] {(data[off + 2] >> 4) & 0x1});
			HandlerCanbus.update(0x1A, new int[] {(data[off + 2] >> 3) & 0x1});
			HandlerCanbus.update(0xE, new int[] {(data[off + 2] >> 2) & 0x1});
			HandlerCanbus.update(0xF, new int[] {(data[off + 2] >> 1) & 0x1});
			HandlerCanbus.update(0x12, new int[] {(data[off + 3] >> 7) & 0x1});
			HandlerCanbus.update(0x13, new int[] {(data[off + 3] >> 6) & 0x1});
			HandlerCanbus.update(0x14, new int[] {(data[off + 3] >> 5) & 0x1});

			HandlerCanbus.update(0x50, new int[] {(data[off + 3] >> 4) & 0x1});
			// Code 0x4D takes bits 5 to 7 together, so it overlaps the single-bit updates for 0x14
			// (bit 5) and 0x12/0x13 (bits 7/6).
			HandlerCanbus.update(0x4D, new int[] {(data[off + 3] >> 5) & 0x7});

			// The low nibble is capped at 7; for example, 0x0A gives 7.
			int boxs = data[off + 3] & 0x0f;
			if (boxs > 7)
				boxs = 7;
			HandlerCanbus.update(0x15, new int[] {boxs});
			int mLeftTmp = data[off + 4] & 0xFF;
			int mRightTmp = data[off + 5] & 0xFF;
			// When this property is true, the left and right temperature bytes are swapped before
			// decoding.
			boolean reverseTmp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
			if (reverseTmp) {
				mLeftTmp = data[off + 5] & 0xFF;
				mRightTmp = data[off + 4] & 0xFF;
			}
			// When the property is nonzero, 0 gives -2, 255 gives -3, and any other raw value
			// gives (raw+33)*10. For example, raw 40 gives 730.
			int tempandcf=SystemProperties.getInt("persist.fyt.temperature", 0);
			if(tempandcf!=0){//cf温度显示
				switch (mLeftTmp) {
				case 0x00:
					HandlerCanbus.update(0x1B, new int[] {-2});
					break;
				case 255:
					HandlerCanbus.update(0x1B, new int[] {-3});
					break;
				default:
					int miao1=(mLeftTmp+33)*10;
					HandlerCanbus.update(0x1B, new int[] {miao1});
				}
				switch (mRightTmp) {
				case 0x00:
					HandlerCanbus.update(0x1C, new int[] {-2});
					break;
				case 255:
					HandlerCanbus.update(0x1C, new int[] {-3});
					break;
				default:
					int miao1=(mRightTmp+33)*10;
					HandlerCanbus.update(0x1C, new int[] {miao1});
				}
			}else {//摄氏度显示°
				// 0 gives -2 and 0x1F gives -3. Values 0x01 to 0x1D give raw*5+175, so 0x05 gives
				// 200. Values 0x20 to 0x23 give (raw-32)*5+160, so 0x21 gives 165. Anything else
				// gives -1.
				switch (mLeftTmp) {
				case 0x00:
					HandlerCanbus.update(0x1B, new int[] {-2});
					break;
				case 0x1F:
					HandlerCanbus.update(0x1B, new int[] {-3});
					break;
				default:
					if (mLeftTmp >= 0x01 && mLeftTmp <= 0x1D) {
						HandlerCanbus.update(0x1B, new int[] {mLeftTmp * 5 + 175});
					} else if (mLeftTmp >= 0x20 && mLeftTmp <= 0x23) {
						HandlerCanbus.update(0x1B, new int[] {(mLeftTmp - 32) * 5 + 160});
					} else {
						HandlerCanbus.update(0x1B, new int[] {-1});
					}
				}
				switch (mRightTmp) {
				case 0x00:
					HandlerCanbus.update(0x1C, new int[] {-2});
					break;
				case 0x1F:
					HandlerCanbus.update(0x1C, new int[] {-3});
					break;
				default:
					if (mRightTmp >= 0x01 && mRightTmp <= 0x1D) {
						HandlerCanbus.update(0x1C, new int[] {mRightTmp * 5 + 175});
					} else if (mRightTmp >= 0x20 && mRightTmp <= 0x23) {
						HandlerCanbus.update(0x1C, new int[] {(mRightTmp - 32) * 5 + 160});
					} else {
						HandlerCanbus.update(0x1C, new int[] {-1});
					}
				}
			}
			
			// Byte 6 bit 7 goes to code 0x41 and bit 6 to code 0x10.
			HandlerCanbus.update(0x41, new int[] {(data[off + 6] >> 7) & 0x1});
			HandlerCanbus.update(0x10, new int[] {(data[off + 6] >> 6) & 0x1});

			break;
			
		case 0x29:	
			// Once a 0x7D sub-type 0x08 frame has set recguij, every later 0x29 frame is dropped,
			// because this class never clears the flag.
			if (recguij) return;
			HandlerCanbus.HandguijNew3(data[off + 2] ,data[off + 3] , false, 500);
			break;
		case 0x7D:
			switch (data[off + 2]&0xff) {
			case 0x03:
			    // Builds a 16-bit value with byte 4 high and byte 3 low, then does integer
			    // division by 100. For example, bytes 0x12, 0x34 give 0x3412 = 13330, then 133.
			    // The value goes to code 0x407 and, prefixed with 1, to callbacks as 0x419.
			    int value88=(data[off + 4]<<8&0xff00|data[off + 3]&0x00ff)/100;
				HandlerCanbus.update(0x407, new int[] {value88});
				ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[] { 1,value88}, null, null);
				break;
			case 0x01:
				// The property chooses which 360-view helper receives bits 3 and 4 of byte 3. The
				// third argument is always 0.
				int radarRMTmp = SystemProperties.getInt("persist.fyt.leftrightlighttype",0);	
				if(radarRMTmp==0){
					radarRMTmp=data[off + 3];
					Type1Xp1Data.CanbusRightAndLeft360View(radarRMTmp>>3&0x01,radarRMTmp>>4&0x01 , 0);
				}else {
					radarRMTmp=data[off + 3];
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(radarRMTmp>>3&0x01,radarRMTmp>>4&0x01 , 0);
				}
				break;
			case 0x08:
				byte top= data[off + 3];
				byte center = data[off + 4];
				// Sets recguij after handing the values over, so the 0x29 path stays off from then
				// on.
				HandlerCanbus.HandguijNew(top,center, true, 540);
				recguij = true;
				break;
			default:
				break;
			}
			break;
		case 0x51: {//按键
     		// After the scan, i is the matching row, or the table length when no row matches. A
     		// nonzero match is stored as the key awaiting release.
     		CanKey_panel = data[off + 2] & 0xff;
			int i=0x0;
			for(; i < KeyCanKeyTable_panel.length; i++ ){
				if (CanKey_panel != KeyCanKeyTable_panel [i][0] )
	            	continue;
	     		else{
	     			if(CanKey_panel != 0){
	     				TemCanKey_panel = i; 
	     			}
	     			break;
	     		}
			}
			// knob keys: one press per reported step, then a single release
 			switch (CanKey_panel) {
				case 0x81:
					// The step count is read unsigned, so 0xFF gives 255 presses. A count of 0
					// sends only the release.
					for (int n = 0; n < (data[off+3] & 0xff); n++) {
						HandlerAnalysis.keyEvent(7, 0);
					}
					HandlerAnalysis.keyEvent(7 , 1 );
					break;
				case 0x82:
					for (int n = 0; n < (data[off+3] & 0xff); n++) {
						HandlerAnalysis.keyEvent(8, 0);
					}
					HandlerAnalysis.keyEvent(8 , 1 );
					break;
				case 0x85:
					for (int n = 0; n < (data[off+3] & 0xff); n++) {
						HandlerAnalysis.keyEvent(31, 0);
					}
					HandlerAnalysis.keyEvent(31 , 1 );
					break;
				case 0x86:
					for (int n = 0; n < (data[off+3] & 0xff); n++) {
						HandlerAnalysis.keyEvent(30, 0);
					}
					HandlerAnalysis.keyEvent(30 , 1 );
					break;
				default:
		     		// Byte 3 equal to 1 presses the row found above. Byte 3 equal to 0 releases
		     		// the stored row and resets it to 255. Any other value does nothing.
		     		if((data[off+3] & 0xff)== 1){
		     			 if( i < KeyCanKeyTable_panel.length ){
		     				HandlerAnalysis.keyEvent(KeyCanKeyTable_panel[i][1], 0);
		     			 }
						}
						else if((data[off+3] & 0xff)== 0){
							if(TemCanKey_panel < KeyCanKeyTable_panel.length && TemCanKey_panel != 255){
								HandlerAnalysis.keyEvent(KeyCanKeyTable_panel[TemCanKey_panel][1], 1);
							}
							TemCanKey_panel = 255;
							}
					break;
				}
            break;
		}
		case 0x20: {
     		// Same scheme for 0x20 frames. The release uses the remembered index, so a release
     		// frame whose code is not in the table still releases the earlier key. For example,
     		// 0x13 with 1 presses key 3, and a later 0x00 with 0 releases key 3.
     		CanKey = data[off + 2] & 0xff;
			int i=0x0;
			for(; i < KeyCanKeyTable.length; i++ ){
				if (CanKey != KeyCanKeyTable[i][0] )
	            	continue;
	     		else{
	     			if(CanKey != 0){
	     				TemCanKey = i; 
	     			}
	     			break;
	     		}
			}
			
			if((data[off+3] & 0xff)== 1){
	    		if( i < KeyCanKeyTable.length ){
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
	    		}
			}else if((data[off+3] & 0xff)== 0){
				if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 255){
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 255;
			}
			break;
		}
		case 0x62:
			// The source byte is signed, so 129 arrives as -127; that is why it is masked with
			// 0xFF below. On a change, 1 opens the radio screen for canbus id 1245636 and sends
			// key 24 otherwise. 129 opens the radio screen only for other ids. 2 opens the CD
			// screen, and 3 sends key 54.
			int newSource = data[off + 2];
			int current_channel = data[off + 5];	// 获取当前选择的台号
			int view_cur_freq = ToolkitMisc.makeInt(data[off+7], data[off+6]);	// 当前频率
			// Bit 5 of byte 5 is the search state. The low nibble of the same byte becomes the
			// channel id.
			int search_state = data[off+5]>>5&0x01;
			
			if (newSource != sourceId) {
				if (newSource == 1) {
					if (DataCanbus.sCanbusId == 1245636) {
						jumpEQRadio();
					} else {
						HandlerAnalysis.keyEvent(24, 0);
						HandlerAnalysis.keyEvent(24, 1);
					}
				} else if ((newSource & 0xFF) == 129) {
					if (DataCanbus.sCanbusId != 1245636) {
						jumpEQRadio();
					}
				} else if (newSource == 2) {
					jumpEQCD();
				} else if (newSource == 3) {
					HandlerAnalysis.keyEvent(54, 0);
					HandlerAnalysis.keyEvent(54, 1);
				}
			}
			
			// Stored after the comparison above, so the next frame is compared with this one.
			sourceId = data[off + 2];
			
			//当前模式
			HandlerCanbus.update(U_CARINFO_SOURCE, new int[] {sourceId});
			if(sourceId == 1){//当前FM和AM模式
				// Sub-type byte 3: 0 carries live band, channel, frequency and search state, and 1
				// carries the preset list. Preset i reads bytes 5+2(i-1) and the byte after it;
				// for example, i=3 reads bytes 9 and 10.
				if (data[off + 3] == 0x0) {
					HandlerCanbus.update(U_CARINFO_RADIO_BAND, new int[] {data[off + 4]});
					HandlerCanbus.update(U_CARINFO_RADIO_CHANNEL_ID, new int[] {current_channel&0x0f});
					HandlerCanbus.update(U_CARINFO_RADIO_FREQ, new int[] {view_cur_freq});
					HandlerCanbus.update(U_CARINFO_RADIO_SEARCH_STATE, new int[] {search_state});
				} else if (data[off + 3] == 0x1) {
					CHANNEL_UPDATE_FREQ_PRESET[0] = data[off + 4];
					for(int i = 1; i < 7; i++) {
						int value = ToolkitMisc.makeInt(data[off + 5 + (i - 1) * 2 + 1], data[off + 5 + (i - 1) * 2]);
						if(CHANNEL_UPDATE_FREQ_PRESET[i] != value){
							CHANNEL_UPDATE_FREQ_PRESET[i] = value;
						}
					}
					ModuleCallbackList.update(DataCanbus.MCLS, U_CARINFO_RADIO_CHANNEL_PRESET, CHANNEL_UPDATE_FREQ_PRESET);
				}
			} else if(sourceId == 2){//当前DVD模式
				// Disc data is decoded only while the source is 2. Repeat comes from the high
				// nibble of byte 5 and random from the low nibble of byte 6.
				HandlerCanbus.update(U_CARINFO_DVD_ID, new int[] {data[off+4]&0x0f});//disk type
				HandlerCanbus.update(U_CARINFO_DVD_PLAY_MODE_RPT, new int[] {data[off+5]>>4&0x0f});//dvd repeat
				HandlerCanbus.update(U_CARINFO_DVD_PLAY_MODE_RAND, new int[] {data[off+6]>>0&0x0f});//dvd random
				HandlerCanbus.update(U_CARINFO_DVD_CURRENT_TRACK, new int[] {ToolkitMisc.makeInt(data[off+9], data[off+8])});// dvd current track	
				HandlerCanbus.update(U_CARINFO_DVD_TOTAL_TRACK, new int[] {ToolkitMisc.makeInt(data[off+7], data[off+6])});// dvd total track		
				HandlerCanbus.update(U_CARINFO_DVD_PLAYTIME, new int[] {ToolkitMisc.makeInt(data[off+14], data[off+15])});//播放时间
	
			}
			break;	
		}
	}

	/**
	 * Starts the CD activity only when it is not already on top. NEW_TASK is set because the app
	 * instance, not an activity, starts it. Any exception, including one from the top-name lookup,
	 * is printed and dropped.
	 */
	private void jumpEQCD() {
		try {
			if (!HandlerCanbus.getTopActivityName()
					.equals("com.valdetra.carinfo.dj.huangguan.ActivityCarCD")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.dj.huangguan.ActivityCarCD");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as jumpEQCD, but for the radio activity.
	 */
	private void jumpEQRadio() {
		try {
			if (!HandlerCanbus.getTopActivityName()
					.equals("com.valdetra.carinfo.dj.huangguan.ActivityCarRadio")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.dj.huangguan.ActivityCarRadio");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Maps raw 1 to 0, 2 to 3, 3 to 6 and 4 to 9. Raw 0 and any value above 4 give 15.
     */
    private int CarGetRadarDistance(int avgval){
		int result=0;
		switch (avgval) {
		case 0:
			result=15;
			break;

		case 1:
			result=0;
			break;

		case 2:
			result=3;
			break;	

		case 3:
			result=6;
			break;	

		case 4:
			result=9;
			break;	

		default:
			result=15;
			break;
		}
		return result;
	}
		
	/**
	 * Runs once a second after in(). While the host reports reverse (1), it sends two packets
	 * whose fourth byte matches the radar frame types 0x1D and 0x1E.
	 */
	private Runnable mCarBack = new Runnable() {
		@Override
		public void run() {
			if (DataMain.sHostBackcar == 1) {
				ToolkitDev.writeMcu(227, 144, 2, 0x1d, 0);
				ToolkitDev.writeMcu(227, 144, 2, 0x1e, 0);
			}
		}
	};

    boolean recguij = false;
	@Override
	public void in() {
		HandlerCanbus.addSecondTick(mCarBack);
		String[] list = { "com.valdetra.canbus"};
		CANBUS_INFO.mAppShow = list;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		EventMain.NE_APP_ID.addNotify(mAppIdChange, 1);
	}

	@Override
	public void out() {
		// Also removes the ACC tick, which mAccOnOff may have added.
		HandlerCanbus.removeSecondTick(mCarBack);
		EventMain.NE_APP_ID.removeNotify(mAppIdChange);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	/**
	 * Each ACC notification starts the one-second ACC tick and resets its counter to 7.
	 */
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 7;
		}
	};

    int Recvflag = 0;	
	/**
	 * The counter is decremented before the test, so starting from 7 it sends on six ticks (6 down
	 * to 1). On the seventh tick it removes itself and restores 7. Each send reports sAccOn and,
	 * when ACC is on, also sends the 132 packet.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					ToolkitDev.writeMcu(227, 132, 2, 8, 1);
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 7;
			}
		}
	};

	/**
	 * Last app id handled. Ids 11 and 13 only update it, 1 sends 6, 8 sends 5, and other ids send
	 * nothing.
	 */
	int curappid = 0;
	// reports a change of the foreground app to the car unit
	Runnable mAppIdChange = new Runnable() {

		@Override
		public void run() {
			if (DataMain.sAppId != curappid) {
				if (DataMain.sAppId != 13 && DataMain.sAppId != 11) {
					if (DataMain.sAppId == 1) {
						ToolkitDev.writeMcu(227, 133, 2, 0x20, 6);
					} else if (DataMain.sAppId == 8) {
						ToolkitDev.writeMcu(227, 133, 2, 0x20, 5);
					}
				}
				curappid = DataMain.sAppId;
			}
		}
	};

	/**
	 * Guards cmd against null or short argument arrays.
	 */
	private boolean isIntsOk(int[] ints, int len) {
		return ints != null && ints.length >= len;
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
		// ints[0] selects the sub-command byte, with 4 and 5 sharing 0x10. Selectors 11 and 12
		// ignore ints[1] and send 0, and unknown selectors do nothing.
		case 0:
			if (isIntsOk(ints, 2)) {
				if (ints[0] == 4 || ints[0] == 5) {
					ToolkitDev.writeMcu(227, 133, 2, 0x10, ints[1]);
				} else if (ints[0] == 3) {
					ToolkitDev.writeMcu(227, 133, 2, 0x11, ints[1]);
				} else if (ints[0] == 6) {
					ToolkitDev.writeMcu(227, 133, 2, 0x8, ints[1]);
				} else if (ints[0] == 11) {
					ToolkitDev.writeMcu(227, 133, 2, 0x02, 0);
				} else if (ints[0] == 12) {
					ToolkitDev.writeMcu(227, 133, 2, 0x01, 0);
				}
			}
			break;
        case 1:
        	if (isIntsOk(ints, 1)) {
        		// 0xe3, 0x90 is the same header as 227, 144 used by mCarBack. It forwards ints[0]
        		// as one byte.
        		ToolkitDev.writeMcu(0xe3, 0x90, 1, ints[0]);
        	}
        	break;
        case 2:
        	if(isIntsOk(ints, 2)){
        		// Acts only when ints[1] is 1. Selectors 9 and 8 send radio codes 0x13/0x12 when
        		// sourceId is 1, and 0x4/0x5 otherwise.
        		if (ints[0] == 9 && ints[1] == 1) {
					if (sourceId == 0x01) {
					ToolkitDev.writeMcu(227, 133, 2, 0x13, 0);
					} else {
					ToolkitDev.writeMcu(227, 133, 2, 0x4, 0);
					}
				} else if (ints[0] == 8 && ints[1] == 1) {
					if (sourceId == 0x01) {
					ToolkitDev.writeMcu(227, 133, 2, 0x12, 0);
					} else {
					ToolkitDev.writeMcu(227, 133, 2, 0x5, 0);
					}
				} else if (ints[0] == 5 && ints[1] == 1) {
					ToolkitDev.writeMcu(227, 133, 2, 0x20, 0x86);
				} else if (ints[0] == 7 && ints[1] == 1) {
					ToolkitDev.writeMcu(227, 133, 2, 0x20, 0x04);
				}
        	}
        	break;
        case 3:
       	 if (isIntsOk(ints, 5)) {
       		 // Forwards the first five ints unchanged as the 199 packet.
       		 ToolkitDev.writeMcu(227, 199, 5,ints[0], ints[1], ints[2], ints[3], ints[4]);
       	 }
       	 break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// Returns null for every code.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Pushes the stored DATA value for codes 0 to 113 right away. The update argument is not
		// read, and out-of-range codes are ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}
}
