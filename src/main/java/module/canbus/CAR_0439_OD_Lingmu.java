/*
 * Decodes CAN frames for this vehicle into key presses, a combined two-byte value passed to
 * HandguijNew, the box version string, door states and a 360-view trigger. onHandle dispatches on
 * the first frame byte and reads the payload from offset+2. Keys use a table lookup with a
 * held-row index so that a release sends UP for the key pressed earlier. in() declares doors only,
 * cmd does nothing, and register replays slots 0 to 6.
 */
package module.canbus;

import android.os.RemoteException;
import android.view.KeyEvent;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0439_OD_Lingmu extends CanbusBase{
	
	/**
	 * Limits register to slots 0 to 6, which covers the door slots 1 to 5.
	 */
	public static final int U_CNT_MAX = 7;

	int CanKey = 0;
	int TemCanKey = 0xFF;
	/**
	 * Column 0 is the raw key byte and column 1 the code passed to HandlerAnalysis.keyEvent;
	 * TemCanKey holds the held row, with 0xFF meaning none.
	 */
	int KeyCanKeyTable[][] =
			{   {0x01, 7},
				{0x02, 8},
				{0x03, 4},
				{0x04, 3},
				{0x05, 18},
				{0x06, 12},
				{0x07, 2},
				{0x08, 13}};
	
	@Override
	public void onHandle(byte[] data, int offset, int len) {
		switch (data[offset]) {
			case 0x20: {
				byte Data0 = data[offset+2];
				byte Data1 = data[offset+3];
				CanKey = Data0 & 0xFF;
				int i;
				for (i=0; i<KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if(CanKey != 0)
						{
							TemCanKey = i;
						}
						break;
					}
		    	}
				// Key 0x05 sends a full DOWN/UP pair, 26 when there is an incoming or active call
				// and 18 otherwise.
				switch (CanKey) {
				case 0x05:
					if((Data1&0xff) == 1)//接听电话
					{
						switch (DataBt.sPhoneState) {
						case 3:// 来电
						case 5:// 通话
							HandlerAnalysis.keyEvent(26, KeyEvent.ACTION_DOWN);
							HandlerAnalysis.keyEvent(26, KeyEvent.ACTION_UP);
							break;
						default:
							HandlerAnalysis.keyEvent(18, KeyEvent.ACTION_DOWN);//拨电话
							HandlerAnalysis.keyEvent(18, KeyEvent.ACTION_UP);
							break;
						}
					}
					break;
				default: {
					// Any nonzero state counts as a press here. A zero state releases the row
					// saved in TemCanKey and then clears it to 0xFF.
					if ((Data1&0xff) != 0) {
						if(CanKey != 0)
						{
							if(i < KeyCanKeyTable.length)
							{
								HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], KeyEvent.ACTION_DOWN);//短按
							}
						}
					} else {
						//按结时
						if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
						{
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], KeyEvent.ACTION_UP);//抬起
						}
						TemCanKey = 0xFF;
					}
					break;
				}
				}
				break;
			}
			case 0x26: {
				byte Data0 = data[offset+2];
				byte Data1 = data[offset+3];
				HandlerCanbus.HandguijNew(Data0, Data1, false, 540);
				break;
			}
			
			case 0x30: {
				// The version bytes start at offset+2 and run for len-2 bytes.
				HandlerCanbus.canbusVer(new String(data, offset + 2, len - 2));
				break;
			}
			case 0x41: {
				int c = data[2 + offset] & 0xFF;
				// Door bits are read only when byte 2 is 1. Bits 0 and 1 swap between slots 1 and
				// 2 by driver side, and bits 3, 2 and 4 go to slots 4, 3 and 5.
				if (c == 1) {
					byte Data = data[3+offset];
					if (DataCanbus.sDriverOnRight == 0) {
						HandlerCanbus.update(2, new int[]{Data>>1&0x1});
						HandlerCanbus.update(1, new int[]{Data>>0&0x1});
					} else {
						HandlerCanbus.update(2, new int[]{Data>>0&0x1});
						HandlerCanbus.update(1, new int[]{Data>>1&0x1});
					}
					HandlerCanbus.update(4, new int[]{Data>>3&0x1});
					HandlerCanbus.update(3, new int[]{Data>>2&0x1});
					HandlerCanbus.update(5, new int[]{Data>>4&0x1});
				}
				break;
			}
			case 0x7d: {
				switch (data[offset + 2] & 0xFF) {
					case 0x01:
						// Always uses the RZC variant, with no property check.
						Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[offset + 3] >> 3 & 0x1, data[offset + 3] >> 4 & 0x1, 0);
						ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, data[offset + 3] & 255}, null, null);
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		// Only doors are declared, with no app to show and no air, outside temperature, car UI or
		// rotation.
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistRotating = 0;
	}
	
	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts,
					String[] strs) throws RemoteException {
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
							String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}
}
