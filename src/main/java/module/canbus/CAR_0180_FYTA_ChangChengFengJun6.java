/*
 * Parses a raw serial stream for one car type. When parsing runs here, in() initialises the
 * CanbusTypeFYTA ring buffer and registers mDaraPross on the 100 ms tick, and out() removes it
 * under the same condition. Each tick, onHandleAnalysis tries to take one 12-byte frame: 0x00
 * 0x55, nine payload bytes and a checksum. A valid frame is copied into UartTempBuffer and passed
 * to onHandle, which decodes payload id 0x06 into climate ids.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

/**
 * Support Car List 适配车型 Changcheng Fengjun 6
 */
public class CAR_0180_FYTA_ChangChengFengJun6 extends CanbusBase {
	public static final int U_CNT_MAX = 97;

	@Override
	public void onHandle(byte[] buf, int start, int len) {
		// Index start+1 holds the first payload byte, because onHandleAnalysis puts a count in
		// index 0.
		switch (buf[start + 1]) {
		case 0x06:
		{
			int temp1 = (buf[start+2] & 0xff);
			int temp2 = (buf[start+3] & 0xff);
			// Bits 6..2 of byte 2 are the temperature step: 0 and 0x10 give the markers -2 and -3,
			// and others scale by 10 plus 170, so step 5 gives 220.
			int id_temp2 = temp1 >> 2 &0x1f&0xff; // 温度 
			HandlerCanbus.update(10, new int[]{temp1 >> 0&1});
			switch (id_temp2){
			case 0x00:
				HandlerCanbus.update(27, new int[]{-2}); //LOW
				break;
			case 0x10:
				HandlerCanbus.update(27, new int[]{-3}); //HIGH
				break;
			default:
				HandlerCanbus.update(27, new int[]{id_temp2*10+170});
				break;
			}
			HandlerCanbus.update(13, new int[]{temp1 >> 1&1});

			int id_fan = temp2 >> 7&1;    
			HandlerCanbus.update(11, new int[]{id_fan});

			// Bits 5..3 of byte 3 give fan level 1 to 7; a zero field leaves id 21 unchanged.
			switch (temp2&0x38&0xff){
			case 0x08:
				HandlerCanbus.update(21, new int[]{1});  //风量1
				break;
			case 0x10:
				HandlerCanbus.update(21, new int[]{2}); //风量2
				break;
			case 0x18:
				HandlerCanbus.update(21, new int[]{3}); //风量3
				break;
			case 0x20:	
				HandlerCanbus.update(21, new int[]{4}); //风量4
				break;
			case 0x28:
				HandlerCanbus.update(21, new int[]{5}); //风量5
				break;
			case 0x30:
				HandlerCanbus.update(21, new int[]{6}); //风量6
				break;
			case 0x38:
				HandlerCanbus.update(21, new int[]{7}); //风量7
				break;
			}

			int id_wind = temp2 & 0x7&0xff; //风模式
			int body = 0;
			int up = 0;
			int foot = 0;
			// Mode codes 5 to 7 clear all three airflow flags.
			switch (id_wind)
			{				
			case 0x00:
				up = 1;         
				break;		// 吹面 up
			case 0x01:
				up = 1;
				foot = 1;
				break;		// ,吹脚/面 up foot
			case 0x02:
				foot = 1;
				break;		// 吹脚 foot
			case 0x03:
				body = 1;
				foot = 1;
				break;		// ,吹前挡/脚 body foot
			case 0x04:
				body = 1;
				break;		// body
			default:
				break;
			}

			HandlerCanbus.update(19, new int[]{body});//BODY
			HandlerCanbus.update(18, new int[]{up});//WIND_UP
			HandlerCanbus.update(20, new int[]{foot});//FOOT

		}
	}
	}
	private Runnable mDaraPross = new Runnable() {
		@Override
		public void run() {
			onHandleAnalysis();
		}
	};
	@Override
	public void onHandleAnalysis()
	{
		//判断接收缓存是否有数据，刷新数据	
		if( (CanbusTypeFYTA.UartRecNumRead()&0xff) >= 12 ) 
		{
			if( ((CanbusTypeFYTA.UartRecPosNRead(0)&0xff) == 0x00) &&((CanbusTypeFYTA.UartRecPosNRead(1)&0xff) == 0x55) )
			{
				int i,sum=0;

				//校验数据
				for(i=0;i<9;i++)
				{
					sum += (CanbusTypeFYTA.UartRecPosNRead((i+2))&0xff);		 		 
				}
				// Folds the carry back in, then inverts: a payload sum of 500 (0x1F4) gives 0xF4 +
				// 1 = 0xF5, so the expected checksum is 0xFF - 0xF5 = 0x0A.
				sum = ((sum&0xff) + (sum>>8)) & 0xff;
				sum = (0xff - sum);

				if( sum  == (CanbusTypeFYTA.UartRecPosNRead(i+2)&0xff) )
				{
					//读取数据
					i=0;
					for(i=0;i<9;i++) 
					{
						CanbusTypeFYTA.UartTempBuffer[i+1] = CanbusTypeFYTA.UartRecPosNRead(i+2);
					}
					// After the loop i is 9, so index 0 gets 8, the read start skips i+3 = 12
					// bytes, and onHandle gets length 10.
					CanbusTypeFYTA.UartTempBuffer[0]= (byte) (i-1);
					CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + (i+3) )%CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;

					//处理数据
					onHandle(CanbusTypeFYTA.UartTempBuffer, 0, i+1);
				}
				else
				{
					// A bad checksum drops just one byte, so the next tick retries from the
					// following byte and can resynchronise on a later 0x00 0x55.
					CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1)%CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
				}
			}
			else
			{
				CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + 1)%CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
			}

		}

	}
	@Override
	public void out() {
		if(DataCanbus.isAnalysisByServer())
		{
			HandlerAnalysis.remove100msTick(mDaraPross);//移除Run
		}
	}
	
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] {
				"com.valdetra.canbus"
		};
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		if(DataCanbus.isAnalysisByServer())
		{
			CanbusTypeFYTA.init();
			HandlerAnalysis.add100msTick(mDaraPross);//添加Run
		}
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] values, String[] strs) throws RemoteException {
	}
	
	@Override
	public ModuleObject get(int cmd, int[] ints, float[] values, String[] strs) throws RemoteException {
		return null;
	}
	
	@Override
	public void register(IModuleCallback cb, int module, int idAdd) throws RemoteException {
		if(module >= 0 && module < U_CNT_MAX)
			ModuleCallbackList.update(cb, module, new int[]{DataCanbus.DATA[module]});
	}
}
