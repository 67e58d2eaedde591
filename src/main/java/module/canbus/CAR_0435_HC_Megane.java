/*
 * Decodes this car's CAN frames, keyed on the first byte, into steering-key events, eight radar
 * distances, door flags, outside temperature, a version string and one frame passed to
 * HandlerCanbus by its top bit. Radar nibbles go through CarGetRadarDistance4, which turns levels
 * into the distances given to HandlerMain. CanKey and TemCanKey keep the pressed key's row so that
 * a later release frame can send the matching release. CarBackTrackHandle turns a signed 16-bit
 * raw value into a non-negative wheel angle whose range depends on DataCanbus.mTrackType.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0435_HC_Megane extends CanbusBase
{		
	public static final int U_CNT_MAX				= 7;

	int CanKey = 0x00;//方向盘按键的定义
	/**
	 * Row index of the held key, or 0xFF when none is held.
	 */
	int TemCanKey = 0xFF;
	int[][] KeyCanKeyTable = new int[][] {
			{1 , 0x07},
			{2 , 0x08},
			{3 , 0x04},
			{4 , 0x03},
			{5 , 0x02},
			{6 , 0x12},
			{7 , 0x0D},
			{8 , 0x0C},
			{9 , 0x1A},
			{0xa , 0x26},
		};	
	@Override
	public void out()
	{

	}
	
	@Override
	public void onHandle(byte[] data, int start, int length)
	{
		switch ( data[start + 0] )
		{
			case 0x01:
			{
				byte keyCode = data[start + 2];//按键Can数据
				byte keyState = data[start + 3];//按键状态
				CanKey = (keyCode & 0xFF);
				int i = 0;
				for(i = 0; i<KeyCanKeyTable.length; i++)
				{
					if(CanKey != KeyCanKeyTable[i][0]){//根据车的返回数据找到获取对应的MTCE数值
						continue;
					}
					if(CanKey != 0)
					{
						TemCanKey = i;//记录按下的按键下标，松开时使用
					}
					break;
				}
				// Only state 1 is a press and only state 0 a release. Any other state byte is
				// ignored but still updates TemCanKey.
				if( (keyState & 0xFF) == 1 )//按键按下
				{
					if(i < KeyCanKeyTable.length){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				}else if( ( keyState & 0xFF ) == 0 ){
					if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xFF;
				}
				break;	
			}
			case 0x0F://雷达
				// Each byte holds two 4-bit radar levels, high nibble first. Byte 2 feeds rear
				// left and rear left-middle, and byte 5 feeds front right-middle and front right.
				HandlerMain.radarRl(CarGetRadarDistance4((data[start + 2] >> 4) & 0xFF));//雷达 后左
				HandlerMain.radarRml(CarGetRadarDistance4(data[start + 2] & 0x0F));//雷达 后左中
				HandlerMain.radarRmr(CarGetRadarDistance4((data[start + 3] >> 4) & 0xFF));//雷达 后右中
				HandlerMain.radarRr(CarGetRadarDistance4(data[start + 3] & 0x0F));//雷达 后右
				HandlerMain.radarFl(CarGetRadarDistance4((data[start + 4] >> 4) & 0xFF));//雷达 前左
				HandlerMain.radarFml(CarGetRadarDistance4(data[start + 4] & 0x0F));//雷达 前左中
				HandlerMain.radarFmr(CarGetRadarDistance4((data[start + 5] >> 4) & 0xFF));//雷达 前右中
				HandlerMain.radarFr(CarGetRadarDistance4(data[start + 5] & 0x0F));//雷达 前右
				break;
			case 0x06://车门状态
				int d0_1 = (data[start + 2] & 0xFF);
				// With a right-hand driver, bit 7 drives update code 1 and bit 6 drives code 2;
				// otherwise the two are swapped. Bits 4, 5 and 3 go to codes 3, 4 and 5.
				if( DataCanbus.sDriverOnRight == 1 )
				{
					HandlerCanbus.update(1, new int[]{(d0_1>>7)&0x01});
					HandlerCanbus.update(2, new int[]{(d0_1>>6)&0x01});
				}
				else
				{
					HandlerCanbus.update(1, new int[]{(d0_1>>6)&0x01});
					HandlerCanbus.update(2, new int[]{(d0_1>>7)&0x01});
				}
				HandlerCanbus.update(3, new int[]{(d0_1>>4)&0x01});
				HandlerCanbus.update(4, new int[]{(d0_1>>5)&0x01});
				HandlerCanbus.update(5, new int[]{(d0_1>>3)&0x01});
				break;
					
			case 0x10:
			{
				// The frame goes to HandguijNew5 when byte 2 has its top bit set, and to
				// HandguijNew2 otherwise.
				if((data[2+start] & 0xFF) >=0x80)
					HandlerCanbus.HandguijNew5(data[2+start], 0x00, 0x80, true, 0x20);
				else
					HandlerCanbus.HandguijNew2(data[2+start], 0x00, 0x00, 0x20);
				break;
			}
			case 0x07:{
				int rawTemp = (data[2+start]&0xFF);//车外温度
				if(rawTemp <= 0XFF)
				{
					int temperature;
					// Both branches reduce to 1000 + (rawTemp - 40) * 10, so raw 65 gives 1250 and
					// raw 30 gives 900.
					if ( rawTemp > 40 )
					{
						temperature = 1000 + (rawTemp - 40)*10;
					}
					else
					{
						temperature = 1000 - (40 - rawTemp) * 10;
					}

					HandlerMain.tempOut(temperature);
				}
				break;
			}
			case 0x7F://版本信息
				String ver = new String(data,start+2,length - 2);
				HandlerCanbus.canbusVer(ver);
				break;
			default:
				break;
		}
	}
	//雷达距离等级转换
	static int CarGetRadarDistance3(int x){
		// Levels 2, 3 and 4 give 9, 5 and 0; every other input gives 15.
		int temDis = 15;
		switch( x ){
			case 0x02:
				temDis = 9;
				break;
			case 0x03:
				temDis = 5;
			break;
			case 0x04:
				temDis = 0;
				break;
			default :
				temDis = 15;
			    break;
		}
		return temDis;
	}
	//雷达距离等级转换
	static int CarGetRadarDistance4(int x){
		// Levels 1 to 4 give 9, 6, 3 and 0. Any other value, including sign-extended high nibbles,
		// gives 15.
		int temDis = 15;
		switch( x ){
			case 0x01:
				temDis = 9;
			break;
			case 0x02:
				temDis = 6;
			break;
			case 0x03:
				temDis = 3;
			break;
			case 0x04:
				temDis = 0;
                break;
			default :
				temDis = 15;
			break;
		}
		return temDis;
	}
	/**
	 * x is the high byte and y the low byte of a signed 16-bit value, and y is assumed to be
	 * 0..255 because it is ORed in unmasked. The magnitude is scaled and clamped, then offset so
	 * that negative values fall below the centre and positive values above it.
	 */
	static int CarBackTrackHandle(int x,int y){
		int Rursh = 0;
		int WheelAngle = 0;
		int zhengfu = 0;
		if( (x&0x80) == 0x80 )//负数
		{
			Rursh = (x<<8 | y );
			// Two's complement gives the magnitude. 0xFE,0xE8 becomes 0xFEE8, and ~0xFEE8 + 1
			// masked to 16 bits is 0x0118 = 280.
			Rursh = (~Rursh + 1) & 0xFFFF;//取反+1
			zhengfu = 1;
		}else
		{
			Rursh = (x&0x7F)<<8 | y;
		}
		if( DataCanbus.mTrackType == 1 )
		{
			// With track type 1, 280/14 = 20, giving 35 - 20 = 15 for a negative value and 55 for
			// a positive one. The range is 0..70, so the modulo leaves it unchanged.
			WheelAngle = (Rursh)/14;
			if (WheelAngle > 35) {
				WheelAngle = 35;
			}
			if( zhengfu == 1 ){//负数
				WheelAngle = 35 - WheelAngle;
			}else{
				WheelAngle += 35;
			}
			WheelAngle %= 71;

		}else
		{
			// With any other track type, 280/25 = 11, giving 9 or 31 in the range 0..40.
			WheelAngle = (Rursh)/25;
			if (WheelAngle > 20) {
				WheelAngle = 20;
			}
			if( zhengfu == 1 ){//负数
				WheelAngle = 20 - WheelAngle;
			}else{
				WheelAngle += 20;
			}
			WheelAngle %= 41;
		}
		return WheelAngle;
	}
	
	@Override
	public void in() 
	{
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {

		// Only codes from 0 to 6 are answered from DataCanbus.DATA.
		if( updateCode >= 0 && updateCode < U_CNT_MAX ){
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}

}
