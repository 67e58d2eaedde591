/*
 * Decodes this car's CAN frames into steering-key events, door flags and outside temperature. The
 * byte after start selects how each frame is handled. in() publishes which features exist.
 * onHandle runs once per frame and keeps CanKey and TemCanKey between calls, so a release frame
 * can be matched to the key pressed earlier. register sends a callback the current DataCanbus.DATA
 * value for any code from 0 up to U_CNT_MAX - 1.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0424_XP_KeLeiAo_Meiganna extends CanbusBase
{
	public static final int U_CUR_SPEED		= 7;
	public static final int U_ENGINE_SPEED	= 8;
	public static final int U_CNT_MAX	= 9;
	int CanKey = 0x00;//方向盘按键的定义
	/**
	 * Row index in KeyCanKeyTable of the key currently held, or 0xFF when none is held. A matching
	 * non-zero code sets it, and a state-0 frame in the table path clears it.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Each row pairs a key code from the car with the value passed to HandlerAnalysis.keyEvent.
	 * Codes 5 and 6 take their own branches below, so their rows only set TemCanKey.
	 */
	int[][] KeyCanKeyTable = new int[][] {
			{1 , 0x07},
			{2 , 0x08},
			{3 , 0x04},
			{4 , 0x03},
			{5 , 0x10},
			{6 , 0x0c},
			{7 , 0x02},
			{8 , 0x43},
			{9 , 0x44},
			{0xa , 0x1d},
			{0xb , 0x01}};	
	
	@Override
	public void out()
	{

	}
	
	@Override
	public void onHandle(byte[] data, int start, int length)
	{
		switch ( data[start + 1] )
		{
		case 0x20://方向盘按键
			if( DataCanbus.isAnalysisByServer() ){
				int keyState, keyCode;
				keyState = data[start + 3] & 0xFF;
				keyCode = data[start + 2] & 0xFF;
				CanKey = keyCode;
				int i = 0;
				// After the loop, i is the matching row, or KeyCanKeyTable.length when the code is
				// absent, for example a release frame carrying code 0.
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

				switch(CanKey){
					// Only a press acts here. Phone state 3 or 5 gives key 26, state 4 gives key
					// 18, and any other state gives key 12, each sent as an immediate 0 then 1
					// pair.
					case 6://按键6特殊处理需判断电话
						if( keyState == 1 ){
							switch( DataBt.sPhoneState ){
								case 3:
								case 5:
									HandlerAnalysis.keyEvent(26, 0);
									HandlerAnalysis.keyEvent(26, 1);
									break;
								case 4:
									HandlerAnalysis.keyEvent(18, 0);
									HandlerAnalysis.keyEvent(18, 1);
									break;
								default:
									HandlerAnalysis.keyEvent(12, 0);
									HandlerAnalysis.keyEvent(12, 1);
									break;
							}
						}
						break;
					case 5://按键5
						if( keyState == 1 ){
							// App id 8 or 10 turns the press into key 16; any other app gets key
							// 13.
							switch( DataMain.sAppId ){
								case 8:
								case 10:
									HandlerAnalysis.keyEvent(16, 0);
									HandlerAnalysis.keyEvent(16, 1);
									break;
								default:
									HandlerAnalysis.keyEvent(13, 0);
									HandlerAnalysis.keyEvent(13, 1);
									break;
							}
						}
						break;
					default:
						// A press sends the row's value with 0. A state-0 frame sends the
						// remembered row's value with 1. Pressing code 3 sends 0x04,0, and a later
						// release frame with code 0 still sends 0x04,1.
						if( (keyState & 0xFF) != 0 )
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
			}
			break;

		case (byte) 0xD0://车门状态
				int doorBits = data[start + 2] & 0xFF;
				// Bits 0 and 1 swap between update codes 1 and 2 when the driver sits on the
				// right.
				if ( DataCanbus.sDriverOnRight == 0 )
				{
					HandlerCanbus.update(1, new int[]{(doorBits>>0)&0x01});
					HandlerCanbus.update(2, new int[]{(doorBits>>1)&0x01});
				}
				else
				{
					HandlerCanbus.update(1, new int[]{(doorBits>>1)&0x01});
					HandlerCanbus.update(2, new int[]{(doorBits>>0)&0x01});
				}

				HandlerCanbus.update(3, new int[]{(doorBits>>2)&0x01});
				HandlerCanbus.update(4, new int[]{(doorBits>>3)&0x01});
				HandlerCanbus.update(5, new int[]{(doorBits>>4)&0x01});
		break;
			
		case (byte) 0xA0:
			if ( DataCanbus.isAnalysisByServer() )//是否进行车的解析
			{
				// The low seven bits give the magnitude, and a non-zero byte at start+2 makes it
				// negative. Magnitude 25 gives 1250 when positive and 750 when negative.
				int tempUnit = (data[start + 3] + 0) & 0x7F;
				if ( data[start + 2] == 0x00 )
				{
					HandlerMain.tempOut(1000 + tempUnit * 10);//车外温度
				}
				else
				{
					HandlerMain.tempOut(1000 - tempUnit * 10);//车外温度
				}

			}
			break;
		default:
			break;
		}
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
		// Codes outside 0..U_CNT_MAX-1 are ignored rather than indexing DataCanbus.DATA.
		if( updateCode >= 0 && updateCode < U_CNT_MAX ){
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}



}
