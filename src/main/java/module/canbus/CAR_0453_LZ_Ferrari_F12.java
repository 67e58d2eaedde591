/*
 * Decodes incoming CAN frames into key events, parking-radar distances, door states, speed,
 * mileage and outside temperature, and sends commands to the MCU. onHandle switches on the frame's
 * first byte and reads the payload from offset+2 onward. Key handling keeps the table index of the
 * last pressed key in TemCanKey, so a later release frame can report the release for that key.
 * in() registers an ACC-on listener that starts a recurring tick, which writes the ACC state to
 * the MCU a limited number of times and then removes itself.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0453_LZ_Ferrari_F12 extends CanbusBase{
	public static final int U_CARINF_D35_D2_D3 = 7;
	public static final int U_CARINF_D35_D7_D8_D9 = 8;
	public static final int U_CARINF_D35_D10_B7 = 9;
	public static final int U_CARINF_D35_D10_B6 = 10;
	/**
	 * register accepts only update codes below this bound.
	 */
	public static final int U_CNT_MAX = 11;
	
	/**
	 * Holds the KeyCanKeyTable row index of the last pressed key; 0xFF means no key is pending
	 * release.
	 */
	int TemCanKey = 0XFF;
	int CanKey = 0;
	// CAN key code -> key event code
	int[][] KeyCanKeyTable = new int[][] {
			{ 0x01, 0x07},//确定按键
			{ 0x02, 0x08},//返回按键
			{ 0x03, 0x04},//导航按键
			{ 0x04, 0x03},//音乐按键
			{ 0x06, 0x0D},//收音机按键
			{ 0x07, 0x02},//语音
			{ 0x08, 0x12},//PHONE
			{ 0x09, 0x1A},//DIAL
			{ 0x0A, 0x01},//UP
			{ 0x0B, 0x0C},//D0WN
			{ 0x0C, 0x00},//MENU
			{ 0x0D, 0x26},//LEFT
			{ 0x0E, 0x05},//RIGHT
			{ 0x0F, 0x22},//ANGLE
			{ 0x10, 0x23},//PHO
			{ 0x11, 0x20},//APP
			{ 0x12, 0x21},//NAVI
			{ 0x13, 0x1D},//FM
			{ 0x14, 0x07},//VOICE-左
			{ 0x15, 0x08},//MODE-右
			{ 0x16, 0x1F},//DOWN
			{ 0x17, 0x1E},//UP
			{ 0x18, 0x18},//BACK
			{ 0x19, 0x36},//OK
			{ 0x1A, 0x12},//主页
			{ 0x1B, 0x06},//TEL-软件左侧按键
			{ 0x1C, 0x09}, //NAVI-软件右侧按键
	};
	@Override
	public void onHandle(byte[] data, int offset, int length) {
		switch (data[offset]) {
		case 0x20:
			CanKey = data[offset+2] & 0xFF;
			int CanKeyState = data[offset+3] & 0xFF;
			int i;
			// If no row matches, i ends equal to KeyCanKeyTable.length, which the bounds check in
			// the default branch relies on.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if(CanKey != 0x00){
					TemCanKey = i;
					}
					break;
				}
			}
			
	        // For keys 0x14 to 0x17, CanKeyState is a repeat count rather than a press state. For
	        // example, key 0x16 with state 3 sends keyEvent(31, 0) three times and then one
	        // keyEvent(31, 1).
	        switch (CanKey) {
			case 0x14:
				for (int m = 0; m < CanKeyState; m++) {
	        		HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
			case 0x15:
				for (int m = 0; m < CanKeyState; m++) {
	        		HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
				break;
			case 0x16:
				for (int m = 0; m < CanKeyState; m++) {
	        		HandlerAnalysis.keyEvent(31, 0);
				}
				HandlerAnalysis.keyEvent(31, 1);
				break;
			case 0x17:
				for (int m = 0; m < CanKeyState; m++) {
	        		HandlerAnalysis.keyEvent(30, 0);
				}
				HandlerAnalysis.keyEvent(30, 1);
				break;
				default:
	        // State 1 sends a press for the matched row. State 0 sends the release for the
	        // remembered row, whatever key byte the release frame carries. For example, pressing
	        // 0x01 sends keyEvent(0x07, 0) and the following release sends keyEvent(0x07, 1).
	        // Other state values send nothing.
	        if (CanKeyState == 0x01) {
	            if (i < KeyCanKeyTable.length) {
	                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
	            }
	        } else if (CanKeyState == 0x00) {
	            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0XFF) {
	                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
	            }
	            TemCanKey = 0XFF;
	        }
				break;
			}
			
			break;
			
		case 0x22:// rear radar
			// Radar bytes are decoded here only when isAnalysisByServer() is true; otherwise the
			// frame is ignored.
			if (DataCanbus.isAnalysisByServer()) {
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance8(data[offset+2] & 0xFF));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance8(data[offset+3] & 0xFF));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance8(data[offset+4] & 0xFF));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance8(data[offset+5] & 0xFF));
			}
			break;
			
		case 0x23:// front radar
			if (DataCanbus.isAnalysisByServer()) {
				int byte2 = data[offset+2] & 0xFF;
				int byte3 = data[offset+3] & 0xFF;
				int byte4 = data[offset+4] & 0xFF;
				int byte5 = data[offset+5] & 0xFF;
				// 雷达无论怎么警告，都关闭
				if (byte2 == 0x00 && byte3 == 0x00 && byte4 == 0x00 && byte5 == 0x00) {
					HandlerMain.radar(0);
				} else {
					// 任意雷达值发生改变
					if (Type1Xp1Data.RadarFl != byte2 
							|| Type1Xp1Data.RadarFml != byte3
							|| Type1Xp1Data.RadarFmr != byte4
							|| Type1Xp1Data.RadarFr != byte5) {

						// 不为倒车状态时
						if (DataMain.sHostBackcar == 0) {
							HandlerMain.radar(1);
							Type1Xp1Data.radarnum = 4;
							HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
						}
					}
				}
				// These values are stored after the comparison so that the next frame is compared
				// against this one.
				Type1Xp1Data.RadarFl = byte2;
				Type1Xp1Data.RadarFml = byte3;
				Type1Xp1Data.RadarFmr = byte4;
				Type1Xp1Data.RadarFr = byte5;
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance8(data[offset+2] & 0xFF));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance8(data[offset+3] & 0xFF));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance8(data[offset+4] & 0xFF));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance8(data[offset+5] & 0xFF));
			}
			break;
			
		case 0x24: {
			// 门窗数据
			int doorByte = data[offset+2];
			// Bits 6 and 7 swap between door codes 1 and 2 depending on the driver side. Bits 5,
			// 4, 3 and 2 always go to codes 4, 3, 5 and 0.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] {(doorByte >> 6) & 1});
				HandlerCanbus.update(2, new int[] {(doorByte >> 7) & 1});
			} else {
				HandlerCanbus.update(1, new int[] {(doorByte >> 7) & 1});
				HandlerCanbus.update(2, new int[] {(doorByte >> 6) & 1});
			}
			HandlerCanbus.update(4, new int[] {(doorByte >> 5) & 1});
			HandlerCanbus.update(3, new int[] {(doorByte >> 4) & 1});
			HandlerCanbus.update(5, new int[] {(doorByte >> 3) & 1});
			HandlerCanbus.update(0, new int[] {(doorByte >> 2) & 1});
			HandlerCanbus.ArmBackCar((data[offset+3] >> 6) & 1);
			break;
		}
			
		case 0x29:
			HandlerCanbus.HandguijNew(data[offset+2], data[offset+3], false, 3600);
			break;
			
		case 0x30:// CAN-BUS Version
			// The version text is every byte after the two header bytes, decoded with the platform
			// default charset.
			HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
			break;
		// Speed is big-endian from bytes 4 and 5; for example 0x01 and 0x2C give 300. Mileage is a
		// 24-bit big-endian value from bytes 9 to 11. The masks remove sign extension from each
		// byte.
		case 53:
			// D02 车速
			HandlerCanbus.update(U_CARINF_D35_D2_D3, new int[] { ((data[offset+4] << 8) & 0x0000ff00)
					| ((data[offset+5] << 0) & 0x000000ff) });
			// D07-D08-D09 车公里数
			HandlerCanbus.update(U_CARINF_D35_D7_D8_D9, new int[] { ((data[offset+9] << 16) & 0x00ff0000)
					| ((data[offset+10] << 8) & 0x0000ff00) | ((data[offset+11] << 0) & 0x000000ff) });
			HandlerCanbus.update(U_CARINF_D35_D10_B6, new int[] { (data[offset+12] >> 6)&1 });
			int temp = data[offset+8] & 0xFF;
			int tempUnit = (data[offset+12] >> 7)&1;
			// Unit 是 华氏度
			if (tempUnit == 1) {
				temp = temp * 9 + 600;
				temp = temp | 0x10000000;
			} else {
				temp = temp * 5 + 600;
			}
			HandlerMain.tempOut2(temp);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarUI = 1;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		// Removing the tick as well stops any ACC reports still pending after out().
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Code 0 needs at least two ints and code 1 needs at least one; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		switch (cmdCode) {
		case 0:
			ToolkitDev.writeMcu(0xE3, 0x90, 2, ints[0],
					ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xe3, 0xe3, 1,
					ints[0]);
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {
		// No get codes are supported; every call returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Sends the callback the currently stored DataCanbus value for the requested code.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}
	
	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// Resetting Recvflag to 5 on each ACC-on restarts the full report count.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	// Reports the ACC state to the MCU on each tick until Recvflag runs out
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// Decrementing first means the counts 4, 3, 2 and 1 each write, so there are four
			// reports. The fifth run reaches 0, removes the tick and restores the count to 5.
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xe3, 0x81, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					// With ACC on, this also sends the same 0x90 command that cmd code 0 sends,
					// here with arguments 0x35 and 0x00.
					ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x35, 0x00);
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};
}
