/*
 * Decodes air conditioner frames into canbus state updates. Once a second between in() and out(),
 * it also sends the current hour, minute, second and a 12/24-hour flag to the MCU. onHandle reads
 * the frame type from the second frame byte and ignores every type but 0x76.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import util.ModuleCallbackList;

public class CAR_0264_DJ_QiRuIRuihu5 extends CanbusBase {
	public static final int U_CNT_MAX = 98;

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;

		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
		
		HandlerCanbus.addSecondTick(mSendTime);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
	}

	@Override
	public void onHandle(byte[] data, int offset, int count) {
		// The frame type is the byte at offset + 1, and payload fields start at offset + 2.
		switch (data[offset + 1]) {
		case 0x76:// air conditioner
			byte ac = data[offset + 2];
			byte ac2 = data[offset + 3];
			byte ac3 = data[offset + 4];
			byte ac23 = data[offset + 6];
			HandlerCanbus.update(10, new int[] { (ac >> 6) & 0x01 });
			// A single-bit field, so values 0 or 1.
			HandlerCanbus.update(12, new int[] { (ac >> 5) & 0x01 });
			HandlerCanbus.update(16, new int[] { (ac2 >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (ac2 >> 6) & 0x01 });
			HandlerCanbus.update(13, new int[] { (ac2 >> 5) & 0x01 });

			// Bits 1 to 7 of the third payload byte: 0x00, 0x20 and 0x40 map to -1, -2 and -3, and
			// 0x21 to 0x3F are forwarded raw, e.g. ac3 0x50 gives 0x28 = 40. Other values leave
			// the slot unchanged.
			switch ((ac3 >> 1) & 0x7f) {
			case 0x00:
				HandlerCanbus.update(27, new int[] { -1 });
				break;
			case 0x20:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 0x40:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			default:
				if( ( (ac3 >> 1) & 0x7f)  > 0x20  && ( (ac3 >> 1) & 0x7f) < 0x40  )
				HandlerCanbus.update(27, new int[] { (ac3 >> 1) & 0x7f });
				break;
			}
			HandlerCanbus.update(65, new int[] { (ac23 >> 7) & 0x01 });
			HandlerCanbus.update(20, new int[] { (ac23 >> 6) & 0x01 });
			HandlerCanbus.update(19, new int[] { (ac23 >> 5) & 0x01 });
			HandlerCanbus.update(18, new int[] { (ac23 >> 4) & 0x01 });
			// Only the low four bits are kept, giving 0 to 15.
			HandlerCanbus.update(21, new int[] { (ac23 >> 0) & 0x0F });
			break;
			
		default:
			break;
		}
		
	}

	@Override
	public void register(IModuleCallback imc, int what,
			int update) throws RemoteException {
		// Replays the stored value to a new callback for ids 0 to 97; other ids get nothing.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(imc, what,
					new int[] { DataCanbus.DATA[what] });
		}
	}
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run(){
			
			byte TimeType;
	        Time t = new Time(Time.getCurrentTimezone());
	        t.setToNow();
	        
	        if (DateFormat.is24HourFormat(App.getInstance())) {
	        	// In this flag, 0 marks 24-hour format and 1 marks 12-hour.
	        	TimeType = 0;
	        } else {
	        	TimeType = 1;
	        }
	        
			
			// Sends the hour, the minute and the second, followed by the format flag.
			ToolkitDev.writeMcu(0xE3, 4, (byte) 0x99, t.hour, t.minute, t.second, TimeType);
		}
	};
	
}
