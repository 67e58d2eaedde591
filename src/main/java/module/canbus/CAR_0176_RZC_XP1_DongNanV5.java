/*
 * Decodes frames for one car type. onHandle dispatches on the first byte: 0x02 steering-wheel key
 * frames become HandlerAnalysis key events, and 0x03 climate frames become HandlerCanbus updates.
 * Key handling spans calls through TemCanKey, which keeps the table row of the last pressed key so
 * that the later release frame reports that same key. register sends a new callback the current
 * DataCanbus value of an id below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0176_RZC_XP1_DongNanV5 extends CanbusBase {
	/***********************************************************************************
	 *
	 * Support Car List 适配车型
	 *
	 * 东南V5
	 *
	 ***************************************************************************************/
	public static final int U_CNT_MAX = 98;

	/**
	 * Row index into KeyCode_Type1_Data of the held key; 0xff means no key is held, and it is
	 * reset to 0xff after each release frame.
	 */
	int TemCanKey = 0xff;
	int CanKey = 0;

	// 原车按键码 -> 系统按键码
	int KeyCode_Type1_Data[][] = {
		{ 1, 25 },
		{ 2, 34 },
		{ 3, 35 },
		{ 7, 21 },
		{ 8, 22 },
		{ 9, 12 },
		{ 10, 40 },
		{ 11, 41 },
		{ 12, 42 },
		{ 13, 43 },
		{ 14, 44 },
		{ 15, 45 },
		{ 17, 11 },
		{ 22, 29 },
		{ 23, 7 },
		{ 24, 8 },
		{ 28, 3 },
		{ 29, 4 },
		{ 30, 65 },
		{ 31, 66 },
		{ 32, 38 },
		{ 33, 55 },
		{ 34, 64 },
		{ 35, 39 },
		{ 25, 27 },
		{ 26, 28 },
		{ 36, 13 },
		{ 37, 54 },
	};

	@Override
	public void onHandle(byte[] buf, int start, int len) {
		int temp = 0;

		switch (buf[start]) {
		case 0x02:
			if(DataCanbus.isAnalysisByServer())
			{
				temp = (buf[start+2]&0xff); 
				int subTemp = (buf[start+3]&0xff);
				CanKey = (temp&0xff);
				int TemCanKeyTemp = 0;
				// Linear search of column 0; if nothing matches, the loop ends with TemCanKeyTemp
				// equal to the table length, which the press branch below treats as no key.
				for(TemCanKeyTemp=0;TemCanKeyTemp<KeyCode_Type1_Data.length;TemCanKeyTemp++)
				{
					if(CanKey == KeyCode_Type1_Data[TemCanKeyTemp][0])
					{
						if(CanKey != 0)
						{
							TemCanKey = TemCanKeyTemp;
						}
						break;
					}
				}

				// Byte 3 selects press (0x01, sent with state 0) or release (0x00, sent with state
				// 1); other values do nothing. Example: code 9 maps to row 5 and sends 12 with 0,
				// then its release sends 12 with 1.
				if((subTemp & 0xff)== 0x01)
				{
					if(TemCanKeyTemp < KeyCode_Type1_Data.length)
					{
						HandlerAnalysis.keyEvent(KeyCode_Type1_Data[TemCanKeyTemp][1], 0);
					}
				}
				else if((subTemp & 0xff)== 0x00)
				{
					if(TemCanKey<KeyCode_Type1_Data.length&&(TemCanKey != 0xff))
					{
						HandlerAnalysis.keyEvent(KeyCode_Type1_Data[TemCanKey][1], 1);
					}
					TemCanKey = 0xff;
				}

			}
			break;
		case 0x03:
		{  		   
			temp =  (buf[start+2]&0xff);

			int temp1 = (buf[start+3]&0xff);
			int temp2 = (buf[start+4]&0xff);

			// Bits 7 to 4 of byte 2 each become a 0/1 flag for ids 15, 11, 12 and 16, and the low
			// nibble goes to id 21.
			if( (temp >> 7&1)==1 )    
			{    
				HandlerCanbus.update( 15, new int[]{ 1 } );    
			}   
			else
			{    
				HandlerCanbus.update( 15, new int[]{ 0 } );    
			}   

			if( (temp >> 6&1)==1 ) 
			{    
				HandlerCanbus.update( 11, new int[]{ 1 } );    
			}   
			else
			{    

				HandlerCanbus.update( 11, new int[]{ 0 } );    
			}  

			if( (temp >> 5&1)==1 ) 
			{    
				HandlerCanbus.update( 12, new int[]{ 1 } );    
			}   
			else
			{    
				HandlerCanbus.update( 12, new int[]{ 0 } );  
			}   

			if( (temp >> 4&1)==1 ) 
			{    
				HandlerCanbus.update( 16, new int[]{ 1 } );    
			}   
			else
			{    
				HandlerCanbus.update( 16, new int[]{ 0 } );    
			}   

			HandlerCanbus.update( 21, new int[]{ temp>>0&0x0f } );

			int wind = 0;
			int foot = 0;
			int body = 0;
			// Byte 3 sets the three airflow flags; codes other than 2, 3, 4, 5 and 8 clear all
			// three.
			switch(temp1)
			{
			case 2:   //0x02    
				wind = 1;
				break; 
			case 3:   //0x03 
				foot = 1;
				break; 
			case 4: 		//0x04   
				foot = 1;
				body = 1;
				break; 
			case 5: 		//0x05
				body = 1;
				break;
			case 8: 		//0x08 
				foot = 1;
				wind = 1;
				break;
			default:    
				break;    	
			}	

			HandlerCanbus.update( 18, new int[]{ wind } );
			HandlerCanbus.update( 19, new int[]{ body } );
			HandlerCanbus.update( 20, new int[]{ foot } );

			// Only 1 to 0x1d reach id 27; any other byte leaves its previous value in place.
			if((temp2&0xff) >= 0x01 && (temp2&0xff)<=0x1d)
			{
				HandlerCanbus.update( 27,new int[]{ (temp2&0xff) } );    
			}
		}
		break;
		default:
			break;
		}
	}

	@Override
	public void out() {
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] values, String[] strs)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] values, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int module, int idAdd)
			throws RemoteException {
		// Ids outside 0 to U_CNT_MAX-1 are ignored, so DataCanbus.DATA is not indexed with them.
		if(module >=0 && module <U_CNT_MAX)
			ModuleCallbackList.update(cb, module, new int[] { DataCanbus.DATA[module] });
	}
}
