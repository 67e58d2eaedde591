/*
 * Decodes frames from the vehicle's CAN adapter into car-state updates, key presses, radar
 * readings and trajectory events, and sends heading and control commands back to the MCU. onHandle
 * switches on the first byte of each frame, and most cases push single bit fields through
 * HandlerCanbus.update under numeric ids. register answers a listener with the current
 * DataCanbus.DATA value for one of those ids. in() and out() attach and detach the same
 * notifications and tick callbacks, so they are meant to be called in pairs. Several fields carry
 * state from one frame to the next: the last SOS flag, the key being held, whether a 0x7D
 * trajectory frame has arrived, and the last heading sector sent.
 */
package module.canbus;

import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.DataSound;

import util.EventUtil;
import util.ModuleCallbackList;

public class CAR_0452_RZC_Subaru extends CanbusBase
{
	/**
	 * Upper bound checked by register, so only ids 0 to 118 are answered.
	 */
	public static final int U_CNT_MAX = 119;
	/**
	 * The car-info ids start one past this base, running from 99 (BEGIN+1) to 118 (BEGIN+20), so
	 * every one of them passes the register bound.
	 */
	public static final int U_CARINF_BEGIN              = 98	  ;
	public static final int U_CARINF_D40_D0_B76         = U_CARINF_BEGIN+1	 ;
	public static final int U_CARINF_D40_D0_B5          = U_CARINF_BEGIN+2	;
	public static final int U_CARINF_D40_D0_B4          = U_CARINF_BEGIN+3	;
	public static final int U_CARINF_D40_D0_B3          = U_CARINF_BEGIN+4	;
	public static final int U_CARINF_D40_D0_B20         = U_CARINF_BEGIN+5	;
	public static final int U_CARINF_D40_D1_B76         = U_CARINF_BEGIN+6	;
	public static final int U_CARINF_D40_D1_B54         = U_CARINF_BEGIN+7	;
	public static final int U_CARINF_D40_D1_B0          = U_CARINF_BEGIN+8	;

	public static final int U_CARINF_D31_D0_B1          = U_CARINF_BEGIN+9	;
	public static final int U_CARINF_D31_D0_B0          = U_CARINF_BEGIN+10	;
	public static final int U_CARINF_D31_D1_B70         = U_CARINF_BEGIN+11	;
	public static final int U_CARINF_D31_D2_B70         = U_CARINF_BEGIN+12	;
	public static final int U_CARINF_D31_D3_B70         = U_CARINF_BEGIN+13	;
	public static final int U_CARINF_D31_D4_B70         = U_CARINF_BEGIN+14	;
	public static final int U_CARINF_D31_D5_B70         = U_CARINF_BEGIN+15	;
	public static final int U_CARINF_D31_D6_B70         = U_CARINF_BEGIN+16	;

	public static final int U_CARINF_D25_D0_B3          = U_CARINF_BEGIN+17	;
	public static final int U_CARINF_D25_D0_B2          = U_CARINF_BEGIN+18	;
	public static final int U_CARINF_D25_D0_B1          = U_CARINF_BEGIN+19	;
	public static final int U_CARINF_D25_D0_B0          = U_CARINF_BEGIN+20	;
	/**
	 * Row index in KeyCanKeyTable of the key last pressed, or 0xFF once all keys have been
	 * released, so a release frame knows which host key to let go.
	 */
	int TemCanKey ;
	int CanKey=0;
	// {can key code, host key code}
	int KeyCanKeyTable[][] = {

		{0x01,0x07},
		{0x02,0x08},
		{0x03,0x04},
		{0x04,0x03},
		{0x05,0x3A},
		{0x06,0x0C},
		{0x07,0x02},
		{0x08,0x0D},
		{0x09,0x12},
		{0x0A,0x1A},
		{0x15,0x06},
		{0x16,0x1D},

	};


	/**
	 * Last SOS flag seen, so the page and mute actions run only when the flag changes and not on
	 * every repeated frame.
	 */
	int carmute = 0;
	/**
	 * Set by the first 0x7D/0x08 trajectory frame; from then on 0x29 trajectory frames are
	 * dropped, and nothing in this class clears it again.
	 */
	boolean recguij = false;
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal19();
		}
	};

	@Override
	public void onHandle(byte[] data, int offset, int size) {
		switch (data[offset])
		{
			case (byte)0x95:// SOS

				// Byte 2 is the SOS flag. For example, 0x01 arriving after 0x00 opens the SOS page
				// and, unless the mute source is 1, sends key 12; further 0x01 frames do nothing.
				int mune=data[offset + 2] & 0xFF;
				if(!(carmute==mune))
				{
					if(mune==0x01){
						if(!(HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")))
						{
							jumpSOSPage();
							if(DataSound.sMuteSrc==1)
							{
							}
							else {
								// Each host key is sent as a press (state 0) followed by a release
								// (state 1).
								HandlerAnalysis.keyEvent(12, 0);
								HandlerAnalysis.keyEvent(12, 1);
							}
						}
					}
					else if(mune==0x00){
						// Clearing only acts while the SOS page is on top: it sends key 6, then
						// key 12 again if the mute source is 1.
						if(HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage"))
						{
							HandlerAnalysis.keyEvent(6, 0);
							HandlerAnalysis.keyEvent(6, 1);
							if(DataSound.sMuteSrc==1)
							{
								HandlerAnalysis.keyEvent(12, 0);
								HandlerAnalysis.keyEvent(12, 1);
							}
						}
					}
				}
				// Stored for every value, not only 0 and 1, so the next change is measured against
				// this frame.
				carmute = mune;
				break;
			case (byte) 0x20:// 方向盘
				int canValue1 = data[offset + 2] ;
				int canValue2 = data[offset + 3] ;
				int canValue3;
				// Byte 2 is the CAN key code and byte 3 its state: 1 means pressed and 0 means all
				// keys released.
				CanKey = canValue1 & 0xff;

				// Linear search; if there is no match, canValue3 ends equal to the table length,
				// which the key-down branch checks before indexing.
				for (canValue3 = 0; canValue3 < KeyCanKeyTable.length; canValue3++) {
					// find the table entry for CanKey
					if (CanKey == KeyCanKeyTable[canValue3][0]) {
						if(!(CanKey==0))
							TemCanKey=canValue3;
						break;
					}
				}

				// Example: 0x05 then 0x01 matches row 4 and presses host key 0x3A. A later 0x00,
				// 0x00 frame finds no row, so TemCanKey still holds 4 and 0x3A is released.
				if((canValue2&0xff)==1) {// key down

					if (canValue3 < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[canValue3][1], 0);
					}
				}
				else if((canValue2&0xff)==0) {// key all up
					if(!(TemCanKey>=KeyCanKeyTable.length )){
						if(!(TemCanKey==0xFF)) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
					}
					// Reset after each release so repeated all-up frames send no further key
					// events.
					TemCanKey=0xFF;
				}
				break;
			case (byte) 0x21:// 车门
				// Byte 2 bits 7 to 1, byte 3 bits 7 to 5 and its low nibble, byte 6 bits 7, 6 and
				// 0, and both nibbles of byte 7 each go to their own update id.
				HandlerCanbus
						.update(0x0A, new int[] { (data[offset + 2] >> 7) & 1 });// FL
				HandlerCanbus
						.update(0x0B, new int[] { (data[offset + 2] >> 6) & 1 });// FR
				HandlerCanbus
						.update(0x0C, new int[] { (data[offset + 2] >> 5) & 1 });// BL
				HandlerCanbus
						.update(0x4F, new int[] { (data[offset + 2] >> 4) & 1 });// BR
				HandlerCanbus
						.update(0x0D, new int[] { (data[offset + 2] >> 3) & 1 });// Tail
				HandlerCanbus
						.update(0x3E, new int[] { (data[offset + 2] >> 2) & 1 });// hood
				HandlerCanbus
						.update(0x35, new int[] { (data[offset + 2] >> 1) & 1 });
				HandlerCanbus
						.update(0x12, new int[] { (data[offset + 3] >> 7) & 1 });
				HandlerCanbus
						.update(0x13, new int[] { (data[offset + 3] >> 6) & 1 });
				HandlerCanbus
						.update(0x14, new int[] { (data[offset + 3] >> 5) & 1 });
				HandlerCanbus
						.update(0x15, new int[] { (data[offset + 3] >> 0) & 0xF });
				HandlerCanbus
						.update(0x41, new int[] { (data[offset + 6] >> 7) & 1 });

				HandlerCanbus
						.update(0x10, new int[] { (data[offset + 6] >> 6) & 1 });

				HandlerCanbus.update(0x25,
						new int[] { (data[offset + 6] >> 0) & 1 });
				HandlerCanbus
						.update(0x1D, new int[] { (data[offset + 7] >> 4) & 0x0F });
				HandlerCanbus
						.update(0x1E, new int[] { (data[offset + 7] >> 0) & 0x0F });

				// Bytes 4 and 5 are the two temperatures; the system property
				// persist.fyt.reversetemp swaps which one feeds id 0x1B and which feeds 0x1C.
				int val1 = data[offset + 4] & 0xFF;

				int val2 = data[offset + 5] & 0xFF;
				if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					val1 = data[offset + 5] & 0xFF;

					val2 = data[offset + 4] & 0xFF;
				}
				// 0x00 maps to -2, 0xFF to -3, 30 to 64 passes through unchanged, and anything
				// else maps to -1. For example, 20 gives -1 and 45 gives 45.
				switch (val1) {
					case 0x00:
						HandlerCanbus.update(0x1B, new int[] { -2 });
						break;
					case 0xFF:
						HandlerCanbus.update(0x1B, new int[] { -3 });
						break;
					default:
						if (val1 >= 30 && val1 <= 64) {
							HandlerCanbus.update(0x1B, new int[] { val1 });
						} else {
							HandlerCanbus.update(0x1B, new int[] { -1 });
						}
						break;
				}
				switch (val2) {
					case 0x00:
						HandlerCanbus.update(0x1C, new int[] { -2 });
						break;
					case 0xFF:
						HandlerCanbus.update(0x1C, new int[] { -3 });
						break;
					default:
						if (val2 >= 30 && val2 <= 64) {
							HandlerCanbus.update(0x1C, new int[] { val2 });
						} else {
							HandlerCanbus.update(0x1C, new int[] { -1 });
						}
						break;
				}
				break;
			case (byte) 0x22:// 雷达
				// Rear radar: bytes 2 to 5 run left to right, and each is converted by
				// CarGetRadarDistance44 before it is sent.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance44(data[offset + 2] & 0xff));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance44(data[offset + 3] & 0xff));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance44(data[offset + 4] & 0xff));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance44(data[offset + 5] & 0xff));
				break;
			case (byte)0x23:
				int frontL = data[offset + 2] & 0xff;
				int frontML = data[offset + 3] & 0xff;
				int frontMR = data[offset + 4] & 0xff;
				int frontR = data[offset + 5] & 0xff;
				// All four front sensors at zero hides the radar. Any change while not reversing
				// shows it and schedules the CONTROL_CAR_RADAR tick.
				if (frontL == 0 && frontML == 0 && frontMR == 0 && frontR == 0) {
					HandlerMain.radar(0);
				} else if ((Type1Xp1Data.RadarFl != frontL || Type1Xp1Data.RadarFml != frontML
						|| Type1Xp1Data.RadarFmr != frontMR || Type1Xp1Data.RadarFr != frontR)
						&& DataMain.sHostBackcar == 0) {
					// front radar changed while not reversing: show it
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
				// Stored only after the comparison above, so each frame is compared with the
				// previous one.
				Type1Xp1Data.RadarFl = frontL;
				Type1Xp1Data.RadarFml = frontML;
				Type1Xp1Data.RadarFmr = frontMR;
				Type1Xp1Data.RadarFr = frontR;
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance44(frontL));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance44(frontML));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance44(frontMR));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance44(frontR));
				break;
			case (byte) 0x24:

				// Bits 7 and 6 go to ids 0x02 and 0x01 normally and are swapped when the driver
				// sits on the right. Masking with 1 after each shift removes the sign extension of
				// the signed byte.
				byte canValue = data[offset + 2] ;
				if (!(DataCanbus.sDriverOnRight == 0)) {
					HandlerCanbus
							.update(0x02, new int[] { (canValue >> 6) & 1 });
					HandlerCanbus
							.update(0x01, new int[] { (canValue >> 7) & 1 });
				} else {
					HandlerCanbus
							.update(0x02, new int[] { (canValue >> 7) & 1 });
					HandlerCanbus
							.update(0x01, new int[] { (canValue >> 6) & 1 });
				}
				HandlerCanbus
						.update(0x04, new int[] { (canValue >> 5) & 1 });
				HandlerCanbus
						.update(0x03, new int[] { (canValue >> 4) & 1 });
				HandlerCanbus
						.update(0x05, new int[] { (canValue >> 3) & 1 });
				HandlerCanbus
						.update(0x00, new int[] { (canValue >> 2) & 1 });

				break;

			case (byte)0x31:
				// Bytes are stored raw: remaining charge time and range arrive as separate low and
				// high bytes, and combining them is left to whoever reads these ids.
				HandlerCanbus
						.update(U_CARINF_D31_D0_B1, new int[] { (data[offset + 2] >> 1) & 1 }); //充电状态信号
				HandlerCanbus
						.update(U_CARINF_D31_D0_B0, new int[] { (data[offset + 2] >> 0) & 1 }); //充电准备就绪信号
				HandlerCanbus
						.update(U_CARINF_D31_D1_B70, new int[] { (data[offset + 3]) & 0xFF }); //车辆电池组电量
				HandlerCanbus
						.update(U_CARINF_D31_D2_B70, new int[] { (data[offset + 4]) & 0xFF }); //剩余充电时间低字节
				HandlerCanbus
						.update(U_CARINF_D31_D3_B70, new int[] { (data[offset + 5]) & 0xFF }); //剩余充电时间高字节
				HandlerCanbus
						.update(U_CARINF_D31_D4_B70, new int[] { (data[offset + 6]) & 0xFF }); //动力系统可用功率
				HandlerCanbus
						.update(U_CARINF_D31_D5_B70, new int[] { (data[offset + 7]) & 0xFF }); //续航里程低字节
				HandlerCanbus
						.update(U_CARINF_D31_D6_B70, new int[] { (data[offset + 8]) & 0xFF }); //续航里程高字节

				break;
			case (byte) 0x25:
				// Only the four low bits of byte 2 are used.
				HandlerCanbus
						.update(U_CARINF_D25_D0_B3, new int[] { (data[offset + 2] >> 3) & 1 });
				HandlerCanbus
						.update(U_CARINF_D25_D0_B2, new int[] { (data[offset + 2] >> 2) & 1 });
				HandlerCanbus
						.update(U_CARINF_D25_D0_B1, new int[] { (data[offset + 2] >> 1) & 1 });
				HandlerCanbus
						.update(U_CARINF_D25_D0_B0, new int[] { (data[offset + 2] >> 0) & 1 });
				break;
			case (byte) 0x29:// 轨迹
				int track1 = data[offset + 2] & 0xff;
				int track2 = data[offset + 3] & 0xff;
				// ignored once the 0x7D/0x08 trajectory has been received
				if (!recguij) {
					// Trajectory bytes are masked to 0 to 255 here and tagged 0x1300.
					HandlerCanbus.HandguijNew(track1, track2, true, 0x1300);
				}
				break;
			case (byte) 0x30: // canbus 版本信息
				// The version text runs from byte 2 to the end of the frame and is decoded with
				// the platform default charset.
				HandlerCanbus.canbusVer(new String(data, offset + 2, size - 2));
				break;
			case (byte) 0x40:
				// Bits 7-6 and 2-0 of byte 2, and bits 7-6 and 5-4 of byte 3, are multi-bit
				// fields; the rest are single flags.
				HandlerCanbus
						.update(U_CARINF_D40_D0_B76, new int[] { (data[offset + 2] >> 6) & 3 });
				HandlerCanbus
						.update(U_CARINF_D40_D0_B5, new int[] { (data[offset + 2] >> 5) & 1 });
				HandlerCanbus
						.update(U_CARINF_D40_D0_B4, new int[] { (data[offset + 2] >> 4) & 1 });
				HandlerCanbus
						.update(U_CARINF_D40_D0_B3, new int[] { (data[offset + 2] >> 3) & 1 });
				HandlerCanbus
						.update(U_CARINF_D40_D0_B20,new int[] { (data[offset + 2] >> 0) & 7 });
				HandlerCanbus
						.update(U_CARINF_D40_D1_B76, new int[] { (data[offset + 3] >> 6) & 3 });

				HandlerCanbus
						.update(U_CARINF_D40_D1_B54, new int[] { (data[offset + 3] >> 4) & 3 });
				HandlerCanbus
						.update(U_CARINF_D40_D1_B0,new int[] { (data[offset + 3] >> 0) & 1 });

				break;
			
			case (byte) 0x7D:
				switch (data[offset + 2] & 0xff) {
					case 0x08:

						// Unlike 0x29, these bytes are not masked, so they reach HandguijNew
						// sign-extended in the range -128 to 127.
						int a1 = (data[offset + 3]);
						int a2 = (data[offset + 4]);
						HandlerCanbus.HandguijNew(
								a1,
								a2,
								true, 0x21c);
						recguij= true;
						break;
					case 0x03:
						// Little-endian 16-bit value divided by 100. For example, 0x10 and 0x27
						// give 0x2710 = 10000, which becomes 100. The 0xFF00 mask strips the sign
						// extension of the high byte.
						int override = ((data[offset + 3]&0xFF) | (((data[offset + 4])<<8)&0xFF00)) / 100;
						HandlerCanbus.update(1031,
								new int[] { override });
                    /* 车速覆盖 */
						ModuleCallbackList.update(
								DataCanbus.MCLS,
								1049,
								new int[] { 1,
										override }, null, null);
						break;
					case 0x01:// 360
						// The system property persist.fyt.leftrightlighttype picks which 360-view
						// handler receives bits 3 and 4 of byte 3.
						if(SystemProperties.getInt("persist.fyt.leftrightlighttype",0)==0) {
							Type1Xp1Data.CanbusRightAndLeft360View(
									(data[offset + 3] >> 3) & 1,
									(data[offset + 3] >> 4) & 1, 0);
						}else{
							Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
									(data[offset + 3] >> 3) & 1,
									(data[offset + 3] >> 4) & 1, 0);
						}
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

	}
	/**
	 * Checks the top activity again before launching. Any exception is printed and swallowed, so
	 * frame handling continues even if the page cannot open.
	 */
	private void jumpSOSPage(){
		try {
			if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.xiandai.XiandaiSosPage");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void in() {
		// Declares which features this car supports before the listeners below are attached.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistParonama = 0;
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		EventUtil.NE_GPS_ANGLE.addNotify(mGpsAngle, 1);

		// The display refresh runs on the one-second tick and also whenever the radio frequency,
		// app id, play time or track changes.
		HandlerAnalysis.add1STick(mCarDisNormal);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal,1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal,1);
		EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal,1);
		EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal,1);

	}

	@Override
	public void out() {
		// Detaches everything attached in in(), plus the CONTROL_CAR_ACCON tick.
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		EventUtil.NE_GPS_ANGLE.removeNotify(mGpsAngle);

		HandlerAnalysis.remove1STick(mCarDisNormal);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);

	}

	private float bear = 0;
	/**
	 * Starting at 0xFF, which no sector code equals, makes the first run always send a heading.
	 */
	private int Old_bear = 0xFF;
	private int New_bear = 0xFF;
	// maps the GPS heading to one of eight compass sectors and sends it on change
	private Runnable mGpsAngle   = new Runnable() {
		@Override
		public void run() {
			bear = DataMain.sGpsAngle;
			// Eight 45-degree sectors centred on multiples of 45 degrees, coded in steps of 8. For
			// example, 100 degrees gives 0x10. Exact boundaries such as 22.5 and 67.5 fall into
			// the sector nearer the compass point.
			if(((bear<=22.5&&bear>=0) || (bear >=337.5&& bear <=360)))
			{
				New_bear = 0x00;
			}
			else if((bear>22.5&& bear<67.5))
			{
				New_bear = 0x08;
			}
			else if((bear>=67.5&& bear<=112.5))
			{
				New_bear = 0x10;
			}
			else  if((bear>112.5&& bear<157.5))
			{
				New_bear = 0x18;
			}
			else  if((bear>=157.5&& bear<=202.5))
			{
				New_bear = 0x20;
			}
			else  if((bear>202.5&& bear<247.5))
			{
				New_bear = 0x28;
			}
			else  if((bear>=247.5&& bear<=292.5))
			{
				New_bear = 0x30;
			}
			else  if((bear>292.5&& bear<337.5))
			{
				New_bear = 0x38;
			}
			else
			{
				// Angles below 0 or above 360 are treated as north.
				New_bear = 0x00;
			}
			if(New_bear!=Old_bear)
			{
				// Sent only when the sector changes, so a steady heading produces no MCU traffic.
				ToolkitDev.writeMcu(0xE3, 0xC9, (byte) 0x02,New_bear, 0);
				Old_bear = New_bear;
			}
		}
	};

	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings)
			throws RemoteException {
		// Each code sends a fixed MCU command: cases 0 to 2 read ints[0] and ints[1], case 3 reads
		// six entries, and any other code is ignored.
		switch (what) {
			case 0:
				// Case 0 appends a trailing zero byte as a third data byte.
				ToolkitDev.writeMcu(0xE3, (byte) 0xC6, (byte) 0x03,
						ints[0], ints[1], (byte) 0);
				break;
			case 1:
				ToolkitDev.writeMcu(0xE3,(byte) 0x90, (byte) 0x02, ints[0], ints[1]);
				break;
			case 2:
				ToolkitDev.writeMcu(0xE3,(byte) 0x84, (byte) 0x02, ints[0], ints[1]);
				break;
			case 3:
				ToolkitDev.writeMcu(0xE3,(byte) 0x8A, (byte) 0x06, ints[0], ints[1],ints[2], ints[3], ints[4], ints[5]);
				break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] values, String[] strings)
			throws RemoteException {
		// This car answers no queries.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int what, int updateCode_PV)
			throws RemoteException {
		// Replies at once with the stored value; ids outside 0 to 118 get no reply at all.
		if (what >= 0 && what < U_CNT_MAX) {
			int v = DataCanbus.DATA[what];
			ModuleCallbackList.update(callback, what, new int[] { v });
		}
	}
}
