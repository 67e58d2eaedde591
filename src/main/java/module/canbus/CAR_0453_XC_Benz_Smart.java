/*
 * Decodes bus frames for this vehicle into key events, status bits, outside temperature, front and
 * rear radar distances and a version string, and sends the current time to the MCU on
 * HandlerCanbus's second tick. onHandle dispatches on the command byte at data[cmdCode], with
 * payload from cmdCode + 2; results go to HandlerCanbus slots or HandlerMain. Front radar compares
 * against last values kept in Type1Xp1Data. in() registers the shared ACC runnable and the time
 * sender, and out() removes them along with the ACC tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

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

public class CAR_0453_XC_Benz_Smart extends CanbusBase
{
	/**
	 * Slots 98 and 99 are filled from frame 0x35; U_CNT_MAX is one past the higher, so register
	 * serves indexes 0 to 99.
	 */
	public static final int U_CARINF_D35_D0_B6 = 99;
	public static final int U_CARINF_D35_D0_B7 = 98;
	public static final int U_CNT_MAX = U_CARINF_D35_D0_B6 + 1;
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
		{ 5, 18 },//原地右点左 
		{ 6, 12 },//OK 
		{ 7, 2 },//返回 
		{ 8, 13 },//media			
		{ 9, 6 },//点火	
		{ 10, 9 },//OFF
		{ 11, 29 }
	};
	
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)throws RemoteException
	{
		// Codes 0 and 1 forward two values to MCU commands 0xC6 and 0x90, so ints needs at least
		// two elements; other codes are ignored.
		switch(cmdCode){
		case 0:
			ToolkitDev.writeMcu(0xE3, 0xC6, 2, ints[0], ints[1]);
			break;
			
		case 1:
			ToolkitDev.writeMcu(0xE3, 0x90, 2, ints[0], ints[1]);
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)throws RemoteException
	{
		return null;
	}

	@SuppressWarnings("static-access")
	@Override
	public void onHandle(byte[] data, int cmdCode, int length )
	{
		switch( data[cmdCode] )
		{
			case 0x20:
			{
				byte B0 = data[ cmdCode + 2 ];
				byte B1 = data[ cmdCode + 3 ];
				// A miss leaves i at the table length; TemCanKey keeps the pressed row so a
				// release with key code 0 still releases it. Example: code 11 matches row 10 and
				// sends key 29 pressed, then key 29 released.
				CanKey = ( (B0 & 0xff ) );
				int i;
				// Can得到按键值转换方控按键
				for( i = 0 ; i < KeyCanKeyTable.length ; i ++ )
				{
					if( CanKey == KeyCanKeyTable[i][0] )
					{
						if(CanKey != 0)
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
					if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
					{
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xFF;
				}
			}	
			break;
			
			case 0x21:
				// First payload byte: bits 7, 6, 5, 4, 3 and 1 go to slots 10, 11, 12, 13, 16 and
				// 15. Second byte: bits 7 to 5 go to slots 18 to 20, and its low four bits to slot
				// 21.
				HandlerCanbus.update(10, new int[]     
				{   
					  ( data[ cmdCode + 2 ] >> 7 ) & 0x01
				});

				HandlerCanbus.update(11, new int[]     
				{   
					  ( data[ cmdCode + 2 ] >> 6 ) & 0x01
				});

				HandlerCanbus.update(12, new int[]     
				{   
					  ( data[ cmdCode + 2 ] >> 5 ) & 0x01
				});

				HandlerCanbus.update(13, new int[]     
				{   
					  ( data[ cmdCode + 2 ] >> 4 ) & 0x01
				});

				HandlerCanbus.update(16, new int[]
				{
					  ( data[ cmdCode + 2 ] >> 3 ) & 0x01
				});

				HandlerCanbus.update(15, new int[]     
				{   
					  ( data[ cmdCode + 2 ] >> 1 ) & 0x01
				});

				HandlerCanbus.update(18, new int[]     
				{   
					  ( data[ cmdCode + 2 + 1 ] >> 7 ) & 0x01
				});

				HandlerCanbus.update(19, new int[]     
				{   
					  ( data[ cmdCode + 2 + 1 ] >> 6 ) & 0x01
				});

				HandlerCanbus.update(20, new int[]     
				{   
					  ( data[ cmdCode + 2 + 1 ] >> 5 ) & 0x01
				});

				HandlerCanbus.update(21, new int[]     
				{   
					  ( data[ cmdCode + 2 + 1 ] >> 0 ) & 0x0F
				});
				
				// In the third payload byte, 0x00 is reported as -2 and 0x1F as -3, keeping these
				// two apart from ordinary values.
				switch ((data[cmdCode+2+2] ) & 0xFF)
				{
				case 0x00:
					HandlerCanbus.update(27, new int[]
							{ -2 });
					break;
				case 0x1F:
					HandlerCanbus.update(27, new int[]
							{ -3 });
					break;
				default:
					HandlerCanbus.update(27, new int[]
							{ (data[cmdCode+2+2] ) & 0xFF });
					break;
				}

				// 0 and 0xFF are treated as no reading and send 0. Otherwise the value is 600 plus
				// ten times the byte, and 0x0F in the next byte sets bit 28 as a flag. Example:
				// 0x20 gives 600 + 320 = 920, and with the flag 0x10000398.
				if ((data[cmdCode+2+3] & 0xFF) != 0 && (data[cmdCode+2+3] & 0xFF) != 0xFF)
				{
					int tmp = 600 + ((data[cmdCode+2+3] & 0xFF) * 10);
					if ((data[cmdCode+2+4] & 0xFF) == 0x0F)
					{
						tmp |= 0x10000000;
						tmp &= 0xffffffff;
					}
					HandlerMain.tempOut2(tmp);
				}
				else
				{
					HandlerMain.tempOut(0);
				}
				
			break;
			case 0x22:
			{
				// Four bytes, rear left to rear right, each converted by CarGetRadarDistance57.
				HandlerMain.radarRl( Type1Xp1Data.CarGetRadarDistance57( data[cmdCode + 2] & 0xff ) );
				HandlerMain.radarRml( Type1Xp1Data.CarGetRadarDistance57( data[cmdCode+3] & 0xff ));
				HandlerMain.radarRmr( Type1Xp1Data.CarGetRadarDistance57( data[cmdCode+4] & 0xff ));
				HandlerMain.radarRr( Type1Xp1Data.CarGetRadarDistance57( data[cmdCode+5] & 0xff ));
				
			}
			break;
			case 0x23:
			{
				int iRadarFlTemp = data[cmdCode + 2 ] & 0xff;
				int iRadarFmlTemp = data[cmdCode+3] & 0xff;
				int iRadarFmrTemp = data[cmdCode+4] & 0xff;
				int iRadarFrTemp = data[cmdCode+5] & 0xff;
				// All four zero sends radar(0). Otherwise, if any distance differs from the values
				// stored in Type1Xp1Data and DataMain.sHostBackcar is 0, radar(1) is sent,
				// radarnum is set to 4 and CONTROL_CAR_RADAR is scheduled. The new values are
				// stored afterwards, so each frame is compared with the previous one.
				if(iRadarFlTemp == 0 && iRadarFmlTemp == 0 && iRadarFmrTemp == 0 && iRadarFrTemp == 0)
				{
					HandlerMain.radar(0x00) ;//数据为空的情况下会再显示
				}
				else if(!(Type1Xp1Data.RadarFl==iRadarFlTemp&&Type1Xp1Data.RadarFml==iRadarFmlTemp&&Type1Xp1Data.RadarFmr==iRadarFmrTemp&&Type1Xp1Data.RadarFr==iRadarFrTemp))
				{
					if (DataMain.sHostBackcar == 0)
					{
						HandlerMain.radar(0x01);
						Type1Xp1Data.radarnum = 4;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				}
				Type1Xp1Data.RadarFl = iRadarFlTemp;
				Type1Xp1Data.RadarFml = iRadarFmlTemp;
				Type1Xp1Data.RadarFmr = iRadarFmrTemp;
				Type1Xp1Data.RadarFr = iRadarFrTemp;
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance57(data[cmdCode + 2] & 0xff));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance57(data[cmdCode + 3] & 0xff));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance57(data[cmdCode + 4] & 0xff));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance57(data[cmdCode + 5] & 0xff));
				
				break;
			}
			case 0x24:
			{
				
				int B0 = data[ cmdCode + 2 ] & 0xff;
				
				
				
				// Bits 1 and 0 go to slots 2 and 1, swapped when the driver sits on the right;
				// bits 3, 2, 4 and 5 go to slots 4, 3, 5 and 0.
				if (DataCanbus.sDriverOnRight == 0)
				{
					HandlerCanbus.	update(2	, new int[]   {   ((B0 >> 1) & 0x01)  });
					HandlerCanbus.	update(1, new int[]   {   ((B0 >> 0) & 0x01)  });
				}
				else
				{
					HandlerCanbus.	update(2		, new int[]   {  (  (B0 >> 0) & 0x01)  });
					HandlerCanbus.	update(1	, new int[]   {   ((B0 >> 1) & 0x01)  });
				}
				HandlerCanbus.	update(4			, new int[]   {   ((B0 >> 3) & 0x01)  });
				HandlerCanbus.	update(3			, new int[]   {   ((B0 >> 2) & 0x01)  });
				HandlerCanbus.	update(5	, new int[]   {   ((B0 >> 4) & 0x01)  });
				HandlerCanbus.	update(0	, new int[]   {   ((B0 >> 5) & 0x01)  });

			}
				break;
			case 0x26:
			{
				// Unlike the other frames, this one reads its two bytes from payload offsets 1 and
				// 2.
				byte B0 = data[ cmdCode + 3 ];
				byte B1 = data[ cmdCode + 4 ];
				HandlerCanbus.HandguijNew(B0, B1, false, 540);
			}
				break;

		    case 0x30:
			HandlerCanbus.canbusVer(new String(data, cmdCode+2, length - 2));

		    	break;
		    case 0x35:
		    	// Bit 7 goes to slot 98 and bit 6 to slot 99; the case then falls through into
		    	// default, which only breaks.
		    	HandlerCanbus.update( U_CARINF_D35_D0_B7, new int[]     
							{   
								( data[ cmdCode + 2 ] >> 7 ) & 0x01
							});

							HandlerCanbus.update( U_CARINF_D35_D0_B6, new int[]     
							{   
								( data[ cmdCode + 2 ] >> 6 ) & 0x01
							});
			default: break;
		}
	}
	
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			// Sends seven bytes: 24-hour flag, hour, minute, second, year, month, day. Year goes
			// out as years past 2000, and month is made 1-based because Time.month counts from 0.
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			byte is24hr = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
			byte year = (byte) (time.year - 2000);
			byte month = (byte) (time.month + 1);
			byte date = (byte) time.monthDay;
			byte hour = (byte) time.hour;
			byte min = (byte) time.minute;
			byte second = (byte) time.second;
			ToolkitDev.writeMcu(0xE3, 0x98, 7, is24hr, hour, min, second, year, month, date);
		}
	};
	@Override
	public void in()
	{
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };//如果不需要显示DVR就设成NULL
		CANBUS_INFO.mExistDoor = 1;//显示车门
		CANBUS_INFO.mExistAir = 1;//显示air
		CANBUS_INFO.mExistTempOut = 1;//车外温度显示
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistCarDvr = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistCarUI = 0;
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mSendTime);
	}

	@Override
	public void out()
	{
		// Removes the ACC notify, the ACC countdown it may have armed, and the time sender, so
		// nothing keeps writing to the MCU after leaving.
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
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
