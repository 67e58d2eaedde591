/*
 * Decodes frames from a car CAN adapter into key events and shared canbus slots for climate and
 * door state, and sends no commands back to the MCU. onHandle switches on the first frame byte.
 * in() declares the available features and hooks the ACC-on handler from Type1Xp1Data, which out()
 * unhooks together with its tick. register() replays a stored slot value to a new callback,
 * bounded by U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0452_XP_Fiat_All extends CanbusBase
{

	/**
	 * Exclusive bound checked in register(); slots 62 and 65, written below, fall inside it.
	 */
	public static final int U_CNT_MAX = 98;
	int CanKey = 0;
	/**
	 * Row of the last pressed key in KeyCanKeyTable; 255 means none is held, so a release without
	 * a press sends nothing.
	 */
	int TemCanKey = 255;
	/* {CAN按键码, 系统按键码} */
	int[][] KeyCanKeyTable =
	{
			{ 1,7	},
			{ 2,8,	},
			{ 3,4	},
			{ 4,3	},
			{ 6,12 },
			{ 7,2	}
	};

	@Override
	public void onHandle(byte[] data, int start, int length)
	{
		byte KeyCanKey, ModeCanKey;
		byte b0,b1,b2;
		switch (data[start])
		{
			case 0x20:
				KeyCanKey = data[start + 2];
				ModeCanKey = data[start + 3];
				CanKey = KeyCanKey & 0xFF;
				int KeyIntCode;
				int i = 0;
				// Leaves i at the matching row, or at the table length for an unknown key. Mode 1
				// then sends that row with 0, and mode 0 sends the remembered row with 1; for
				// example, key 6 sends system key 12 with 0, then 12 with 1.
				for (int n = 0 ; n < KeyCanKeyTable.length ; n++)
				{
					if (CanKey == KeyCanKeyTable[n][0])
					{
						KeyIntCode = n;

						if (CanKey != 0)
						{
							TemCanKey = KeyIntCode;
						}
						break;

					}
					i++;
				}

				if ((ModeCanKey & 0xFF) == 0x01)
				{
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				}
				else if ((ModeCanKey & 0xFF) == 0x00)
				{
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 255;
				}
				break;

			case 0x21:
				b0=data[start+2];
				b1=data[start+3];
				b2=data[start+4];
				byte b3=data[start+5];
				byte b4=data[start+6];

				HandlerCanbus.update(10, new int[]{(b0>>7)&0x01});
				HandlerCanbus.update(11, new int[]{(b0>>6)&0x01});
				HandlerCanbus.update(12, new int[]{(b0>>5)&0x01});
				HandlerCanbus.update(62, new int[]{(b0>>4)&0x01});
				HandlerCanbus.update(13, new int[]{(b0>>3)&0x01});
				HandlerCanbus.update(16, new int[]{(b0>>0)&0x01});
				HandlerCanbus.update(18, new int[]{(b1>>7)&0x01});
				HandlerCanbus.update(19, new int[]{(b1>>6)&0x01});
				HandlerCanbus.update(20, new int[]{(b1>>5)&0x01});
				// Low four bits of payload byte 1, a value from 0 to 15.
				HandlerCanbus.update(21, new int[]{(b1>>0)&0x0F});
				HandlerCanbus.update(65, new int[]{(b4>>7)&0x01});

				// With persist.fyt.reversetemp set, the two temperature bytes trade slots 27 and
				// 28. Raw values are stored unsigned with no special cases for 0 or 30.
				if( SystemProperties.getBoolean("persist.fyt.reversetemp", false) )
				{
					b2 = data[start + 5];
					b3 = data[start + 4];
				}
				HandlerCanbus.update(27, new int[]{b2&0xff});
				HandlerCanbus.update(28, new int[]{b3&0xff});
				break;

			case 0x24:
				// Bits 0 and 1 of payload byte 0 swap between slots 1 and 2 when
				// DataCanbus.sDriverOnRight is nonzero.
				if (DataCanbus.sDriverOnRight == 0)
				{
					HandlerCanbus.update(1, new int[]{data[start + 2] >> 0 & 0x01});
					HandlerCanbus.update(2, new int[]{data[start + 2] >> 1 & 0x01});
				}
				else
				{
					HandlerCanbus.update(1, new int[]{data[start + 2] >> 1 & 0x01});
					HandlerCanbus.update(2, new int[]{data[start + 2] >> 0 & 0x01});
				}
				HandlerCanbus.update(4, new int[]{data[start + 2] >> 3 & 0x01});
				HandlerCanbus.update(3, new int[]{data[start + 2] >> 2 & 0x01});
				HandlerCanbus.update(5, new int[]{data[start + 2] >> 4 & 0x01});
				break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;//车门指示
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistAirControl = 0;
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		// Removes the ACC tick too, in case it is still running when the module is left.
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	/**
	 * Accepts no commands; every code is ignored.
	 */
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode,int update) throws RemoteException {
		// Replays the current value of slots 0..97 to a new callback; other codes are ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}

}
