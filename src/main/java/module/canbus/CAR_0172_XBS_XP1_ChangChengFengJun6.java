/*
 * Turns canbus frames into steering-key events, air-conditioner state, outside temperature and
 * light settings. Key and outside-temperature handling run only when isAnalysisByServer() is true.
 * The air and light values are always published through HandlerCanbus.update, and register()
 * replays their latest values from DataCanbus.DATA. in() declares air and outside temperature
 * present and doors absent.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0172_XBS_XP1_ChangChengFengJun6 extends CanbusBase {

    public static final int U_DAYTIME_RUNING_LIGHTS_ON =99;
    public static final int U_SENSITIVITY_OPEN_BIGLAMP =98;
	/**
	 * Makes register() accept codes 0..99, covering the air codes 10..65 and the two light codes.
	 */
	public static final int U_CNT_MAX = U_DAYTIME_RUNING_LIGHTS_ON+1;

	int CanKey = 0;
	int TemCanKey = 0xff;
	/**
	 * Received key byte to key code; unmatched bytes raise no press, and a release reuses the row
	 * saved in TemCanKey.
	 */
	int[][] KeyCanKeyTable = { 
			{ 0x01, 7 },//NAVI
			{ 0x02, 8 },//MODE
			{ 0x03, 4 },//NEXT
			{ 0x04, 3 },//PRE
			{ 0x09, 18 },//OK
			{ 0x0A, 26 },//AMS
			{ 0x0B, 12 },//AS
			};

	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start]) {
		case 0x01:
			if (DataCanbus.isAnalysisByServer()) {
				int key = data[start + 2];
				int value = (data[start + 3] & 0xff);
				
				CanKey = (key & 0xff);
				
				int i;
				
				for(i=0;i<KeyCanKeyTable.length;i++)
				{
					if(CanKey == KeyCanKeyTable[i][0])
					{
					if(CanKey != 0)					
					TemCanKey = i;			
					break;
					}
				}
				if(value != 0)
				{
					if(i < KeyCanKeyTable.length)
					{
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}						
				}
				else
				{
					if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xff)) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xff;
				}				
		    }		
		    break;
		case 0x02:
			 {
			int value1 = data[start + 2];
			// Bits 7, 6, 5, 3 and 1 of byte 2 go to codes 10, 11, 12, 13 and 65 as 0 or 1.
			HandlerCanbus.update(10, new int[] { (value1 >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (value1 >> 6) & 0x01 });
			HandlerCanbus.update(12, new int[] { (value1 & 0x20) == 0 ? 0 : 1 });
			HandlerCanbus.update(13, new int[] { (value1 >> 3) & 0x01 });
			HandlerCanbus.update(65, new int[] { (value1 >> 1) & 0x01 });

			value1 = data[start + 3];
			// bit[7.6.5.4] 0:manual 2:main 4:driver 6:main+driver 8:pass
			// 10:pass + main 12:pass + driver
			int val = ((value1 >> 4) & 0x0f);
			int wl = 0;
			int wr = 0;
			int wm = 0;
			// The nibble sets the right, left and middle flags, sent as codes 19, 18 and 20. For
			// example, 10 sets right and middle, and any value not listed, including 0, leaves all
			// three at 0.
			switch (val) {
			case 8:
				wr = 1;
				break;
			case 4:
				wl = 1;
				break;
			case 12:
				wr = 1;
				wl = 1;
				break;
			case 2:
				wm = 1;
				break;
			case 10:
				wr = 1;
				wm = 1;
				break;
			case 6:
				wl = 1;
				wm = 1;
				break;
			}

			HandlerCanbus.update(19, new int[] { wr });
			HandlerCanbus.update(18, new int[] { wl });// 前排 左
			HandlerCanbus.update(20, new int[] { wm });

			// 多模式
			val = (value1 & 0x1f);
			// The low five bits of byte 3 go to code 21 unchanged.
			HandlerCanbus.update(21, new int[] { val });

			// 温度
			int temp_1 = data[start + 4];
			int temp_2 = data[start + 5];
			
			// When this system property is true, bytes 4 and 5 swap before decoding, so codes 27
			// and 28 exchange sources.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				temp_1 = data[start + 5];
				temp_2 = data[start + 4];
			}
					
			// 0xFF, 0x00 and 0x7F publish -3, -2 and -1. Any other byte uses only its low nibble
			// plus 17, e.g. 0x05 gives 22 and 0x1F gives 32.
			switch (temp_1) {
			case (byte) 0xFF:
				HandlerCanbus.update(27, new int[] { 0xFFFFFFFD });
				break;
			case 0x00:
				HandlerCanbus.update(27, new int[] { 0xFFFFFFFE });
				break;
			case (byte) 0x7F:
				HandlerCanbus.update(27, new int[] { 0xFFFFFFFF });
				break;
			default:
				temp_1 = (temp_1 & 0x0f) + 17;
				if (temp_1 > 32) {
					temp_1 = 32;
				}
				HandlerCanbus.update(27, new int[] { temp_1 });
				break;
			}

			switch (temp_2) {
			case (byte) 0xFF:
				HandlerCanbus.update(28, new int[] { 0xFFFFFFFD });
				break;
			case 0x00:
				HandlerCanbus.update(28, new int[] { 0xFFFFFFFE });
				break;
			case (byte) 0x7F:
				HandlerCanbus.update(28, new int[] { 0xFFFFFFFF });
				break;
			default:
				temp_2 = (temp_2 & 0x0f) + 17;
				if (temp_2 > 32) {
					temp_2 = 32;
				}
				HandlerCanbus.update(28, new int[] { temp_2 });
				break;

			}
			 }
			 // Runs after the air block of the same frame, only under server analysis.
			 if (DataCanbus.isAnalysisByServer()) {
				 int value = data[start + 7];
		         int celsius = 0;
		         int val = value & 0xff;
                 // Bit 7 is a sign flag over a 7-bit magnitude, not two's complement: 0x85 gives
                 // 1000 - 50 = 950 and 0x05 gives 1050.
                 if ((val & 0x80) != 0) {
                	  celsius = 1000 - 10 * (val & 0x7f);
                 } else {
                	  celsius = 1000 + 10 * val;
                 }
                 HandlerMain.tempOut(celsius);
		     }
			break;
		case 0x0A:
			{
			// 灯效等级，最大为10
			int d = data[start + 2]&0xF;
			// Low nibble of byte 2, capped at 10, so 0x0C publishes 10.
			HandlerCanbus.update(U_SENSITIVITY_OPEN_BIGLAMP, new int[] {d >10 ? 10 : d});
			// Bit 0 of byte 3 is always published as code 99 and drives ArmLamplet only under
			// server analysis.
			HandlerCanbus.update(U_DAYTIME_RUNING_LIGHTS_ON, new int[] {(data[start + 3] & 1)==0 ? 0 : 1});
			if (DataCanbus.isAnalysisByServer()) {
			   int digital = data[start + 3] & 1;
				if(digital != 0)
				{
				   HandlerCanbus.ArmLamplet(1);
				}
				else
				{
				   HandlerCanbus.ArmLamplet(0);
				}
			}
		}
			break;
		}
	}


	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		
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
	public void register(IModuleCallback callBack, int cmd, int state) throws RemoteException {
		// Sends the callback the value now stored in DataCanbus.DATA for that code.
		if (cmd >= 0 && cmd < U_CNT_MAX) {
			ModuleCallbackList.update(callBack, cmd,new int[] {DataCanbus.DATA[cmd]});
		}
	}

}
