/*
 * Decodes frames, dispatched on the byte after offset, into canbus version text, a slot-1015
 * state, steering-key events, climate and outside-temperature slots, and front and rear radar
 * values. The key and 0x11 frames, and the TypeTemperture calls, run only when
 * DataCanbus.isAnalysisByServer() is true; the other decoding runs regardless. in() fills
 * CANBUS_INFO by canbus id and, for three ids, hooks two runnables onto the second tick and sound
 * and radio notifications, which out() unhooks. Key, 0x11 and clock state live in instance fields,
 * so each result can depend on earlier frames or commands.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.TypeRzcData;
import module.canbus.analysis.TypeTemperture;
import module.main.DataMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0291_RZC2_BenTengB50 extends CanbusBase {
	/**
	 * Both runnables forward to TypeRzcData routines; in() registers these same instances and
	 * out() removes them.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			TypeRzcData.CarDisNormal();
		}
	};
	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			TypeRzcData.CarDisVolume2();
		}
	};
	
	public static final int U_CNT_MAX = 98;
	int CanKey = 0;
	/**
	 * Row index in KeyCanKeyTable of the last pressed key, or 0xFF when none is remembered; the
	 * release path reads it, then resets it.
	 */
	int TemCanKey = 0XFF;
	
	/**
	 * Each row maps a raw key code to the code given to HandlerAnalysis.keyEvent; lookup is a
	 * linear scan, so a duplicated raw code would use its first row.
	 */
	int[][] KeyCanKeyTable = { 
			{1,1},{2,21},{3,9},{4,64},
			{5,38},{6,11},{7,0},{8,13},
			{17,2},{18,4},{19,3},
			{20,7},{21,8},{22,12},{48,18},{49,26}
	};
	/**
	 * Current and previous 0x11 value; starting the previous one at 0xFF makes the first frame
	 * with any other value report.
	 */
	int CarOriBTphone = 0XFF;
	int CarOriBTphonepre = 0XFF;
	
	/**
	 * Bitmask built from bits 0x20, 0x40 and 0x80 by clockSetting; it persists across cmd calls.
	 */
	public int Send_param = 0x00;
	
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		switch(data[offset+1]) {
		case (byte)0xF0: {
			HandlerCanbus.canbusVer(new String(
    				data,offset+2,size-2));
			break;	
		}
		case 0x11:
			if (DataCanbus.isAnalysisByServer()) {
				CarRtProc(data[offset+2] & 0xff);
			}
			break;
		case 0x12:
			if (DataCanbus.isAnalysisByServer()) {
				{
					// A nonzero key byte looks up its row, remembers it and sends keyEvent with 0;
					// a zero byte sends keyEvent with 1 for the remembered row. For example raw 3
					// matches row 2, giving keyEvent(9, 0), and a following 0 gives keyEvent(9,
					// 1).
					CanKey = (data[offset+2]& 0XFF);//主键值
					int k;
					for(k = 0;k<KeyCanKeyTable.length;k++)
					{
						if(CanKey == (KeyCanKeyTable[k][0]))
						{
							if(CanKey != 0)
								TemCanKey=k;
							break;
						}
					}
					if((data[offset+2]& 0XFF)!=0)
					{
						if(k < KeyCanKeyTable.length)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[k][1], 0);	
					}
					else
					{
						if(TemCanKey < KeyCanKeyTable.length)
							if(TemCanKey != 0XFF)
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);	
						TemCanKey = 0XFF;
					}
				}
			}
			break;
		case 0x10: {
			if (DataCanbus.isAnalysisByServer()) {
				TypeTemperture.temperture(data[offset+2], data[offset+4], data[offset+5]);
			}
            // Only canbus id 0x20123 also decodes outside temperature and climate bits here; frame
            // 0x13 uses the same layout for any id.
            if(DataCanbus.sCanbusId==0X20123) {
				//室外温度
				int temp;
				int bit1 = data[offset+2];
				int bit3 = data[offset+4];
				int bit4 = data[offset+5]&0XF;
				boolean flag1 = (bit3&0X80)==0;//1温度有效
				
				// Bit 7 of offset+4 must be clear to update slot 27. Bytes 0xFE, 0xFF and 0 at
				// offset+2 give -1, -3 and -2; otherwise the value is the unsigned byte times ten
				// plus the low nibble of offset+5, so 25 and 3 give 253.
				if(flag1){
					switch(bit1) {
					case -2:
						HandlerCanbus.update(27,-1);
						break;
					case -1:
						HandlerCanbus.update(27,-3);
						break;
					case 0:
						HandlerCanbus.update(27,-2);
						break;
					default:
						HandlerCanbus.update(27,(bit4&0X0F)+((bit1&0XFF)*10));
				 	}
				}
            	temp = data[offset+3];

				// Bits 7 down to 0 of offset+3 become 0 or 1 in slots 12, 65, 16, 20, 19, 13, 52
				// and 11.
				boolean[] flag = new boolean[8];
				flag[7] = ((temp>>7) & 0x01)==1;
				flag[6] = ((temp>>6) & 0x01)==1;
				flag[5] = ((temp>>5) & 0x01)==1;
				flag[4] = ((temp>>4) & 0x01)==1;
				flag[3] = ((temp>>3) & 0x01)==1;
				flag[2] = ((temp>>2) & 0x01)==1;
				flag[1] = ((temp>>1) & 0x01)==1;
				flag[0] = ((temp>>0) & 0x01)==1;

				// 12 AC
				HandlerCanbus.update(12, flag[7] ? 1 : 0);// 1:开
				// 65 C2B 主驾舱外风(新风)内循环模式：1：内循环 0：新风
				HandlerCanbus.update(65, flag[6] ? 1 : 0);// 1:开
				// 16 CYCLE
				HandlerCanbus.update(16, flag[5] ? 1 : 0);//
				// 20 DUAL
				HandlerCanbus.update(20, flag[4] ? 1 : 0);// 1:开
				// 19 AUTO
				HandlerCanbus.update(19, flag[3] ? 1 : 0);// 1:开
				// 13 RAPID
				HandlerCanbus.update(13, flag[2] ? 1 : 0);//
				// 52 ECO
				HandlerCanbus.update(52, flag[1] ? 1 : 0);// 1:开
				// 11 ON/OFF
				HandlerCanbus.update(11, flag[0] ? 1 : 0);// 1:开
				//	21 大灯组 0xf  0x0:天亮：小灯控制 0x1：小灯
				HandlerCanbus.update(21, bit3&0xF);			
            }
        	break;
		}
		// Same decoding as the 0x20123 branch of 0x10 but for every id, with each bit shifted
		// straight to 0 or 1; the low nibble of offset+4 is sent even when bit 7 is set.
		case 0x13: {
			//室外温度
			int bit1 = data[offset+2];
			int bit3 = data[offset+4];
			int bit4 = data[offset+5]&0XF;
			if((bit3&0X80)==0){
				switch(bit1) {
				case -2:
					HandlerCanbus.update(27,-1);
					break;
				case -1:
					HandlerCanbus.update(27,-3);
					break;
				case 0:
					HandlerCanbus.update(27,-2);
					break;
				default:
					HandlerCanbus.update(27,(bit4&0X0F)+((bit1&0XFF)*10));
				}
			}
			int temp = data[offset+3];
			HandlerCanbus.update(12, (temp>>7) & 0x01);
			HandlerCanbus.update(65, (temp>>6) & 0x01);
			HandlerCanbus.update(16, (temp>>5) & 0x01);
			HandlerCanbus.update(20, (temp>>4) & 0x01);
			HandlerCanbus.update(19, (temp>>3) & 0x01);
			HandlerCanbus.update(13, (temp>>2) & 0x01);
			HandlerCanbus.update(52, (temp>>1) & 0x01);
			HandlerCanbus.update(11, (temp>>0) & 0x01);
			HandlerCanbus.update(21, bit3&0xF);
			if (DataCanbus.isAnalysisByServer()) {
				TypeTemperture.temperture4(data[offset+7]);
			}
			break;
		}
		case 0x29:
			HandlerCanbus.HandguijNew5(data[offset+2] & 0xff, data[offset+3] & 0xff, 7744, false, 5680);
			break;
		// fact and limit from offset+2 and offset+3 scale each probe byte at offset+4 to offset+7,
		// sent in order to radarRl, radarRml, radarRmr and radarRr.
		case 0x32: {
			int num = 4;// 探头数量
			int fact = (data[offset+2] & 0xff);
			int limit = (data[offset+3] & 0xff);
			int Radar[] = new int[num];
			for (int i = 0; i < num; ++i) {
				Radar[i] = data[offset+4+i];
			}
			HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(Radar[0],fact,limit));
			HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(Radar[1],fact,limit));
			HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(Radar[2],fact,limit));
			HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(Radar[3],fact,limit));
			break;
		}
				
		case 0x33: {
			int num = 4;// 探头数量
			int fact = (data[offset+2] & 0xff);
			int limit = (data[offset+3] & 0xff);
			int Radar[] = new int[num];
			for (int i = 0; i < num; ++i) {
				Radar[i] = (int) data[offset+4+i]&0xff;
			}

			// Runs only when a front probe differs from the values kept in Type1Xp1Data and
			// DataMain.sHostBackcar is 0. Probes count as clear when all are at least limit with
			// fact 0, or all 255 otherwise; any non-clear set calls radar(1), and a clear set with
			// sRadar 1 hands CONTROL_CAR_RADAR to add1STick. Example: fact 0, limit 0x20, probes
			// 0x20, 0x30, 0x25, 0x40 are clear.
			if ((Type1Xp1Data.RadarFl != Radar[0]
					|| Type1Xp1Data.RadarFml != Radar[1]
					|| Type1Xp1Data.RadarFmr != Radar[2]
					|| Type1Xp1Data.RadarFr != Radar[3]) && DataMain.sHostBackcar == 0)
			{
				boolean Closeflag = false;
				if(fact==0){
					if(Radar[0]>=limit&&Radar[1]>=limit&&Radar[2]>=limit&&Radar[3]>=limit){
						Closeflag=true;
					}
				}else{
					if(Radar[0]>=255&&Radar[1]>=255&&Radar[2]>=255&&Radar[3]>=255){
						Closeflag=true;
					}
				}
				if(!Closeflag){
					HandlerMain.radar(1);
				}else if (DataMain.sRadar == 1) {
					Type1Xp1Data.radarnum = 1;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				} 
			} 

			Type1Xp1Data.RadarFl = Radar[0];
			Type1Xp1Data.RadarFml = Radar[1];
			Type1Xp1Data.RadarFmr = Radar[2];
			Type1Xp1Data.RadarFr = Radar[3];

			HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[offset+4],fact,limit));
			HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[offset+5],fact,limit));
			HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[offset+6],fact,limit));
			HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[offset+7],fact,limit));
			break;
		}
		
		}
	}
	
	
    /**
     * Updates slot 1015 only when the raw value changes, with 1 for a value of exactly 1 and 0 for
     * anything else.
     */
    void CarRtProc(int data)//倒车信号
    {
        int retemp;
        CarOriBTphone = data;
        if(CarOriBTphone == 1)
            retemp = 0X01;
        else
            retemp = 0X00;
        if(CarOriBTphonepre != CarOriBTphone)//倒车 
        {
            if(retemp != 0)
                HandlerCanbus.update(1015,1);
            else
                HandlerCanbus.update(1015,0);
        }
        CarOriBTphonepre = CarOriBTphone;
    }
	
	@Override
	public void in() {
    	// Reset first, so ids other than the three listed end with no app list and with air and
    	// outside temperature flagged.
    	CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;//方向盘角度
		switch (DataCanbus.sCanbusId) {
		case 0X10123 :
		case 0X30123 :
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			break;
		case 0X20123 :
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistTempOut = 0;
			break;
		default:
			break;
		}
	
		if (DataCanbus.isAnalysisByServer() ) {
			if (DataCanbus.sCanbusId == 0X10123
					|| DataCanbus.sCanbusId == 0X20123
					|| DataCanbus.sCanbusId == 0X30123) {
				// 调节音量
				HandlerCanbus.addSecondTick(mCarDisNormal);
				EventSound.NE_VOL_SRC.addNotify(mCarDisVolume,1);
				EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume,1);
				EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			}
		}
	}
	@Override
	public void out() {
		// 调节音量
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
	}
	@Override
	public void cmd(int type, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// Types 0 to 2 pass ints[0] to clockSetting, so ints needs at least one value; other types
		// are ignored.
		switch(type) {
		case 0:
			clockSetting(0, ints[0]);
			break;
		case 1:
			clockSetting(1, ints[0]);
			break;
		case 2:
			clockSetting(2, ints[0]);
			break;
		}
	}
	
	private void clockSetting(int type, int state) {
		// Off clears only the type's own bit (0x20, 0x40 or 0x80). For example, type 0 off turns
		// 0x60 into 0x40.
		if(state == 0) {
			Send_param &= ~(0x20 << type);
		}
		else {
			if(type == 0) Send_param |= 0x20;
			else if(type == 1) Send_param |= 0x40;
			else if(type == 2) Send_param|= 0x80;
		}
		// The whole accumulated byte is written each time, so bits set by earlier calls stay on.
		ToolkitDev.writeMcu(0xE3, 5, 6, 0, (byte) Send_param);
	}
	
	@Override
	public ModuleObject get(int type, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}
	@Override
	public void register(IModuleCallback callback, int type, int value)
			throws RemoteException {
		// Only types 0 to 97 get their current DataCanbus.DATA value pushed; others are ignored.
		if(type>=0&&type<U_CNT_MAX){
			ModuleCallbackList.update(callback, type, DataCanbus.DATA[type]);
		}
	}
}
