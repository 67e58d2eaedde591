/*
 * Works only when DataCanbus.isAnalysisByServer() is true. In that case in() starts a 100 ms tick
 * that runs onHandleAnalysis. Each tick reads the shared CanbusTypeFYTA ring buffer, looks for one
 * 8-byte frame that starts with 0x55 and ends with 0xAA, and copies it into UartTempBuffer behind
 * a length byte. It then advances the shared read pointer and passes the buffer to onHandle. For
 * the 0x55 type, onHandle turns the frame into an outside temperature and hands it to HandlerMain.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

public class CAR_0229_CYT_FYTA_DongNanV5 extends CanbusBase {
	/**
	 * Wraps onHandleAnalysis so it can be added as a 100 ms tick.
	 */
	private Runnable mDaraPross = new Runnable() {
		@Override
		public void run() {
			onHandleAnalysis();
		}
	};

	@Override
	public void onHandle(final byte[] canbusdata, final int start, final int length) {
		switch (canbusdata[1 + start]) {
		case 0x55:
			if (DataCanbus.isAnalysisByServer()) {
				int temp = 0;
				// When bit 7 of byte 8 is clear, temp stays 0 and the check below drops it.
				if ((canbusdata[8 + start]&0xff & 0x80) != 0)
				{
					if((canbusdata[9 + start] & 0xff) >= 128)
					{
						// For byte 9 of 128 or more, the low 7 bits count up from 1000. For
						// example, 0x85 gives 1000 + 5*10 = 1050.
						temp = (canbusdata[9 + start] & 0x7f);
						temp = 1000 +temp*10;
					}
					else
					{
						// For byte 9 below 128, the distance from 128 counts down. For example,
						// 120 gives 1000 - 8*10 = 920.
						temp = ((0xFF&(128 - canbusdata[9 + start])));
						temp = 1000 -temp*10;
					}
				}
				// Values of 600 or less, including the zero case, are never forwarded.
				if(temp > 600)
				{
					HandlerMain.tempOut(temp);
				}
			}
			break;		
		default:
			break;
		}
	}
	
	@Override
	public void onHandleAnalysis() {
		// At least a full 8-byte frame must be buffered before it is examined.
		if (CanbusTypeFYTA.UartRecNumRead() < 8) {
			return;
		}
		byte count = 0;
		// A frame is 0x55 ... 0xAA; otherwise skip one byte and resync
		if (CanbusTypeFYTA.UartRecPosNRead(0) == 0x55 && (CanbusTypeFYTA.UartRecPosNRead(7) & 0xff) == 0xAA) 
		{
			for (count = 0; count < 7; count++)
			{
				CanbusTypeFYTA.UartTempBuffer[count + 1] = CanbusTypeFYTA.UartRecPosNRead(count);
			}
			// The length byte is 6. The copied frame starts at index 1, which is where onHandle
			// reads the 0x55 type.
			CanbusTypeFYTA.UartTempBuffer[0] = (byte) (count - 1);
			// The read pointer moves 8 bytes, past the 0xAA end byte as well, and wraps at the
			// buffer size.
			CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + count + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
			onHandle(CanbusTypeFYTA.UartTempBuffer, 0, count + 1);
		}
		else{
			CanbusTypeFYTA.UartReceivePointerStart++;
			CanbusTypeFYTA.UartReceivePointerStart = CanbusTypeFYTA.UartReceivePointerStart %CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
			return;
		}	
	}
	@Override
	public void in() {
		if (DataCanbus.isAnalysisByServer()) {
			CanbusTypeFYTA.init();
			HandlerAnalysis.add100msTick(mDaraPross);
		}
	}

	@Override
	public void out() {

	}

	@Override
	public void cmd(final int cmdCode, final int[] ints, final float[] floats, final String[] strings)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(final int cmdCode, final int[] ints, final float[] floats, final String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(final IModuleCallback imc, final int key, final int time) throws RemoteException {

	}
}
