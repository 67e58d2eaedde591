/*
 * Decodes climate-control frames for this car from the serial receive ring buffer in
 * CanbusTypeFYTA. When analysis runs on the server side, in() initialises that buffer and
 * schedules onHandleAnalysis every 100 ms. Each run takes at most one 4-byte frame off the buffer,
 * checks its checksum, rebuilds it in UartTempBuffer and passes it to onHandle. onHandle splits
 * the two data bytes into values published by index through HandlerCanbus, and register() replies
 * with the stored value for indices 0 to 97.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0127_FYT_ZhongHuaH530 extends CanbusBase {
    //汽车信号
    public static final int U_CNT_MAX = 98;

    /**
     * Tick body that drains the receive buffer; the same instance must be passed to add100msTick
     * and remove100msTick.
     */
    private Runnable mDaraPross = new Runnable(){
		@Override
		public void run() {
			onHandleAnalysis();
		}
	};	

	//串口接收数据处理
	@Override
	public void onHandle(byte[] data, int start, int len) {
		switch (data[start + 1]) {
		case (byte) 0x55:

			// Byte 2 carries the airflow direction in its upper nibble, and AC, ECON and AUTO in
			// bits 2, 1 and 0.
			byte b2 = data[start + 2];
			HandlerCanbus.update(27, new int[] { b2 >> 4 & 0x0f});		//风向
			HandlerCanbus.update(11, new int[] { b2 >> 2 & 0x01 });	//AC
			HandlerCanbus.update(16, new int[] { b2 >> 1 & 0x01 });	//ECON
			HandlerCanbus.update(10, new int[] { b2 >> 0 & 0x01 });	//AUTO
			byte b3 = data[start + 3];
			HandlerCanbus.update(12, new int[] { (b3 & 0x80) == 0x80 ? 1 : 0 });	//Dual
			HandlerCanbus.update(65, new int[] { b3 >> 6 & 0x01 });			//内外循环
			// Bits 5..3 of byte 3 select the vent mode; values other than 1 to 4 leave face, foot
			// and windshield all at 0.
			int windLevel= b3 >> 3 & 0x07;
			int face = 0;
			int foot = 0;
			int inner = 0;
			switch (windLevel) {
			case 1: //face
				face = 1;
				break;
			case 2: //foot
				foot = 1;
				break;
			case 3: //face foot
				face = 1;
				foot = 1;
				break;
			case 4: //windshield foot
				inner = 1;
				foot = 1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(19, new int[] { inner });
			HandlerCanbus.update(18, new int[] { face });
			HandlerCanbus.update(20, new int[] { foot });
			// The low three bits are the fan level, so the value is already in 0..7.
			int winLevel= b3 & 0x7 ;

			if(winLevel>7){
				winLevel=7;
			}

			HandlerCanbus.update(21, new int[] { winLevel });
			break;
		default:
			break;
		}
	}

	//串口数据帧解析: 0x55帧头 + 2字节数据 + 校验和
	@Override
	public void onHandleAnalysis() {
		// A frame needs 4 bytes: the 0x55 header, two data bytes and a checksum. With fewer bytes
		// buffered, nothing is consumed until a later tick.
		if ((CanbusTypeFYTA.UartRecNumRead() & 0xff) >= 4) {
			if ((CanbusTypeFYTA.UartRecPosNRead(0) & 0xff) == 0x55) {
				byte sum = 0;
				int dataLen = 2;
				int i;
				for (i = 0; i < dataLen; i++) {
					sum = (byte) ((CanbusTypeFYTA.UartRecPosNRead(i + 1) & 0xff) + sum);
				}
				// The checksum is 0xff minus the 8-bit sum of the data bytes; for example, data
				// 0x10, 0x20 sum to 0x30 and need checksum 0xCF.
				sum = (byte) (0xff - (sum & 0xff));
				if ((sum & 0xff) == (CanbusTypeFYTA.UartRecPosNRead(i + 1) & 0xff)) {
					int len;
					for (len = 0; len < dataLen; len++) {
						CanbusTypeFYTA.UartTempBuffer[len + 2] = CanbusTypeFYTA.UartRecPosNRead(len + 1);
					}
					// Advances past the whole frame (header, two data bytes and checksum),
					// wrapping at the buffer size.
					CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + (len + 2))
							% CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
					// Rebuilds the layout onHandle reads: length at index 0, frame type 0x55 at
					// index 1, data at 2 and 3.
					CanbusTypeFYTA.UartTempBuffer[0] = 2;
					CanbusTypeFYTA.UartTempBuffer[1] = 0x55;
					onHandle(CanbusTypeFYTA.UartTempBuffer, 0, len + 2);
					return;
				}
				//校验失败, 丢弃一个字节
				CanbusTypeFYTA.UartReceivePointerStart++;
				CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
				return;
			}
			//非帧头, 丢弃一个字节
			CanbusTypeFYTA.UartReceivePointerStart++;
			CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
		}
	}

	//汽車model信息初始化
	@Override
	public void in() {
		CANBUS_INFO.mAppShow=new String[]{"com.valdetra.canbus"};
		//是否有车门设置界面
		CANBUS_INFO.mExistDoor=0;
		//是否有空调界面
		CANBUS_INFO.mExistAir=1;
		//是否有车外界面(天气)
		CANBUS_INFO.mExistTempOut=1;
		CANBUS_INFO.mExistRotating=0;
		// The tick is registered only when analysis runs on the server side.
		if(DataCanbus.isAnalysisByServer()){
			//数据处理初始化
			CanbusTypeFYTA.init();
			//注册数据处理广播:做串口数据帧长度判断
			HandlerAnalysis.add100msTick(mDaraPross);
		}
	}

	//退出
	@Override
	public void out() {
		//注销数据处理广播:做串口数据帧长度判断
		HandlerAnalysis.remove100msTick(mDaraPross);
	}

	
	//收到CMD指令时执行
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
	}

	@Override
	public ModuleObject get(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;

	}
	
	//系統UI注册通讯广播
	@Override
	public void register(IModuleCallback callback, int index, int value) throws RemoteException {
		// Indices outside 0..97 get no reply.
		if(index>=0 && index<U_CNT_MAX){
			//如果没有数据处理,则直接返回值
			ModuleCallbackList.update(callback, index, new int[]{DataCanbus.DATA[index]});
		}
	}
}
