/*
 * Decodes incoming bus frames and sends head-unit state back to the MCU. onHandle switches on the
 * frame type at data[offset] and reads payload bytes from offset+2 on. It turns key codes into key
 * events through KeyCanKeyTable, radar bytes into distances, and door, air and settings bits into
 * numbered HandlerCanbus.update slots. in() registers the second ticks and event notifications
 * that run CarDisNormal and the time frame, and out() removes them. After ACC on,
 * CONTROL_CAR_ACCON repeats the ACC state and restores two values kept in mSph; cmd turns UI
 * commands into MCU writes, and register replays a slot's current value.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.ObjApp;

import base.event.KeyEventManager;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0453_LUZ_Nissan_Infiniti extends CanbusBase{
	/**
	 * Unsigned key code from the last 0x20 frame, used for the table lookup and the case switch.
	 */
	int   CanKey = 0;
	
	/**
	 * Row index in KeyCanKeyTable of the last nonzero key code found, or 0xff when no release is
	 * pending; the default branch uses it to send the release when B1 becomes 0.
	 */
	int			TemCanKey = 0xff;
	
	/**
	 * Each row is {bus key code, key event code}. The lookup is linear and the first match wins,
	 * so a code that is absent from the table leaves the search index at the table length. Several
	 * bus codes share one event code, for example 24, 61 and 88 all map to 31.
	 */
	int	KeyCanKeyTable[][] = {
			{1,7},{2,8},{3,4},{4,3},
			{6,13},{7,2},{8,18},{9,26},
			{10,1},{11,12},{12,-1},{13,63},
			{14,3},{15,28},{16,66},{17,4},
			{18,27},{19,65},{20,63},{21,7},
			{22,8},{23,0},{24,31},{25,30},
			{26,29},{27,-1},{28,-1},{29,74},
			{30,75},{31,-1},{32,54},{33,21},
			{34,22},{35,53},{36,40},{37,41},
			{38,42},{39,43},{40,44},{41,45},
			{42,64},{43,6},{44,9},{45,18},
			{46,25},{47,58},{48,49},{49,40},
			{50,41},{51,42},{52,43},{53,44},
			{54,45},{55,46},{56,47},{57,48},
			{58,50},{59,51},{60,-1},{61,31},
			{62,30},{63,38},{64,11},{65,56},
			{66,56},{67,55},{68,34},{69,35},
			{70,32},{71,33},{72,25},{73,62},
			{74,1},{75,72},{76,71},{77,-1},
			{78,1},{79,1},{80,1},{81,38},
			{82,53},{83,34},{84,33},{85,35},
			{86,32},{87,30},{88,31}			
	};

	/*
	 updatecode*/
	public static final int U_CARSET_AIRTYPE = 127;
	/**
	 * Slot indices for HandlerCanbus.update and register. In the D33_D0_B70 pattern the frame type
	 * is 0x33, D0 is payload byte 0 (data[offset+2]) and B70 means bits 7..0; onHandle follows
	 * this pattern for the 0x33 to 0x3b frames.
	 */
	public static final int U_CARINF_D33_D0_B70 = 102;		/* 车门信息*/
	public static final int U_CARINF_D33_D1_B70 = 103;		/* 车门信息*/
	public static final int U_CARINF_D33_D2_B70 = 104;		/* 车门信息*/
	 	
	public static final int U_CARINF_D35_D2_D3 = 105;		/*  92刹车里程*/
	public static final int U_CARINF_D35_D7_D9 = 133;		/*  93刹车轨迹圈数*/
	public static final int U_CARINF_D36_D0_B70 = 106;		/*  92驾驶员疲劳度2*/
	public static final int U_CARINF_D36_D1_B70 = 107;		/*  92疲劳度阈值2*/
	public static final int U_CARINF_D36_D2_B70 = 108;		/*  92自动大灯疲劳度1*/
	public static final int U_CARINF_D36_D3_B70 = 109;		/*  92自动大灯疲劳度阈值*/
	 			
	public static final int U_CARINF_D37_D0_D1 = 98;			/*  点火时间*/
	public static final int U_CARINF_D37_D2_D3 = 99;			/* 上次驾驶里程*/
	public static final int U_CARINF_D37_D4_D6 = 100;		/* 总驾驶里程*/
	public static final int U_CARINF_D37_D7_D8 = 101;		/* 行车时间*/
	
	public static final int U_CARSET_D38_D0_B70 = 129;		/* 设置控制区1*/
	public static final int U_CARSET_D38_D1_B70 = 130;		/* 设置控制区2*/
	public static final int U_CARSET_D38_D2_B70 = 110;		/* 地图灯调节	*/
	public static final int U_CARSET_D38_D6_B70 = 111;		/* 仪表背光调节	*/
	public static final int U_CARSET_D38_D7_B70 = 112;		/* 表盘背光调节	*/
	public static final int U_CARSET_D38_D8_B70 = 113;		/* 车内氛围灯调节	*/
	public static final int U_CARSET_D38_D11_B7 = 114;		/* 设置1 D11 b7	*/
	public static final int U_CARSET_D38_D11_B6 = 115;		/* 设置1 D11 b6	*/
	public static final int U_CARSET_D38_D11_B5 = 116;		/* 设置1 D11 b5	*/
	public static final int U_CARSET_D38_D11_B4 = 117;		/* 设置1 D11 b4	*/
	public static final int U_CARSET_D38_D11_B3 = 118;		/* 设置1 D11 b3	*/
	public static final int U_CARSET_D38_D11_B2 = 119;		/* 设置1 D11 b2	*/
	public static final int U_CARSET_D38_D11_B1 = 120;		/* 设置1 D11 b1	*/
	public static final int U_CARSET_D38_D12_B76 = 121;	/* 设置2 D12 b7-b6	*/
	public static final int U_CARSET_D38_D12_B32 = 122;	/* 设置2 D12 b3-b2	*/
	public static final int U_CARSET_D38_D12_B10 = 123;	/* 设置2 D12 b1-b0	*/
	public static final int U_CARSET_D38_D13_B7 = 131;		/* 设置4 D13 b7	*/
	public static final int U_CARSET_D38_D13_B6 = 132;		/* 设置4 D13 b6 */
	
	public static final int U_CARSET_D3A_D0_B30 = 124;
	public static final int U_CARSET_D3A_D0_B7 = 125;		/*  发动机启动状态 */
	public static final int U_CARSET_D3A_D1_B70 = 126;
	
	public static final int U_CARSET_RADAR_360VIEW = 128;	/*360 雷达调整*/
	
	public static final int U_CARINF_D3B_D0_B70 = 134;     /*总里程带小数点3个高位*/
	public static final int U_CARINF_D3B_D1_B70 = 135;     /*总里程带小数点3个低位*/
	public static final int U_CARINF_D3B_D2_B70 = 136;     /*本次里程带小数点高位*/
	public static final int U_CARINF_D3B_D3_B70 = 137;     /*本次里程带小数点低位*/
	public static final int U_CARINF_D3B_D4_B70 = 138;     /*平均油耗*/
	public static final int U_CARINF_D3B_D5_B5  = 139;     /*油耗单位*/
	public static final int U_CARINF_D3B_D5_B4  = 140;     /*里程单位*/
	public static final int U_CARINF_D3B_D5_B30 = 141;     /*刹车试验状态*/
	public static final int U_CARINF_D3B_D6_B70 = 142;     /*刹车试验测量值*/

	/**
	 * One more than the highest slot constant (142), so register accepts slots 0..142.
	 */
	public static final int U_CNT_MAX = 143;
	
	/**
	 * Preference store keyed by the class's simple name; its tick is added in in() and removed in
	 * out().
	 */
	private SharedPreferencesHelper mSph;
	private Runnable mCarDisNormal;
	private Runnable mSendTime;
    /**
     * Static, so every instance shares these last-applied values; the setters write them before
     * they compare with the stored preference.
     */
    private static int mCarRadar360View = 0;// 360 雷达调整
    private static int mCarAirType = 0;// 车内空气状态
       
    /**
     * 保存数据的key
     */
    private final int CAR_AIR_TYPE = 1;// 车内空气状态类型
    /**
     * Preference keys for the two values that CONTROL_CAR_ACCON restores after ACC on.
     */
    private final int CAR_RADAR_360VIEW = 2;// 360 雷达调整
	
	/**
	 * Only builds the runnables and the preference store; nothing is scheduled until in()
	 * registers them.
	 */
	public CAR_0453_LUZ_Nissan_Infiniti() {
		mCarDisNormal = new Runnable() {
			@Override
			public void run() {
				CarDisNormal();
			}
		};
		mSendTime = new Runnable() {
			@Override
			public void run() {
				// Reads the local time on each run, so every second tick sends the current hour
				// and minute to the MCU.
				Time mTime = new Time(Time.getCurrentTimezone());
				mTime.setToNow();
				ToolkitDev.writeMcu(227,-121,2,mTime.hour,mTime.minute);
			}
		};
		// The store exists from construction, so setCarAirType and setCarRadar360View can use it
		// as soon as the ACC tick calls them.
		mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	}
	
	@Override
	public void onHandle(byte[] data, int offset, int len) {
		// The first byte selects the frame type; byte offset+1 is skipped and payloads start at
		// offset+2. Unknown types fall through to the empty default.
		switch (data[offset]) {
    	case 0x20:
    	{
    		// B0 and B1 are signed here; each later use masks them with 0xff.
    		int B0 = data[offset + 2];
    		int B1 = data[offset + 3];
    		
    		CanKey = B0 & 0xff;

   			// After the loop, i is the matching row, or KeyCanKeyTable.length when nothing
   			// matched. Code 0 has no row, so a release frame carrying code 0 leaves TemCanKey
   			// pointing at the earlier key.
   			int j = 0;
   			int i;
   			for(i = 0; i < KeyCanKeyTable.length; i++)	{
   				if(CanKey == KeyCanKeyTable[i][0])	{
   					j = i;
   					if(CanKey != 0)	{
   						TemCanKey = j;
   					}
   					break;
   				}
   			}

    		// The cast back to byte makes codes above 127 negative; no case label is above 127, so
    		// those codes reach default.
    		switch ((byte)CanKey) {
		    case 21:
		    	// B1 is a repeat count: B1 = 3 sends three presses of event 7 and then one
		    	// release, and B1 = 0 sends only the release.
		    	for (int n = 0; n < (0xff & B1); n++) {
					HandlerAnalysis.keyEvent(7, 0);
				}
		    	HandlerAnalysis.keyEvent(7, 1);
		    	break;
		    case 22:
		    	for (int n = 0; n < (0xff & B1); n++) {
		    		HandlerAnalysis.keyEvent(8, 0);
		    	}
		    	HandlerAnalysis.keyEvent(8, 1);
		    	break;
		    
		    // Three bus codes produce the same step; the table maps them to the same event as
		    // well.
		    case 24:
		    case 61:
		    case 88:	    
		    	for (int n = 0; n < (0xff & B1); n++) {
		    		HandlerAnalysis.keyEvent(31, 0);
		    	}
		    	HandlerAnalysis.keyEvent(31, 1);
		    	break;
		    case 25:
		    case 62:
		    case 87:
		    	for (int n = 0; n < (0xff & B1); n++) {
		    		HandlerAnalysis.keyEvent(30, 0);
		    	}
		    	HandlerAnalysis.keyEvent(30, 1);
		    	break;
		    case 77:
		    	// Acts only on B1 == 1. With a 360 camera the event sent depends on whether
		    	// com.valdetra.fourcamera2 is on top. Without one the rear camera state is toggled from
		    	// DataMain.sHostBackcar.
		    	if ((B1 & 0xff) == 1) {
					if (HandlerCanbus.has360()) {
						
						if ((B1 & 0xff) == 1) {
							if (JumpPage.isAppTop("com.valdetra.fourcamera2")) {
								KeyEventManager.getInstance()
										.disphandleEvent(614);
							} else {
								KeyEventManager.getInstance()
										.disphandleEvent(601);
							}
						}
					} else {
						// Without a 360 camera the key toggles the rear camera: sHostBackcar 1
						// sends ArmBackCar(0), and any other value sends ArmBackCar(1).
						if(DataMain.sHostBackcar == 1)	{
							HandlerCanbus.ArmBackCar(0);						
						}	else	{
							HandlerCanbus.ArmBackCar(1);
						}
					}
				}
		    	break;
			// A nonzero B1 is a press and sends the mapped code of row i, but only when the lookup
			// found a row. A zero B1 is a release and sends the code of the remembered row
			// TemCanKey, then clears it to 0xff, so a second release frame sends nothing. Example:
			// code 9 with B1 = 1 finds row 7 and sends keyEvent(26, 0); a later frame with code 0
			// and B1 = 0 still has TemCanKey = 7 and sends keyEvent(26, 1).
			default:
				if ((B1 & 0xff) != 0)	{
					if(i < KeyCanKeyTable.length ) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				}	else	{
					if(TemCanKey < KeyCanKeyTable.length ) {						
						if(TemCanKey != 0xff)	{
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
					}
					TemCanKey = 0xff;
				} 	
				break;
			}		
    		break;
    	}
    	case 0x22:	//后雷达
    	{	
     		// The four rear bytes go, in order, to rear left, middle-left, middle-right and right,
     		// each converted by CarGetRadarDistance15.
     		HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance15(0xff & data[offset + 2]));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(0xff & data[offset + 3]));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(0xff & data[offset + 4]));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance15(0xff & data[offset + 5]));		
            break;      
        }
    	case 0x23:    //前雷达
                    {
			final int B0 = (0xff & data[offset + 2]);
			final int B1 = (0xff & data[offset + 3]);
			final int B2 = (0xff & data[offset + 4]);
			final int B3 = (0xff & data[offset + 5]);
			
			
			// All four bytes at zero hides the radar. The radar view is shown and the
			// CONTROL_CAR_RADAR tick is added only when a value differs from the previous frame
			// and sHostBackcar is 0, so repeated identical frames do not show it again.
			if (B0 == 0 && B1 == 0 && B2 == 0 && B3 == 0)	{
		          HandlerMain.radar(0);
			}	else if((Type1Xp1Data.RadarFl != B0 || Type1Xp1Data.RadarFml != B1 || Type1Xp1Data.RadarFmr != B2 || Type1Xp1Data.RadarFr != B3) && DataMain.sHostBackcar ==0){
				
				HandlerMain.radar(1);
				
				Type1Xp1Data.radarnum = 4;
				
				HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				
			}
							
			// The previous values are stored only after the comparison above, which needs the old
			// values.
			Type1Xp1Data.RadarFl = B0;
			Type1Xp1Data.RadarFml = B1;
			Type1Xp1Data.RadarFmr = B2;
			Type1Xp1Data.RadarFr = B3;
			
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance15(0xff & data[offset + 2]));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance15(0xff & data[offset + 3]));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance15(0xff & data[offset + 4]));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance15(0xff & data[offset + 5]));
			break;
		}	    		    		    	
			
		case 0x24:	//车门及倒车状态
			{
			// B0 is signed, but each shift is followed by & 1, so sign extension does not change
			// the bit read.
			final int B0 = data[offset + 2];
			// With the driver on the left, bit 6 goes to slot 1 and bit 7 to slot 2; when
			// sDriverOnRight is nonzero the two bits are swapped.
			if(DataCanbus.sDriverOnRight == 0)	{
				HandlerCanbus.update(1, new int[]{B0 >> 6 & 1});
				HandlerCanbus.update(2, new int[]{B0 >> 7 & 1});
			}	else	{
				HandlerCanbus.update(1, new int[]{B0 >> 7 & 1});
				HandlerCanbus.update(2, new int[]{B0 >> 6 & 1});
			}
	    	HandlerCanbus.update(3, new int[]{B0 >> 4 & 1});
	    	HandlerCanbus.update(4, new int[]{B0 >> 5 & 1});
	    	HandlerCanbus.update(5, new int[]{B0 >> 3 & 1});
	    	HandlerCanbus.update(0, new int[]{B0 >> 2 & 1});
			// Bit 6 of payload byte 1 drives ArmBackCar directly, 1 or 0.
			if (((data[offset + 3] >> 6) & 1) == 1)	{
				HandlerCanbus.ArmBackCar(1);
			} else	{
				HandlerCanbus.ArmBackCar(0);
			}
			
			// A system property chooses which of the two Type1Xp1Data helpers receives bits 5 and
			// 4 of payload byte 1.
			if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0)	{				
				Type1Xp1Data.CanbusRightAndLeft360View((data[offset + 3] >> 5) & 1,(data[offset + 3] >> 4) & 1, 0);
			}	else	{
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[offset + 3] >> 5) & 1,(data[offset + 3] >> 4) & 1, 0);
			}
			break;
		}
		case 0x27:	//空调状态
			{
			// B0 is also used as scratch for temperature results, but only in branches that end
			// the case before the later B0 reads, so the lines after the early exit still see the
			// original byte.
			int B0 = data[offset + 2] & 0xff;
	    	HandlerCanbus.update(11, new int[]{B0 >> 6 & 1});
	    	HandlerCanbus.update(12, new int[]{B0 >> 5 & 1});
	    	HandlerCanbus.update(14, new int[]{B0 >> 2 & 1});
	    	HandlerCanbus.update(38, new int[]{B0 >> 1 & 1});
	    	HandlerCanbus.update(72, new int[]{B0 >> 0 & 1});
	    	
			int B1 = data[offset + 3] & 0xff;
			HandlerCanbus.update(18, new int[]{B1 >> 7 & 1});
			HandlerCanbus.update(19, new int[]{B1 >> 6 & 1});
			HandlerCanbus.update(20, new int[]{B1 >> 5 & 1});
			HandlerCanbus.update(46, new int[]{B1 >> 4 & 1});
			HandlerCanbus.update(47, new int[]{B1 >> 3 & 1});
			HandlerCanbus.update(43, new int[]{B1 >> 2 & 1});
			HandlerCanbus.update(42, new int[]{B1 >> 1 & 1});
			HandlerCanbus.update(67, new int[]{B1 >> 0 & 1});
			
			// Byte 6 is read unmasked; every use ends with & 1 or & 0x07, so slot 44 gets bits
			// 3..1 as 0..7.
			HandlerCanbus.update(65, new int[]{data[offset + 6] >> 7 & 1});
			HandlerCanbus.update(16, new int[]{data[offset + 6] >> 6 & 1});
			HandlerCanbus.update(44, new int[]{data[offset + 6] >> 1 & 0x07});
			HandlerCanbus.update(37, new int[]{data[offset + 6] >> 0 & 0x01});
			// Byte 7 has three reserved values that map to negative markers: 0x00 gives -2, 0x20
			// gives -3 and 0xff gives -1; any other value is stored raw in slot 40.
			switch (data[offset + 7] & 0xff)	{
			case 0x00:
				HandlerCanbus.update(40, new int[]{-2});
				break;
			case 0x20:
				HandlerCanbus.update(40, new int[]{-3});
				break;
			case 0xff:
				HandlerCanbus.update(40, new int[]{-1});
				break;
			default:
				HandlerCanbus.update(40, new int[]{data[offset + 7] & 0xff});
				break;			
			}
			// When bit 0 of B1 is set, slots 10, 13 and 21 come from B1 and byte 6, both
			// temperature slots 27 and 28 come from byte 7, and the case ends at the break below
			// without reaching the general path.
			if(((B1 >> 0) & 1) == 1)	{
	        	HandlerCanbus.update(10, new int[]{B1 >> 1 & 1});
	        	HandlerCanbus.update(13, new int[]{B1 >> 2 & 1});
	        	HandlerCanbus.update(21, new int[]{data[offset + 6] >> 1 & 7});
	        	
	        	switch (data[offset + 7] & 0xff)	{
				case 0x00:
					HandlerCanbus.update(27, new int[]{-2});
					break;
				case 0x20:
					HandlerCanbus.update(27, new int[]{-3});
					break;
				case 0xff:
					HandlerCanbus.update(27, new int[]{-1});
					break;
				default:
					// Temperature conversion: if bit 0 of byte 6 is set the value is 590 + raw*10
					// (raw 10 gives 690). Otherwise it is 175 + raw*5 (raw 10 gives 225), and when
					// the temperature property is 1 that result becomes value*9/5 + 320 with
					// integer division (225 gives 725). The same rule is repeated for each
					// temperature byte below.
					if(((data[offset + 6] >> 0) & 1) == 1)	{
						HandlerCanbus.update(27, new int[]{590 + ((data[offset + 7] & 0xff)) * 10});
					} 	else if(SystemProperties.getInt("persist.fyt.temperature", 0) == 1)	{
						B0 = 175 + ((data[offset + 7] & 0xff)) * 5;
						B0 = B0 * 9/5 + 320;
						HandlerCanbus.update(27, new int[]{B0});
					} 	else	{
						HandlerCanbus.update(27, new int[]{175 + ((data[offset + 7] & 0xff)) * 5});
					}
					break;				
				}	
	        	switch (data[offset + 7] & 0xff)	{
				case 0x00:
					HandlerCanbus.update(28, new int[]{-2});
					break;
				case 0x20:
					HandlerCanbus.update(28, new int[]{-3});
					break;
				case 0xff:
					HandlerCanbus.update(28, new int[]{-1});
					break;
				default:
					if(((data[offset + 6] >> 0) & 1) == 1)	{
						HandlerCanbus.update(28, new int[]{590 + ((data[offset + 7] & 0xff)) * 10});
					} 	else if(SystemProperties.getInt("persist.fyt.temperature", 0) == 1)	{
						B0 = 175 + ((data[offset + 7] & 0xff)) * 5;
						B0 = B0 * 9/5 + 320;
						HandlerCanbus.update(28, new int[]{B0});
					} 	else	{
						HandlerCanbus.update(28, new int[]{175 + ((data[offset + 7] & 0xff)) * 5});
					}
					break;					
				}
				break;
			}
	    	// General path: slots 10 and 13 come from B0 bits 7 and 3, and slot 21 takes all of
	    	// payload byte 6 (data[offset+8]).
	    	HandlerCanbus.update(10, new int[]{B0 >> 7 & 1});
	    	HandlerCanbus.update(13, new int[]{B0 >> 3 & 1});
	    	HandlerCanbus.update(21, new int[]{data[offset + 8] & 0xff});
        	
        	// Payload bytes 2 and 3 (offsets 4 and 5) feed slots 27 and 28; a boolean system
        	// property swaps which byte goes to which slot.
        	int i = 4, j = 5;
        	
        	if(SystemProperties.getBoolean("persist.fyt.reversetemp", false) == true)	{
        		i = 5;
        		j = 4;
        	}
        	
        	// Uses the same reserved codes and conversion as above, applied to the selected byte
        	// i.
        	switch (data[offset + i] & 0xff)	{
			case 0x00:
				HandlerCanbus.update(27, new int[]{-2});
				break;
			case 0x20:
				HandlerCanbus.update(27, new int[]{-3});
				break;
			case 0xff:
				HandlerCanbus.update(27, new int[]{-1});
				break;
			default:
				if(((data[offset + 6] >> 0) & 1) == 1)	{
					HandlerCanbus.update(27, new int[]{590 + ((data[offset + i] & 0xff)) * 10});
				} 	else if(SystemProperties.getInt("persist.fyt.temperature", 0) == 1)	{
					B0 = 175 + ((data[offset + i] & 0xff)) * 5;
					B0 = B0 * 9/5 + 320;
					HandlerCanbus.update(27, new int[]{B0});
				} 	else	{
					HandlerCanbus.update(27, new int[]{175 + ((data[offset + i] & 0xff)) * 5});
				}
				break;				
			}	
        	switch (data[offset + j] & 0xff)	{
			case 0x00:
				HandlerCanbus.update(28, new int[]{-2});
				break;
			case 0x20:
				HandlerCanbus.update(28, new int[]{-3});
				break;
			case 0xff:
				HandlerCanbus.update(28, new int[]{-1});
				break;
			default:
				if(((data[offset + 6] >> 0) & 1) == 1)	{
					HandlerCanbus.update(28, new int[]{590 + ((data[offset + j] & 0xff)) * 10});
				} 	else if(SystemProperties.getInt("persist.fyt.temperature", 0) == 1)	{
					B0 = 175 + ((data[offset + j] & 0xff)) * 5;
					B0 = B0 * 9/5 + 320;
					HandlerCanbus.update(28, new int[]{B0});
				} 	else	{
					HandlerCanbus.update(28, new int[]{175 + ((data[offset + j] & 0xff)) * 5});
				}
				break;					
			}
	    	break;
		}
		case 0x29:
		{
			// Forwards payload bytes 0 and 1 unsigned, together with the fixed arguments true and
			// 4608.
			HandlerCanbus.HandguijNew(data[offset + 2] & 0xff, data[offset + 3] & 0xff, true, 4608);
			break;
		}
    	case 0x30:
    	{	    			    	
            // Everything after the two header bytes, len - 2 bytes, is decoded as a version string
            // with the platform default charset.
            HandlerCanbus.canbusVer(new String(data, offset + 2, len - 2));
            break;

        }
    	case 0x33:
    	{
			HandlerCanbus.update(U_CARINF_D33_D0_B70, new int[]{(0xff & data[offset + 2])});
			HandlerCanbus.update(U_CARINF_D33_D1_B70, new int[]{(0xff & data[offset + 3])});
			HandlerCanbus.update(U_CARINF_D33_D2_B70, new int[]{(0xff & data[offset + 4])});    		
    		break;
    	}
    	case 0x35:
    	{
			// Builds a 16-bit big-endian value from payload bytes 2 and 3: 0x01 and 0x2C give 300.
			HandlerCanbus.update(U_CARINF_D35_D2_D3, new int[]{((0xff & data[offset + 4]) << 8) & 0xff00 |
				(0xff & data[offset + 5])});
			// Builds a 24-bit big-endian value from payload bytes 7, 8 and 9.
			HandlerCanbus.update(U_CARINF_D35_D7_D9, new int[]{((0xff & data[offset + 9]) << 16) & 0xff0000 |
			                                                   ((0xff & data[offset + 10]) << 8) & 0xff00 |
			                                                    (0xff & data[offset + 11])});    		
    		break;
    	}
    	case 0x36:
    	{
			// Each slot gets a 10-bit value: bits 7..0 from payload bytes 0..3, bit 8 from bits
			// 3..0 of payload byte 4, and bit 9 from bits 7..4 of byte 4. Example: byte 0 = 0x10
			// with byte 4 bit 7 set and bit 3 clear gives 0x210 = 528.
			HandlerCanbus.update(U_CARINF_D36_D0_B70, new int[]{((0xff & data[offset + 6]) >> 7 & 1) << 9 & 0x200 |  //b9
				                                                ((0xff & data[offset + 6]) >> 3 & 1) << 8 & 0x100 |  //b8 
				                                                 (0xff & data[offset + 2])});
			HandlerCanbus.update(U_CARINF_D36_D1_B70, new int[]{((0xff & data[offset + 6]) >> 6 & 1) << 9 & 0x200 |
				                                                ((0xff & data[offset + 6]) >> 2 & 1) << 8 & 0x100 |
                                                                 (0xff & data[offset + 3])});
			HandlerCanbus.update(U_CARINF_D36_D2_B70, new int[]{((0xff & data[offset + 6]) >> 5 & 1) << 9 & 0x200 |
				                                                ((0xff & data[offset + 6]) >> 1 & 1) << 8 & 0x100 |
                                                                 (0xff & data[offset + 4])});
			HandlerCanbus.update(U_CARINF_D36_D3_B70, new int[]{((0xff & data[offset + 6]) >> 4 & 1) << 9 & 0x200 |
				                                                ((0xff & data[offset + 6]) >> 0 & 1) << 8 & 0x100 |
                                                                 (0xff & data[offset + 5])});                                                                     		
    		break;
    	}   	   	
    	case 0x37:
    	{
			// Big-endian values: 16 bits from payload bytes 0-1, 16 bits from 2-3, 24 bits from
			// 4-6 and 16 bits from 7-8.
			HandlerCanbus.update(U_CARINF_D37_D0_D1, new int[]{((0xff & data[offset + 2]) << 8) & 0xff00 |
				                                               (0xff & data[offset + 3])});
			HandlerCanbus.update(U_CARINF_D37_D2_D3, new int[]{((0xff & data[offset + 4]) << 8) & 0xff00 |
                                                               (0xff & data[offset + 5])});
			HandlerCanbus.update(U_CARINF_D37_D4_D6, new int[]{((0xff & data[offset + 6]) << 16) & 0xff0000 |
				                                               ((0xff & data[offset + 7]) << 8) & 0xff00 |
                                                                (0xff & data[offset + 8])});
			HandlerCanbus.update(U_CARINF_D37_D7_D8, new int[]{((0xff & data[offset + 9]) << 8) & 0xff00 |
	                                                           (0xff & data[offset + 10])});	
    		
    		break;
    	}    				
    	case 0x38:
    	{
			// Payload bytes 3..5 and 9..10 are not read; the D numbers in the slot names are
			// payload indices, so D6 is data[offset+8].
			HandlerCanbus.update(U_CARSET_D38_D0_B70, new int[]{(0xff & data[offset + 2])});
			HandlerCanbus.update(U_CARSET_D38_D1_B70, new int[]{(0xff & data[offset + 3])});
			HandlerCanbus.update(U_CARSET_D38_D2_B70, new int[]{(0xff & data[offset + 4])});
			HandlerCanbus.update(U_CARSET_D38_D6_B70, new int[]{(0xff & data[offset + 8])});
			HandlerCanbus.update(U_CARSET_D38_D7_B70, new int[]{(0xff & data[offset + 9])});
			HandlerCanbus.update(U_CARSET_D38_D8_B70, new int[]{(0xff & data[offset + 10])});
			HandlerCanbus.update(U_CARSET_D38_D11_B7, new int[]{(0xff & data[offset + 13]) >> 7 & 1});
			HandlerCanbus.update(U_CARSET_D38_D11_B6, new int[]{(0xff & data[offset + 13]) >> 6 & 1});
			HandlerCanbus.update(U_CARSET_D38_D11_B5, new int[]{(0xff & data[offset + 13]) >> 5 & 1});
			HandlerCanbus.update(U_CARSET_D38_D11_B4, new int[]{(0xff & data[offset + 13]) >> 4 & 1});
			HandlerCanbus.update(U_CARSET_D38_D11_B3, new int[]{(0xff & data[offset + 13]) >> 3 & 1});
			HandlerCanbus.update(U_CARSET_D38_D11_B2, new int[]{(0xff & data[offset + 13]) >> 2 & 1});
			HandlerCanbus.update(U_CARSET_D38_D11_B1, new int[]{(0xff & data[offset + 13]) >> 1 & 1});
			// Two-bit fields, each 0..3, taken from payload byte 12.
			HandlerCanbus.update(U_CARSET_D38_D12_B76, new int[]{(0xff & data[offset + 14]) >> 6 & 3});
			HandlerCanbus.update(U_CARSET_D38_D12_B32, new int[]{(0xff & data[offset + 14]) >> 2 & 3});
			HandlerCanbus.update(U_CARSET_D38_D12_B10, new int[]{(0xff & data[offset + 14]) >> 0 & 3});
			HandlerCanbus.update(U_CARSET_D38_D13_B7, new int[]{(0xff & data[offset + 15]) >> 7 & 1});
			HandlerCanbus.update(U_CARSET_D38_D13_B6, new int[]{(0xff & data[offset + 15]) >> 6 & 1});
    		break;
    	}    	
    	case 0x3a:
    	{
			// Byte 0 is split into its low nibble (0..15) and bit 7; byte 1 is passed whole.
			HandlerCanbus.update(U_CARSET_D3A_D0_B30, new int[]{(0xff & data[offset + 2]) >> 0 & 0x0f});
			HandlerCanbus.update(U_CARSET_D3A_D0_B7, new int[]{(0xff & data[offset + 2]) >> 7 & 1});
			HandlerCanbus.update(U_CARSET_D3A_D1_B70, new int[]{(0xff & data[offset + 3])});
    		
    		break;
    	}
    	case 0x3b:
    	{
    		 HandlerCanbus.update(U_CARINF_D3B_D0_B70, new int[]{0xff & data[offset + 2]});
    		 HandlerCanbus.update(U_CARINF_D3B_D1_B70, new int[]{0xff & data[offset + 3]});
    		 HandlerCanbus.update(U_CARINF_D3B_D2_B70, new int[]{0xff & data[offset + 4]});
    		 HandlerCanbus.update(U_CARINF_D3B_D3_B70, new int[]{0xff & data[offset + 5]});
    		 HandlerCanbus.update(U_CARINF_D3B_D4_B70, new int[]{0xff & data[offset + 6]});
    		 // Byte 5 holds two single-bit flags and a 4-bit field in bits 3..0.
    		 HandlerCanbus.update(U_CARINF_D3B_D5_B5, new int[]{(0xff &data[offset + 7]) >> 5 & 1});//燃油单位
    		 HandlerCanbus.update(U_CARINF_D3B_D5_B4, new int[]{(0xff &data[offset + 7]) >> 4 & 1});//里程单位
    		 HandlerCanbus.update(U_CARINF_D3B_D5_B30, new int[]{(0xff &data[offset + 7]) >> 0 & 0x0f});//刹车诊断状态
    		 HandlerCanbus.update(U_CARINF_D3B_D6_B70, new int[]{0xff & data[offset + 8]});
    		 break;
    	}   	
		default:
			break;
		}
	}
	
	@Override
	public void in() {
		// Registers the ACC listener that starts the CONTROL_CAR_ACCON repetitions and sets the
		// display flags read from CANBUS_INFO.
		mSph.addTick();
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;//1代表显示车门，0则不显示
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;//1代表显示车外温度，0则不显示
		CANBUS_INFO.mExistParonama = 0;//1代表尺寸1，2代表尺寸2
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistAirControl = 1;
		
		// These two DataCanbus.sCanbusId values switch mExistParonama from 0 to 2.
		if((DataCanbus.sCanbusId == 4653511) || (DataCanbus.sCanbusId == 13894087))	{
    		CANBUS_INFO.mExistParonama = 2;
    	}
		
		// In portrait, air control is shown only when the width is at least 1080; in landscape it
		// stays at 1.
		if(App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)	{
			if(ObjApp.getWidth() >= 1080)	{
				CANBUS_INFO.mExistAirControl = 1;
			}	else	{
				CANBUS_INFO.mExistAirControl = 0;
			}
		}
		// CarDisNormal runs every second and also on radio frequency, band, track and app changes,
		// so the MCU sees source changes without waiting for the tick.
		HandlerCanbus.addSecondTick(mSendTime);
		HandlerCanbus.addSecondTick(mCarDisNormal);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
	
	}

	@Override
	public void out() {
		mSph.removeTick();
		// Also stops the ACC repetition tick in case it is still running when the module is left.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerCanbus.removeSecondTick(mSendTime);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
	}
	public static void CarDisNormal() {
		// Builds an 8-int frame {0xE3, 0xCB, 0x05, source, d3, d4, d5, d6}; 0xE3 is 227, the first
		// value of the other MCU writes in this class. sendflag suppresses the write.
		boolean sendflag = false;
		int CarBuffer[] = new int[7];

		for (int g = 0; g < 7; g++) {
			CarBuffer[g] = 0x00;
		}
		CarBuffer[0] = 0xCB;	
		CarBuffer[1] = 0x05;
		
		// sAppId 1 reports source 0x01 with band, frequency and preset; 8, 9 and 10 report 0x03
		// with the track; 5 and every other id report 0x04.
		switch (DataMain.sAppId) {
		case 1:
			CarBuffer[2] = 0x01;
			if (DataRadio.sBand == 0x10000
					|| DataRadio.sBand == 0x10001
					|| DataRadio.sBand == 0x10002) {
				CarBuffer[3] = 0x01;
			} else if (DataRadio.sBand == 0x0 || DataRadio.sBand == 0x01) {
				CarBuffer[3] = 0x10;
			}

			if (DataRadio.sBand >= 0x10000 && DataRadio.sBand <= 0x10002) {
				CarBuffer[4] = (DataRadio.sFreq >> 8) & 0xFF;
				CarBuffer[5] = DataRadio.sFreq & 0xFF;
			} else {
				CarBuffer[4] = (DataRadio.sFreq >> 8) & 0xFF;
				CarBuffer[5] = DataRadio.sFreq & 0xFF;
			}

			// Maps the preset to 1..6, with 0 kept as 0: 7 gives 1, 12 gives 6, 0 gives 0.
			int schannel = DataRadio.sChannel;
			if ((schannel % 6) == 0 && schannel != 0) {
				CarBuffer[6] = 6;
			} else {
				CarBuffer[6] = schannel % 6;
			}
			// Skips the send when band and frequency disagree: a band in 0x10000..0x10002 with a
			// frequency below 2000, or band 0 or 1 with a frequency above 2000. Example: band
			// 0x10000 with frequency 1500 is not sent.
			if ((DataRadio.sBand == 0x10000
					|| DataRadio.sBand == 0x10001
					|| DataRadio.sBand == 0x10002) && DataRadio.sFreq < 2000)	{
				sendflag = true;
			} else if((DataRadio.sBand == 0x0
					|| DataRadio.sBand == 0x01) && DataRadio.sFreq > 2000)	{
				sendflag = true;
			}
			break;
		case 5:
			CarBuffer[2] = 0x04;
			break;
		case 8:
		case 9:
		case 10:
			CarBuffer[2] = 0x03;
			CarBuffer[3] = DataMain.sTrack;
			break;
		default:
			CarBuffer[2] = 0x04;
			break;
		}

		// ACC off overrides the source with 0x00 but keeps the other bytes.
		if (DataMain.sAccOn == 0) {
			CarBuffer[2] = 0x00;
		}
		
		// Prefixes 0xE3 to the seven buffer values to make the eight ints written.
		int[] data = new int[8];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer.length; i++) {
			data[i + 1] = CarBuffer[i];
		}
		if(sendflag == false)	{
			ToolkitDev.writeMcu(data);
		}
	}
	
	private Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// Each ACC change restarts the sequence with Recvflag at 5.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};

	int	Recvflag = 0;
	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			// Decrements first, so starting from 5 the ACC state is sent on four ticks (4, 3, 2,
			// 1), and on the fifth the tick removes itself and resets Recvflag to 5. While ACC is
			// on, each send also reapplies the two stored settings.
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					setCarAirType(mSph.get(CAR_AIR_TYPE, 0));//车内空气质量处理功能
					setCarRadar360View(mSph.get(CAR_RADAR_360VIEW, 0));//360 雷达调整
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};
	
	/**
	 * 设置车内空气质量处理功能
	 */
	private void setCarAirType(int iBuffer) {
        // Publishes the value to slot 127 and sends it to the MCU as the third parameter of a 0xC6
        // frame with 0x18, then stores it.
        HandlerCanbus.update(U_CARSET_AIRTYPE, new int[] { iBuffer});
		ToolkitDev.writeMcu(227,0xC6,3,0x18,iBuffer,0);
		mCarAirType = iBuffer;

		// Writes the preference only when it differs from the stored value; cmd case 1 with
		// ints[0] == 0xff also reaches this path.
		if (mSph.get(CAR_AIR_TYPE, 0) != mCarAirType) {
			mSph.putDelay(CAR_AIR_TYPE, mCarAirType);
		}
	}
	/**
	 * 设置 360 雷达调整
	 */
	private void setCarRadar360View(int iBuffer) {
        // Unlike setCarAirType, this setter sends nothing to the MCU; it only publishes slot 128
        // and stores the value.
        HandlerCanbus.update(U_CARSET_RADAR_360VIEW, new int[] { iBuffer});
        mCarRadar360View = iBuffer;
		if (mSph.get(CAR_RADAR_360VIEW, 0) != mCarRadar360View) {
			mSph.putDelay(CAR_RADAR_360VIEW, mCarRadar360View);
		}
	}
	
	
	
	@Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
		switch (what) {
		case 1003:
			ToolkitDev.writeMcu(227,0xC6,3,0x20,0,0);
			break;
		case 1029://触摸坐标换算为 800x480 后发送
		{
			// Scales screen coordinates to an 800x480 grid: with width 1024, x = 512 gives 400.
			// Integer division truncates.
			int x = ints[1] * 800 / ObjApp.getWidth();
			int y = ints[2] * 480 / ObjApp.getHeight();
			// ints[0] == 0 sends a final byte of 1 and ints[0] == 1 sends 0; any other value sends
			// nothing. The coordinates go as big-endian high and low bytes.
			if (ints[0] == 0) {
				ToolkitDev.writeMcu(227, 0xC7, 5, x >> 8, x & 0xff, y >> 8,
						y & 0xff, 1);
			} else if (ints[0] == 1) {
				ToolkitDev.writeMcu(227, 0xC7, 5, x >> 8, x & 0xff, y >> 8,
						y & 0xff, 0);
			}
			break;
		}
		case 0:
			ToolkitDev.writeMcu(227,0x90,2,ints[0],ints[1]);
			break;		
		case 1:
			if (ints[0] == 0xff)	
			{
				// 0xff in ints[0] selects the stored air setting, so the value is also kept and
				// restored after ACC on; other values go to the MCU as a plain three-byte 0xC6
				// frame.
				setCarAirType(ints[1]);
			}
			else
			{
	        	int[] CarBuffer = {0xE3, 0xc6, 0x03, 0x00, 0x00, 0x00};
	        	CarBuffer[3] = ints[0];
	        	CarBuffer[4] = ints[1];
	        	CarBuffer[5] = ints[2];
	            ToolkitDev.writeMcu(CarBuffer);
			}
			break;
		case 2:
			ToolkitDev.writeMcu(227,0xc5,2,ints[0],ints[1]);
			break;
		case 3:
			ToolkitDev.writeMcu(227,0xc9,2,ints[0],ints[1]);
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		// Returns null for every request.
		return null;
	}

	@Override
    public void register(IModuleCallback callbackFunc, int what, int p2) throws RemoteException {
       // Only slots from 0 to U_CNT_MAX - 1 are answered, and the callback is sent the current
       // DataCanbus.DATA value at once; other what values are ignored.
       if (what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(callbackFunc, what, new int[] { DataCanbus.DATA[what] });
        }
    }

}
