/*
 * Decodes two frame types for one car type. 0x21 carries steering-wheel keys, mapped through
 * KeyCode_Type1_Data with the same press/release pairing held in TemCanKey. 0x23 carries climate
 * data, published as HandlerCanbus ids, plus an outside temperature that goes to HandlerMain. The
 * persist.fyt.reversetemp property swaps which byte feeds ids 27 and 28. in() and out() pair up an
 * ACC-on notification on Type1Xp1Data.mAccOnOff, and out() also drops the one-second
 * CONTROL_CAR_ACCON tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0177_RZC_XP1_ChangChengFengJun6 extends CanbusBase {
	/***********************************************************************************
	 *
	 * Support Car List 适配车型
	 *
	 * 长城丰俊6
	 *
	 ***************************************************************************************/
	public static final int U_CNT_MAX = 98;

	/**
	 * Table row of the key last pressed, or 0xff when no key is held; a release frame reports this
	 * row, not the code in its own byte.
	 */
	int TemCanKey = 0xff;
	int CanKey = 0;
	
	// 原车按键码 -> 系统按键码
	int KeyCode_Type1_Data[][] = {
		{ 1, 7 },
		{ 2, 8 },
		{ 6, 12 },
		{ 7, 2 },
		{ 9, 18 },
		{ 10, 26 },
		{ 13, 4 },
		{ 14, 3 },
	};

	@Override
	public void onHandle(byte[] buf, int start, int len) {
		int temp;
		int value;
		// Frame ids other than 0x21 and 0x23 match no case and are ignored.
		switch ((buf[start]&0xff) | 0x00) {
		case 0x21://方向盘按键数据
			if(DataCanbus.isAnalysisByServer())
			{
				temp = (buf[start+2]&0xff); 
				int subTemp = (buf[start+3]&0xff);
				CanKey = (temp&0xff);
				int TemCanKeyTemp = 0;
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

				// A press (byte 3 = 1) sends the mapped code with state 0, but only if the search
				// found a row. A release (0) sends the stored row with state 1 and clears it.
				// Example: code 13 maps to 4.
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
			case 0x23://空调数据
				temp =  (buf[start+2]&0xff);
				
				// Single bits of byte 2 go to ids 10, 11, 12, 13 and 65; bits 4, 2 and 1 are not
				// read.
				HandlerCanbus.update(10, new int[]{temp >> 7 & 1});
				HandlerCanbus.update(11, new int[]{temp >> 6 & 1});
				HandlerCanbus.update(12, new int[]{temp >> 5 & 1});
				HandlerCanbus.update(13, new int[]{temp >> 3 & 1});
				HandlerCanbus.update(65, new int[]{temp & 1});
				
				value = (buf[start+3]&0xff);
				int body = 0;//吹前挡玻璃
				int up = 0;//吹面
				int foot = 0;//吹脚
				// Mode bytes 1 to 7 set a mix of the three flags; 0 or anything above 7 clears all
				// three.
				switch (value){
					case 0x01:
						up = 1;
						break;
					case 0x02:
						up = 1;
						foot = 1;
						break;
					case 0x03:
						foot = 1;
						break;
					case 0x04:
						body = 1;
						foot = 1;
						break;
					case 0x05:
						body = 1;
						break;
					case 0x06:
						up = 1;
						body = 1;
						break;
					case 0x07:
						body = 1;
						up = 1;
						foot = 1;
						break;
				}
				HandlerCanbus.update(19, new int[]{up});//WIND_UP
				HandlerCanbus.update(18, new int[]{body});//BODY
				HandlerCanbus.update(20, new int[]{foot});//FOOT
				
				value = (buf[start+4]&0xff);
				HandlerCanbus.update(21, new int[]{value});//WIND_VOL
				
				if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					value = (buf[start+5]&0xff);//left-temp
				} else {
					value = (buf[start+6]&0xff);//right-temp
				}
				// 0x00 and 0x1F become the markers -2 and -3; other bytes are offset by 17, so raw
				// 5 publishes 22.
				switch (value){
					case 0x00:
						HandlerCanbus.update(27, new int[]{-2});//LOW
						break;
					case 0x1F:
						HandlerCanbus.update(27, new int[]{-3});//HIGH
						break;
					default:
						HandlerCanbus.update(27, new int[]{value + 17});
				}
				if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					value = (buf[start+6]&0xff);//right-temp
				} else {
					value = (buf[start+5]&0xff);//left-temp
				}
				switch (value){
					case 0x00:
						HandlerCanbus.update(28, new int[]{-2});//LOW
						break;
					case 0x1F:
						HandlerCanbus.update(28, new int[]{-3});//HIGH
						break;
					default:
						HandlerCanbus.update(28, new int[]{value + 17});
				}
				if(DataCanbus.isAnalysisByServer())
				{
					// Byte 7 is sign-magnitude around 1000 in steps of 10: 0x85 gives 1000 - 5*10
					// = 950, and 0x05 gives 1050.
					temp = (buf[start+7]&0xff);
					int temp2 = 0;
					if((temp & 0x80)!=0)
					{
						temp2 = 1000 - (temp & 0x7f)*10;
					}
					else
					{
						temp2 = (temp & 0x7f)*10+1000;
					}
					HandlerMain.tempOut(temp2);
				}
				break;
		}
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		
		// The ACC notify is added only when parsing runs here, while out() removes it in every
		// case.
		if(DataCanbus.isAnalysisByServer())
		{
			EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff,1);
		}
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
		if(module >=0 && module <U_CNT_MAX)
			ModuleCallbackList.update(cb, module, new int[] { DataCanbus.DATA[module] });
	}
}
