/*
 * Decodes frames from a vehicle CAN adapter by their first byte into door bits, climate and
 * outside-temperature values, a raw car-info byte, steering-wheel data, and 0x7D subframes
 * carrying 360-view light signals and speed. Results go to HandlerCanbus, HandlerMain and callback
 * lists. in() registers the ACC-on notifier held in Type1Xp1Data, and out() removes it and its
 * one-second tick. cmd() forwards two app commands to the MCU, and register() sends a new callback
 * the value cached in DataCanbus.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0453_OD_Dongfeng_Chenglong_H7  extends CanbusBase{

	/**
	 * Data id for the raw byte of frame 0x27. U_CNT_MAX is one higher, so register() accepts this
	 * id.
	 */
	public static final int U_CARINF_D27_D0_B70 = 98;
	public static final int U_CNT_MAX = 99;
	

	@Override
	public void onHandle(byte[] data, int offset, int size) {
		switch( data[offset] ) {
		case 0x20:
			break;
		case 0x21:
			break;
		case 0x22:
			break;
		case 0x23:
			break;
		case 0x24:
			AC_Door(data, offset);
			break;
		case 0x25:
			break;
		case 0x26:
			break;
		case 0x27:
			CarData(data, offset);
			break;
		case 0x28:
			AC_Radar(data, offset);
			break;
		case 0x29:
			HandManipulation(data, offset);
			break;
		case 0x2a:
			break;
		case 0x2b:
			break;
		case 0x2c:
			break;
		case 0x2d:
			break;
		case 0x2e:
			break;
		case 0x2f:
			break;
		case 0x30:
			break;
		case 0x31:
			break;
		case 0x32:
			break;
		case 0x33:
			break;
		case 0x34:
			break;
		case 0x35:
			break;
		case 0x36:
			break;
		case 0x37:
			break;
		case 0x38:
			break;
		case 0x39:
			break;
		case 0x3a:
			break;
		case 0x3b:
			break;
		case 0x3c:
			break;
		case 0x3d:
			break;
		case 0x3e:
			break;
		case 0x3f:
			break;
		case 0x40:
			break;
		case 0x41:
			break;
		case 0x42:
			break;
		case 0x43:
			break;
		case 0x7D:
			board(data, offset);
			break;
		default:
			break;
		}
	}

	private void board(byte[] data, int offset) {
		// Byte offset+2 selects the subtype. For 0x01, bits 4 and 3 of offset+3 go to one of two
		// 360-view handlers; the system property persist.fyt.leftrightlighttype, which defaults to
		// 0, picks the handler.
		switch(data[offset + 2]){
			case (byte)0x01:
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0){
					int LeftRed = ((data[offset + 3]) >> 4) & 1;
					int Group = ((data[offset + 3]) >> 3) & 1;
					Type1Xp1Data.CanbusRightAndLeft360View(Group, LeftRed, 0);
				}else{
					int LeftRed = ((data[offset + 3]) >> 4) & 1;
					int Group = ((data[offset + 3]) >> 3) & 1;
						Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(Group, LeftRed, 0);
				}
				break;
			case (byte)0x03:
				// Little-endian 16-bit value, low byte at offset+3, divided by 100 with
				// truncation. For example, 0x10 then 0x27 gives 100.
				int value = (((data[offset + 4] << 8) & 0xFF00)
						| (data[offset + 3] & 0xFF));
				value /= 100;
				// Speed
				HandlerCanbus.update(0x407, value);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, value},null,null);
				break;
		}
	}
	private void AC_Door(byte[] data, int offset) {
			// Bits 7 and 6 are the front doors; their ids 1 and 2 are swapped when
			// DataCanbus.sDriverOnRight is nonzero. Bits 4, 5 and 3 go to ids 3, 4 and 5.
			byte dataSignal =  data[offset+2];
			
			if(DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(0x01, (dataSignal>>6)&1);
				HandlerCanbus.update(0x02, (dataSignal>>7)&1);
			}else {
				HandlerCanbus.update(0x01, (dataSignal>>7)&1);
				HandlerCanbus.update(0x02, (dataSignal>>6)&1);
			}
			
			HandlerCanbus.update(0x03, (dataSignal>>4)&1);
			HandlerCanbus.update(0x04, (dataSignal>>5)&1);
			HandlerCanbus.update(0x05, (dataSignal>>3)&1);
		}
    //方向盘
	private void HandManipulation(byte[] data, int offset) {
		// Both bytes are passed as unsigned values.
		HandlerCanbus.HandguijNew(data[offset+2]&0xFF, data[offset+3]&0xFF, false, 7799);
	}

	private void AC_Radar(byte[] data, int offset) {
		//  空调
		    HandlerCanbus.update(10, (data[offset+2]>>7)&1);//AC   1000 0000
		    HandlerCanbus.update(11, (data[offset+2]>>6)&1);//LOOP 0100 0000
		    HandlerCanbus.update(12, (data[offset+2]>>5)&1);//AUTO 0010 0000
		    HandlerCanbus.update(13, (data[offset+2]>>4)&1);//SYNC 0001 0000
			HandlerCanbus.update(53, (data[offset+2]>>2)&1);//     0000 0100
			HandlerCanbus.update(15, (data[offset+2]>>1)&1);//     0000 0010
			int signalUp = 1;
			int signalDown = 1;
			int signalMid = 1;
			// Mode 1 gives mid, 2 mid and down, 3 down, 4 up and down; any other mode clears all
			// three. Every branch overwrites the initial values of 1.
			switch((data[offset+3]>>4)&0x0F){
				case 1:
					//FACE
					signalMid = 1;
					signalUp = 0;
					signalDown = 0;
					break;
				case 2:
					//F-F
					signalMid = 1;
					signalUp = 0;
					signalDown = 1;
					break;
				case 3:
					signalMid = 0;
					signalUp = 0;
					signalDown = 1;
					break;
				case 4:
					//F&F
					signalMid = 0;
					signalUp = 1;
					signalDown = 1;
					break;
				default:
					signalMid = 0;
					signalUp = 0;
					signalDown = 0;
					break;
			}
			HandlerCanbus.update(18, signalUp);
			HandlerCanbus.update(19, signalMid);
			HandlerCanbus.update(20, signalDown);
			//风量
			HandlerCanbus.update(21, ((data[offset+3])>>0)&0x0F);
		    int left_temp = data[offset+4]&0xFF;
			// 驾驶室温度
			if (left_temp == 0) {
				HandlerCanbus.update(27, -2);
			} else if (left_temp == 30) {
				HandlerCanbus.update(27, -3);
			} else {
				HandlerCanbus.update(27, (data[offset+4]&0xFF));
			}

		int Temperature = data[offset+5]&0xFF;
		// A valid byte becomes value*5+600, so 10 gives 650. The values 0x00, 0xFE and 0xFF send 0
		// instead.
		if(Temperature != 0x00 && Temperature != 0xFF && Temperature != 0xFE){
			HandlerMain.tempOut2(Temperature*5+600);
		}else{
			HandlerMain.tempOut2(0);
		}
	}

    private void CarData(byte[] data, int offset) {
		HandlerCanbus.update(U_CARINF_D27_D0_B70, data[offset+2]&0xFF);

    }
	
	@Override
	public void out() {
		// Removes only the ACC notifier and its tick, matching what in() registered.
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}
	
	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 0x01);
		
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		// 门状态
		CANBUS_INFO.mExistDoor = 1;
		// 空调信息
		CANBUS_INFO.mExistAir = 1;
		// 外部温度
		CANBUS_INFO.mExistTempOut = 1;
		//空调控制
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// Each command needs at least 2 ints; any other what value sends nothing.
		switch( what ) {
		case 0:
			ToolkitDev.writeMcu(0xE3, -32, 2, ints[0], ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, 0x75, 2, ints[0], ints[1]);
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// No queries are supported; the method returns null for every request.
		return null;
	}
	
	@Override
	public void register(IModuleCallback callback, int what, int arg1)
			throws RemoteException {
		// Indexes outside 0 to 98 are ignored, so no callback is sent for them.
		if( what >= 0 && what < U_CNT_MAX  ) {
			ModuleCallbackList.update( callback, what, new int[]{DataCanbus.DATA[what]});
		}
	}
}
