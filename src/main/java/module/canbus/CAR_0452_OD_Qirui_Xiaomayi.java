/*
 * Decodes CAN frames for one vehicle model and drives the head unit from them. onHandle switches
 * on the command byte at data[off] and reads each payload from off+2 onward. It turns keys,
 * climate, radar, door, outside-temperature, settings-bitfield and version frames into
 * HandlerCanbus, HandlerMain and HandlerAnalysis calls. in() sets capability flags and registers
 * two tick runnables that send source/volume status and the clock through ToolkitDev.writeMcu;
 * out() unregisters them. cmd forwards UI commands as MCU frames, and register replays the stored
 * DataCanbus value for a code.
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
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.sound.DataSound;

import util.ModuleCallbackList;

public class CAR_0452_OD_Qirui_Xiaomayi extends CanbusBase{
	/**
	 * Update codes for settings fields. Each name gives the frame, payload byte and bit range, so
	 * D41_D3_B21 is bits 2..1 of payload byte 3 of frame 0x41, read from data[off+5].
	 */
	public static final int U_CARSET_D41_D0_B7=98;
	public static final int U_CARSET_D41_D0_B6=99;
	public static final int U_CARSET_D41_D0_B5=100;
	public static final int U_CARSET_D41_D0_B4=101;
	public static final int U_CARSET_D41_D0_B3=102;
	public static final int U_CARSET_D41_D1_B70=103;
	public static final int U_CARSET_D41_D2_B70=104;
	public static final int U_CARSET_D44_D0_D1=105;
	public static final int U_CARSET_D44_D2_B70=106;
	public static final int U_CARSET_D41_D0_B2=107;
	public static final int U_CARSET_D41_D0_B1=108;
	public static final int U_CARSET_D41_D0_B0=109;
	public static final int U_CARSET_D41_D3_B3=110;
	public static final int U_CARSET_D41_D3_B21=111;
	public static final int U_CARSET_D41_D3_B0=112;
	public static final int U_CARSET_D41_D4_B30=113;
	public static final int U_CARSET_D41_D5_B70=114;
	public static final int U_CARSET_D41_D6_B4=115;
	public static final int U_CARSET_D41_D6_B3=116;
	public static final int U_CARSET_D41_D6_B20=117;
	public static final int U_CARSET_D41_D7_B74=118;
	public static final int U_CARSET_D41_D7_B31=119;
	public static final int U_CARSET_D41_D7_B0=120;
	/**
	 * Upper bound, exclusive, for the code range check in register.
	 */
	public static final int U_CNT_MAX=121;

	/**
	 * CanKey is the raw key code of the latest 0x20 frame.
	 */
	int CanKey = 0x00;
	/**
	 * TemCanKey is the table row of the last matched key, or 0xff for none, so the release can
	 * still be sent when the release frame carries a different or zero code.
	 */
	int TemCanKey = 0xff;
	// CAN key code -> key event
	int[][] KeyCanKeyTable={
			{0x1,0x07},//源
			{0x2,0x08},//菜单   D	
			{0x03,0x04},//up
			{0x04,0x03},//左
			{0x5,0x0C},//down
			{0x6,0x12},//右
			{0x07,0x02},//音量-
			{0x8,0x1A},//音量+
			{0x09,0x00},//中心 ATT
			{0x0a,0x01},//voice 
			{0x0b,0x06},//D + show
			{0x0c,0x18},//AM
			{0x0d,0x36},//box	
			{0x0e,0x05},//Dislay 	
			{0x0f,0x37},// MUTE		
			{0x10,0x12},// OK
			{0x11,0x02},// RDS	
			{0x12,0x3E},// LOUT
			{0x14,0x0D},// LIN
			
	};
	
	@Override
	public void onHandle(byte[] data, int off, int len) {
		
		switch (data[off]) {
		case 0x20:
			byte B0=data[off+2];
			byte B1=data[off+3];
			CanKey = B0 &0xFF;
			// After the loop, count is the matched row index, or KeyCanKeyTable.length when
			// nothing matched, which the bounds check below uses to skip unknown keys.
			int count = 0;
			for (int[] index : KeyCanKeyTable) {
				if (CanKey == index[0]) {
					if(CanKey!=0x00)	TemCanKey = count;// 记录当前的标志
					break;
				}
				count++;
			}
			
			switch (CanKey) {
			// Key 0x05 sends press and release of event 12 back to back when B1 is 1, and sends
			// nothing when B1 is 0.
			case 0x05: 
				if((B1&0xFF)==0x01)
				{
					HandlerAnalysis.keyEvent(12, 0);
					HandlerAnalysis.keyEvent(12, 1);
				}
				break;
			default:

				// B1 1 sends action 0 for the matched row, and B1 0 sends action 1 for the
				// remembered row and then clears it. Example: code 0x07 with B1=1 gives row 6,
				// keyEvent(0x02,0); a later B1=0 gives keyEvent(0x02,1) and TemCanKey returns to
				// 0xff. Other B1 values do nothing.
				if((B1&0xFF)==0x01)
				{
					if (count < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[count][1], 0);
				}else	if((B1&0xFF)==0x00){
					if (TemCanKey < KeyCanKeyTable.length && (TemCanKey!=0xff))
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					TemCanKey=0xff;
				}
				break;

			}	
			break;
		case 0x21:
			/* D25 */
			int B25S2 = data[off + 2] & 0xff;
			int B25S3 = data[off + 3] & 0xff;
			// Each single bit of payload byte 0 goes to its own update code.
			HandlerCanbus.update(10, new int[]{(B25S2 >> 7) & 1}); // R BS
			HandlerCanbus.update(11, new int[]{(B25S2 >> 6) & 1}); // M BS
			HandlerCanbus.update(12, new int[]{(B25S2 >> 5) & 1}); // E BS
			HandlerCanbus.update(68, new int[]{(B25S2 >> 4) & 1}); // BS FAULT
			HandlerCanbus.update(15, new int[]{(B25S2 >> 1) & 1}); // VDC FAULT
			HandlerCanbus.update(16, new int[]{(B25S2 >> 0) & 1}); // Hand BRAKE

			HandlerCanbus.update(18, new int[]{(B25S3 >> 7) & 1}); // P PRDNDL SW BMP
			HandlerCanbus.update(19, new int[]{(B25S3 >> 6) & 1}); // R LAMP BMP
			HandlerCanbus.update(20, new int[]{(B25S3 >> 5) & 1}); // P LAMP BMP
			// The low nibble of payload byte 1 is sent as one value.
			HandlerCanbus.update(21, new int[]{(B25S3 >> 0) & 0x0f});// shift stae
			int left_temp=data[off + 4] & 0xff; 
			int right_temp=data[off + 5] & 0xff;
			// When this persist property is true, payload bytes 2 and 3 swap between the left and
			// right temperature.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
				left_temp=data[off + 5] & 0xff; 
				right_temp=data[off + 4] & 0xff;
			}
			//温度
			if ((left_temp) == 0) {
				HandlerCanbus.update(27, new int[]{-2});
			} else if ((left_temp) == 31) {
				HandlerCanbus.update(27, new int[]{-3});
			} else {
			    HandlerCanbus.update(27, new int[]{left_temp});
			}
			//温度
			if ((right_temp) == 0) {
				HandlerCanbus.update(28, new int[]{-2});
			} else if ((right_temp) == 31) {
				HandlerCanbus.update(28, new int[]{-3});
			} else {
			    HandlerCanbus.update(28, new int[]{right_temp});
			}
			
			break;
		case 0x22:
			// 后雷达
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[off + 2]&0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[off + 3]&0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[off + 4]&0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[off + 5]&0xff));
			break;
		case 0x23:
			// 前雷达
			int radarFl = data[off + 2] & 0xff;
			int radarFml = data[off + 3] & 0xff;
			int radarFmr = data[off + 4] & 0xff;
			int radarFr = data[off + 5] & 0xff;
			// All four front sensors at zero send radar(0). Otherwise radar(1) fires, with a
			// one-second tick for CONTROL_CAR_RADAR, only when some reading changed since the last
			// frame and DataMain.sHostBackcar is 0. Repeating identical frames does not re-trigger
			// it.
			if (radarFl==0&&radarFml==0&&radarFmr==0&&radarFr==0) {
				HandlerMain.radar(0);
			} else if (Type1Xp1Data.RadarFl != radarFl || 
					Type1Xp1Data.RadarFml != radarFml || 
					Type1Xp1Data.RadarFmr != radarFmr || 
					Type1Xp1Data.RadarFr != radarFr) {
				
				if (DataMain.sHostBackcar == 0) {// 不是倒车状态
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// The previous readings are saved only after the comparison above; saving them first
			// would make every frame look unchanged.
			Type1Xp1Data.RadarFl = radarFl;
			Type1Xp1Data.RadarFml = radarFml;
			Type1Xp1Data.RadarFmr = radarFmr;
			Type1Xp1Data.RadarFr = radarFr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[off + 2]&0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[off + 3]&0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[off + 4]&0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[off + 5]&0xff));
			break;
		case 0x24:
			// 车门
			byte b0 = data[off + 2];
			// sDriverOnRight decides which of bits 6 and 7 feeds codes 1 and 2.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{(b0 >> 6) & 1});
				HandlerCanbus.update(2, new int[]{(b0 >> 7) & 1});
			} else {
				HandlerCanbus.update(1, new int[]{(b0 >> 7) & 1});
				HandlerCanbus.update(2, new int[]{(b0 >> 6) & 1});
			}
			HandlerCanbus.update(3, new int[]{(b0 >> 4) & 1});
			HandlerCanbus.update(4, new int[]{(b0 >> 5) & 1});
			HandlerCanbus.update(5, new int[]{(b0 >> 3) & 1});
			HandlerCanbus.update(0, new int[]{(b0 >> 2) & 1});
			break;
		case 0x27:	
			int outTemp = data[off + 2] & 0xff;
			// 0xFF sends 0. Any other raw value is scaled as raw*5+600, so raw 10 sends 650.
			if (outTemp == 0xFF) {
				HandlerMain.tempOut(0);
			} else {
				HandlerMain.tempOut((outTemp * 5) + 600);
			}
		
			break;
		case 0x29: // 车系
			// Payload bytes 0 and 1 are passed with fixed extra arguments.
			HandlerCanbus.HandguijNew5(data[off + 2], data[off + 3],0x8000,false,0x229C);
			break;
		case 0x30: // 版本
			// The version text is the len-2 bytes after the two header bytes, decoded with the
			// platform default charset.
			String vers = new String(data, off + 2, len - 2);
			HandlerCanbus.canbusVer(vers);
			break;
			
		case 0x41: // D41
			// Bytes are sign-extended before the shift, but each mask keeps only the wanted bits,
			// so bytes at or above 0x80 still decode correctly.
			HandlerCanbus.update(U_CARSET_D41_D0_B7, new int[]{data[off + 2] >> 7 & 0x1});
			HandlerCanbus.update(U_CARSET_D41_D0_B6, new int[]{data[off + 2] >> 6 & 0x1});
			HandlerCanbus.update(U_CARSET_D41_D0_B5, new int[]{data[off + 2] >> 5 & 0x1});
			HandlerCanbus.update(U_CARSET_D41_D0_B4, new int[]{data[off + 2] >> 4 & 0x1});
			HandlerCanbus.update(U_CARSET_D41_D0_B3, new int[]{data[off + 2] >> 3 & 0x1});
			HandlerCanbus.update(U_CARSET_D41_D0_B2, new int[]{data[off + 2] >> 2 & 0x1});
			HandlerCanbus.update(U_CARSET_D41_D0_B1, new int[]{data[off + 2] >> 1 & 0x1});
			HandlerCanbus.update(U_CARSET_D41_D0_B0, new int[]{data[off + 2] >> 0 & 0x1});
			
			HandlerCanbus.update(U_CARSET_D41_D1_B70, new int[]{data[off + 3] & 0xFF});
			HandlerCanbus.update(U_CARSET_D41_D2_B70, new int[]{data[off + 4] & 0xFF});
			
			HandlerCanbus.update(U_CARSET_D41_D3_B3, new int[]{data[off + 5] >> 3 & 0x1});
			HandlerCanbus.update(U_CARSET_D41_D3_B21, new int[]{data[off + 5] >> 1 & 0x3});
			HandlerCanbus.update(U_CARSET_D41_D3_B0, new int[]{data[off + 5] >> 0 & 0x1});

			HandlerCanbus.update(U_CARSET_D41_D4_B30, new int[]{data[off + 6] & 0xF});
			
			HandlerCanbus.update(U_CARSET_D41_D5_B70, new int[]{data[off + 7] & 0xFF});
			
			HandlerCanbus.update(U_CARSET_D41_D6_B4, new int[]{data[off + 8] >> 4 & 0x1});
			HandlerCanbus.update(U_CARSET_D41_D6_B3, new int[]{data[off + 8] >> 3 & 0x1});
			HandlerCanbus.update(U_CARSET_D41_D6_B20, new int[]{data[off + 8] >> 0 & 0x7});
			
			HandlerCanbus.update(U_CARSET_D41_D7_B74, new int[]{data[off + 9] >> 4 & 0xf});
			HandlerCanbus.update(U_CARSET_D41_D7_B31, new int[]{data[off + 9] >> 1 & 0x7});
			HandlerCanbus.update(U_CARSET_D41_D7_B0, new int[]{data[off + 9] >> 0 & 0x1});
			
			break;
		case 0x44:
			// Payload bytes 0 and 1 form one big-endian value, so 0x01,0x2C gives 300.
			HandlerCanbus.update(U_CARSET_D44_D0_D1, new int[]{(data[off + 2] << 8 & 0xFF00) | (data[off + 3] & 0xFF)});
			HandlerCanbus.update(U_CARSET_D44_D2_B70, new int[]{data[off + 4] & 0xFF});
			break;
		case 0x7D: // 映射按钮
			// Only subtype 1 is handled. Bits 3 and 4 of the next byte go to the 360-view switch,
			// and the whole byte is forwarded as update 1049 with 0x0b.
			switch (data[off+2]& 0xff) {
			case 1: //360
				int minor_type=data[off+3]&0xff;
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[off + 3] >> 3)&1, (data[off + 3] >> 4)&1,0);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{0x0b,minor_type},null,null);
				break;
			}
			break;
		}
	}
	
	
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating =0;
		// Every registration here is removed in out(). out() also removes the CONTROL_CAR_ACCON
		// tick, which in() does not add itself.
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mSendTime);
		HandlerCanbus.addSecondTick(mCarDisNormal);
		// Air control is turned on only for canbus id 15270343.
		switch (DataCanbus.sCanbusId) {
		case 15270343:
			CANBUS_INFO.mExistAirControl = 1;
			break;
		default:
			CANBUS_INFO.mExistAirControl = 0;
			break;

		}
	
		
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		
		
	}
	 private Runnable mCarDisNormal = new Runnable() {

			@Override
			public void run() {
		
				CarDisNormal();
			}
		};
		
		/**
		 * Builds an 8-value status buffer: header 0xC0 and 0x06, a source code and subtype,
		 * source-specific bytes, then volume in slot 7. It prefixes 0xE3 and writes all 9 values.
		 * Slots left unset stay 0 because Java int arrays start zeroed.
		 */
		public static void CarDisNormal(){
			int[] CarBuffer1 = new int[8];
			int[] data = new int[9];;
			CarBuffer1[0] = 0xC0;
			CarBuffer1[1] = 0x06;
			
			switch (DataMain.sAppId) {
			case 1: // 电台
				CarBuffer1[2] = 0x01;
				CarBuffer1[3] = 0x01;
				// Bands 0x10000..0x10002 send 0x01 in slot 4, and any other band sends 0x10. The
				// frequency follows low byte first, so 0x2A3C sends 0x3C then 0x2A.
				if (DataRadio.sBand >= 0x10000 && DataRadio.sBand <= 0x10002)
					CarBuffer1[4] = 0x01;
				else
					CarBuffer1[4] = 0x10;
				
				CarBuffer1[5] = DataRadio.sFreq & 0xff;// 频点低
				CarBuffer1[6] = DataRadio.sFreq >> 8 & 0xff;// 频点高
				break;
			case 2: // 蓝牙
				CarBuffer1[2] = 0x05;
				CarBuffer1[3] = 0x00;
				break;
			case 5: // 音乐
				CarBuffer1[2] = 0x0C;
				CarBuffer1[3] = 0x00;
				break;
			case 8:// 视频
			case 10:// 导航
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x02;
				// Video and navigation share one code and send DataMain.sTrack in slot 4.
				CarBuffer1[4] = DataMain.sTrack;
				break;
			default:
				CarBuffer1[2] = 0x0D;
				CarBuffer1[3] = 0x00;
				break;
			}
			
			
			// Volume is sent only when sMuteSrc is not 1 and the volume is nonzero; otherwise 0 is
			// sent.
			if ((DataSound.sMuteSrc != 1) && (DataSound.sVolDst != 0)) {
				CarBuffer1[7] = DataSound.sVolDst;
			} else {
				CarBuffer1[7] = 0;
			}

			data[0]=0xE3;	
			for(int i=0;i<CarBuffer1.length;i++)
			{
				data[i+1]=CarBuffer1[i];
			}
			ToolkitDev.writeMcu(data);

		}
	 
		 private Runnable mSendTime = new Runnable() {

				@Override
				public void run() {
					// Time.month counts from 0, hence the +1. The year's low byte goes first, and
					// the next byte packs the month into the high nibble with year bits 8..11 in
					// the low nibble.
					Time time = new Time(Time.getCurrentTimezone());
					time.setToNow();

					ToolkitDev.writeMcu(0xE3, 0x82, 0x06, time.year & 0xff,
							((time.month + 1) << 4 & 0xf0) | (time.year >> 8 & 0xf),
							time.monthDay, time.hour, time.minute, 0x00);

				}
			};
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {

		// Each code forwards ints after a fixed header, so code 0 needs at least 6 ints and codes
		// 1 and 2 need at least 2, or indexing throws. Unknown codes are ignored.
		switch (cmdCode) {
		case 0:
			ToolkitDev.writeMcu(0xE3, -57, 6, ints[0], ints[1], ints[2],
					ints[3], ints[4], ints[5]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, -112, 2, ints[0], ints[1]);
			break;
		case 2:
			ToolkitDev.writeMcu(0xE3, -58, 2, ints[0], ints[1]);
			break;

		default:
			break;
		}

	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {

		// No get codes are handled.
		return null;
	}
	
	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Codes inside [0, U_CNT_MAX) send the new callback the current DataCanbus.DATA value at
		// once, and any other code is ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX)
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
	}

}
