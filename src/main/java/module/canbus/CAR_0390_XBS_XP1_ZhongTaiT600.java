/*
 * Decodes CAN frames for one vehicle profile into key events, outside temperature, radar, steering
 * angle, reverse state and per-slot values. data[offset] selects the frame type and the payload is
 * read from offset+2 onward. Key, outside temperature and radar frames are decoded only when
 * DataCanbus.isAnalysisByServer() is true; the other types are always decoded. in() registers an
 * ACC listener that starts a countdown tick, and out() removes both the listener and the tick.
 * cmd() sends MCU frames for host commands, and register() replays a slot's stored value to a new
 * callback.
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
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0390_XBS_XP1_ZhongTaiT600 extends CanbusBase {

	// -- 自定义
	int TemCanKey ;
	/**
	 * TemCanKey holds the row of the last matched nonzero key code and keeps it across frames, so
	 * a release frame whose code matches no row still releases the pressed key.
	 */
	int CanKey = 0;
	
	/**
	 * Each row maps a raw key code from byte 2 (column 0) to the code passed to
	 * HandlerAnalysis.keyEvent (column 1). Lookup stops at the first match.
	 */
	int[][] KeyCanKeyTable = {
			{ 0x01, 0x07 }, // up -> up
			{ 0x02, 0x08 }, // down -> down
			{ 0x03, 0x03 }, // source
			{ 0x04, 0x04 }, // power
			{ 0x07, 0x02 }, // mute
			{ 0x09, 0x12 }, // tel
			{ 0x0a, 0x1a }, // tel_off
			{ 0x0b, 0x0c }, // ok
	};
	
	/**
	 * Used instead of KeyCanKeyTable when DataCanbus.sCanbusId_H is 1. Only tel_off differs: it
	 * maps to 0x0d here and to 0x1a there.
	 */
	int[][] KeyCanKeyTable_H = {
			{ 0x01, 0x07 }, // up -> up
			{ 0x02, 0x08 }, // down -> down
			{ 0x03, 0x03 }, // source
			{ 0x04, 0x04 }, // power
			{ 0x07, 0x02 }, // mute
			{ 0x09, 0x12 }, // tel
			{ 0x0a, 0x0d }, // tel_off
			{ 0x0b, 0x0c }, // ok
	};
	
	public static final int U_TEMP_BEGIN = 98;
	/**
	 * Each slot id is its listed base plus 2, so the tyre and warning slots run from 100 to 116.
	 * U_TEMP_BEGIN itself is not offset.
	 */
	public static final int U_TEMP_FL = 98 + 2;
	public static final int U_TEMP_FR = 99 + 2;
	public static final int U_TEMP_RL = 100 + 2;
	public static final int U_TEMP_RR = 101 + 2;
	public static final int U_PRESSURE_FL = 102 + 2;
	public static final int U_PRESSURE_FR = 103 + 2;
	public static final int U_PRESSURE_RL = 104 + 2;
	public static final int U_PRESSURE_RR = 105 + 2;
	public static final int U_TEMP_WARN_FL = 106 + 2;
	public static final int U_TEMP_WARN_FR = 107 + 2;
	public static final int U_TEMP_WARN_RL = 108 + 2;
	public static final int U_TEMP_WARN_RR = 109 + 2;
	public static final int U_PRESSURE_WARN_FL = 110 + 2;
	public static final int U_PRESSURE_WARN_FR = 111 + 2;
	public static final int U_PRESSURE_WARN_RL = 112 + 2;
	public static final int U_PRESSURE_WARN_RR = 113 + 2;
   	public static final int U_SYSTEM_UNWORK_WARN = 114 + 2;
	
	public static final int U_TEMP_WATER = 118 + 2;
	public static final int U_LAMP_STATE = 117 + 2;
	
	public static final int U_PM25_VALUE = 119 + 2;
	public static final int U_PM25_IN = 120 + 2;
	public static final int U_PM25_OUT = 121 + 2;
	
	/**
	 * register() accepts any id from 0 up to, but not including, this value. That range also
	 * covers the low slots 1–5, 29 and 30 that onHandle updates by number.
	 */
	public static final int U_CNT_MAX = 122 + 2;
	

	@Override
	public void onHandle(byte[] data, int offset, int length) {
		// length is used only for the version string; every other frame reads fixed positions.
		switch (data[offset]) {
		case 0x01: // 按键
			if (DataCanbus.isAnalysisByServer()) {
				// B0 is the raw key code and B1 the press state.
				byte B0 = data[offset+2];
				byte B1 = data[offset+3];
				CanKey = B0 & 0xff;
				if(DataCanbus.sCanbusId_H == 1)
				{
					int i,j;
					// After this loop i is the matched row, or the table length when nothing
					// matched, as with code 0 in a release frame.
					for(i=0;i<KeyCanKeyTable_H.length;i++)
					{
						if (CanKey == KeyCanKeyTable_H[i][0]) {
							j=i;
							if(CanKey !=0)
							{
								TemCanKey = j;
							}
							break;
						}
						
					}
					
					switch(CanKey)
					{
					// The tel key skips the table in this branch. Only B1 == 1 acts, and it sends
					// a full press and release pair at once: key 26 when DataBt.sPhoneState is 3
					// or 5, key 18 otherwise.
					case 0x09:
						if((B1 & 0xff) == 1)
						{
							switch (DataBt.sPhoneState) {
							case 3:
							case 5:
								HandlerAnalysis.keyEvent(26, 0);//DialGet
								HandlerAnalysis.keyEvent(26, 1);//DialGet
								break;
							default:
								HandlerAnalysis.keyEvent(18, 0);//XmGetTel
								HandlerAnalysis.keyEvent(18, 1);//XmGetTel
								break;
							}
						}
						break;
					// Example: B0 0x0a with B1 1 matches row 6 and presses 0x0d. A later frame
					// with B0 0 and B1 0 matches no row, so the release uses TemCanKey, still 6,
					// and releases 0x0d.
					default:
						// Nonzero B1 is a press (state 0). Zero is a release (state 1) for the
						// remembered row.
						if ((B1 & 0xff) != 0) {
							
							if(i <KeyCanKeyTable_H.length)
								HandlerAnalysis.keyEvent(KeyCanKeyTable_H[i][1], 0);
						} else {
						
							if(i <=KeyCanKeyTable_H.length)
								HandlerAnalysis.keyEvent(KeyCanKeyTable_H[TemCanKey][1], 1);
						}
						break;
					}
				
				}
				else
				{
					// Same lookup as above but with KeyCanKeyTable and no special case for 0x09,
					// which here maps through the table to 0x12.
					int i,j;
					for(i=0;i<KeyCanKeyTable.length;i++)
					{
						if (CanKey == KeyCanKeyTable[i][0]) {
							j=i;
							if(CanKey !=0)
							{
								TemCanKey = j;
							}
							break;
						}
						
					}
					
					// Nonzero B1 presses the matched row; zero releases the row remembered in
					// TemCanKey.
					if ((B1 & 0xff) != 0) {
						
						if(i <KeyCanKeyTable.length)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					} else {
					
						if(i <=KeyCanKeyTable.length)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
				}
			}
			break;
		case 0x02: // 外部温度
			if (DataCanbus.isAnalysisByServer()) {
				// 0xff in byte 7 means no reading and is reported as 0.
				int o = data[offset+7] & 0xff;
				if(o == 0xff)
				{
					HandlerMain.tempOut(0);
				}
				else
				{
					// Both branches equal 1000 + (o - 70) * 5: raw 75 gives 1025 and raw 65 gives
					// 975.
					if(o >= 70) {
						o -= 70;
						o = 1000 + o / 2 * 10 + o % 2 * 5;
					} else {
						o = 70 - o;
						o = 1000 - o / 2 * 10 - o % 2 * 5;
					}
					HandlerMain.tempOut(o);
				}
				
			}
			break;
		case 0x03: // 胎压模块检测&左右舵切换
			// Bits 6 and 7 go to slots 1 and 2, swapped when DataCanbus.sDriverOnRight is nonzero.
			// Bits 4, 5 and 3 go to slots 3, 4 and 5.
			int status = data[offset+2] & 0xff;
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (status >> 6) & 0x1 });
				HandlerCanbus.update(2, new int[] { (status >> 7) & 0x1 });
			} else {
				HandlerCanbus.update(1, new int[] { (status >> 7) & 0x1 });
				HandlerCanbus.update(2, new int[] { (status >> 6) & 0x1 });
			}
			HandlerCanbus.update(3, new int[] { (status >> 4) & 0x1 });
			HandlerCanbus.update(4, new int[] { (status >> 5) & 0x1 });
			HandlerCanbus.update(5, new int[] { (status >> 3) & 0x1 });
			break;
		case 0x04: // 雷达
			if (DataCanbus.isAnalysisByServer()) {
				// Byte 2 equal to 1 calls radar(1) only while DataMain.sHostBackcar is 0, and 0
				// calls radar(0). Other values change nothing here, but the distances below are
				// still updated.
				if(data[offset+2] == 1){
					if(DataMain.sHostBackcar==0){
					HandlerMain.radar(1);
					}
				}else if(data[offset+2] == 0){
					HandlerMain.radar(0);
				}
				
				// Bytes 3–6 are the front sensors and bytes 7–10 the rear, in fl, fml, fmr, fr
				// order.
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance4(data[offset+3] & 0xff));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance4(data[offset+4] & 0xff));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance4(data[offset+5] & 0xff));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance4(data[offset+6] & 0xff));
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance4(data[offset+7] & 0xff));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance4(data[offset+8] & 0xff));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance4(data[offset+9] & 0xff));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance4(data[offset+10] & 0xff));
			}
			break;
		case 0x05: // 方向盘角度
			HandlerCanbus.HandguijNew(data[offset + 2], data[offset + 3], true, 720);
			break;
		case 0x06: // 驾驶模式
			// The high nibble of byte 3 goes to slot 29 and the low nibble to slot 30. The mask
			// keeps both in 0–15 although the byte is signed.
			int mode = data[offset+3];
			HandlerCanbus.update(29, new int[] { (mode >> 4) & 0xf });
			HandlerCanbus.update(30, new int[] { mode & 0xf });
			break;
		case 0x0a: // 车灯亮度
			HandlerCanbus.update(U_LAMP_STATE, new int[] { data[offset+2] });
			
			break;
		case 0x0e: // 系统工作警告
			// Bit 7 is the system warning and bits 0–3 the tyre temperature warnings, with bit 3
			// to RL and bit 2 to RR. Bytes 3–6 are pressure warnings in FL, FR, RR, RL order.
			HandlerCanbus.update(U_SYSTEM_UNWORK_WARN, new int[] { (data[offset+2] >> 7) & 0x1 });
			HandlerCanbus.update(U_TEMP_WARN_FL, new int[] { (data[offset+2] >> 0) & 0x1 });
			HandlerCanbus.update(U_TEMP_WARN_FR, new int[] { (data[offset+2] >> 1) & 0x1 });
			HandlerCanbus.update(U_TEMP_WARN_RL, new int[] { (data[offset+2] >> 3) & 0x1 });
			HandlerCanbus.update(U_TEMP_WARN_RR, new int[] { (data[offset+2] >> 2) & 0x1 });
			HandlerCanbus.update(U_PRESSURE_WARN_FL, new int[] { data[offset+3] });
			HandlerCanbus.update(U_PRESSURE_WARN_FR, new int[] { data[offset+4] });
			HandlerCanbus.update(U_PRESSURE_WARN_RR, new int[] { data[offset+5] });
			HandlerCanbus.update(U_PRESSURE_WARN_RL, new int[] { data[offset+6] });
			break;
		case 0x10: // 胎温胎压
			// Bytes 3–6 are pressures and bytes 7–10 temperatures, each in FL, FR, RR, RL order
			// and read unsigned.
			HandlerCanbus.update(U_PRESSURE_FL, new int[] { data[offset+3] & 0xff });
			HandlerCanbus.update(U_PRESSURE_FR, new int[] { data[offset+4] & 0xff });
			HandlerCanbus.update(U_PRESSURE_RR, new int[] { data[offset+5] & 0xff });
			HandlerCanbus.update(U_PRESSURE_RL, new int[] { data[offset+6] & 0xff });
			HandlerCanbus.update(U_TEMP_FL, new int[] { data[offset+7] & 0xff });
			HandlerCanbus.update(U_TEMP_FR, new int[] { data[offset+8] & 0xff });
			HandlerCanbus.update(U_TEMP_RR, new int[] { data[offset+9] & 0xff });
			HandlerCanbus.update(U_TEMP_RL, new int[] { data[offset+10] & 0xff });
			break;
		case 0x11:// 水温
			HandlerCanbus.update(U_TEMP_WATER, new int[] { data[offset + 2] & 0xff });
			break;
		case 0x12:// 前进、倒车
			// Only 1 reports reverse; every other value reports forward.
			if(data[offset+2] == 1){
				HandlerCanbus.ArmBackCar(1);
			}else{
				HandlerCanbus.ArmBackCar(0);
			}
			break;
		case 0x13:// PM2.5
			HandlerCanbus.update(U_PM25_VALUE, new int[] { data[offset+2] & 0xff });
			// Bytes 3–4 and 5–6 are big-endian 16-bit values: 0x01 then 0x2c gives 300.
			HandlerCanbus.update(U_PM25_IN, new int[] { ((data[offset+3] << 8) & 0xff00) | (data[offset+4] & 0xff) });
			HandlerCanbus.update(U_PM25_OUT, new int[] { ((data[offset+5] << 8) & 0xff00) | (data[offset+6] & 0xff) });
			
			break;
		case 0x7f: // 读取版本信息
			// All bytes after the two header bytes are decoded with the platform default charset.
			HandlerCanbus.canbusVer(new String(data,offset+2,length-2));
			
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0 ;
		
		// 监听ACC开关
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}
	/**
	 * Set to 5 on each ACC event, this counter lets CONTROL_CAR_ACCON send four times before the
	 * tick removes itself.
	 */
	int Recvflag = 0;
	@Override
	public void out() {
		// 移除监听
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		
		
		// Removing the tick as well stops a countdown that is still running.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (what) {
		case 0:
			
			// Three 0xe3 frames that differ only in their last value: 14, 15, 16.
			ToolkitDev.writeMcu(0xe3, 0xffffffff, 1, 14);
			ToolkitDev.writeMcu(0xe3, 0xffffffff, 1, 15);
			ToolkitDev.writeMcu(0xe3, 0xffffffff, 1, 16);
			
			break;
		case 1003:// 屏幕背光亮度
			// ints[0] == 1 sends 0 as the fourth value and anything else sends 1. A null or empty
			// array sends nothing.
			if (ints != null && ints.length > 0) {
				if (ints[0] == 1) {
					ToolkitDev.writeMcu(0xe3, 0xffffff83, 2, 0, 1);
				} else {
					ToolkitDev.writeMcu(0xe3, 0xffffff83, 2, 1, 1);
				}
			}
			break;
		case 1005:
			// Sends ints[0] + 2 as the last value, so 3 becomes 5.
			ToolkitDev.writeMcu(0xe3, 0xffffff83, 2, 1, ints[0] + 2);
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// A new ACC event during a countdown restarts it at 5.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
			
		}
	};
	
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			
			// Decrement comes first. From 5 the runs see 4, 3, 2 and 1 and each sends
			// DataMain.sAccOn with type 0x81, plus 255/127 while ACC is on. At 0 the tick removes
			// itself and resets the counter to 5.
			Recvflag--;
			if(Recvflag>0){
			ToolkitDev.writeMcu(0xe3, 0x81, 1, DataMain.sAccOn);
			if(DataMain.sAccOn == 1){
				ToolkitDev.writeMcu(0xe3,255, 1, 127);
			}
		}else{
			HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
			Recvflag = 5 ;
		}
		}	
	};

	@Override
	public void register(IModuleCallback call, int what, int update) throws RemoteException {
		// Sends the slot's current DataCanbus.DATA value to the new callback at once. Ids outside
		// the range are ignored, and update is unused.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(call, what, new int[] { DataCanbus.DATA[what] });
		}
	}
}
