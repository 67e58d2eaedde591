/*
 * Turns incoming CAN frames into key events, door and window flags, climate and
 * outside-temperature values, speed and turn-signal updates, and also sends MCU commands on
 * timers; the command byte at data[dataLen] selects how a frame is decoded. Most decoded values go
 * to HandlerCanbus.update under a numeric id, and register() replays the stored DATA value for ids
 * below U_CNT_MAX to a new callback. TemCanKey carries a pressed key's table index from its press
 * frame to the release frame. Recvflag is shared by the ACC-on notifier and the one-second tick it
 * starts. in() adds the notifier and the second ticks and out() removes them, so the two must be
 * paired.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0453_OD_Shanqi_Zhongka extends CanbusBase {
	int CanKey=0;
	/*********按键canbus转键值*******************/
	int[][] KeyCanKeyTable={
			/*0x1*/ {0x1,7},
			/*0x2*/ {0x2,8},
			/*0x3*/ {0x3,3},
			/*0x4*/ {0x4,4},
			/*0x5*/ {0x5,18},
			/*0x6*/ {0x6,12},
			/*0x7*/ {0x7,2},
			/*0x8*/ {0x8,5},
			/*0x9*/ {0x9,6},
	};
	
	int TemCanKey = 0xff;  //保存上次按键的表索引，用于松开时发送抬起事件

	/**
	 * Ids filled by frame 39; all three lie below U_CNT_MAX, so register() can replay them.
	 */
	public static final int U_CARSET_D27_D0_B70 = 98;//0-255 
	public static final int U_CARSET_D27_D1_B0 = 100;//0-1 
	public static final int U_CARSET_D27_D1_B1 = 99;//0-1 
	/**
	 * Exclusive upper bound for ids that register() replays; ids such as 1031 are above it and get
	 * no initial value.
	 */
	public static final int U_CNT_MAX = 101;
	
	
	@Override
	public void onHandle(byte[] data, int dataLen, int canbusData) {
		switch ((data[dataLen]) & 0xFF) {
		
		case 0x20:
			byte Key_L1 = data[dataLen + 2];// 按键
			byte Key_H1 = data[dataLen + 3];// 状态
			CanKey = Key_L1 & 0xFF;
			int i=0;
			// When no entry matches, i ends equal to the table length, which is what the press
			// branch checks before indexing.
			for(i=0;i<KeyCanKeyTable.length;i++)
			{
				if(CanKey==KeyCanKeyTable[i][0])
				{
					if(CanKey!=0)
						TemCanKey=i; //保留上次按键键值
					break;
				}
			}
			
			// Example: key byte 0x5 with status 1 matches index 4 and sends keyEvent(18, 0); the
			// later frame with status 0 sends keyEvent(18, 1) through TemCanKey.
			if((Key_H1&0xFF)==0x1)//单击 点按
			{
				if(i<KeyCanKeyTable.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);//键码转换
			}else if((Key_H1&0xFF)==0x0)	//松开 
			{
				// The release uses the remembered index rather than i, so a release frame whose
				// key byte matches nothing still releases the pressed key; 0xff means no pending
				// press, and status values other than 0 and 1 neither send nor clear.
				if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=0xff)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);//键码转换
				TemCanKey=0xff;
			}
			break;
		case 0x24:// 车窗
			byte Window = data[dataLen + 2];

			// Bits 7 and 6 feed ids 2 and 1 in that order for left-hand drive and the other way
			// round when sDriverOnRight is nonzero; the rear and sunroof bits do not depend on the
			// drive side.
			if (DataCanbus.sDriverOnRight == 0) {// 左驾
				// 左前
				HandlerCanbus.update(2,
						new int[] { (Window >> 7) & 1 });
				// 右前
				HandlerCanbus.update(1,
						new int[] { (Window >> 6) & 1 });
			} else {
				// 左前
				HandlerCanbus.update(2,
						new int[] { (Window >> 6) & 1 });
				// 右前
				HandlerCanbus.update(1,
						new int[] { (Window >> 7) & 1 });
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
		case 39:
			// Byte 2 is passed whole, while byte 3 gives bit 1 to id 99 and bit 0 to id 100;
			// masking with 1 makes the byte's sign irrelevant.
			HandlerCanbus.update(U_CARSET_D27_D0_B70, new int[]{data[dataLen+2]&0xFF});//0-255 
			HandlerCanbus.update(U_CARSET_D27_D1_B1, new int[]{data[dataLen+3]>>1&1});//0-1 
			HandlerCanbus.update(U_CARSET_D27_D1_B0, new int[]{data[dataLen+3]>>0&1});//0-1 
			break;
		case 40:// 空调
			Window = data[dataLen + 2];
			// Bits 7, 6, 5, 4, 1 and 0 of byte 2 go to ids 10, 11, 12, 13, 15 and 52; bits 3 and 2
			// are not read.
			HandlerCanbus.update(10,
					new int[] { (Window >> 7) & 1 });
			HandlerCanbus.update(11,
					new int[] { (Window >> 6) & 1 });
			HandlerCanbus.update(12,
					new int[] { (Window >> 5) & 1 });
			HandlerCanbus.update(13,
					new int[] { (Window >> 4) & 1 });
			HandlerCanbus.update(15,
					new int[] { (Window >> 1) & 1 });
			HandlerCanbus.update(52,
					new int[] { (Window >> 0) & 1 });
			// 吹风模式
			int up = 0;
			int body = 0;
			int foot = 0;
			Window = data[dataLen + 3];
			// The high nibble of byte 3 picks the airflow: 1 body, 2 body and foot, 3 foot, 4 foot
			// and up, 5 up; any other value leaves all three at 0.
			switch ((Window>>4)&0xF) {
			case 1:
				body = 1;
				break;
			case 2:
				body = 1;
				foot = 1;
				break;
			case 3:
				foot = 1;
				break;
			case 4:
				foot = 1;
				up = 1;
				break;
			case 5:
				up = 1;
				break;

			default:
				break;
			}
			HandlerCanbus.update(18, new int[] { up });
			HandlerCanbus.update(19, new int[] { body });
			HandlerCanbus.update(20, new int[] { foot });
			
			HandlerCanbus.update(21,
					new int[] { Window & 0xF });
			
			int	temp=data[dataLen + 4]&0xff;
			// Byte 4 maps 0 to -2 and 30 to -3; 1 to 29 becomes temp*5+170 (1 gives 175, 29 gives
			// 315), and anything above 30 becomes -1.
			switch (temp) {
			case 0 : //LO
				HandlerCanbus.update(27,new int[]{-2}); 
				break;
			case 30 : //HI
				HandlerCanbus.update(27, new int[]{-3});	
				break;
			default:
				
				if(temp>=1&&temp<=29)
				{
					temp=(temp*5+170);
				}else
				{
					temp=-1;
				}
				HandlerCanbus.update(27,new int[]{temp});
				break;
			}
			temp=data[dataLen+5]&0xff;
			
			// Raw values 0, 0xFE and 0xFF all report 0; any other raw value r becomes r*5+600, so
			// 10 gives 650.
			if (temp==0xFE||temp==0xFF||temp==0) {
				HandlerMain.tempOut(0);
			}else {
			 temp = (temp) * 5 + 600;
			 HandlerMain.tempOut(temp);
			}
			
			break;
		case 41:// 汉归鉴
			byte  umsgL=data[dataLen + 2];// 音量
			byte  umsgH=data[dataLen + 3];// 按键
			HandlerCanbus.HandguijNew(umsgL, umsgH, false, 7800);
			break;
		case 127:
			// The text starts two bytes after the command byte, spans canbusData-2 bytes and is
			// decoded with the platform default charset.
			String versionInfo = new String(data, (dataLen + 2), (canbusData - 2));
			HandlerCanbus.canbusVer(versionInfo);
			break;
			
		case 0x7d:
			switch ((data[dataLen+2])&0xFF) {
			case 0x01:
				// An unset property or 0 selects CanbusRightAndLeft360View, and any other value
				// selects the RZCONOFF variant; both read bit 3 of byte 3 as left and bit 4 as
				// right.
				boolean isRZ = (0 == SystemProperties.getInt("persist.fyt.leftrightlighttype", 0)) ? true : false;
				if (isRZ) {
					int isLeftOn = ((data[dataLen+3] >> 3) & 1);
					int isRightOn = ((data[dataLen+3] >> 4) & 1);
				   	Type1Xp1Data.CanbusRightAndLeft360View(isLeftOn, isRightOn, 0);
				} else {
					int isLeftOn = ((data[dataLen+3] >> 3) & 1);
					int isRightOn = ((data[dataLen+3] >> 4) & 1);
				    Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(isLeftOn, isRightOn, 0);
				}
				return;
			case 0x03:
				// Little-endian 16-bit value, byte 3 low and byte 4 high, divided by 100 with
				// truncation: bytes 0x27 and 0x10 give 0x1027 = 4135, so speed is 41.
				int speed = (((0xFF00&(data[dataLen+4]<<8)) | (0xFF&data[dataLen+3]))/100);
				HandlerCanbus.update(1031, new int[]{speed});
				ModuleCallbackList.update(DataCanbus.MCLS,1049, new int[]{1,speed},null,null);
				return;
			}
			return;
		}
	}

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(mAccOnOff,1);
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistCarUI = 0;
		// Both runnables then run once a second until out() removes them.
		HandlerCanbus.addSecondTick(mCarDisNormal);
		HandlerCanbus.addSecondTick(mSendCartype);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Also stops an ACC repeat countdown that may still be running when the module is left.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		HandlerCanbus.removeSecondTick(mSendCartype);
	}
	
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal9();
		 
		}
	};

	// 按车型ID发送车型编号
	private Runnable mSendCartype = new Runnable() {

		@Override
		public void run() {
			
			
			// Each tick sends a type number chosen by sCanbusId; two ids share 3, and an unknown
			// id sends nothing.
			switch (DataCanbus.sCanbusId) {
    		case 8520134:
    			ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0);
    			break;
    		case 8585670:
    			ToolkitDev.writeMcu(0xE3, 0xE2, 1, 1);
    			break;
    		case 8651206:
    			ToolkitDev.writeMcu(0xE3, 0xE2, 1, 2);
    			break;
    		case 8716742:
        		ToolkitDev.writeMcu(0xE3, 0xE2, 1, 5);
        		break;
    		case 8782278:
    		case 8847814:
    			ToolkitDev.writeMcu(0xE3, 0xE2, 1, 3);
    			break;    	
    		case 8913350:
        		ToolkitDev.writeMcu(0xE3, 0xE2, 1, 4);
        		break;
    		default:
    			break;
    		}
		}
	};
	
	@Override
	public void cmd(int what,  int[] ints, float[] floats, String[] strs) throws RemoteException {
		// Each of what 0 to 2 forwards ints[0] and ints[1] as a two-byte payload under 227 (0xE3)
		// with its own sub-command, so ints needs at least two elements; other values are ignored.
		switch (what) {
		case 0:
				ToolkitDev.writeMcu(227, 0x90, 2, ints[0],ints[1]);
			break;
		case 1:
				ToolkitDev.writeMcu(227, 0xE0, 2, ints[0],ints[1]);
			break;
		case 2:
				ToolkitDev.writeMcu(227, 0x75, 2, ints[0],ints[1]);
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
	 * Every ACC notification restarts the countdown at 5 and adds the one-second tick.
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
			// Decrementing before the test means a start of 5 sends DataMain.sAccOn on four ticks
			// (at 4, 3, 2 and 1); the fifth tick reaches 0, removes itself and resets the counter
			// to 5.
			Recvflag--;
			if(Recvflag>0)
			{
				ToolkitDev.writeMcu(227, 0x81, 1,DataMain.sAccOn);
			}else
			{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag=5;
			}
		}
	};

	@Override
	public void register(IModuleCallback callback, int what, int arg1) throws RemoteException {
		// The callback immediately receives the current stored value for that id.
		if(what>=0&&what<U_CNT_MAX)
			ModuleCallbackList.update(callback, what, new int[]{DataCanbus.DATA[what]});
	}
}
