/*
 * Decodes frames from one car's CAN adapter into the app's shared data, and sends commands and the
 * clock back to the MCU. onHandle switches on the frame's first byte and spreads its bits over
 * HandlerCanbus.update ids, HandlerAnalysis key events, HandlerMain outside temperature or the
 * version string. in() declares which features the car has, hooks the ACC-on notifier and starts
 * the clock sender. out() undoes all three. register() replays an id's current stored value to a
 * new callback.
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
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_LZ_Benz_Smart extends CanbusBase{

	/**
	 * Ids for the two low bits of frame 0x38, kept below U_CNT_MAX so register() can answer them.
	 */
	public static final int U_CARSET_D38_D0_B0 = 98;
	public static final int U_CARSET_D38_D0_B1 = 99;
	public static final int U_CNT_MAX = 100;
	
	int CanKey = 0;
	/**
	 * Row index of the key last pressed, or 0xFF when none is held, so a release is reported for
	 * the pressed key whatever code the release frame carries.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Each row maps a code from the car to the key code passed to HandlerAnalysis.keyEvent.
	 */
	int[][] KeyCanKeyTable = {
			{1,7},
			{2,8},
			{3,4},
			{4,3},
			{5,18},
			{6,12},
			{7,2},
	};
		
	@Override
	public void onHandle(byte[] data, int off, int size)
	{
		switch (data[off])
		{
			case 0x20:
			{
				byte B0 = data[off + 2];
				byte B1 = data[off + 3];
				
				CanKey = B0 & 0xFF;
				int i = 0;
				// Linear search. When the code is unknown, i ends equal to the table length, which
				// blocks the press below. Example: B0=3 stops at i=2, so B1=1 sends keyEvent(4, 0)
				// and a later B1=0 sends keyEvent(4, 1).
				while(i < KeyCanKeyTable.length)
				{
					if(CanKey == KeyCanKeyTable[i][0])
					{
						if(CanKey != 0)
						{
							TemCanKey = i;
						}
						break;
					}
					i++;
				}
				if(((B1 & 0xFF) == 0x01))
				{
					if (i < KeyCanKeyTable.length)
		             {
		                 HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
		             }
				}
				else if ((B1 & 0xFF) == 0x00)
				{
					if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xFF))
		              {
		                  HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
		              }
					// Cleared after every release, so a second release frame sends nothing.
					TemCanKey = 0xFF;
				}
			}
			break;
		case 0x24:
		{
			int B0 = data[off + 3] & 0xFF;
			// Bits 0 and 1 feed ids 1 and 2, swapped when the driver sits on the right.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{B0>>0 & 0x01});
				HandlerCanbus.update(2, new int[]{B0>>1 & 0x01});

			}else {
				HandlerCanbus.update(1, new int[]{B0>>1 & 0x01});
				HandlerCanbus.update(2, new int[]{B0>>0 & 0x01});
			}
			HandlerCanbus.update(4, new int[]{B0>>3 & 0x01});
			HandlerCanbus.update(3, new int[]{B0>>2 & 0x01});

		}
		break;
		case 0x26:
		{
			HandlerCanbus.HandguijNew(data[off+2],data[off+3],false,0x21C);
		}
		break;
		case 0x30:
		{
			// Bytes after the two-byte header, decoded with the platform default charset.
			String canVer = new String(data, off+2, size-2);
			HandlerCanbus.canbusVer(canVer);
		}
		break;
		case 0x38:
		{
			HandlerCanbus.update(U_CARSET_D38_D0_B0, new int[]{data[off + 2]>>0 & 0x01});
			HandlerCanbus.update(U_CARSET_D38_D0_B1, new int[]{data[off + 2]>>1 & 0x01});

		}
		break;
			case 0x21:
				int B0 = data[off + 2] & 0xFF;
				int B1 = data[off + 3] & 0xFF;
				int B2 = data[off + 4] & 0xFF;
				int B3 = data[off + 5] & 0xFF;
				int B4 = data[off + 6] & 0xFF;
				HandlerCanbus.update(10, new int[]{B0>>7 & 0x01});
				HandlerCanbus.update(11, new int[]{B0>>6 & 0x01});
				HandlerCanbus.update(12, new int[]{B0>>5 & 0x01});
				HandlerCanbus.update(13, new int[]{B0>>4 & 0x01});
				HandlerCanbus.update(16, new int[]{B0>>3 & 0x01});
				HandlerCanbus.update(65, new int[]{B0>>1 & 0x01});
				HandlerCanbus.update(18, new int[]{B1>>7 & 0x01});
				HandlerCanbus.update(19, new int[]{B1>>6 & 0x01});
				HandlerCanbus.update(20, new int[]{B1>>5 & 0x01});
				HandlerCanbus.update(21, new int[]{B1>>0 & 0x0F});
				HandlerCanbus.update(27, new int[]{B2 & 0xFF});
				// B4 selects the form. 0xF0 sends B3*10+600 to tempOut (B3=25 gives 850). 0x0F
				// sends the same value with bit 28 set to tempOut2. Anything else sends 0 to
				// tempOut2.
				if (B4 == 0xf0) {
					HandlerMain.tempOut((B3*10 + 600));
				}else if (B4 == 0x0f) {
					int temp = (B3*10 + 600) & 0xffffffff;
					HandlerMain.tempOut2(temp | 0x10000000);
				}else {
					HandlerMain.tempOut2(0);
				}
			break;
		default:
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistAirControl = 0;
		
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

		// mSendTime is removed again in out(), so in() and out() must be paired.
		HandlerCanbus.addSecondTick(mSendTime);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);

		HandlerCanbus.removeSecondTick(mSendTime);
	}

	@Override
	public void cmd(int what, int[] args, float[] argsf, String[] argsStr)
			throws RemoteException {
		switch (what)
		  {
		  case 0:
		    // Reads args[0] and args[1], so args needs at least two elements.
		    ToolkitDev.writeMcu(227, 198, 2, args[0], args[1]);
		    break;
		  default:
		    break;
		  }
	}

	@Override
	public ModuleObject get(int what, int[] args, float[] argsf, String[] argsStr)
			throws RemoteException {
		return null;
	}

	
	@Override
	public void register(IModuleCallback cb, int what, int st1)
			throws RemoteException
	{
		// Only ids 0 to 99 are served; any other id is ignored without a reply.
		if(what >= 0 && what < U_CNT_MAX)
		{
			ModuleCallbackList.update(cb, what, new int[]
				{DataCanbus.DATA[what]});
		}
	}
	
	//时间
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			// 0 when the system uses 24-hour time, 1 for 12-hour.
			int hourFormat = 1;
			if (DateFormat.is24HourFormat(App.getInstance()))
			{
				hourFormat = 0;
			}else {
				hourFormat = 1;
			}
			byte hour = (byte)t.hour;
			byte minute = (byte)t.minute;
			// -58 is the same byte as the 198 used in cmd(). Time.month counts from zero, hence
			// month + 1. The year is sent as its offset from 2000 so that it fits one byte.
			ToolkitDev.writeMcu(227, -58, 6, (byte) (t.year - 2000), (byte)(t.month + 1), 
					(byte)t.monthDay, hour, minute, hourFormat);
		}
	};
}
