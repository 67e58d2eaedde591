/*
 * Decodes bus frames for this vehicle into key events, status bits and a version string, and
 * repeats the ACC state to the MCU after ACC-on. onHandle dispatches on the command byte at
 * datas[cmdCode], and payload bytes start at cmdCode + 2. in() hooks mAccOnOff to the ACC-on
 * event, and that runnable arms the CONTROL_CAR_ACCON countdown. out() must remove both, or the
 * MCU writes keep running after the module is left.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0453_OD_Zhongqi_HOWO extends CanbusBase
{
	/**
	 * register answers only for indexes 0 to 6, which covers slots 0 to 5 written by frame 0x24.
	 */
	public static final int U_CNT_MAX = 7;
	//按键值初始化因为上下左右都为0,需要记录按下时的值松开时按照前面的字段发
	int TemCanKey = 0xFF;
	//按键值初始化
	int CanKey = 0;
	// 方控按键表
	int[][] KeyCanKeyTable = 
	{ 
		{ 1, 7 },//上 
		{ 2, 8 },//下 
		{ 3, 4 },//左 
		{ 4, 3 },//右
		{ 6, 12 },//OK 
		{ 7, 2 },//返回 
		{ 8, 13 },//模式 
		{ 9, 18 },//180 
		{ 10, 26 },//TEL 
	};
	int Recvflag=0;
	/**
	 * Each ACC-on notification resets the countdown to 5 and schedules CONTROL_CAR_ACCON on
	 * HandlerAnalysis's tick list.
	 */
	Runnable mAccOnOff = new Runnable()
	{
		@Override
		public void run()
		{
			
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag=5;
		}
	};
	Runnable	CONTROL_CAR_ACCON			= new Runnable()										//ACC开关状态，然后根据ACC控制MCU
	{
		@Override
		public void run()
		{

			// Starting from 5, runs leave 4, 3, 2 and 1 and write the ACC state each time, so four
			// writes go out; the run that reaches 0 unschedules itself and restores 5 for the next
			// ACC-on.
			Recvflag--;
			if (Recvflag > 0)
			{
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1)
				{
					ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x30, 0x00);
				}
			}
			else
			{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag=5;
			}
		}
	};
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
		{
			byte B0 = datas[cmdCode + 2];
			byte B1 = datas[cmdCode + 3];
			
			// The loop leaves i at the table length when nothing matches, and TemCanKey keeps the
			// matched row, so a release frame with key code 0 still releases the earlier key.
			// Example: code 3 matches row 2 and sends key 4 pressed; a later release with code 0
			// matches nothing and sends key 4 released.
			CanKey = ((B0 & 0xff) );
			int i;
			// Can得到按键值转换方控按键
			for (i = 0; i < KeyCanKeyTable.length; i++)
			{
				if (CanKey == KeyCanKeyTable[i][0])
				{
					if(CanKey!=0)
					{
						TemCanKey=i;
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
				if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=0xFF)
				{
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey=0xFF;
			}
			break;
		}
		case 0x24:
		{
			byte B2 = datas[cmdCode + 2];
			
			// Bits 7 and 6 go to slots 2 and 1, swapped when the driver sits on the right; bits 5,
			// 4, 3 and 2 go to slots 4, 3, 5 and 0.
			if (DataCanbus.sDriverOnRight == 0)
			{
				HandlerCanbus.update(2, new int[]
				{ ((B2) >> 7) & 0x01 });
				HandlerCanbus.update(1, new int[]
				{ ((B2) >> 6) & 0x01 });
			}
			else
			{
				HandlerCanbus.update(2, new int[]
				{ ((B2) >> 6) & 0x01 });
				HandlerCanbus.update(1, new int[]
				{ ((B2) >> 7) & 0x01 });
			}
			HandlerCanbus.update(4, new int[]
			{ ((B2) >> 5) & 0x01 });
			HandlerCanbus.update(3, new int[]
			{ ((B2) >> 4) & 0x01 });
			HandlerCanbus.update(5, new int[]
			{ ((B2) >> 3) & 0x01 });
			HandlerCanbus.update(0, new int[]
			{ ((B2) >> 2) & 0x01 });
			break;
		}
		

		case 0x7D:
		{
			switch (datas[cmdCode + 2] & 0xFF)
			{
			case 0x01:
			{// 360 view
				// Bits 3 and 4 of the next byte drive the 360 view, and the whole byte is also
				// forwarded to the callback list with tag 11.
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((datas[cmdCode + 3] >> 3) & 0x01, (datas[cmdCode + 3] >> 4) & 0x01, 0);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]
				{ 11, (datas[cmdCode + 3] & 0xFF) }, null, null);
			}
				break;
			}
		}
			break;
		
		case 0x30:
			HandlerCanbus.canbusVer(new String(datas, cmdCode+2, length - 2));
			break;
		}
	}

	@Override
	public void in()
	{
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;//显示车门
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;//车外温度
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistCarUI = 0;
		
	}

	@Override
	public void out()
	{
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void register(IModuleCallback paramIModuleCallback, int paramInt1,
			int paramInt2) throws RemoteException
	{
		if( paramInt1 >= 0 && paramInt1 < U_CNT_MAX ){
			ModuleCallbackList.update( paramIModuleCallback, paramInt1, new int[]{ DataCanbus.DATA[paramInt1] } );
		}
	}

}
