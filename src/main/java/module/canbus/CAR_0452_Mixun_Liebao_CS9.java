/*
 * Decodes frames from another car's CAN adapter, dispatched on the frame's first byte: keys,
 * doors, climate flags, front and rear radar, steering input, engine speed and the version string.
 * Values go to HandlerCanbus.update ids, HandlerMain radar calls or HandlerAnalysis key events.
 * When ACC turns on, mAccOnOff starts CONTROL_CAR_ACCON, which repeats an ACC-state message to the
 * MCU for a few ticks. When ACC turns off, it sends one all-zero message instead. Recvflag is the
 * countdown both runnables share. register() replays stored values of ids below 97 to new
 * callbacks.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_Mixun_Liebao_CS9 extends CanbusBase{
	public static final int U_CNT_MAX = 97;
	
	int CanKey = 0;
	/**
	 * Index of the held key's row, or 0xFF when none is held; set and cleared by the 0x20 case.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Each row maps a car key code to a HandlerAnalysis key code.
	 */
	int[][] KeyCanKeyTable = {
			{1,7},
			{2,8},
			{3,3},
			{4,4},
			{5,12},
			{6,2},
			{7,18},
			{8,26},
			{9,5},
			{10,6},
			{11,25},
	};
	
	/**
	 * Countdown for CONTROL_CAR_ACCON, reset to 5 whenever a run starts or ends.
	 */
	byte Recvflag = 5;
	
	Runnable mAccOnOff = new Runnable() {
		
		@Override
		public void run() {
			if(DataMain.sAccOn == 1) {
				// Resetting the count here means every ACC-on gets the full number of sends, even
				// if an earlier run was still counting.
				HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}else {
				ToolkitDev.writeMcu(227, 192, 8, 0, 0, 0, 0, 0, 0, 0, 0);
			}
		}
	};
	
	private Runnable CONTROL_CAR_ACCON = new Runnable()
	{
	  public void run()
      {
        // Decrement comes before the test. Starting from 5, the message goes out on counts 4, 3, 2
        // and 1, four times, and the fifth tick stops the timer.
        Recvflag = (byte)(Recvflag - 1);
        if(Recvflag > 0)
        {
          ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
        }
        else
        {
          HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
          Recvflag = 5;
        }
      }
    };

	
	@Override
	public void onHandle(byte[] data, int off, int size) {

		switch (data[off])
		{
		case 0x20:
		{
			byte B0 = data[off + 2];
			byte B1 = data[off + 3];
			
			CanKey = B0 & 0xFF ;
			int i = 0;
			// Same press/release scheme as the table. For an unknown code, i reaches the table
			// length, so no press is sent. A release (B1=0) reports the remembered row, then
			// clears it.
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
				TemCanKey = 0xFF;
			}
		}
		break;
		case 0x3A://车门
		{
			byte B0 = data[off+2];

			// Bits 5 and 4 feed ids 1 and 2, swapped for right-hand drive. Bits 3 to 0 go to ids
			// 3, 4, 5 and 0.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{B0 >> 5 & 0x01});
				HandlerCanbus.update(2, new int[]{B0 >> 4 & 0x01});
			}else {
				HandlerCanbus.update(1, new int[]{B0 >> 4 & 0x01});
				HandlerCanbus.update(2, new int[]{B0 >> 5 & 0x01});
			}
			HandlerCanbus.update(3, new int[]{(B0>>3)&0x01});
			HandlerCanbus.update(4, new int[]{(B0>>2)&0x01});
			HandlerCanbus.update(5, new int[]{(B0>>1)&0x01});
			HandlerCanbus.update(0, new int[]{(B0>>0)&0x01});

		}
		break;
		case 0x21:
		{
			int B0 = data[off + 2] & 0xFF;
			int B1 = data[off + 3] & 0xFF;
			int B2 = data[off + 4] & 0xFF;
			int B3 = data[off + 5] & 0xFF;
			HandlerCanbus.update(52, new int[]{B0>>6 & 0x01});
			HandlerCanbus.update(54, new int[]{B0>>5 & 0x01});
			HandlerCanbus.update(13, new int[]{B0>>4 & 0x01});
			HandlerCanbus.update(11, new int[]{B0>>3 & 0x01});
			HandlerCanbus.update(12, new int[]{B0>>2 & 0x01});
			HandlerCanbus.update(65, new int[]{B0>>1 & 0x01});
			HandlerCanbus.update(16, new int[]{(B0>>0)&0x01});
			HandlerCanbus.update(21, new int[]{B1 & 0xFF});
			int front = 0;
			int back = 0;
			int face = 0;
			// B2 is a mode number turned into three flags. For example, 4 gives back=1, face=1,
			// front=0, and any value above 4 clears all three.
			switch (B2) {
			case 0:
				front = 0x01;
				break;
			case 1:
				front = 0x01;
				face = 0x01;
				break;
			case 2:
				face = 0x01;
				break;
			case 3:
				back = 0x01;
				break;
			case 4:
				back = 0x01;
				face = 0x01;
				break;

			default:
				break;
			}
			HandlerCanbus.update(18, new int[]{back});
			HandlerCanbus.update(19, new int[]{front});
			HandlerCanbus.update(20, new int[]{face});
			// The two end values of B3 are passed on as -2 (for 0x00) and -3 (for 0xFF) instead of
			// raw. Any other value goes through unchanged.
			if(B3 == 0x00)
			{
				HandlerCanbus.update(27, new int[]{0xFFFFFFFE});
			}
			else if(B3 == 0xFF)
			{
				HandlerCanbus.update(27, new int[]{0xFFFFFFFD});
			}
			else
			{
				HandlerCanbus.update(27, new int[]{B3});
			}
		}
		break;
		case 0x22://后雷达
		// Each byte is converted separately by Type1Xp1Data.CarGetRadarDistance15.
		HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance15(data[off+2]&0xFF));
		HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(data[off+3]&0xFF));
		HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(data[off+4]&0xFF));
		HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance15(data[off+5]&0xFF));
		break;
		case 0x23://前雷达
		{
			int B0 = data[off+2] & 0xFF;
			int B1 = data[off+3] & 0xFF;
			int B2 = data[off+4] & 0xFF;
			int B3 = data[off+5] & 0xFF;
			// All four zero turns the radar display off. Otherwise it is turned on only when a
			// reading changed and sHostBackcar is 0, which also sets radarnum to 4 and starts the
			// CONTROL_CAR_RADAR tick.
			if((B0 == 0) && (B1 == 0) && (B2 == 0) && (B3 == 0x00))
			{
				HandlerMain.radar(0);
			}
			else
			{
				if((Type1Xp1Data.RadarFl != B0) || (Type1Xp1Data.RadarFml != B1) || (Type1Xp1Data.RadarFmr != B2) || (Type1Xp1Data.RadarFr != B3))
				{
					if (DataMain.sHostBackcar == 0)
					{
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum = 4;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				}
			}
			// Stored on every frame, so the next frame is compared against this one.
			Type1Xp1Data.RadarFl = B0;
			Type1Xp1Data.RadarFml = B1;
			Type1Xp1Data.RadarFmr = B2;
			Type1Xp1Data.RadarFr = B3;

			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance15(data[off + 2]&0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance15(data[off + 3]&0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance15(data[off + 4]&0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance15(data[off + 5]&0xFF));

		}
		break;
		case 0x29:
		{
			// Little-endian: byte off+3 is the high byte, so 0x00 then 0x80 gives 0x8000. That
			// value is reported as a HandguijNew call with both bytes 0 and the flag true.
			int key = (data[off + 3] << 8 & 0xFF00 | data[off + 2] & 0xFF);
			if (key == 0x8000) {
				HandlerCanbus.HandguijNew(0, 0, true, 0x19B4);
			}else {
				HandlerCanbus.HandguijNew(data[off+2], data[off+3], false, 0x19B4);
			}
		}
		break;
		case 0x50:
		{
			// Big-endian: bytes 0x0B, 0xB8 give 3000. Id 1032 is above U_CNT_MAX, so register()
			// never replays it.
			int engine_speed = (data[off+2]<<8&0xFF00|data[off+3]&0xFF)&0xffff;
			HandlerCanbus.update(1032,new int[]{engine_speed});
		}
		break;
		case (byte) 0xFF:
			// Version text runs from the byte after the two-byte header to the end of the frame.
			String canVer = new String(data, off+2, size-2);
			HandlerCanbus.canbusVer(canVer);
			break;
		default:
			break;
		}
	
	}

	@Override
	public void in() {
		CANBUS_INFO.mNewExistAir_SP = 0;
		// The canbus app is listed only in portrait; in landscape mAppShow is null.
		if(App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		}
		else
		{
			CANBUS_INFO.mAppShow = null;
		}
		CANBUS_INFO.mExistDoor = 1;  //车门
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistTempOut = 0;  //显示察外
		CANBUS_INFO.mExistRotating = 1;
		
		 // Paired with removeNotify in out().
		 EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
	}

	@Override
	public void cmd(int what, int[] args, float[] argsf, String[] argsStr)
			throws RemoteException {
		switch (what)
		  {
		  case 0:
		    // Reads args[0] and args[1], so args needs at least two elements.
		    ToolkitDev.writeMcu(227, 224, 2, args[0], args[1]);
		    break;
		  default:
		    break;
		  }
	}

	@Override
	public ModuleObject get(int what, int[] args, float[] argsf, String[] argsStr)
			throws RemoteException {
		// No value is provided for any what.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int st1)
			throws RemoteException {
		if (what >= 0 && what < U_CNT_MAX)
		    {
		      ModuleCallbackList.update(cb, what, new int[] { DataCanbus.DATA[what] });
		}
	}

}
