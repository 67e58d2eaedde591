/*
 * Decodes incoming CAN frames into key events, door flags, radar and parking values and
 * turn-signal updates, and sends the clock and the ACC state to the MCU; the command byte at
 * data[dataLen] selects the decoding. Decoded values go to HandlerCanbus.update under ids 1 to 5
 * and 7 to 16, and register() replays stored values for ids below U_CNT_MAX. TemCanKey links a
 * key's press frame to its release frame, and Recvflag links the ACC-on notifier to the one-second
 * tick it starts. in() adds the notifier and the clock tick; out() removes them together with any
 * running ACC tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0453_OD_Zhidou_All extends CanbusBase {
	

	int CanKey=0;
	/*********按键canbus转键值*******************/
	int[][] KeyCanKeyTable={
			/*0x1*/ {0x1,7},
			/*0x2*/ {0x2,8},
			/*0x3*/ {0x3,4},
			/*0x4*/ {0x4,3},
			/*0x5*/ {0x5,18},
			/*0x6*/ {0x6,12},
			/*0x7*/ {0x7,2},
			/*0x8*/ {0x8,26},	//电话				
			
			/*0x14*/ {0x14,13},	//VOLUME_ADD			
			/*0x15*/ {0x15,6},	//VOLUME_SUB			
			/*0x16*/ {0x16,1},	//MODE				
			/*0x17*/ {0x17,5},	//MENU				
			/*0x18*/ {0x18,0},  //RETURN			
			
	};
	
	int TemCanKey = 0xff;  //保存上次按键的表索引，用于松开时发送抬起事件
	
	/**
	 * Ids 7 to 13 are filled by frame 0x31 and 14 to 16 by frame 0x32, all below U_CNT_MAX.
	 */
	public static final int U_CARSET_D31_D0_B70 = 7;//0-255 
	public static final int U_CARSET_D31_D1_B70 = 8;//0-255 
	public static final int U_CARSET_D31_D2_D3 = 9;//0-65535 
	public static final int U_CARSET_D31_D4_B70 = 10;//0-255 
	public static final int U_CARSET_D31_D5_B70 = 11;//0-255 
	public static final int U_CARSET_D31_D6_D7 = 12;//0-65535 
	public static final int U_CARSET_D31_D8_B70 = 13;//0-255 
	public static final int U_CARSET_D32_D0_B70 = 14;//0-255 
	public static final int U_CARSET_D32_D1_B70 = 15;//0-255 
	public static final int U_CARSET_D32_D2_D3 = 16;//0-65535 
	public static final int U_CNT_MAX = 17;
	
	@Override
	public void onHandle(byte[] data, int dataLen, int canbusData) {
		
		switch ((data[dataLen]) & 0xFF) {
		case 0x20:
			byte Key_L1 = data[dataLen + 2];// 按键
			byte Key_H1 = data[dataLen + 3];// 状态
			CanKey = Key_L1 & 0xFF;
			int i=0;
			// When the key byte has no entry (for example 0x9), i ends equal to the table length,
			// so a press sends nothing.
			for(i=0;i<KeyCanKeyTable.length;i++)
			{
				if(CanKey==KeyCanKeyTable[i][0])
				{
					if(CanKey!=0)
						TemCanKey=i; //保留上次按键键值
					break;
				}
			}
			
			if((Key_H1&0xFF)==0x1)//单击 点按
			{
				if(i<KeyCanKeyTable.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);//键码转换
			}else if((Key_H1&0xFF)==0x0)	//松开 
			{
				// Release uses the stored index: pressing 0x14 (index 8) sends keyEvent(13, 0),
				// and the release frame sends keyEvent(13, 1) and resets the index to 0xff.
				if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=0xff)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);//键码转换
				TemCanKey=0xff;
			}
			break;
			
		case 0x24:// 车窗
			// Window is the sign-extended byte, but only bits 3 to 7 are read, so the sign does
			// not matter.
			int Window = data[dataLen + 2];

			if (DataCanbus.sDriverOnRight == 0) {// 左驾
				// 右前
				HandlerCanbus.update(1,
						new int[] { (Window >> 6) & 1 });
				// 左前
				HandlerCanbus.update(2,
						new int[] { (Window >> 7) & 1 });
			} else {
				// 右前
				HandlerCanbus.update(1,
						new int[] { (Window >> 7) & 1 });
				// 左前
				HandlerCanbus.update(2,
						new int[] { (Window >> 6) & 1 });
			}
			// 左后
			HandlerCanbus.update(4,
					new int[] { (Window >> 5) & 1 });
			// 右后
			HandlerCanbus.update(3,
					new int[] { (Window >> 4) & 1 });
			// 天窗
			HandlerCanbus.update(5,
					new int[] { (Window >> 3) & 1 });
			break;
		case 41://汉归鉴 
			byte  umsgL=data[dataLen + 2];// 音量
			byte  umsgH=data[dataLen + 3];// 按键
			HandlerCanbus.HandguijNew(umsgL, umsgH, false, 5220);
			break;
			
		// The cast keeps 0x31, since it is below 0x80, so it matches the masked command byte;
		// two-byte fields are big-endian, so bytes 0x01 and 0x2C give 300.
		case (byte) 0x31://雷达(雷达+驻车状态）
			HandlerCanbus.update(U_CARSET_D31_D0_B70, new int[]{data[dataLen+2]&0xFF});//0-255 
			HandlerCanbus.update(U_CARSET_D31_D1_B70, new int[]{data[dataLen+3]&0xFF});//0-255 
			HandlerCanbus.update(U_CARSET_D31_D2_D3, new int[]{((data[dataLen+4]<<8)&0xFF00)|(data[dataLen+5]&0xFF)});//0-65535 
			HandlerCanbus.update(U_CARSET_D31_D4_B70, new int[]{data[dataLen+6]&0xFF});//0-255 
			HandlerCanbus.update(U_CARSET_D31_D5_B70, new int[]{data[dataLen+7]&0xFF});//0-255 
			HandlerCanbus.update(U_CARSET_D31_D6_D7, new int[]{((data[dataLen+8]<<8)&0xFF00)|(data[dataLen+9]&0xFF)});//0-65535 
			HandlerCanbus.update(U_CARSET_D31_D8_B70, new int[]{data[dataLen+10]&0xFF});//0-255 
			break;
			
		case (byte) 0x32://泊车 
			HandlerCanbus.update(U_CARSET_D32_D0_B70, new int[]{data[dataLen+2]&0xFF});//0-255 
			HandlerCanbus.update(U_CARSET_D32_D1_B70, new int[]{data[dataLen+3]&0xFF});//0-255 
			HandlerCanbus.update(U_CARSET_D32_D2_D3, new int[]{((data[dataLen+4]<<8)&0xFF00)|(data[dataLen+5]&0xFF)});//0-65535 
			break;
			
		case 0x7d:
			switch ((data[dataLen+2])&0xFF) {
			case 0x01:
				// There is no property check here, so the RZCONOFF variant is always used, and raw
				// byte 3 also goes to callback id 1049 behind the value 11.
				int isLeftOn = ((data[dataLen+3] >> 3) & 1);
				int isRightOn = ((data[dataLen+3] >> 4) & 1);
			    Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(isLeftOn, isRightOn, 0);
			    ModuleCallbackList.update(DataCanbus.MCLS,1049, new int[]{11,(data[dataLen+3]&0xFF)},null,null);
				return;
			}
			return;
		}
	}

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(mAccOnOff,1);
		// Starts the clock send, which repeats every second until out().
		HandlerCanbus.addSecondTick(mSendTime);
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
	}
	
	// 每秒向MCU发送当前时间
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			// Time.month counts from 0, hence the +1.
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			int year = t.year;
			byte month = (byte) (t.month + 1);
			byte day = (byte) (t.monthDay);
			byte hour = (byte) (t.hour);
			byte minute = (byte) (t.minute);
			// The payload is the low 8 bits of the year, then the month in the high nibble with
			// year bits 8 to 11 in the low nibble, then day, hour, minute and 0; month 12 puts 0xC
			// in the high nibble, and year bits above 11 are dropped.
			ToolkitDev.writeMcu(0xE3, 0x82, 6,
					year & 0xFF, (month << 4) & 0xF0 | (year >> 8) & 0xF,
					day, hour, minute, 0);
		}
	};

	
	@Override
	public void cmd(int what,  int[] ints, float[] floats, String[] strs) throws RemoteException {
		// Only what 0 is handled: it sends ints[0] as one byte under 227 with sub-command 0x90, so
		// ints must not be empty.
		switch (what) {
		case 0:
				ToolkitDev.writeMcu(227, 0x90, 1, ints[0]);
			break;
		}
	}


	@Override
	public ModuleObject get(int what,  int[] ints, float[] floats,
			String[] strs) throws RemoteException {
		// No queries are answered; the result is always null.
		return null;
	}
	
	int Recvflag=0;
	/**
	 * Every ACC notification restarts the countdown at 5 and adds the tick.
	 */
	Runnable mAccOnOff=new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag=5;
		}
	};
	
	// ACC 状态按秒重复发送数次
	Runnable CONTROL_CAR_ACCON=new Runnable() {

		@Override
		public void run() {
			// As in the countdown, ticks at 4, 3, 2 and 1 send, and 0 removes the tick and resets
			// it; when sAccOn is 1, each sending tick also sends 0x31 under the same 0x90
			// sub-command that cmd(0) uses.
			Recvflag--;
			if(Recvflag>0)
			{
				ToolkitDev.writeMcu(227, 0x81, 1,DataMain.sAccOn);
				if(DataMain.sAccOn == 1){
					ToolkitDev.writeMcu(227, 0x90, 1,0x31);
				}
			}else
			{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag=5;
			}
		}
	};

	@Override
	public void register(IModuleCallback callback, int what, int arg1) throws RemoteException {
		// The callback immediately receives the current stored value; ids outside 0 to U_CNT_MAX-1
		// get nothing.
		if(what>=0&&what<U_CNT_MAX)
			ModuleCallbackList.update(callback, what, new int[]{DataCanbus.DATA[what]});
	}
}
