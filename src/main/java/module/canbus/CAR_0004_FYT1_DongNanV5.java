/*
 * Turns a two-byte canbus status frame into numbered values published with HandlerCanbus.update.
 * When DataCanbus.isAnalysisByServer() holds, in starts a tick runnable and out stops it. That
 * runnable pulls 5-byte frames (a 0x55 header, three bytes and a checksum) from the CanbusTypeFYTA
 * ring buffer, checks them and repacks them for onHandle. Otherwise frames reach onHandle
 * directly. register replays a stored slot value to a new callback.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;

import util.ModuleCallbackList;

public class CAR_0004_FYT1_DongNanV5 extends CanbusBase{

	public static final int U_CNT_MAX = 98;
	
	/**
	 * On the analysis path datas[btType] and datas[btType+1] hold the two status bytes; otherwise
	 * a type byte sits at btType+1 and the two status bytes follow it.
	 */
	@Override
	public void onHandle(byte[] datas, int btType, int sub) {
		if(DataCanbus.isAnalysisByServer()){
			// Bytes are sign-extended, but every shift is masked, so bits 2 to 5 give a value of
			// 0..15 for slot 21.
			int temp3 = datas[btType];
			HandlerCanbus.update(15, new int[]{temp3>>7&0x01});
			HandlerCanbus.update(12, new int[]{temp3>>6&0x01});
			HandlerCanbus.update(21, new int[]{temp3>>2&0x0F});
			HandlerCanbus.update(11, new int[]{temp3>>1&0x01});
			HandlerCanbus.update(16, new int[]{temp3&0x01});
			
			temp3 = datas[btType+1];
			int back = 0;
			int front = 0;
			int left = 0;
			// The low three bits choose the flags: 0 sets back, 1 front and left, 2 back and left,
			// 3 left, 4 front, and 5 to 7 none.
			switch (temp3&0x07) {
			case 0:
				back = 1;
				break;
			case 1:
				left = 1;
				front = 1;
				break;
			case 2:
				back = 1;
				left = 1;
				break;
			case 3:
				left = 1;
				break;
			case 4:
				front = 1;
			default:
				break;
			}

			HandlerCanbus.update(18, new int[]{back});
			HandlerCanbus.update(19, new int[]{front});
			HandlerCanbus.update(20, new int[]{left});
			
			// After the offset and scaling below, raw 3 gives 10 and raw 0 gives -5.
			int lv = (temp3>>3&0x1F);
			lv = (lv - 1) *5;
			HandlerCanbus.update(27, new int[]{lv});
		}else{
			switch (datas[btType+1]) {
			case (byte) 0x74:
				int temp3 = datas[btType+2];
				HandlerCanbus.update(15, new int[]{temp3>>7&0x01});
				HandlerCanbus.update(12, new int[]{temp3>>6&0x01});
				HandlerCanbus.update(21, new int[]{temp3>>2&0x0F});
				HandlerCanbus.update(11, new int[]{temp3>>1&0x01});
				HandlerCanbus.update(16, new int[]{temp3&0x01});
				
				temp3 = datas[btType+3];
				int back = 0;
				int front = 0;
				int left = 0;
				switch (temp3&0x07) {
				case 0:
					back = 1;
					break;
				case 1:
					left = 1;
					front = 1;
					break;
				case 2:
					back = 1;
					left = 1;
					break;
				case 3:
					left = 1;
					break;
				case 4:
					front = 1;
					break;
				default:
					break;
				}

				HandlerCanbus.update(18, new int[]{back});
				HandlerCanbus.update(19, new int[]{front});
				HandlerCanbus.update(20, new int[]{left});
				
				int lv = (temp3>>3&0x1F);
				lv = (lv - 1) *5;
				HandlerCanbus.update(27, new int[]{lv});
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Registered in in and removed in out, so each tick handles at most one frame or skips one
	 * byte.
	 */
	private Runnable mDaraPross = new Runnable() {
		
		@Override
		public void run() {
			onHandleAnalysis();
		}
	};

	@Override
	public void onHandleAnalysis() {

		char ii;
		// Nothing is consumed until a whole five-byte frame is buffered.
		int lengT = CanbusTypeFYTA.UartRecNumRead();
		if(lengT < 5)
			return;
		if((CanbusTypeFYTA.UartRecPosNRead(0) & 0xff) == (char)0x55){
			char bCheckValue;
			char lengS;
			lengS = 3;
			if(5 <= lengT){
				CanbusTypeFYTA.UartTempLeng = 3;
				int check = 0;
				for (ii = 0; ii < lengS; ii++) {
					// Copies the three bytes after the header into slots 2 to 4 and sums them; ii
					// ends at 3, so the checksum is read at position 4.
					CanbusTypeFYTA.UartTempBuffer[ii + 2] = CanbusTypeFYTA.UartRecPosNRead(ii + 1);
					check += CanbusTypeFYTA.UartTempBuffer[ii + 2];
				}
				CanbusTypeFYTA.UartTempBuffer[0] = 3;
				CanbusTypeFYTA.UartTempBuffer[1] = 't';
				// Inverted sum with its low byte bit-reversed
				bCheckValue = (char) (~check);
				// The masks keep only the low byte, matching the masked received byte; a sum of
				// 0x10 inverts to low byte 0xEF and reverses to 0xF7.
				bCheckValue  = (char) ((bCheckValue&0x00AA) >> 0x0001 | (bCheckValue&0x0055) << 0x0001);
				bCheckValue  = (char) ((bCheckValue&0x00CC) >> 0x0002 | (bCheckValue&0x0033) << 0x0002);
				bCheckValue  = (char) ((bCheckValue&0x00F0) >> 0x0004 | (bCheckValue&0x000F) << 0x0004);

				if (bCheckValue == (CanbusTypeFYTA.UartRecPosNRead(ii + 1) &0xff)) {
					// With btType 2, onHandle reads the first two copied bytes.
					onHandle(CanbusTypeFYTA.UartTempBuffer,2,5);
					// A valid frame consumes all five bytes, wrapping around the buffer.
					CanbusTypeFYTA.UartReceivePointerStart = (CanbusTypeFYTA.UartReceivePointerStart + lengS+2) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
				} else {
					// On a mismatch only the header byte is skipped, so a later 0x55 can start the
					// next frame.
					CanbusTypeFYTA.UartReceivePointerStart++;
					CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
				}
			}
		}
		else{
			CanbusTypeFYTA.UartReceivePointerStart++;
			CanbusTypeFYTA.UartReceivePointerStart %= CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
		}
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int type, int code)
			throws RemoteException {
		// Slots outside 0..97 are ignored.
		if(type < 0 || type >= U_CNT_MAX){
			return;
		}
		ModuleCallbackList.update(callback, type, new int[]{DataCanbus.DATA[type]});
	}

	@Override
	public void in() {
		if(DataCanbus.isAnalysisByServer()){
			CanbusTypeFYTA.init();
			HandlerAnalysis.add100msTick(mDaraPross);
		}
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		if(DataCanbus.isAnalysisByServer()){
			HandlerAnalysis.remove100msTick(mDaraPross);
		}
	}

}
