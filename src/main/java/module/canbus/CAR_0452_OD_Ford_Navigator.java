/*
 * Decodes CAN frames into steering-wheel key events, door bits, one raw settings byte and camera
 * state for the UI, and each second sends the radio band and frequency, or an idle code, to the
 * MCU. in() sets the feature flags and registers the ACC notify and second tick; out() removes
 * them. cmd forwards one value from the UI to one of two MCU commands.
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
import module.radio.DataRadio;

import util.ModuleCallbackList;

public class CAR_0452_OD_Ford_Navigator extends CanbusBase {
	public static final int U_CARSET_D42_D0_B70				= 7;
	public static final int U_CNT_MAX						= 8;			

	@Override
	public void onHandle(byte[] buf, int size, int what) {
		switch (buf[size]) {
		case (byte) 0x20:
			int data2 = buf[size + 2];
			int data3 = buf[size + 3];
			CanKey = data2 & 0xFF;
			int k=0;//更新数据对应数值
			// k ends at the matching row or at the table length; only a match updates TemCanKey,
			// so a release always ends the key last pressed.
			for (k = 0; k < KeyCanKeyTable.length; k++) {
				if(CanKey == KeyCanKeyTable[k][0]){
					if(CanKey != 0){
						TemCanKey = k;
					}
					break;
				}
			}
			if ((data3 & 0xFF) == 1) {
				if(k < KeyCanKeyTable.length){
					HandlerAnalysis.keyEvent(KeyCanKeyTable[k][1], 0);
				}
			} else if((data3 & 0xFF) == 0){
				// 255 marks no held key, so a release with nothing pressed sends no key-up.
				if(TemCanKey < KeyCanKeyTable.length&&TemCanKey!=255){
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 255;
			}
			break;
		
		case 0x30:
			HandlerCanbus.canbusVer(new String(buf, size + 2, what - 2));
			break;
		case 0x41:
			int  test4 = buf[size + 2];
			// Bits 0 and 1 swap between slots 1 and 2 by driver side; bits 2 and 3 go to slots 3
			// and 4.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1,new int[]{test4 >> 0 & 0x01});//左右侧座位可以调换
				HandlerCanbus.update(2,new int[]{test4 >> 1 & 0x01});
			} else {
				HandlerCanbus.update(1,new int[]{test4 >> 1 & 0x01});
				HandlerCanbus.update(2,new int[]{test4 >> 0 & 0x01});
			}
			HandlerCanbus.update(3,new int[]{test4 >> 2 & 0x01});
			HandlerCanbus.update(4,new int[]{test4 >> 3 & 0x01});
			break;
		case 0x42:
			// Passes the whole payload byte unchanged for the UI to decode.
			HandlerCanbus.update(U_CARSET_D42_D0_B70, new int[]{buf[size+2] & 0xFF});
			break;
		case (byte) 0x7D:
			switch (buf[size + 2] & 0xFF) {
			case 0x01://car  
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(buf[size + 3] >> 3 & 0x01, buf[size + 3] >> 4 & 0x01,0);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11,buf[size + 3] & 0xFF}, null, null);
				break;
			}
			break;
		
		}
	}
	
	
	int CanKey = 0;
	int TemCanKey = 255;
	int[][] KeyCanKeyTable = { 
			{ 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, 4 },
			{ 0x04, 3 },
			{ 0x05, 18 },
			{ 0x06, 12 },
			{ 0x07, 2 },
			{ 0x08, 13 },
			{ 0x09, 26 }
	};
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			CarDisNormal();
		}
	};

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] {"com.valdetra.canbus" }; 
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistTempOut = 0;//车外温度
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;//方向盘角度
		
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mCarDisNormal);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
	}
	
	public static  void  CarDisNormal(){

		switch (DataMain.sAppId) {
		case 1:
			int is_fm = 0;
			// The flag byte is 0 for band values 0x10000..0x10002 and 0x10 for any other band.
			if ((DataRadio.sBand >= 0x10000 && DataRadio.sBand <= 0x10002)) {
				is_fm = 0;
			} else {
				is_fm = 0x10;
			}
			// Frequency is sent low byte first, then the high byte.
			ToolkitDev.writeMcu(0xE3, 0xc0, 5,1,1,is_fm,DataRadio.sFreq & 0xff, (DataRadio.sFreq >> 8) & 0xff);
			break;
		default:
			// Any app other than id 1 gets the same fixed frame.
			ToolkitDev.writeMcu(0xE3, 0xc0, 2, 255, 0);
			break;
		}
	}
	
	@Override
	public void cmd(int what, int[] int_args, float[] float_args, String[] str_args)throws RemoteException {
		// Both commands read int_args[0], so the caller must pass at least one value; other values
		// of what are ignored.
		switch (what) {
			case 0:
				ToolkitDev.writeMcu(0xE3, (byte) 0x83,1, int_args[0]);
				break;
			case 1:
				ToolkitDev.writeMcu(0xE3, (byte) 0x90,1, int_args[0]);
				break;
			
		}
	}

	@Override
	public ModuleObject get(int what, int[] int_args, float[] float_args, String[] str_args)throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int module, int arg)throws RemoteException {
		// Slots 0..7 cover the door bits and the settings byte at slot 7.
		if (module >= 0 && module < U_CNT_MAX) {
			ModuleCallbackList.update(cb, module,new int[]{ DataCanbus.DATA[module] });
		}
	}
}
