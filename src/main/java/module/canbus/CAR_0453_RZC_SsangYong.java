/*
 * Decodes bus frames for this vehicle into key events, 360-view state, vehicle speed and values
 * passed to HandlerCanbus.HandguijNew. onHandle dispatches on the command byte, with the payload
 * starting at cmdCode + 2. Frame 38 and sub-frame 0x7D/0x08 both feed HandguijNew; once the latter
 * has been seen, the former is ignored. ACC handling uses the shared runnables in Type1Xp1Data.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0453_RZC_SsangYong extends CanbusBase
{
	// 按键值初始化
	int CanKey = 0;
	// 按键值初始化因为上下左右都为0,需要记录按下时的值松开时按照前面的字段发
	int TemCanKey = 0xFF;
	int[][] KeyCanKeyTable = { 
			{ 1, 7 },// 上
			{ 2, 8 },// 下
			{ 3, 3 },// 左
			{ 4, 4 },// 右
			{ 5, 18 },// SETUP
			{ 6, 12 },// ENT
			{ 7, 2 },// 返回
			{ 8,13 },// 源
			{ 9, 18 },// PHONE
			{ 10, 26 },// OFF
			};
	/**
	 * Set only by sub-frame 0x7D/0x08 and never cleared, so after the first such frame, frame 38
	 * is skipped for the life of this object.
	 */
	boolean guijReceived = false;
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)throws RemoteException 
	{
		
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)throws RemoteException 
	{
		return null;
	}

	@Override
	public void onHandle(byte[] datas, int cmdCode, int length)
	{
		switch (datas[cmdCode])
		{
			case 0x20:
				byte B0 = datas[cmdCode + 2];
				byte B1 = datas[cmdCode + 3];
				// A miss leaves i at the table length; TemCanKey remembers the pressed row so a
				// release frame with key code 0 still releases that key.
				CanKey = ((B0 & 0xff) );
				int i;
				// Can得到按键值转换方控按钮
				for (i = 0; i < KeyCanKeyTable.length; i++)
				{
					if (CanKey == KeyCanKeyTable[i][0])
					{
						if (CanKey != 0)
						{
							TemCanKey = i;
						}
						break;
					}
				}
				if((B1 & 0xff) == 1)
				{
					// 如果得到值转换成功
					if (i < KeyCanKeyTable.length)
					{
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				}
				else if((B1 & 0xff) == 0)
				{
					if(TemCanKey < KeyCanKeyTable.length&&TemCanKey != 0xFF)
					{
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xFF;
				}
				break;
				
			case 38:
				// 只有没收到0x7D/0x08的数据时才使用这里的数据
				if(guijReceived == false){
					HandlerCanbus.HandguijNew(datas[cmdCode+2], datas[cmdCode+3], false, 540);
				}
				break;
		case 0x7D:
		{
			switch (datas[cmdCode + 2] & 0xFF)
			{
			case 0x01:
			{
				// 360 view
				if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0)==0)
				{
					Type1Xp1Data.CanbusRightAndLeft360View((datas[ cmdCode + 3] >> 3) & 0x01, (datas[ cmdCode + 3] >> 4) & 0x01, 0);
				}
				else
				{
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((datas[cmdCode + 3] >> 3) & 0x01, (datas[cmdCode + 3] >> 4) & 0x01, 0);
				}
			}
				break;
			case 0x03:
				//车速
			{
				// Speed is little-endian, low byte first, then divided by 100. Example: 0x10, 0x27
				// gives 0x2710 = 10000, reported as 100 to slot 1031 and with tag 1 to the
				// callback list.
				int speedcar = ((datas[cmdCode + 4] << 8) & 0xff00) | ((datas[cmdCode+3]) & 0xff);
				HandlerCanbus.update(1031, new int[]{(speedcar/100)});
				ModuleCallbackList.update( DataCanbus.MCLS, 1049, new int[]{ 1, (speedcar/100) }, null, null );
			}
			break;
			
			case 0x08:
			{
				// B0 and B1 are the locals declared under case 0x20, which has no braces, so they
				// stay in scope here; wrapping that case in braces would stop this one compiling.
				B0 = datas[cmdCode + 3];
				B1 = datas[cmdCode + 4];
				HandlerCanbus.HandguijNew(B0, B1, true, 540);
				guijReceived = true;					
			}
			break;
			
			}
		}
			break;
		}
	}

	@Override
	public void in()
	{
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		CANBUS_INFO.mAppShow = null;//如果不需要显示DVR就设成NULL
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;//显示AIR控制界面
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		
	}

	@Override
	public void out()
	{
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		
	}

	/**
	 * Does nothing, so registering clients receive no initial value.
	 */
	@Override
	public void register( IModuleCallback paramIModuleCallback, int paramInt1, int paramInt2 ) throws RemoteException
	{
		
	}
}
