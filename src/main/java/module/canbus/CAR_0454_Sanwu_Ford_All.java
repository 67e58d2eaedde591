/*
 * Adapts one car's CAN-bus box to the head unit in both directions. onHandle picks a decoder by
 * the frame's first byte and turns payload bits into key events, indexed HandlerCanbus.update
 * slots, outside temperature, reverse state, a 360-view state and a version string. in() sets
 * capability flags and registers Runnables on ACC, radio, music and volume events, and out()
 * removes them again. Those Runnables build status frames for ToolkitDev.writeMcu. Vol_dis_cnt is
 * shared between the volume and radio/music paths, and Recvflag counts down the repeated ACC
 * frames. cmd forwards UI commands, and register pushes current DATA values to a callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.DataApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0454_Sanwu_Ford_All extends CanbusBase {
	/**
	 * Raw key byte of the last 0x20 frame.
	 */
	int CanKey = 0x00;
	/**
	 * Row in KeyCanKeyTable of the key reported as pressed, with 0xFF meaning none; the release
	 * branch reads it instead of the release frame's own key byte.
	 */
	int TemCanKey = 0xFF;
	// car key code -> system key code
	int KeyCanKeyTable[][] = { 
			{ 0x01, 7 }, 
			{ 0x02, 8 },
			{ 0x03, 4 },
			{ 0x04, 3 },
			{ 0x05, 18 },
			{ 0x07, 2 },
			{ 0x0E, 34 },
			{ 0x0F, 35 },
			{ 0x10, 32 },
			{ 0x11, 33 },
			{ 0x12, 29 },
			{ 0x18, 13 },
			{ 0x5A, 12 } };

	@Override
	public void onHandle(byte[] data, int start, int length) {
		// Dispatch on the command byte at data[start]; every decoder reads its payload from start
		// + 2 onward.
		switch (data[start] & 0xFF) {
		case 0x20:
			final byte B0 = data[start + 2];
			final byte B1 = data[start + 3];

			CanKey = B0 & 0xFF;
			int i = 0;
			// With no match the loop ends with i equal to the table length, which the press branch
			// below treats as an unknown key.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0x00) {
						TemCanKey = i;
					}
					break;
				}
			}

			// Example: B0 = 0x03, B1 = 0x01 stops the loop at row 2 and sends keyEvent(4, 0).
			if ((B1 & 0xFF) == 0x01) {
				// KeyPress down
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else if ((B1 & 0xFF) == 0x00) {
				// KeyPress up
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xFF;

			}
			break;

		case 0x21:
			int ant = data[start + 2] & 0xFF;
			int car = data[start + 3] & 0xFF;
			int dao = data[start + 4] & 0xFF;
			int trl = data[start + 5] & 0xFF;

			// Bits 7 to 1 of byte 2 each become a 0/1 flag in slots 10, 11, 12, 16, 13, 14 and 15;
			// bit 0 is not read.
			HandlerCanbus.update(10, new int[] { (ant >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (ant >> 6) & 0x01 });
			HandlerCanbus.update(12, new int[] { (ant >> 5) & 0x01 });
			HandlerCanbus.update(16, new int[] { (ant >> 4) & 0x01 });

			HandlerCanbus.update(13, new int[] { (ant >> 3) & 0x01 });
			HandlerCanbus.update(14, new int[] { (ant >> 2) & 0x01 });
			HandlerCanbus.update(15, new int[] { (ant >> 1) & 0x01 });

			HandlerCanbus.update(18, new int[] { (car >> 7) & 0x01 });
			HandlerCanbus.update(19, new int[] { (car >> 6) & 0x01 });
			HandlerCanbus.update(20, new int[] { (car >> 5) & 0x01 });
			// Low nibble of byte 3, 0 to 15, goes to slot 21 whole.
			HandlerCanbus.update(21, new int[] { (car >> 0) & 0x0F });

			// Slot 37 also picks the temperature formula further down, so it is updated before
			// that formula reads DataCanbus.DATA[37].
			HandlerCanbus.update(37, new int[] {(data[start + 6]  >> 6) &0x01});
			
			//mcu兼容温度
            if(SystemProperties.getBoolean("persist.fyt.reversetemp",false)){
                // When the persist.fyt.reversetemp property is true, bytes 4 and 5 trade roles:
                // dao comes from byte 5 and trl from byte 4.
                dao=data[start + 5] & 0xFF;
                trl=data[start + 4] & 0xFF;
            }
			// 0x00 and 0x7F are sent as the markers -2 and -3; any other raw value goes to slot 27
			// unchanged, and trl follows the same rule for slot 28.
			switch (dao) {
			case 0x00:
				HandlerCanbus.update(27, new int[]{-2});
				break;
			case 0x7F:
				HandlerCanbus.update(27, new int[]{-3});
				break;
			default:
				HandlerCanbus.update(27, new int[]{dao});
				break;
			}

			switch (trl) {
			case 0x00:
				HandlerCanbus.update(28, new int[]{-2});
				break;
			case 0x7F:
				HandlerCanbus.update(28, new int[]{-3});
				break;
			default:
				HandlerCanbus.update(28, new int[]{trl});
				break;
			}

			HandlerCanbus.update(53, new int[] {(data[start + 6]  >> 7) &0x01});
			HandlerCanbus.update(26, new int[] {(data[start + 6]  >> 5) &0x01});
			HandlerCanbus.update(43, new int[] {(data[start + 6]  >> 4) &0x01});
			

			// tempOut
			boolean isMinus = false;
			int temperature;
			// A zero byte reports tempOut(0) and returns at once. Otherwise bit 7 marks a negative
			// two's-complement value, e.g. 0xF6 gives 256 - 246 = 10 below zero.
			int temp = data[start + 7] & 0xFF;
			if (temp == 0) {
				HandlerMain.tempOut(0);
				return;
			} else {
				if ((temp & 0x80) != 0) isMinus = true;
			}
			
			// With slot 37 = 1: 0x14 gives 1320 + 20 * 18 = 1680, and bit 28 is then set on the
			// result. Otherwise 0x14 gives 1000 + 200 = 1200, and 0xF6 gives 1000 - 100 = 900.
			if (DataCanbus.DATA[37] == 1) {
				if(isMinus) temperature = 1320  - (256 - temp) * 18; 
				else temperature = 1320 + (temp & 255) * 18;
				temperature = temperature | (1 << 28);
			} else {
				if(isMinus) temperature = 1000 - (256 - temp) * 10;
				else temperature = 1000 + (temp & 255) * 10;
			}
			HandlerMain.tempOut2(temperature);
			
			break;

		case 0x24:
			final int door_info = data[start + 2] & 0xFF;
			// sDriverOnRight swaps which of bits 7 and 6 feeds slot 2 and which feeds slot 1.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(2, new int[] { (door_info >> 7) & 0x01 });
				HandlerCanbus.update(1, new int[] { (door_info >> 6) & 0x01 });
			} else {
				HandlerCanbus.update(2, new int[] { (door_info >> 6) & 0x01 });
				HandlerCanbus.update(1, new int[] { (door_info >> 7) & 0x01 });
			}
			HandlerCanbus.update(4, new int[] { (door_info >> 5) & 0x01 });
			HandlerCanbus.update(3, new int[] { (door_info >> 4) & 0x01 });
			HandlerCanbus.update(5, new int[] { (door_info >> 3) & 0x01 });
			break;
		case 0x50:
			final int back_info = data[start + 2] & 0xFF;
			// Only exactly 0x01 reports reverse on; every other value reports off.
			if (back_info == 0x01) {
				HandlerCanbus.ArmBackCar(1);
			} else {
				HandlerCanbus.ArmBackCar(0);
			}
			break;
		case 0x6B:
			// A/C数据
			HandlerCanbus.update(29, new int[] { (data[start + 2] >> 0) & 0x03 });
			HandlerCanbus.update(30, new int[] { (data[start + 2] >> 2) & 0x03 });
			HandlerCanbus.update(31, new int[] { (data[start + 2] >> 4) & 0x03 });
			HandlerCanbus.update(32, new int[] { (data[start + 2] >> 6) & 0x03 });
			
			HandlerCanbus.update(65, new int[] { (data[start + 3] >> 0) & 0x01 });
			
			HandlerCanbus.update(67, new int[] {(data[start + 4] >> 7) & 0x01});
			HandlerCanbus.update(42, new int[] {(data[start + 4] >> 6) & 0x01});
			HandlerCanbus.update(44, new int[] {(data[start + 4] >> 0) & 0x0F});
			
            // bits 6-7: sign of the offset from 5, bits 0-5: offset
            if (((data[start+5] >> 6) & 0x03) == 0x00) {
                // Example: 0x43 gives 5 - 3 = 2, and 0x83 gives 3 + 5 = 8. A sign field of 3 sends
                // no update to slot 40.
                HandlerCanbus.update(40, new int[] {5});
            } else if (((data[start+5] >> 6) & 0x03) == 0x01) {
                int value = 5 - ((data[start+5])&0x3F);
                HandlerCanbus.update(40, new int[] {value});
            } else if (((data[start+5] >> 6) & 0x03) == 0x02) {
                int value = ((data[start+5])&0x3F) + 5;
                HandlerCanbus.update(40, new int[] {value});
            }

			break;
		case 0x67:
            // Byte 3 bit 1 is the enable flag and bit 0 the status; demo is always passed as 0.
            int avm_enable = (data[start+3] >> 1) & 0x01;
            int avm_status = (data[start+3] >> 0) & 0x01;
            int avm_demo = 0;
            Type1Xp1Data.WCCanbusRightAndLeft360View(avm_enable, avm_status, avm_demo);
			break;
		case 0x30:
			// 显示源软件版本
			final String sysVer = new String(data, start + 2, length - 2);
			HandlerCanbus.canbusVer(sysVer);
			break;
		}
	}

	@Override
	public void in() {
		// Flags are set before the notifies are added. Every notify added here is removed in
		// out().
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistCarUI = 1;
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormalRadio, 1);
		EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormalRadio, 1);
		EventMain.NE_PLAY_TIME.addNotify(mCarDisNormalMusic, 1);
		EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormalMusic, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormalMusic, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormalRadio, 1);
		EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
		EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormalRadio);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormalRadio);
		EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormalMusic);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormalMusic);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormalMusic);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormalRadio);
	}

    /**
     * U_CNT_MAX bounds the updateCode accepted by register.
     */
    public static final int U_CARINFO_BEGIN = 97;// 车况参数开始索引

    public static final int U_CNT_MAX = 98;// 当前界面最大索引 添加新枚举从该枚举开始添加

	private Runnable mCarDisNormalRadio = new Runnable() {
		@Override
		public void run() {
			// CarDisVolume sets the counter to 4, so the next three radio or music notifications
			// only count down, and the fourth sends a frame. The counter is shared with
			// mCarDisNormalMusic.
			if (Vol_dis_cnt > 0) Vol_dis_cnt--;
			if (Vol_dis_cnt == 0)
				CarDisNormalRadio();
		}
	};
	
	private Runnable mCarDisNormalMusic = new Runnable() {

		@Override
		public void run() {
			if (Vol_dis_cnt > 0) Vol_dis_cnt--;
			if (Vol_dis_cnt == 0)
				CarDisNormalMusic();
		}
	};
	
	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			CarDisVolume();
		}
	};

	public static void CarDisNormalRadio() {
		// A frame is sent only while sAppId is 1; any other id sends nothing.
		switch (DataMain.sAppId) {
		case 1:
			int[] CarBuffer1 = new int[7];
			CarBuffer1[0] = 0xC0;
			CarBuffer1[1] = 0x05;
			CarBuffer1[2] = 0x01;
			final int channel = (DataRadio.sChannel & 0xFF);
			final int freq = DataRadio.sFreq;
			// Bands 65536, 65537 and 65538 map to 0, 1 and 2, and bands 0 and 1 both map to 0x10;
			// any other band leaves byte 3 at 0.
			if(DataRadio.sBand == 65536){
				CarBuffer1[3] = 0x00;
			}
			else if(DataRadio.sBand == 65537){
				CarBuffer1[3] = 0x01;
			}
			else if(DataRadio.sBand == 65538){
				CarBuffer1[3] = 0x02;
			}
			else if(DataRadio.sBand == 0){
				CarBuffer1[3] = 0x10;
			}
			else if(DataRadio.sBand == 1){
				CarBuffer1[3] = 0x10;
			}
			// Frequency goes low byte first.
			CarBuffer1[4] = freq&0xFF;
			CarBuffer1[5] = (freq>>8)&0xFF;
 			// Maps the channel to a preset 1 to 6 with channel 0 giving 0, e.g. 7 gives 1 and 12
 			// gives 6.
 			if((channel % 6 == 0)&&(channel != 0x00))
 			{
 				CarBuffer1[6] = 6;//预置点
 			}else {
 				CarBuffer1[6] = channel%6;//预置点
 			}
			// The MCU frame is 0xE3 followed by the whole buffer; CarDisNormalMusic builds it the
			// same way.
			int mcuDatas[] = new int[CarBuffer1.length + 1];
			mcuDatas[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; ++i) {
				mcuDatas[i + 1] = CarBuffer1[i];
			}
			ToolkitDev.writeMcu(mcuDatas);
			break;
		}
	}
 
	public static void CarDisNormalMusic() {
		int[] CarBuffer1 = new int[10];
		CarBuffer1[0] = 0xC0;
		// Only app ids 8 and 10 send track data.
		switch (DataMain.sAppId) {
		case 8:
		case 10:
			CarBuffer1[1] = 0x08;
			CarBuffer1[2] = 0x02;
			CarBuffer1[3] = DataMain.sTrack >> 0 & 0xFF;
			CarBuffer1[4] = DataMain.sTrack >> 8 & 0xFF;
			CarBuffer1[5] = DataMain.sTrackCnt >> 0 & 0xFF;
			CarBuffer1[6] = DataMain.sTrackCnt >> 8 & 0xFF;
			// Play time in seconds is split into hours, minutes and seconds, e.g. 3725 gives 1, 2,
			// 5.
			CarBuffer1[7] = DataMain.sPlayTime / 3600;
			CarBuffer1[8] = DataMain.sPlayTime % 3600 / 60;
			CarBuffer1[9] = DataMain.sPlayTime % 60;
			int mcuDatas[] = new int[CarBuffer1.length + 1];
			mcuDatas[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; ++i) {
				mcuDatas[i + 1] = CarBuffer1[i];
			}
			ToolkitDev.writeMcu(mcuDatas);
			break;
		}
	}
	
	int Vol_dis_cnt = 0;
	void CarDisVolume() {
		// Arms the countdown that holds back the radio and music frames.
		Vol_dis_cnt = 4;
		// Mute or a target volume of 0 sends 0; otherwise the volume is capped at 30.
		if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
			ToolkitDev.writeMcu(227, -62, 1, 0);	
		}
		else {
			if (DataSound.sVolDst >= 30) {
				ToolkitDev.writeMcu(227, -62, 1, 30);	
			}
			else {
				ToolkitDev.writeMcu(227, -62, 1, DataSound.sVolDst);	
			}
		}
	}

	int Recvflag = 0;
	/**
	 * Each ACC change registers the tick Runnable and refills Recvflag to 5.
	 */
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// Decrementing first means a count of 5 sends on four ticks (4, 3, 2, 1). At 0 the
			// Runnable removes itself and refills the count for the next ACC change.
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					// Sends sub-code 167 (0xA7, the same one cmd code 0 uses) with value 0, unless
					// the car-video app is on top or sAppId is 13.
					if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && DataMain.sAppId != 13) {
						ToolkitDev.writeMcu(227, 198, 2, 167, 0);
					}
					// Maps CAN-bus ids 0x45 to 0x64 to a sub-id sent with sHostbackcarEnable. 0x47
					// and 0x48 share 0x05, and 0x5D and 0x5E share 0x1A; any other id sends
					// nothing.
					switch (DataCanbus.sCanbusId_H) {
					case 0x45:
						ToolkitDev.writeMcu(227,139,2,0x02,DataMain.sHostbackcarEnable);
						break;
					case 0x46:
						ToolkitDev.writeMcu(227,139,2,0x03,DataMain.sHostbackcarEnable);
						break;
					case 0x47:
						ToolkitDev.writeMcu(227,139,2,0x05,DataMain.sHostbackcarEnable);
						break;
					case 0x48:
						ToolkitDev.writeMcu(227,139,2,0x05,DataMain.sHostbackcarEnable);
						break;
					case 0x49:
						ToolkitDev.writeMcu(227,139,2,0x06,DataMain.sHostbackcarEnable);
						break;
					case 0x4A:
						ToolkitDev.writeMcu(227,139,2,0x07,DataMain.sHostbackcarEnable);
						break;
					case 0x4B:
						ToolkitDev.writeMcu(227,139,2,0x08,DataMain.sHostbackcarEnable);
						break;
					case 0x4C:
						ToolkitDev.writeMcu(227,139,2,0x09,DataMain.sHostbackcarEnable);
						break;
					case 0x4D:
						ToolkitDev.writeMcu(227,139,2,0x0A,DataMain.sHostbackcarEnable);
						break;
					case 0x4E:
						ToolkitDev.writeMcu(227,139,2,0x0B,DataMain.sHostbackcarEnable);
						break;
					case 0x4F:
						ToolkitDev.writeMcu(227,139,2,0x0C,DataMain.sHostbackcarEnable);
						break;
					case 0x50:
						ToolkitDev.writeMcu(227,139,2,0x0D,DataMain.sHostbackcarEnable);
						break;
					case 0x51:
						ToolkitDev.writeMcu(227,139,2,0x0E,DataMain.sHostbackcarEnable);
						break;
					case 0x52:
						ToolkitDev.writeMcu(227,139,2,0x0F,DataMain.sHostbackcarEnable);
						break;
					case 0x53:
						ToolkitDev.writeMcu(227,139,2,0x10,DataMain.sHostbackcarEnable);
						break;
					case 0x54:
						ToolkitDev.writeMcu(227,139,2,0x11,DataMain.sHostbackcarEnable);
						break;
					case 0x55:
						ToolkitDev.writeMcu(227,139,2,0x12,DataMain.sHostbackcarEnable);
						break;
					case 0x56:
						ToolkitDev.writeMcu(227,139,2,0x13,DataMain.sHostbackcarEnable);
						break;
					case 0x57:
						ToolkitDev.writeMcu(227,139,2,0x14,DataMain.sHostbackcarEnable);
						break;
					case 0x58:
						ToolkitDev.writeMcu(227,139,2,0x15,DataMain.sHostbackcarEnable);
						break;
					case 0x59:
						ToolkitDev.writeMcu(227,139,2,0x16,DataMain.sHostbackcarEnable);
						break;
					case 0x5A:
						ToolkitDev.writeMcu(227,139,2,0x17,DataMain.sHostbackcarEnable);
						break;
					case 0x5B:
						ToolkitDev.writeMcu(227,139,2,0x18,DataMain.sHostbackcarEnable);
						break;
					case 0x5C:
						ToolkitDev.writeMcu(227,139,2,0x19,DataMain.sHostbackcarEnable);
						break;
					case 0x5D:
						ToolkitDev.writeMcu(227,139,2,0x1A,DataMain.sHostbackcarEnable);
						break;
					case 0x5E:
						ToolkitDev.writeMcu(227,139,2,0x1A,DataMain.sHostbackcarEnable);
						break;
					case 0x5F:
						ToolkitDev.writeMcu(227,139,2,0x1B,DataMain.sHostbackcarEnable);
						break;
					case 0x60:
						ToolkitDev.writeMcu(227,139,2,0x1C,DataMain.sHostbackcarEnable);
						break;
					case 0x61:
						ToolkitDev.writeMcu(227,139,2,0x1D,DataMain.sHostbackcarEnable);
						break;
					case 0x62:
						ToolkitDev.writeMcu(227,139,2,0x1E,DataMain.sHostbackcarEnable);
						break;
					case 0x63:
						ToolkitDev.writeMcu(227,139,2,0x1F,DataMain.sHostbackcarEnable);
						break;
					case 0x64:
						ToolkitDev.writeMcu(227,139,2,0x20,DataMain.sHostbackcarEnable);
						break;
					}
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
		
	};

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// Codes 0 and 2 send ints[0] under sub-codes 0xA7 and 0xAC; code 1 needs at least five
		// ints. Null or short arrays and unknown codes are dropped without error.
		switch (cmdCode) {
		case 0:
			if (ints != null && ints.length > 0) { 
				ToolkitDev.writeMcu(227, 198, 2, 0xA7, ints[0]);
			}
			break;
		case 1:
			if (ints != null && ints.length >= 5) {
				ToolkitDev.writeMcu(227, 204, 5,
						ints[0], ints[1],ints[2], ints[3], ints[4]);
			}
			break;
		case 2:
			if (ints != null && ints.length > 0) {
				ToolkitDev.writeMcu(227, 198, 2, 0xAC, ints[0]);
			}
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// No query is answered; every getCode yields null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Codes from 0 to 97 push the current DATA value as a one-element array; any other code is
		// ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode]});
		}
	}
}
