/*
 * Decodes vehicle CAN frames for one car adapter and turns user and air-panel commands into MCU
 * writes. onHandle switches on the command byte at buf[offset] and sends each payload to
 * HandlerCanbus.update codes, HandlerMain radar and temperature calls, key events and camera
 * switching. cmd and cmdAirToCanbus work in the other direction, mostly through
 * ToolkitDev.writeMcu with first argument 227. in() registers the timers and event listeners, adds
 * a navigation broadcast receiver for sub-id 0x0a, and sets the CANBUS_INFO capability flags from
 * DataCanbus.sCanbusId_H; out() removes them, so the two must be paired. Many branches depend on
 * that sub-id, on persisted properties, and on fields shared between frames: the key index, the
 * radar snapshot and the navigation values that WriteGpsinfo sends.
 */
package module.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.DataApp;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.EventUtil;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0329_RZC_XP1_DongNanDX7 extends CanbusBase{
	/**
	 * Raw camera-mode byte of the last 0x35 frame on sub-ids 0x0a/0x0b; 5 and 6 are republished as
	 * code 1013 with values 0 and 1.
	 */
	int cammode = 0;
	/**
	 * Tire-pressure update codes; frame 0x25 fills each one with a big-endian 16-bit value, e.g.
	 * bytes 0x01,0x2C give 300.
	 */
	public static final int U_PRESSURE_FL			= 98;
	public static final int U_PRESSURE_FR			= 99;
	public static final int U_PRESSURE_RL			= 100;
	public static final int U_PRESSURE_RR			= 101;
	
	//行车电脑
	public static final int U_CUR_OIL_EXPEND 		= 102;	//瞬时油耗
	public static final int U_DRIVING_MILEAGE 		= 103;	//可行驶里程
	public static final int U_OPTIMAL_OIL_EXPEND 	= 104;
	public static final int U_LAST_OIL 		= 105;	//剩余油量
	public static final int U_DRIVE_TURN_CAMERA 	= 106;	//转向灯设置（转向灯时摄像头）
	public static final int U_DRIVE_TURN_LIGHT 	= 107;	//转向灯设置（自动转向灯）
	public static final int U_DRIVE_BLIND_WARN 	= 108;	//盲区预警
	public static final int U_DRIVE_BACK_SHOW 		= 109;	//倒车显示动态线
	public static final int U_RL_VIDEO_STATUS   = 110;
	public static final int U_SPEED_INFO = 111; //车速
	
	public static final int U_RAIN_CLOSE_WINDOW		= 112;/*自动关闭车窗*/
	
	/**
	 * In onHandle, each D34_D0_Bn code takes bit n of the first data byte of frame 0x34; the other
	 * CARINFO codes take whole bytes or byte pairs of frames 0x32, 0x33 and 0x34.
	 */
	public static final int U_CARINFO_D34_D0_B7 = 113;   
	public static final int U_CARINFO_D34_D0_B6 = 114;   
	public static final int U_CARINFO_D34_D0_B5 = 115;   
	public static final int U_CARINFO_D34_D0_B4 = 116;   
	public static final int U_CARINFO_D34_D0_B3 = 117;   
	public static final int U_CARINFO_D34_D0_B2 = 118;   
	public static final int U_CARINFO_D34_D0_B1 = 119;   
	public static final int U_CARINFO_D34_D0_B0 = 120;   
	public static final int U_CARINFO_D32_D2_B70 = 121;
	public static final int U_CARINFO_D33_D9_D10 = 122;
	public static final int U_CARINFO_D33_D11_B70 = 123; 
	public static final int U_CARINFO_D33_D12_B70 = 124; 
	public static final int U_CARINFO_D34_D1_B70 = 125;
	public static final int U_CARINFO_D34_D2_B70 = 126;
	public static final int U_CARINFO_D33_D7_D8 = 127;


	//提示音选项
	public static final int	U_CARSET_VA_TISHI = 128;			 //提示音选项
	/**
	 * Equals the literal upper bound that register() accepts for update codes.
	 */
	public static final int U_CNT_MAX = 129;

	/**
	 * Static, so every instance shares it; while it is 1 the spoken prompt in frame 0x24 is
	 * enabled, and it is reloaded from mSph on each ACC-on request round.
	 */
	private static int mCarVaTishi = 1;
	/**
	 * Persistent store keyed by the class's simple name; in() adds its tick and out() removes it.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(
			getClass().getSimpleName(), 32);
	/**
	 * Preference key for the prompt setting; reads with it default to 1, which enables the prompt.
	 */
	private final int CAR_VA_TISHI = 1;
	/**
	 * Table index of the last key matched in frames 0x20/0x21, with 0xff meaning none; frame 0x21
	 * uses it to send the release of a held key and then clears it.
	 */
	int TemCanKey = 0xff;
	int CanKey = 0;
	/**
	 * Last state byte seen for CAN key 0x31, so the reverse handling reacts only when that byte
	 * changes.
	 */
	int action = 0;
	//键值转换表: CAN键值 --- 系统键值
	int[][] KeyCanKeyTable = {
			{ 0x01, 7, },
			{ 0x02, 8, },
			{ 0x03, 3, },
			{ 0x04, 4, },
			{ 0x06, 12, },
			{ 0x07, 2, },
			{ 0x08, 13, },
			{ 0x09, 18, },
			{ 0x0a, 26, },
			{ 0x0b, 18, },
			{ 0x0c, 26, },
			
			{ 0x21, 21, },
			{ 0x22, 54, },
			{ 0x23, 1, },
			{ 0x24, 5, },
			{ 0x25, 0, },
			{ 0x26, 55, },
			
			{ 0x81, 5, },
			{ 0x82, 1, },
			{ 0x83, 54, },
			{ 0x84, 1, },
			{ 0x85, 6, },
			{ 0x86, 58, },
			{ 0x87, 29, },
			{ 0x88, 8, },
			{ 0x89, 7, },
			{ 0x8a, 40, },
			{ 0x8b, 41, },
			{ 0x8c, 42, },
			{ 0x8d, 43, },
			{ 0x8e, 40, },
			{ 0x8f, 41, },
			{ 0x90, 42, },
			{ 0x91, 43, },
			{ 0x92, 44, },
			{ 0x93, 3, },
			{ 0x94, 4, },
			{ 0x95, 0, },
			{ 0x96, 7, },
			{ 0x97, 8, },
			{ 0x98, 13, },

		};
	/**
	 * Translates the navigation ICON value into the byte that WriteGpsinfo sends; only indexes 1
	 * to 20 are read, because WriteGpsinfo requires ICON > 0 and ICON < length.
	 */
	private static int[] IconID = {
			1,1,2,3,4,5,8,9,6,1,0,0,0,0,0,0,0,0,0,7,1
	};

	/**
	 * Dispatches one frame on its command byte buf[offset]. Most branches read data from offset +
	 * 2 onward, and each branch assumes the frame holds every byte it reads.
	 */
	@Override
	public void onHandle(byte[] buf, int offset, int size) {
		switch (buf[offset]) {
		case 0x30:
			// The version text is bytes offset+2 to offset+size-1 in the platform charset. Setting
			// Recvflag to 0 makes the next ACC tick stop repeating the startup requests.
			HandlerCanbus.canbusVer(new String(buf, offset + 2, size - 2));
			Recvflag = 0;
			break;
		case 0x10:
			{
				// Data in this frame starts at offset + 3, and each single-bit field goes to its
				// own update code.
				byte b0 = buf[offset + 3];
				byte b1 = buf[offset + 4];
				byte b2 = buf[offset + 5];
				byte b3 = buf[offset + 6];
				HandlerCanbus.update(12,
						new int[] { b0 >> 7 & 1});
				
				HandlerCanbus.update(65,
						new int[] { b0 >> 6 & 1});
				
				HandlerCanbus.update(16,
						new int[] { b0 >> 5 & 1});
				
				HandlerCanbus.update(20,
						new int[] { b0 >> 4 & 1});
				
				HandlerCanbus.update(19,
						new int[] { b0 >> 3 & 1});
				
				HandlerCanbus.update(13,
						new int[] { b0 >>  2 & 1});
				
				HandlerCanbus.update(11,
						new int[] { b0 >>  0 & 1});
				
				HandlerCanbus.update(14,				
						new int[] { b1 >>  6 & 1});
				
				// Only the low nibble of the second data byte is used here, while frame 0x28 sends
				// the whole byte to the same code 21.
				HandlerCanbus.update(21,
						new int[] { b1 & 0xF});
				// When this property is set the two temperature bytes are swapped before decoding,
				// so codes 27 and 28 exchange sources.
				if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
					b2=buf[offset + 6];
					b3=buf[offset + 5];
				}

				// Raw 1 and 57 become the markers -2 and -3; any other byte is sent unsigned, e.g.
				// 0x1E gives 30.
				int	temp1 = b2 & 255;
				if (b2 == 1) {
					temp1 = -2;
				}else if(b2 == 57){
					temp1 = -3;
				}
				HandlerCanbus.update(27,
						new int[] { temp1 });

				temp1 = b3 & 255;
				if (b3 == 1) {
					temp1 = -2;
				}else if(b3 == 57){
					temp1 = -3;
				}
				HandlerCanbus.update(28,
						new int[] { temp1 });
			}
			break;
		case 0x20:
		{
			// Keys are decoded here only while DataCanbus.isAnalysisByServer() holds.
			if (DataCanbus.isAnalysisByServer()) {
				int b0 = buf[offset + 2] & 0xFF;
				int b1 = buf[offset + 3] & 0xFF;
				// The linear search leaves i equal to the table length when nothing matches, and
				// TemCanKey then keeps its previous value.
				CanKey = b0;
				int i;
				for(i=0;i < KeyCanKeyTable.length;i++){
					if(CanKey != KeyCanKeyTable[i][0])continue;
					if(CanKey != 0){
						TemCanKey = i;
					}
					break;
				}
				switch (CanKey) {
					// Key 0x31 is not in the table and works as an edge detector: only a change of
					// b1 counts. A change to 1 calls ArmBackCar(1) and writes 1 to MCU opcode 138
					// when the host is not reversing; otherwise it calls ArmBackCar(0).
					case 0x31:				
						if (action != b1) {						
							action = b1; 
							if(action == 0x01){						
								if (DataMain.sHostBackcar == 0) {						
									HandlerCanbus.ArmBackCar(1);									
									ToolkitDev.writeMcu(227, 138, 1,(1));}								
									else {									
										HandlerCanbus.ArmBackCar(0);}								
								}						
							}
						
						break;
					default:			
						// A single frame with b1 == 1 sends the mapped key twice, with 0 and then
						// 1; the i check skips unmatched codes so a stale TemCanKey is not used.
						if (b1 == 1 && i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 0);							
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
						break;			
							}
					
				}
			}
		
			break;
		case 0x21:
		{
			if (DataCanbus.isAnalysisByServer()) {					
						// Same lookup as frame 0x20, but the key byte gets bit 7 set first, so key
						// 0x08 here is looked up as 0x88.
						int b;int b0 = buf[offset + 2] & 0xFF;
						int b1 = buf[offset + 3] & 0xFF;					
						CanKey = (b0 | 0x80)&0xFF;
						int i;
						for(i=0;i < KeyCanKeyTable.length;i++){
							if(CanKey != KeyCanKeyTable[i][0])continue;						
							if(CanKey != 0){
								TemCanKey = i;
							}
							break;
							}
				
						switch (CanKey) {			
							// These four codes repeat, with b1 as a step count: b1 = 3 sends
							// keyEvent(30, 0) three times and then keyEvent(30, 1) once, and b1 =
							// 0 sends only the final call.
							case 0x88:				
								for (b = 0; b < b1; b++) {					
									HandlerAnalysis.keyEvent(30, 0);				
								}				
								HandlerAnalysis.keyEvent(30, 1);			
								break;			
							case 0x89:				
								for (b = 0; b < b1; b++) {					
									HandlerAnalysis.keyEvent(31, 0);				
								}				
								HandlerAnalysis.keyEvent(31, 1);			
								break;			
							case 0x96:				
								for (b = 0; b < b1; b++) {					
									HandlerAnalysis.keyEvent(8, 0);				
								}				
								HandlerAnalysis.keyEvent(8, 1);			
								break;			
							case 0x97:				
								for (b = 0; b < b1; b++) {					
									HandlerAnalysis.keyEvent(7, 0);				
									}				
								HandlerAnalysis.keyEvent(7, 1);			
								break;			
							default:				
								// For other keys, b1 == 1 sends the mapped key with 0, and b1 == 0
								// sends the remembered key with 1 and then clears TemCanKey; other
								// b1 values do nothing. The release uses TemCanKey, which the
								// lookup above may already have set to the release frame's key.
								if (b1 == 1) {					
									if (i < KeyCanKeyTable.length) {						
									HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
									}				
								} else if (b1 == 0) {					
									if ( (TemCanKey < KeyCanKeyTable.length)&&(TemCanKey!=0xff) ) {						
										HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);					}					
										TemCanKey=0xff;				}				
										break;				
										}
							}
			}
			break;
		case 0x22:
			if (DataCanbus.isAnalysisByServer()) {
				// Rear radar: each of the four raw bytes is converted by
				// Type1Xp1Data.CarGetRadarDistance24 before it is passed on.
				HandlerMain.radarRl((Type1Xp1Data.CarGetRadarDistance24(buf[offset+2]&0xFF)));
				HandlerMain.radarRml((Type1Xp1Data.CarGetRadarDistance24(buf[offset+3]&0xFF)));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance24(buf[offset+4]&0xFF));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance24(buf[offset+5]&0xFF));
			}
			break;
		case 0x23:
			if (DataCanbus.isAnalysisByServer()) {
				int fl = buf[offset + 2] & 0xFF;
				int fml = buf[offset + 3] & 0xFF;
				int fmr = buf[offset + 4] & 0xFF;
				int fr = buf[offset + 5] & 0xFF;
				// If all four front bytes are zero, radar(0) is sent. Otherwise, if any raw value
				// differs from the stored snapshot while the host is not reversing, radar(1) is
				// sent, radarnum is set to 4 and the CONTROL_CAR_RADAR one-second tick is added.
				if (fl == 0 && fml == 0 && fmr == 0 && fr == 0) {
					HandlerMain.radar(0);
				} else if ((Type1Xp1Data.RadarFl != fl || Type1Xp1Data.RadarFml != fml
						|| Type1Xp1Data.RadarFmr != fmr || Type1Xp1Data.RadarFr != fr)&& DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum=4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				// The snapshot is updated on every frame, so only a change in the raw values
				// reaches the radar(1) path above.
				Type1Xp1Data.RadarFl = fl;
				Type1Xp1Data.RadarFml = fml;
				Type1Xp1Data.RadarFmr = fmr;
				Type1Xp1Data.RadarFr = fr;
				HandlerMain.radarFl((Type1Xp1Data.CarGetRadarDistance24(buf[offset + 2] & 0xFF)));
				HandlerMain.radarFml((Type1Xp1Data.CarGetRadarDistance24(buf[offset + 3] & 0xFF)));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance24(buf[offset+4]&0xFF));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance24(buf[offset+5]&0xFF));
				}
			break;

		case 0x24:
		{
				byte b0 = buf[offset + 2];
			// For right-hand drive, bits 6 and 7 are swapped between codes 1 and 2.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus
						.update(1, new int[] { b0 >> 6 & 1});
				HandlerCanbus.update(2,
						new int[] { b0 >> 7 & 1});
			} else {
				HandlerCanbus
						.update(1, new int[] { b0 >> 7 & 1 });
				HandlerCanbus.update(2,
						new int[] {  b0 >> 6 & 1 });
			}
			HandlerCanbus.update(3,
					new int[] { b0 >> 4 & 1 });
			HandlerCanbus.update(4,
					new int[] {  b0 >> 5 & 1});
			
			HandlerCanbus.update(5,
					new int[] {  b0 >> 3 & 1});
			
			HandlerCanbus.update(0,
					new int[] {  b0 >> 2 & 1 });
			
			// The prompt is spoken on every frame that carries bit 4 of the second data byte while
			// the setting is 1, not only when the bit first appears.
			if (mCarVaTishi == 1 && (buf[offset + 3] >>4 & 1) == 1)
			{
				exectue_tts("请好安全带");
			}
		}
			break;
			
		case 0x28:
		{
			HandlerCanbus.update(14,	new int[] { (buf[offset + 2] >> 6) & 1});
			HandlerCanbus.update(53,new int[] { (buf[offset + 2] >> 5) & 1 });
			HandlerCanbus.update(13,new int[] { (buf[offset + 2] >> 4) & 1 });
			HandlerCanbus.update(11,new int[] { (buf[offset + 2] >> 3) & 1 });
			HandlerCanbus.update(12,new int[] { (buf[offset + 2] >> 2) & 1 });
			HandlerCanbus.update(65,new int[] { (buf[offset + 2] >> 1) & 1 });
			HandlerCanbus.update(16,new int[] {( buf[offset + 2] >> 0 ) & 1 });
			// Unlike frame 0x10, this frame sends the whole byte to code 21.
			HandlerCanbus.update(21,new int[] { buf[offset + 3] & 0xFF});
			int win=0;
			int body=0;
			int foot=0;
			// Mode byte 0 sets body, 1 sets body and foot, 2 sets foot, and 3 sets foot and
			// window; any other value leaves all three at 0.
			switch(buf[offset + 4] & 0xFF){
				case 0:			
					body=1;
					break;
				case 1:			
					foot = 1;
					body = 1;
					break;
				case 2:			
					foot = 1;
					break;
				case 3:			
					foot = 1;
					win = 1;		
					break;	
			}			
			HandlerCanbus.update(18,new int[] { win });
			HandlerCanbus.update(19,new int[] { body });
			HandlerCanbus.update(20,new int[] { foot });
			
			// The temperature bytes are at offset+5 and offset+6 and are swapped when the property
			// is set; raw 0 becomes -2, 31 becomes -3, and other values pass through unsigned.
			if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
				int temp2 = buf[offset + 6] & 0xFF;
	
				if (temp2 == 0) {
					temp2 = -2;
				}else if(temp2 == 31){
					temp2 = -3;
				}
	
				HandlerCanbus.update(27, new int[] { temp2 });
			
				temp2 = buf[offset + 5] & 0xFF;
	
				if (temp2 == 0) {
					temp2 = -2;
				}else if(temp2 == 31){
					temp2 = -3;
				}
	
				HandlerCanbus.update(28, new int[] { temp2 });
			}else{
				int temp2 = buf[offset + 5] & 0xFF;
	
				if (temp2 == 0) {
					temp2 = -2;
				}else if(temp2 == 31){
					temp2 = -3;
				}
	
				HandlerCanbus.update(27, new int[] { temp2 });
			
				temp2 = buf[offset + 6] & 0xFF;
	
				if (temp2 == 0) {
					temp2 = -2;
				}else if(temp2 == 31){
					temp2 = -3;
				}
	
				HandlerCanbus.update(28, new int[] { temp2 });
			}
		}
			break;
		case 0x35:
			// Handled only for sub-ids 5, 9, 0x0a and 0x0b; the mode mapping below applies only to
			// 0x0a and 0x0b.
			if( DataCanbus.sCanbusId_H == 0x05 || DataCanbus.sCanbusId_H == 0x09|| DataCanbus.sCanbusId_H == 0x0A|| DataCanbus.sCanbusId_H == 0x0B){
					if(DataCanbus.sCanbusId_H == 0x0a || DataCanbus.sCanbusId_H == 0x0b){
						cammode = buf[offset + 2] ;
						if(cammode ==0x05){
							HandlerCanbus.update(1013, new int[]{0});
						}else if(cammode == 0x06){
							HandlerCanbus.update(1013, new int[]{1});
						}						
					}
					// Any nonzero mode byte calls ArmBackCar(1), and 0 calls ArmBackCar(0).
					if((buf[offset + 2]) != 0x00){				
						HandlerCanbus.ArmBackCar(1);
					}
					else {					
						HandlerCanbus.ArmBackCar(0);
						}
				}	
			break;
		case 0x25://气压
		{
			
			// Each wheel is a big-endian byte pair, in the order front-left, front-right,
			// rear-left, rear-right.
			int tpms_fl = ((buf[offset + 2] & 0xFF) << 8)
					| ((buf[offset + 3] & 0xFF));
			HandlerCanbus.update(U_PRESSURE_FL, new int[] { tpms_fl });
			tpms_fl = ((buf[offset + 4] & 0xFF) << 8)
					| ((buf[offset + 5] & 0xFF));
			HandlerCanbus.update(U_PRESSURE_FR, new int[] { tpms_fl });
			
			tpms_fl = ((buf[offset + 6] & 0xFF) << 8)
					| ((buf[offset + 7] & 0xFF));
			HandlerCanbus.update(U_PRESSURE_RL, new int[] { tpms_fl });
			
			tpms_fl = ((buf[offset + 8] & 0xFF) << 8)
					| ((buf[offset + 9] & 0xFF));
			HandlerCanbus.update(U_PRESSURE_RR, new int[] { tpms_fl });
		}	
			break;
		case 0x33:// 行车电脑
			// The payload layout depends on the sub-id, and this condition is the negation of
			// IsODCanbus(). In this layout the instant value is 2 bytes, U_LAST_OIL 2 bytes,
			// U_OPTIMAL_OIL_EXPEND 2 bytes, and mileage 3 bytes big-endian, e.g. 0x00,0x01,0xF4
			// gives 500.
			if (DataCanbus.sCanbusId_H != 0x05 && DataCanbus.sCanbusId_H != 0x06
					&& DataCanbus.sCanbusId_H != 0x08
					&& DataCanbus.sCanbusId_H != 0x09
					&& DataCanbus.sCanbusId_H != 0x0A
					&& DataCanbus.sCanbusId_H != 0x0B) {
					int instantOilValue = ((buf[offset + 2] & 0xFF) << 8)
							| buf[offset + 3] & 0xFF;
					HandlerCanbus.update(U_CUR_OIL_EXPEND,
							new int[] { instantOilValue });
		
					instantOilValue = ((buf[offset + 4] & 0xFF) << 8)
							| buf[offset + 5] & 0xFF;
					HandlerCanbus.update(U_LAST_OIL,
							new int[] { instantOilValue });

					instantOilValue = ((buf[offset + 6] & 0xFF) << 8)
							| buf[offset + 7] & 0xFF;
					HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND,
							new int[] { instantOilValue });

					instantOilValue = ((buf[offset + 8] & 0xFF) << 16)
							| ((buf[offset + 9] & 0xFF) << 8)
							| buf[offset + 10] & 0xFF;
					HandlerCanbus.update(U_DRIVING_MILEAGE,
							new int[] { instantOilValue });
		
				}else {
					// For IsODCanbus() sub-ids, mileage moves to bytes 4 to 6, U_LAST_OIL becomes
					// a single byte at offset+9, and four more values follow up to offset+15.
					int instantOilValue = ((buf[offset + 2] & 0xFF) << 8)
							| buf[offset + 3] & 0xFF;
					HandlerCanbus.update(U_CUR_OIL_EXPEND,
							new int[] { instantOilValue });

					instantOilValue = ((buf[offset + 4] & 0xFF) << 16)
							| ((buf[offset + 5] & 0xFF) << 8)
							| buf[offset + 6] & 0xFF;
					HandlerCanbus.update(U_DRIVING_MILEAGE,
							new int[] { instantOilValue });
		
					instantOilValue = ((buf[offset + 7] & 0xFF) << 8)
							| buf[offset + 8] & 0xFF;
					HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND,
							new int[] { instantOilValue });

					instantOilValue = buf[offset + 9] & 0xFF;
					HandlerCanbus.update(U_LAST_OIL,
							new int[] { instantOilValue });

					instantOilValue = ((buf[offset + 10] & 0xFF) << 8)
							| buf[offset + 11] & 0xFF;
					HandlerCanbus.update(U_CARINFO_D33_D7_D8,
							new int[] { instantOilValue });
					
					instantOilValue = ((buf[offset + 12] & 0xFF) << 8)
							| buf[offset + 13] & 0xFF;
					HandlerCanbus.update(U_CARINFO_D33_D9_D10,
							new int[] { instantOilValue });

					instantOilValue = buf[offset + 14] & 0xFF;
					HandlerCanbus
							.update(U_CARINFO_D33_D11_B70,
									new int[] { instantOilValue });

					instantOilValue = buf[offset + 15] & 0xFF;
					HandlerCanbus
							.update(U_CARINFO_D33_D12_B70,
									new int[] { instantOilValue });
					
				}
			
			break;

		case 0x34:
			{
				// Bits 7 down to 0 of the first data byte go to U_CARINFO_D34_D0_B7 through
				// U_CARINFO_D34_D0_B0.
				byte air34data0 = buf[offset + 2];
				HandlerCanbus.update(U_CARINFO_D34_D0_B7,
						new int[] { air34data0 >> 7 & 1 });
				HandlerCanbus.update(U_CARINFO_D34_D0_B6,
						new int[] { air34data0 >> 6 & 1 });
				HandlerCanbus.update(U_CARINFO_D34_D0_B5,
						new int[] { air34data0 >> 5 & 1 });
				HandlerCanbus.update(U_CARINFO_D34_D0_B4,
						new int[] { air34data0 >> 4 & 1 });
				HandlerCanbus.update(U_CARINFO_D34_D0_B3,
						new int[] { air34data0 >> 3 & 1 });
				HandlerCanbus.update(U_CARINFO_D34_D0_B2,
						new int[] { air34data0 >> 2 & 1 });
				HandlerCanbus.update(U_CARINFO_D34_D0_B1,
						new int[] { air34data0 >> 1 & 1 });
				HandlerCanbus.update(U_CARINFO_D34_D0_B0,
						new int[] { air34data0 >> 0 & 1 });
	
				int cmdt34value = buf[offset + 3] &0xFF;
	
				HandlerCanbus.update(U_CARINFO_D34_D1_B70,
						new int[] { cmdt34value });
	
				cmdt34value = buf[offset + 4] &0xFF;
	
				HandlerCanbus.update(U_CARINFO_D34_D2_B70,
						new int[] { cmdt34value });
					}
			break;


		case 0x32:
		{
			// Only the third data byte (offset + 4) of frame 0x32 is used.
			int cmdt50value = buf[offset + 4] & 0xFF;
			HandlerCanbus.update(U_CARINFO_D32_D2_B70,
					new int[] { cmdt50value });
		}	
			break;
			
		case 0x29:
			// This frame is ignored once a 0x7d/0x08 frame has set recguij. The two data bytes are
			// passed in reverse order, together with false and 550.
			if( !recguij )
				HandlerCanbus.HandguijNew(buf[offset + 3], buf[offset + 2], false,
						550);
			break;
			
		case 0x40:
		{
			// Bits 7 to 3 of the first data byte are setting flags, and the low two bits of the
			// second byte go to U_RL_VIDEO_STATUS.
			byte tempDoorBack = buf[offset + 2];
			HandlerCanbus.update(U_DRIVE_TURN_CAMERA, new int[] { tempDoorBack >> 7 & 1});
			HandlerCanbus.update(U_DRIVE_TURN_LIGHT,new int[] { tempDoorBack >> 6 & 1 });
			HandlerCanbus.update(U_DRIVE_BLIND_WARN,new int[] { tempDoorBack >> 5 & 1 });
			HandlerCanbus.update(U_DRIVE_BACK_SHOW,new int[] { tempDoorBack >>  4 & 1});
			HandlerCanbus.update(U_RAIN_CLOSE_WINDOW,new int[] { tempDoorBack >>  3 & 1});
			tempDoorBack = buf[offset + 3];
			HandlerCanbus.update(U_RL_VIDEO_STATUS, new int[]{tempDoorBack & 0x03});
			// On every sub-id except 7, the whole second byte drives the right-camera app: 0
			// closes it if it is on top, and 1 or 2 opens it if it is not. Any other value,
			// including one with high bits set, does nothing.
			if (DataCanbus.sCanbusId_H != 7) {
				if (tempDoorBack == 0 ) {
					if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
						HandlerCanbus.CloseRightCamera();
					}
				} else if (tempDoorBack == 2 || tempDoorBack == 1 ) {
					if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
						HandlerCanbus.OpenRightCamera();
					}
				}
			}
		}	
			break;
		case 0x41 :/*车速*/
		{
			// The speed is passed as a signed byte, so raw values 0x80 to 0xFF arrive negative.
			byte speedValue = buf[offset + 2];
			HandlerCanbus.update(U_SPEED_INFO,new int[]{speedValue});
		}
			break;
			
		case 0x55:
			// Skipped for three specific DataCanbus.sCanbusId values and when the byte is 255.
			if (DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId != 406 && DataCanbus.sCanbusId != 65942
					&& DataCanbus.sCanbusId != 131478) {
				int temp = buf[offset + 7] & 0xFF;
				if (temp != 255) {
					int temperature;
					// Both branches compute 1000 + (raw - 40) * 10, with raw capped at 90: 65
					// gives 1250, 30 gives 900, and 95 gives 1500.
					if (temp > 40) {
						if (temp > 90) {
							temp = 50;
						} else {
							temp -= 40;
						}
						temperature = temp * 10 + 1000;
					} else {
						temperature = 1000 - (40 - temp) * 10;
					}
					HandlerMain.tempOut(temperature);
				}
			}
			break;
			
		case 0x7d:
			switch (buf[offset + 2] & 0xFF) {
			case 0x01:
				// Bits 3 and 4 of byte offset+3 are passed to one of two Type1Xp1Data view
				// functions, chosen by a persisted property.
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
					Type1Xp1Data.CanbusRightAndLeft360View(buf[offset + 3] >> 3 & 1, buf[offset + 3] >> 4 & 1, 0);
				} else {
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(buf[offset + 3] >> 3 & 1,
							buf[offset + 3] >> 4 & 1, 0);
				}
				break;
			case 0x03:
			{
				// Little-endian 16-bit value divided by 100, e.g. bytes 0x10,0x27 give 10000 / 100
				// = 100. The result goes to code 1031 and to the callback list as {1, value} under
				// code 1049.
				int speedvalue = (buf[offset + 4] << 8 & 0xFF00 | buf[offset + 3] & 0xFF) / 100;
				HandlerCanbus.update(1031, new int[]{speedvalue});
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, speedvalue}, null, null);
			}
				break;
			case 0x08:
			{
				byte b0 = buf[offset + 3];
				byte b1 = buf[offset + 4];
				// Sets recguij, so frame 0x29 is ignored from then on.
				HandlerCanbus.HandguijNew(b0, b1, true, 540);
				recguij = true;
			}
				break;

			default:
				break;
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Asks a TTS service to speak rawText through an intent restricted to one package;
	 * startService returns at once, so the frame handler does not wait for the speech.
	 */
	private void exectue_tts(String rawText)
	{
		Intent intent = new Intent("com.valdetra.execute_tts");
		intent.putExtra("raw_text", rawText);
		intent.setPackage("com.valdetra.voice");
		App.getInstance().startService(intent);
	}
	
	private Runnable mGpsAngle = new Runnable() {
		@Override
		public void run() {
			// Runs on GPS-angle notifications, which are registered only for sub-id 0x0a. The
			// bearing is sent only when its sector changes while guidance is off; a change made
			// while guidance is on is still recorded.
			New_bear=Get_gps_Direction(DataMain.sGpsAngle);
			if(New_bear != Old_bear){
				if (Gps_enable == 0) {
					ToolkitDev.writeMcu(227, -55, 6,(Gps_enable), (New_bear), (0), (0), (0), (0));
				}
				Old_bear = New_bear;
			}

		}
	};
	
	private Runnable mCarBack = new Runnable() {
		@Override
		public void run() {
			// Runs every 200 ms and writes the same MCU message on each tick while any of the
			// three conditions holds, not just once.
			if (JumpPage.isAppTop("com.valdetra.fourcamera2")
					|| DataMain.sHostBackcar == 1 || SystemProperties.getBoolean(
							 "persist.lsec.fourcamera2.show", false)) {
				ToolkitDev.writeMcu(227, 144, 2,(41), (0));
			}

		}
	};
	
	/**
	 * Countdown for the startup request rounds after ACC on; it starts at 5 and is reset to 5 when
	 * the rounds end.
	 */
	byte Recvflag = 5;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// On each ACC notification, adds the one-second request tick, resets the countdown and
			// clears Gps_enable.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
			Gps_enable = 0;
		}
	};

	private Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			// Starting from 5, the ticks at 4, 3, 2 and 1 each send the ACC state and the three
			// requests, and the fifth tick removes itself, giving four rounds. A version frame
			// sets Recvflag to 0, so the next tick reaches -1 and stops early.
			Recvflag--;
			if(Recvflag > 0){
				ToolkitDev.writeMcu(227, 129, 1,DataMain.sAccOn);
				requestData();
			// The prompt setting is reloaded from preferences only while ACC is on.
			if( DataMain.sAccOn == 1 )
				setCarVaTishi(mSph.get(CAR_VA_TISHI, 1)) ;
			}
			else{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};
	
	@Override
	public void in() {
		
		// Each registration here must match a removal in out().
		mSph.addTick();
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
		HandlerCanbus.add200msTick(mCarBack);
		// The capability flags are reset first and then widened by sub-id; sub-ids not listed keep
		// mAppShow null.
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor=1;
		CANBUS_INFO.mExistAir=0;
		CANBUS_INFO.mExistTempOut=0;
		CANBUS_INFO.mExistRotating=0;
		CANBUS_INFO.mExistAirControl=0;
		switch (DataCanbus.sCanbusId_H) {
		case 0:
		case 4:
		case 7:
			CANBUS_INFO.mAppShow = new String[] {"com.valdetra.canbus"};
			break;
		case 3:
		case 2:
		case 5:
		case 6:
		case 11:
			CANBUS_INFO.mAppShow = new String[] {"com.valdetra.canbus"};
			CANBUS_INFO.mExistAir=1;
			break;
		case 9:
			CANBUS_INFO.mAppShow = new String[] {"com.valdetra.canbus"};
			CANBUS_INFO.mExistAir=1;
			CANBUS_INFO.mExistAirControl=1;
			break;
		// Only this sub-id listens for GPS angles and navigation broadcasts. The initial
		// WriteGpsinfo sends nothing while ICON is still 0.
		case 0x0a:
			CANBUS_INFO.mAppShow = new String[] {"com.valdetra.canbus"};
			CANBUS_INFO.mExistAir=1;
			EventUtil.NE_GPS_ANGLE.addNotify(mGpsAngle, 1);
			mReceiverBroadCast = new ReceiverBroadCast();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
			App.getInstance().registerReceiver(mReceiverBroadCast,	intentFilter);
			WriteGpsinfo();
			CANBUS_INFO.mExistAirControl=1;
			break;
		default:
			break;
		}

		// Air-control codes declared to the framework; cmdAirToCanbus is where incoming codes
		// become MCU writes.
		CANBUS_INFO.mAirControlSupport=new int[]{	
				33,
				34,
				35,
				36,
				37,
				38,
        		39,
        		41,
        		42,
        		59,
        		68,
        		67,
        		55,
        		56,
		};
	}

	@Override
	public void out() {
		// The removals run unconditionally. The receiver is unregistered only if in() created it,
		// and it is set to null so a repeated call skips it.
		mSph.removeTick();
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.removeNotify(mLanguage);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerCanbus.remove200msTick(mCarBack);
		EventUtil.NE_GPS_ANGLE.removeNotify(mGpsAngle);
		if (mReceiverBroadCast != null) {
			App.getInstance().unregisterReceiver(mReceiverBroadCast);
			mReceiverBroadCast = null;
		}
	}

	@Override
public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
		throws RemoteException {
		// Codes 1 to 5 share MCU opcode 131 with the code as the item, e.g. cmd(3, {1}) writes 131
		// with 3,1. Code 6 sends both values to the same opcode, and code 7 sends them to 138.
		switch (cmdCode) {
		case 0:
			CarSetting(ints[0]);
			break;
		case 1:
			if(ints != null && ints.length > 0){
				setting(1, ints[0]);
			}
			break;
		case 2:
			if(ints != null && ints.length > 0){
				setting(2, ints[0]);
			}
			break;
		case 3:
			if(ints != null && ints.length > 0){
				setting(3, ints[0]);
			}
			break;
		case 4:
			if(ints != null && ints.length > 0){
				setting(4, ints[0]);
			}
			break;
		case 5:
			if(ints != null && ints.length > 0){
				setting(5, ints[0]);
			}
			break;
		case 6:
			if(ints != null && ints.length > 1){
				ToolkitDev.writeMcu(227, 131,2, ints[0], ints[1]);
			}
			break;
		case 7:
			if(ints != null && ints.length > 1){
				ToolkitDev.writeMcu(227, 138,2, ints[0], ints[1]);
			}
			break;
		case 8:
			if(ints != null && ints.length > 0){
				setCarVaTishi(ints[0]);
			}
			break;
			//倒车控制
		case 1003:
			
			// Value 0 writes 1 to opcode -118 and calls ArmBackCar(1); any other value writes the
			// same message without calling it.
			if(ints != null && ints.length > 0){
				if(ints[0] == 0){
					ToolkitDev.writeMcu(227, -118, 1,(1));
					HandlerCanbus.ArmBackCar(1);
				}
				else{
					ToolkitDev.writeMcu(227, -118, 1,(1));
				}
			}
			break;
		case 1005:
			
			if(ints != null && ints.length > 0){
				
				ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE == ints[0] == " + ints[0]);
				// Sub-ids 0x0a/0x0b map values 0, 1, 4, 5, 6 and 7 to mode bytes 5, 6, 1, 2, 3 and
				// 4 on opcode -117, and other values send nothing. Mode bytes 5 and 6 are the ones
				// frame 0x35 reports back as code 1013 values 0 and 1. Other sub-ids send ints[0]
				// + 2 on opcode -118.
				if (DataCanbus.sCanbusId_H == 0x0a||DataCanbus.sCanbusId_H == 0x0b) {
					switch (ints[0]) {
					case 0:
						ToolkitDev.writeMcu(227,-117, 1, 5);
						break;
					case 1:
						ToolkitDev.writeMcu(227, -117, 1, 6);
						break;
					case 4:
						ToolkitDev.writeMcu(227, -117, 1, 1);
						break;
					case 5:
						ToolkitDev.writeMcu(227, -117, 1, 2);
						break;
					case 6:
						ToolkitDev.writeMcu(227, -117, 1, 3);
						break;
					case 7:
						ToolkitDev.writeMcu(227, -117, 1, 4);
						break;
					}
				}else {
					ToolkitDev.writeMcu(227, -118, 1, (ints[0] + 2));	
				}
			}
			
			break;

		default:
			break;
		}
	}
	
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// No query is answered here; callers always get null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Replays the current DataCanbus.DATA value for codes 0 to 128 to the new callback; the
		// update argument is not read.
		if(updateCode >= 0 && updateCode < 129){
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}
	
	private void setCarVaTishi(int value) {
		// Updates the static flag and publishes it, then persists it with a delayed write only
		// when it differs from the stored value.
		mCarVaTishi = value;
		HandlerCanbus.update(U_CARSET_VA_TISHI, new int[] { mCarVaTishi });
		if( mSph.get(CAR_VA_TISHI, 1) != mCarVaTishi)
		mSph.putDelay(CAR_VA_TISHI, mCarVaTishi) ;
	}
	
	private void setting(int item, int data) {
		ToolkitDev.writeMcu(227, 131,2, (item), (data));
	}
	
	private void CarSetting(int data) {
		// The value is cast to byte, so arguments above 127 go out as negative bytes; the second
		// data value is always 0.
		ToolkitDev.writeMcu(227, -112, 2, (byte) data,(0));
	}

	private void requestData() {
		// The three values equal the command bytes of the pressure, version and trip-computer
		// frames that onHandle handles.
		CarSetting(0x25);
		CarSetting(0x30);
		CarSetting(0x33);
	}
	private int Get_gps_Direction(int angle) {
		// Maps a heading to eight 45-degree sectors, numbered clockwise from 1 at north. Angles
		// above 360 are reduced mod 360 and negative ones become 360 - |a % 360|: 100 gives 3, 350
		// gives 1, and -90 becomes 270 and gives 7.
		int New_bear=15;
		if (angle > 360) {
			angle = (angle % 360);
		}
		if (angle < 0) {
			angle = 360 - Math.abs(angle % 360);
		}

		if ((angle <= 22.5 && angle >= 0)
				|| ((angle >= 337.5 && angle <= 360))) {
			New_bear = 1;
		} else if (angle > 22.5 && angle < 67.5) {
			New_bear = 2;
		} else if (angle >= 67.5 && angle <= 112.5) {
			New_bear = 3;
		} else if (angle > 112.5 && angle < 157.5) {
			New_bear = 4;
		} else if (angle >= 157.5 && angle <= 202.5) {
			New_bear = 5;
		} else if (angle > 202.5 && angle < 247.5) {
			New_bear = 6;
		} else if (angle >= 247.5 && angle <= 292.5) {
			New_bear = 7;
		} else if (angle > 292.5 && angle < 337.5) {
			New_bear = 8;
		}
		return New_bear;
	}
	/**
	 * 0xFF is not a sector number, so the first computed bearing always counts as a change.
	 */
	private int Old_bear = 0xFF;
	private int New_bear = 0xFF;
	/**
	 * Set to 1 while navigation reports an active guidance state and to 0 otherwise; it is sent as
	 * the first data byte of both the navigation and bearing messages.
	 */
	int Gps_enable = 0;
	String CUR_ROAD_NAME ="";
	String NEXT_ROAD_NAME="";
	int ROUTE_REMAIN_DIS=0;
	int SEG_REMAIN_DIS=0;
	int direction=0;
	int ROUTE_ALL_TIME=0;
	int Percent=0;
	int ICON=0;
	int Road_guide=0;
	/**
	 * Sends only for ICON 1 to 20. The segment distance goes out as three little-endian bytes,
	 * e.g. 70000 = 0x011170 gives 0x70, 0x11, 0x01, followed by the translated icon.
	 */
	private void WriteGpsinfo() {
		int Sec_remain;
		
		if(ICON>0 && ICON < IconID.length){
			Sec_remain=SEG_REMAIN_DIS;
			ToolkitDev.writeMcu(227, 201, 6,(Gps_enable), (New_bear), (((Sec_remain)&0xFF)), (((Sec_remain)>>8)&0xFF), (((Sec_remain)>>16)&0xFF), (IconID[ICON]));
		}
	}
	private boolean IsODCanbus(){
		// True for sub-ids 5, 6, 8, 9, 0x0a and 0x0b; the same set selects the second layout of
		// frame 0x33.
		boolean isod = false;
		switch (DataCanbus.sCanbusId_H) {
		case 0x05:
		case 0x06:
		case 0x08:
		case 0x09:
		case 0x0A:
		case 0x0B:
			isod = true;
			break;
		default:
			break;
		}
		return isod;
	}
	
	/**
	 * Set by the first 0x7d/0x08 frame and never cleared in this class, so frame 0x29 is ignored
	 * for the rest of this instance's life.
	 */
	boolean recguij = false;

	@Override
	public void cmdAirToCanbus(int[] ints) {
		// Needs at least a code and a value.
		if (ints == null || ints.length < 2) {
			return;
		}
		int codeCmd = ints[0];
		ObjApp.getMsgView().msg(LogType.CANBUS,	"Air codeCmd = " + ints[0] + "      value = " + ints[1]);
		switch (codeCmd) {
		case 33: {
			// Sends 0x20 with 1 only if DATA[21] is 0, and with 0 only if it is nonzero, and only
			// on IsODCanbus() sub-ids; codes 34, 36 and 38 follow the same pattern with their own
			// DATA index.
			if (ints[1] != 0) 				
			{
				if (DataCanbus.DATA[21] == 0 && IsODCanbus() )
				{
					ToolkitDev.writeMcu(227, -54,2, 0x20, 0x01);
				}
			} 			
			else 
			{
				if (DataCanbus.DATA[21] != 0 && IsODCanbus() )
				{
					ToolkitDev.writeMcu(227, -54,2, 0x20, 0x00);
				}
			}
		}
			break;
		case 34: {
			if (ints[1] != 0) 
			{
				if (DataCanbus.DATA[11] == 0 && IsODCanbus() )
				{
					ToolkitDev.writeMcu(227, -54,2, 0x22, 0x01);
				}
			} 			
			else
			{
				// Switching off requires DATA[11] to be exactly 1, not merely nonzero.
				if (DataCanbus.DATA[11] == 1  && IsODCanbus() )
				{
					ToolkitDev.writeMcu(227, -54,2, 0x22, 0x00);
				}
			}
		}
			break;
		case 36: {
			if (ints[1] != 0) 
			{
				if ( IsODCanbus() &&  DataCanbus.DATA[65] == 0)
				{
					ToolkitDev.writeMcu(227, -54,2, 0x21, 0x01);
				}
			} 			
			else
			{
				if ( IsODCanbus() && DataCanbus.DATA[65] == 1)
				{
					ToolkitDev.writeMcu(227, -54,2, 0x21, 0x00);
				}
			}
		}
			break;
		case 38: {
			// Only the values 1 and 0 act, and each is checked against DATA[12].
			if (ints[1] == 1) 	
			{
				if(DataCanbus.DATA[12] == 0  && IsODCanbus() )
				{
					ToolkitDev.writeMcu(227, -54,2, 0x28, 0x01);
				}
			} 
			else if (ints[1] == 0 )
			{
				if(DataCanbus.DATA[12] == 1  && IsODCanbus() )
				{
					ToolkitDev.writeMcu(227, -54,2, 0x28, 0x00);
				}
			}
		}
			break;
		case 39: {
			// Step code: -1 sends 0x23 with 1 and -2 sends 0x23 with 0, with no state check.
			if (ints[1] ==-1) 
			{
				if(IsODCanbus() )
				{
					ToolkitDev.writeMcu(227, -54,2, 0x23, 0x01);
				}
			} 		
			else if (ints[1] ==-2) 
			{
				if(IsODCanbus() )
				{
					ToolkitDev.writeMcu(227, -54,2, 0x23, 0x00);
				}
			}
		}
			break;
		case 41:
		case 42: {
			// On these sub-ids, either value sends 0x29 with 1.
			if (ints[1] != 0)
			{
				if( IsODCanbus() )
				{
					ToolkitDev.writeMcu(227, -54,2, 0x29, 0x01);
				}
			}
			else 	
			{
				if( IsODCanbus() )
				{
					ToolkitDev.writeMcu(227, -54,2, 0x29, 0x01);
				}
			}
		}
			break;
	
		case 59: {
			
			// Values 1, 2, 3 and 5 select 0x26, 0x24, 0x25 and 0x27; no sub-id check applies here,
			// and other values send nothing.
			if (ints[1] == 1) 
			{
					ToolkitDev.writeMcu(227, -54,2, 0x26, 0x01);
			} 
			else if (ints[1] == 2)
			{
				ToolkitDev.writeMcu(227, -54,2, 0x24, 0x01);
			}
			else if (ints[1] == 3)
			{
				ToolkitDev.writeMcu(227, -54,2, 0x25, 0x01);
			}
			else if (ints[1] == 5)
			{
					ToolkitDev.writeMcu(227, -54,2, 0x27, 0x01);
			}
		}
			break;
		case 68: {
			// Values come in pairs, with odd values sending 0 and even values sending 1, on 0x0c,
			// 0x0d, 0x0e, 0x0f, 0x0b and 0x10 in turn; e.g. 3 sends 0x0d with 0, and 10 sends 0x0b
			// with 1.
			if (ints[1] == 1) 
			{
				ToolkitDev.writeMcu(227, -54,2, 0x0c, 0x00);
			} 			
			else if (ints[1] == 2)
			{
				ToolkitDev.writeMcu(227, -54,2, 0x0c, 0x01);
			}
			else if (ints[1] == 3) 
			{
				ToolkitDev.writeMcu(227, -54,2, 0x0d, 0x00);
			} 			
			else if (ints[1] == 4)
			{
				ToolkitDev.writeMcu(227, -54,2, 0x0d, 0x01);
			}
			else if (ints[1] == 5) 
			{
				ToolkitDev.writeMcu(227, -54,2, 0x0e, 0x00);
			} 			
			else if (ints[1] == 6)
			{
				ToolkitDev.writeMcu(227, -54,2, 0x0e, 0x01);
			}
			else if (ints[1] == 7) 
			{
				ToolkitDev.writeMcu(227, -54,2, 0x0f, 0x00);
			} 			
			else if (ints[1] == 8)
			{
				ToolkitDev.writeMcu(227, -54,2, 0x0f, 0x01);
			}
			else if (ints[1] == 9) 
			{
				ToolkitDev.writeMcu(227, -54,2, 0x0b, 0x00);
			} 			
			else if (ints[1] == 10)
			{
				ToolkitDev.writeMcu(227, -54,2, 0x0b, 0x01);
			}
			else if (ints[1] == 11) 
			{
				ToolkitDev.writeMcu(227, -54,2, 0x10, 0x00);
			} 			
			else if (ints[1] == 12)
			{
				ToolkitDev.writeMcu(227, -54,2, 0x10, 0x01);
			}
		}
			break;
		default:
			break;
		}
	}
	private ReceiverBroadCast mReceiverBroadCast = null;
	/**
	 * Registered only for sub-id 0x0a; collects guidance fields from the navigation broadcast and
	 * calls WriteGpsinfo when a tracked value changes.
	 */
	private class ReceiverBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean flag = false;
			String action = intent.getAction();
			Bundle b = intent.getExtras();
			try {
				if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && b != null) {
					// KEY_TYPE 10019 reports a state: 9, 12, 2, 11 and 39 clear Gps_enable, 8 and
					// 10 set it, and other states change nothing.
					if (b.getInt("KEY_TYPE") == 10019){
						switch (b.getInt("EXTRA_STATE")) {
						case 9:
						case 12:
						case 2:
						case 11:
						case 39:
							Gps_enable = 0;
							Road_guide = 0;
							flag = true;
							break;
						case 8 :
						case 10: {
							Gps_enable = 1;
							Road_guide = 1;
							flag = true;
						}
							break;
						default:
							break;
						}						
					}					
					if (b.getInt("KEY_TYPE") == 10001){
						
						// The road name and segment distance are stored without setting flag, so a
						// change to them alone is not sent until another field changes.
						if((!CUR_ROAD_NAME.equals(b.getString("CUR_ROAD_NAME"))) && (b.getString("CUR_ROAD_NAME") != null) ){
							CUR_ROAD_NAME = b.getString("CUR_ROAD_NAME");
						}
						if(SEG_REMAIN_DIS != b.getInt("SEG_REMAIN_DIS")){
							SEG_REMAIN_DIS = b.getInt("SEG_REMAIN_DIS");
						}
						if(ROUTE_REMAIN_DIS != b.getInt("ROUTE_REMAIN_DIS")){
							ROUTE_REMAIN_DIS = b.getInt("ROUTE_REMAIN_DIS");
							// Percent of the route already driven, guarded against a zero total;
							// e.g. a total of 10000 with 2500 remaining gives 75.
							if(b.getInt("ROUTE_ALL_DIS") != 0){
								Percent =  (b.getInt("ROUTE_ALL_DIS") - b.getInt("ROUTE_REMAIN_DIS"))*100/b.getInt("ROUTE_ALL_DIS");
							}
							flag = true;
						}
						if(direction != b.getInt("CAR_DIRECTION")){
							direction = b.getInt("CAR_DIRECTION");
							flag = true;
						}
						if(ROUTE_ALL_TIME != b.getInt("ROUTE_ALL_TIME")){
							ROUTE_ALL_TIME = b.getInt("ROUTE_ALL_TIME");
							flag = true;
						}
						
						if(ICON != b.getInt("ICON") && b.getInt("KEY_TYPE") == 10001){
							ICON = b.getInt("ICON");
							flag = true;
						}
					}
					if(flag){
						WriteGpsinfo();
					}
				}
			} catch (Exception e) {
				// Any exception raised while reading the extras is printed, and the broadcast is
				// dropped.
				e.printStackTrace();
			}
		}
	}
	
	 /**
	  * -1 is never a valid hour or minute, so the first time tick always sends.
	  */
	 int state_hour = -1;
	 int state_minute = -1;
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			// Called every second; writes hour, minute and language only when the minute or hour
			// has changed.
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			byte hour = (byte) time.hour;
			byte minute = (byte) time.minute;
			if (state_minute != minute || state_hour != hour) {
				state_minute = minute;
				state_hour = hour;
				ToolkitDev.writeMcu(227, -126, 3,hour, minute,
						(byte) CurrLang());
				}
			}
	};
	private Runnable mLanguage = new Runnable() {
        @Override
        public void run() {
        	// On a language change, resends the last sent hour and minute with the new language
        	// code; before the first time tick these are still -1.
        	Language_cmd(DataMain.sLanguage);
        }
    };
    private void Language_cmd(int language){
    	ToolkitDev.writeMcu(227, -126, 3,state_hour, state_minute,
				(byte) CurrLang());
    }
    private int CurrLang() {
        int res;
        // Language 1 maps to 0, 2 maps to 1, and any other value maps to 2.
        if (DataMain.sLanguage == 1) {
        	res = 0;
        }else if(DataMain.sLanguage != 2 ){
        	res = 2;
        }else{
        	res = 1;
        }
        return res;
    }
}
