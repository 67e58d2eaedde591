/*
 * Turns another vehicle's CAN frames into key, door, setting, climate, outside-temperature,
 * steering-angle, speed and version updates, and sends the clock to the MCU. onHandle switches on
 * the command byte at addr, reads payload bytes from addr+2 and stores the results in numbered
 * slots through HandlerCanbus and HandlerMain. in registers the ACC-on listener and two
 * once-a-second runnables: one writes the current time, the other calls CarDisNormal5. out removes
 * all three, so every in needs a matching out or the ticks keep firing.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0454_OD_Yiqi_JieFang_All extends CanbusBase{
	public static final int U_CARSET_D27_D0_B1=98;
	public static final int U_CARSET_D27_D0_B0=99;
    public static final int U_CNT_MAX=100;
    int TemCanKey = 0xFF;
 	int CanKey=0;
    /**
     * Column 0 is the CAN key code and column 1 the code passed to HandlerAnalysis.keyEvent;
     * TemCanKey keeps the index of the held key so that the release sends the matching up event.
     */
    int KeyCanKeyTable[][] = {
    		//0x20
    		{0x01, 7},
    		{0x02, 8},
    		{0x03, 4},
    		{0x04, 3},
    		{0x06, 12},
    		{0x07, 2},
    		{0x08, 13},
    		{0x09, 18},
    		{0x0A, 26},
    		{0x0B, 29},
    		};
	@Override
	public void onHandle(byte[] data, int addr, int len) {
		int i;
		switch (data[addr]) {
		case 0x20:// 方向盘按键
		{
			int keyCode = data[addr + 2] & 0xFF, keyState = data[addr + 3] & 0xFF;

			CanKey = keyCode;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey != KeyCanKeyTable[i][0])
					continue;
				else {
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}
			// State 1 sends a down event only for a known code (i below the table length), and
			// state 0 sends the up event for the remembered key and clears TemCanKey, so a second
			// release does nothing.
			if (keyState == 0x01){
				// action = DOWN
				if (i < KeyCanKeyTable.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
			}else if (keyState == 0x00){
				// action = UP
				if (TemCanKey < KeyCanKeyTable.length  && TemCanKey!= 0xFF)
				HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				TemCanKey = 0xFF;
			}
		}
		break;

		case 0x24:// 门
		{
			int doors = data[addr + 2];
			// Bits 6 and 7 of byte 2 go to slots 1 and 2, swapped when the driver sits on the
			// right; bits 4, 5 and 3 go to slots 3, 4 and 5.
			if (DataCanbus.sDriverOnRight == 0){
				HandlerCanbus
				.update(1,new int[] { (doors >> 6) & 0x01 });
				HandlerCanbus
				.update(2,new int[] { (doors >> 7) & 0x01 });
			}else{
				HandlerCanbus
				.update(1,new int[] { (doors >> 7) & 0x01 });
				HandlerCanbus
				.update(2,new int[] { (doors >> 6) & 0x01 });
			}

			HandlerCanbus
					.update(3,new int[] { (doors >> 4) & 0x01 });
			HandlerCanbus
					.update(4,new int[] { (doors >> 5) & 0x01 });
			HandlerCanbus
					.update(5,new int[] { (doors >> 3) & 0x01 });
		}
		break;

		case 0x27:
		{
			HandlerCanbus.update(CAR_0454_OD_Yiqi_JieFang_All.U_CARSET_D27_D0_B1, new int[]{(data[addr +2] >> 1)&0x01});
			HandlerCanbus.update(CAR_0454_OD_Yiqi_JieFang_All.U_CARSET_D27_D0_B0, new int[]{(data[addr +2] >> 0)&0x01});
		}
		break;
		case 0x28:
		{
			// 空调
			int arg0 = data[addr + 2] & 0xFF;
			int arg1 = data[addr + 3] & 0xFF;
			int arg2 = data[addr + 4] & 0xFF;
			int arg3 = data[addr + 5] & 0xFF;

			HandlerCanbus
					.update(10, new int[] { (arg0 >> 7) & 0x01 });
			HandlerCanbus
					.update(11, new int[] { (arg0 >> 6) & 0x01 });
			HandlerCanbus
					.update(12, new int[] { (arg0 >> 5) & 0x01 });
			HandlerCanbus
					.update(13, new int[] { (arg0 >> 4) & 0x01 });
			HandlerCanbus
					.update(53, new int[] { (arg0 >> 2) & 0x01 });
			HandlerCanbus
					.update(65, new int[] { (arg0 >> 1) & 0x01 });

			// The high nibble of byte 3 is a mode from 1 to 4 split into flags for slots 18, 19
			// and 20, and 0 or any other value clears them; the low nibble goes to slot 21.
			int arg0high = (arg1 >> 4) & 0x0F;

			int iswind, islower, isupper;
			iswind =  islower =  isupper = 0;
			switch (arg0high) {
			case 1:
				islower = 1;
				break;
			case 2:
				islower = 1;
				isupper = 1;
				break;
			case 3:
				isupper = 1;
				break;
			case 4:
				iswind = 1;
				isupper = 1;
				break;
			}
			HandlerCanbus.update(18, new int[] { iswind });
			HandlerCanbus.update(19, new int[] { islower });
			HandlerCanbus.update(20, new int[] { isupper });
			HandlerCanbus.update(21, new int[] { arg1 & 0x0F });

			int temperature2 = arg2 & 0xFF;
			// 0 becomes -2 and 30 becomes -3, 1 to 29 become value*5+170 (so 10 is stored as 220),
			// and any other byte becomes -1.
			switch(temperature2){
			case 0:
				temperature2 = -2;
				break;
			case 30:
				temperature2 = -3;
				break;
			default:
				if(temperature2>=1 && temperature2<=29){
					temperature2 = (temperature2*5)+10+160;
				}else{
					temperature2 = -1;
				}
				break;
			}
			HandlerCanbus.update(27, new int[] { temperature2 });

			// 车外温度
			arg0 = arg3;
			// 0x00, 0xFE and 0xFF are reported as 0, and other values become value*5+600, so 80
			// reaches tempOut2 as 1000.
			if(arg0!=0xFE && arg0!=0xFF  && arg0!=0x00){
				arg0 = (arg0)*5+10+590;
			}else{
				arg0 = 0;
			}
			HandlerMain.tempOut2(arg0);
		}
		break;

		case 0x29:// 过滤解码
			HandlerCanbus
				.HandguijNew(data[addr + 2] & 0xff,
					data[addr + 3] & 0xff,
					false,
					0x1E77);
			break;
		case 0x7D:
			switch (data[addr + 2] & 0xff) {
			case 0x01:
				ModuleCallbackList.update(DataCanbus.MCLS, 0x0419, new int[] { 11,data[addr + 3] & 0xff },null, null);
				// This persisted property chooses which 360-view helper gets bits 3 and 4; the
				// callback update is sent first either way.
				if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0){
					Type1Xp1Data.CanbusRightAndLeft360View(
							(data[addr + 3] >> 3) & 0x01,
							(data[addr + 3] >> 4) & 0x01,
							0
					);
				}else{
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
							(data[addr + 3] >> 3) & 0x01,
							(data[addr + 3] >> 4) & 0x01,
							0
					);
				}

				break;
			case 0x03:
				// Speed is little-endian in bytes 3 and 4 and is divided by 100 with truncation,
				// so 0x10 and 0x27 give 10000 and then 100.
				int speed1 = (((data[addr + 4] << 8) & 0xFF00) | (data[addr + 3] & 0xFF));
				speed1 = speed1 / 100;
				HandlerCanbus.update(1031, new int[]{speed1});
				ModuleCallbackList.update(DataCanbus.MCLS, 0x0419, new int[] { 1,speed1 },null, null);
				break;
			}
			break;
			case 0x7F:// 版本号
				String string1=new String(data, addr + 2, len - 2);
				HandlerCanbus.canbusVer(string1);
				break;
		}
	}

    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            // Runs every second while registered; Time.month counts from zero, hence the +1 below.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Low 8 bits of the year, then month in the high nibble with year bits 8 to 11 in the
            // low nibble, then day, hour, minute and a zero byte.
            byte data[] = new byte[] {
                    (byte)t.year,             //年
                    (byte)(((t.month+1)<<4) & 0xF0 |  (t.year >> 8) & 0x0F),       //月【4bit】 + 年【4bit高位】
                    (byte)t.monthDay,         //日
                    (byte)t.hour,             //时
                    (byte)t.minute,           //分
                    0x00
            };
            ToolkitDev.writeMcu(0xE3,	0xC8,	0x06, data[0] & 0xFF, data[1] & 0xFF, data[2], data[3], data[4], 	data[5]);
        }
    };
    
    private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal5();
		}
	};
	
	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mSendTime);
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};//接管的APP包名
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		HandlerCanbus.addSecondTick(mCarDisNormal);
	}
	
	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
	}
	
	@Override
	public void cmd(int type, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (type) {
		case 0:
			ToolkitDev.writeMcu(0xE3, 	0xE0, 	0x02, ints[0], ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, 	0x75, 	0x02, ints[0], ints[1]);
			break;

		}
	}

	@Override
	public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int id, int pkg) throws RemoteException {
		// Only ids 0 to U_CNT_MAX-1 get their current DataCanbus.DATA value pushed back at once.
		if (id < U_CNT_MAX && id >= 0) {
			ModuleCallbackList.update(cb, id, new int[] { DataCanbus.DATA[id] });
		}
	}
	
}
