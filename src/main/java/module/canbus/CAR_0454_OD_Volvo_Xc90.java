/*
 * Decodes one vehicle's CAN frames by their first byte and turns them into head-unit key events,
 * driver-assist flags, 360-view state, key feedback and a version string. Press and release frames
 * for steering keys are paired through the remembered table row in TemCanKey. in() and out()
 * attach and detach the same volume, radio, second-tick and ACC-on listeners. After ACC on, ACC
 * state is written to the MCU on a one-second tick until Recvflag counts down. register() replays
 * the cached DATA values for ids below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.EventRadio;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0454_OD_Volvo_Xc90 extends CanbusBase {
	
	public CAR_0454_OD_Volvo_Xc90(){
	}
	
	public static final int U_CNT_MAX = 7;
	
	int CanKey=0;
	/**
	 * Table row of the key still held down; 0xff means no key is held.
	 */
	int TemCanKey = 0xff;
	// 车身按键码 -> 车机按键码
	int [][] KeyCanKeyTable = new int[][]{
			{1,7},{2,8},{3,4},{4,3},{5,18},{6,12},{7,2},{8,13}
	};
	@Override
	public void onHandle(byte[] data, int off, int len) {
	
		// 判断车发数据报文
		switch (data[off]) {
		
		case (byte)0x20:
			if(DataCanbus.isAnalysisByServer()){
			// Byte off+2 is the car key id and byte off+3 is 1 for press or 0 for release.
			byte ID = data[off+2];
			byte value= data[off+3];
			CanKey=ID&0xff;
			int i;
			// After the loop, i is the matching row, or the table length if the id is not listed.
			for (i = 0; i < KeyCanKeyTable.length; i++) {				
				if(CanKey==KeyCanKeyTable[i][0]){
					if(CanKey!=0){TemCanKey=i;}
					break;
				}
			}
				switch (CanKey) {
				case 5:
					if((value&0xff)==1){
						// Phone states 3 and 5 map to key 26; every other state maps to key 18.
						// Both keys are sent as down then up together.
						switch (DataBt.sPhoneState) { 
						case 3:
						case 5:
							HandlerAnalysis.keyEvent(26, 0);
							HandlerAnalysis.keyEvent(26, 1);
							break;
						case 4:
							HandlerAnalysis.keyEvent(18, 0);
							HandlerAnalysis.keyEvent(18, 1);
							break;
						default:
							HandlerAnalysis.keyEvent(18, 0);
							HandlerAnalysis.keyEvent(18, 1);
						}
					 }
					break;

				default:
					// 1 = 按下，0 = 抬起
					if((value&0xff)==1){
						if(i<KeyCanKeyTable.length){	
					   // For example, a press of id 3 finds row 2 and sends key 4 down.
					   HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					   } 
					}else if((value&0xff)==0){
						// The release uses the row saved at press time, so a release frame with an
						// unlisted id still lifts the key that was pressed.
						if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey=0xff;
					}
					break;
				}
			 
			}
			break;

		case (byte)0x41:
			switch (data[off + 2]) {
			case 1:
				byte sNewInfo = data[off+3];
				HandlerCanbus.update(5, new int[] { sNewInfo >> 4 & 0x01 });//定速巡航
				HandlerCanbus.update(4, new int[] { sNewInfo >> 3 & 0x01 });//车道偏离使能
				HandlerCanbus.update(3, new int[] { sNewInfo >> 2 & 0x01 });//盲点使能
				// Bits 0 and 1 swap meaning with the driver side. With 0x11 on a left-hand drive
				// car, ids 5 and 1 get 1 and id 2 gets 0.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[] { sNewInfo >> 0 & 0x01 });//盲点开关
					HandlerCanbus.update(2, new int[] { sNewInfo >> 1 & 0x01 });//车道偏离开关
				} else {
					HandlerCanbus.update(1, new int[] { sNewInfo >> 1 & 0x01 });
					HandlerCanbus.update(2, new int[] { sNewInfo >> 0 & 0x01 });
				}
				break;
			}
			break;
		//盲点显示
       case (byte)0x7D:

    	switch (data[off + 2]&0XFF) {
		case 1:
			// Bits 3 and 4 of the state byte go to the 360 view, and the raw byte is also passed
			// to the listeners.
			Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[off+3] >>3&0x01, data[off+3] >>4&0x01, 0);
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11,data[off+3]&0XFF}, null, null);
			break;
		}
    	  break;
		case (byte) 0x26://键值反馈
			HandlerCanbus.HandguijNew((data[off + 2]&0xff), (data[off + 3]&0xff), false, 0x2b08);
			break;

		// 广播版本号
		case (byte) 0x30:
			// The version text starts after the two header bytes and takes len - 2 bytes in the
			// platform's default charset.
			String str = new String(data, off + 2, len - 2);
			HandlerCanbus.canbusVer(str);
			break;
		}
		
	}

	@Override
	public void in() {
		HandlerCanbus.addSecondTick(mCarDisNormal);
		EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
		EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);    
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventMain.NE_ACC_ON.addNotify(mAccStart, 1);
		// 显示通道
		CANBUS_INFO.mAppShow=null;
		CANBUS_INFO.mExistDoor=1;// 车门信息
		CANBUS_INFO.mExistAir=0;// 空调信息
		CANBUS_INFO.mExistTempOut=0;// 环境温度
		CANBUS_INFO.mExistCarVol=0;// 汽车音量（消消乐）
		CANBUS_INFO.mExistCarField=0;// 汽车声场
		CANBUS_INFO.mExistCarEq=0;// 汽车均衡EQ
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);		
		EventMain.NE_ACC_ON.removeNotify(mAccStart);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCSTART);
	}

	int volcnt = 0;
	private Runnable mCarDisNormal = new Runnable() {
		
		@Override
		public void run() {
			// After a volume display, four ticks pass before the normal display is drawn again.
			// Without a volume display, it is drawn on every tick.
			if(volcnt > 0)volcnt--;
			if(volcnt == 0){
			 Type1Xp1Data.CarDisNormal39();          
			}
		}
	};

	private Runnable mCarDisVolume = new Runnable() {
		
		@Override
		public void run() {
			Type1Xp1Data.CarDisVolume6();     
			volcnt = 4;  	
		}
	}; 
	
	byte Recvflag=5;
	Runnable mAccStart = new Runnable() {
		
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCSTART);
			Recvflag=5;
		}
	};
	// 每秒向MCU发送ACC状态，共发送4次
	private Runnable CONTROL_CAR_ACCSTART = new Runnable() {
		@Override
		public void run() {
			// Starting from 5, ticks at 4, 3, 2 and 1 write to the MCU. At 0 the tick removes
			// itself and resets the count for the next ACC on.
			Recvflag--;
			if(Recvflag>0){
				ToolkitDev.writeMcu(227,129,1, DataMain.sAccOn);	
			}else{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCSTART);
				Recvflag=5;
			}
		
		}
	};

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int up, int what) throws RemoteException {
		// Ids from 0 to 6 get their cached value at once; other ids get no reply.
		if(up >= 0 && up < U_CNT_MAX){
			ModuleCallbackList.update(cb, up, new int[]{DataCanbus.DATA[up]});
		}
	}

}
