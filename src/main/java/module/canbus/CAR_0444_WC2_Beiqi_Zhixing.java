/*
 * Decodes CAN frames for one vehicle by switching on the frame's type byte, then publishes door,
 * air, radar, key, vehicle-info and setting values through HandlerCanbus, HandlerMain and
 * HandlerAnalysis. It also turns UI commands and touch points into MCU writes. in() sets the
 * CANBUS_INFO capability flags and registers event notifies for ACC, source, radio, playback and
 * ID3 changes, a per-second clock frame and a navigation broadcast receiver; out() removes the
 * same set. Navigation extras update instance fields that WriteGpsinfo packs into a guidance
 * frame, and media state is drawn into a fixed 15-character text frame by CarDisNormal.
 */
package module.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.radio.DataRadio;
import module.radio.EventRadio;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0444_WC2_Beiqi_Zhixing extends CanbusBase {
	/**
	 * Codes 98–119 index DataCanbus.DATA through register(), which accepts only codes below
	 * U_CNT_MAX, so a new code has to stay below it or U_CNT_MAX has to grow.
	 */
	public static final int U_CARINF_D32_D1_B70 = 98;
	public static final int U_CARINF_D32_D6_D7 = 99;
	public static final int U_CARINF_D32_D8_D9 = 100;
	public static final int U_CARINF_D32_D10_D12 = 101;
	public static final int U_CARINF_D32_D13_B70 = 102;
	public static final int U_CARINF_D48_D0_B70 = 103;
	public static final int U_CARINF_D48_D1_B70 = 104;
	public static final int U_CARINF_D48_D2_B70 = 105;
	public static final int U_CARINF_D48_D3_B70 = 106;
	public static final int U_CARINF_D48_D4_B70 = 107;
	public static final int U_CARINF_D48_D5_B70 = 108;
	public static final int U_CARINF_D48_D6_B70 = 109;
	public static final int U_CARINF_D48_D7_B70 = 110;
	public static final int U_CARSET_D61_D0_B7 = 111;
	public static final int U_CARSET_D61_D0_B6 = 112;
	public static final int U_CARSET_D61_D0_B5 = 113;
	public static final int U_CARSET_D61_D0_B4 = 114;
	public static final int U_CARSET_D61_D1_B7 = 115;
	public static final int U_CARSET_D61_D1_B6 = 116;
	public static final int U_CARSET_D61_D1_B53 = 117;
	public static final int U_CARSET_D61_D2_B75 = 118;
	public static final int U_CARSET_D61_D2_B4 = 119;
	public static final int U_CNT_MAX = 120;

	/**
	 * Row index in KeyCanKeyTable2 of the last pressed key; 255 means none is held, so a release
	 * frame with nothing pending sends no key event.
	 */
	int TemCanKey2 = 255;
	/**
	 * Column 0 is the key code read from a 0x11 frame and column 1 is the code passed to
	 * HandlerAnalysis.keyEvent. Key 6 is matched here, but its events come from its own case in
	 * onHandle rather than from this row.
	 */
	int[][] KeyCanKeyTable = { { 1, 7 }, { 2, 8 }, { 3, 12 }, { 4, 13 },
			{ 5, 18 }, { 6, 26 }, { 8, 3 }, { 9, 4 }, { 11, 2 } };
	int CanKey;
	/**
	 * Same layout for 0x21 frames; key 62 (0x3E) is caught by its own case, so its -1 entry is
	 * never sent as a key event.
	 */
	int[][] KeyCanKeyTable2 = { { 1, 0 }, { 2, 3 }, { 3, 4 }, { 9, 12 },
			{ 32, 1 }, { 43, 5 }, { 51, 21 }, { 62, -1 }, { 69, 7 }, { 70, 8 }
							};
	int CanKey2;
	int TemCanKey = 255;
	String CUR_ROAD_NAME = "";
	String NEXT_ROAD_NAME = "";
	/**
	 * The navigation fields keep the last broadcast values so that only changes trigger a new
	 * guidance frame.
	 */
	int ROUTE_REMAIN_DIS = 0;
	// 距离下一个路口的距离
	int SEG_REMAIN_DIS = 0;
	// 剩余时长
	int ROUTE_ALL_TIME = 0;
	int Percent = 0;
	int ICON = 0;
	/**
	 * Shifted into bit 7 of the enable byte in the guidance frame.
	 */
	int Gps_enable = 1;
	int Gps_state = 0xff;
	/**
	 * Indexed by the navigation ICON value; WriteGpsinfo sends nothing while ICON is outside
	 * 0..length-1.
	 */
	private static int[] IconID = new int[] { 0x01, 0x01, 0x07, 0x03, 0x08,
			0x02, 0x06, 0x04, 0x06, 0x01, 0x09, 0x09, 0x09, 0x09, 0x09, 0x0E,
			0x09, 0x09, 0x09, 0x04, 0x01, 0x09, 0x09, 0x09, 0x09, 0x09, 0x09,
			0x09, 0x09, };

	public CAR_0444_WC2_Beiqi_Zhixing() {
	}

	/**
	 * cmdData[indexStart+1] is the frame type and payload bytes start at indexStart+2. Each case
	 * reads fixed offsets, so the frame must reach the largest offset that case uses or indexing
	 * throws.
	 */
	@Override
	public void onHandle(byte[] cmdData, int indexStart, int cmdDataLen) {
		switch (cmdData[indexStart + 1]) {
		case (byte) 0x31: {
			// B2–B4 are not masked with 0xFF, but each read takes only bits 0–6 after the shift,
			// so sign extension does not change the results.
			int B2 = cmdData[indexStart + 2];
			int B3 = cmdData[indexStart + 3];
			int B4 = cmdData[indexStart + 4];
			int B5 = cmdData[indexStart + 6];
			int B6 = cmdData[indexStart + 7];
			HandlerCanbus.update(10, new int[] { B2 >> 6 & 0x1 });
			HandlerCanbus.update(13, new int[] { B2 >> 3 & 0x1 });
			HandlerCanbus.update(11, new int[] { B3 >> 6 & 0x1 });
			HandlerCanbus.update(12, new int[] { B3 >> 4 & 0x1 });
			HandlerCanbus.update(16, new int[] { B4 >> 5 & 0x1 });
			HandlerCanbus.update(65, new int[] { B4 >> 4 & 0x1 });
			HandlerCanbus.update(29, new int[] { B4 >> 0 & 0x3 });
			HandlerCanbus.update(30, new int[] { B4 >> 2 & 0x3 });
			int fl = 0, fr = 0, fp = 0;
			// B5 is signed, so a byte above 127 matches no case and all three flags stay 0.
			// Example: 5 sets fr and fp, and 12 sets fl and fp.
			switch (B5) {
			case 3:
				fp = 1;
				break;
			case 5:
				fr = 1;
				fp = 1;
				break;
			case 6:
				fr = 1;
				break;
			case 12:
				fl = 1;
				fp = 1;
				break;
			}
			HandlerCanbus.update(18, new int[] { fl });
			HandlerCanbus.update(19, new int[] { fr });
			HandlerCanbus.update(20, new int[] { fp });
			HandlerCanbus.update(21, new int[] { B6 & 0xFF });
			// Raw 254 and 255 are published as -2 and -3; other values pass through as 0–253.
			if ((cmdData[indexStart + 8] & 0xFF) == 254) {
				HandlerCanbus.update(27, new int[] { -2 });
			} else if ((cmdData[indexStart + 8] & 0xFF) == 255) {
				HandlerCanbus.update(27, new int[] { -3 });
			} else {
				HandlerCanbus.update(27, new int[] { cmdData[indexStart + 8] & 0xFF });
			}
		}
			break;
		case (byte) 0x32: {
			int t1 = cmdData[indexStart + 4] & 0xFF;
			int t2 = cmdData[indexStart + 5] & 0xFF;
			int t3 = cmdData[indexStart + 6] & 0xFF;
			int t4 = cmdData[indexStart + 7] & 0xFF;
			// Big-endian pairs from offsets 4–5 and 6–7, for example t3=0x01 and t4=0x2C give 300.
			HandlerCanbus.update(1032, new int[] { t1 << 8 | t2 });
			HandlerCanbus.update(1031, new int[] { t3 << 8 | t4 });
			// The offset 6–7 value is also pushed to the MCLS callbacks under code 1049, with 1 as
			// the first element.
			ModuleCallbackList.update(
					DataCanbus.MCLS, 1049, new int[] { 1, t3 << 8 | t4 }, null, null);

			HandlerCanbus.update(U_CARINF_D32_D1_B70,new int[] { cmdData[indexStart + 3] & 0xFF });
            // The & 0xFF00 drops the sign extension of the shifted high byte, so bytes 0x80,0x01
            // give 0x8001 = 32769 and not a negative number.
            HandlerCanbus.update(U_CARINF_D32_D6_D7,new int[] {
                            ((((cmdData[indexStart + 8]) << 8) & 0xFF00) | (cmdData[indexStart + 9] & 0xFF)) });
            HandlerCanbus.update(U_CARINF_D32_D8_D9,new int[] {
                            ((((cmdData[indexStart + 10]) << 8) & 0xFF00) | (cmdData[indexStart + 11] & 0xFF)) });
            // Unsigned 24-bit big-endian value from offsets 12–14.
            HandlerCanbus.update(U_CARINF_D32_D10_D12,new int[] {
                                ((((cmdData[indexStart + 12]) << 16) & 0xFF0000)
                                        | (((cmdData[indexStart + 13]) << 8) & 0xFF00)
                                        | (cmdData[indexStart + 14] & 0xFF)) });
            HandlerCanbus.update(U_CARINF_D32_D13_B70,new int[] { cmdData[indexStart + 15] & 0xFF});
		}
			break;
	case (byte) 0x61: {
			// 车辆设置
			HandlerCanbus.update(U_CARSET_D61_D0_B7, new int[] { (cmdData[indexStart + 2]>>7)&0x1 });
			HandlerCanbus.update(U_CARSET_D61_D0_B6, new int[] { (cmdData[indexStart + 2]>>6)&0x1 });
			HandlerCanbus.update(U_CARSET_D61_D0_B5, new int[] { (cmdData[indexStart + 2]>>5)&0x1 });
			HandlerCanbus.update(U_CARSET_D61_D0_B4, new int[] { (cmdData[indexStart + 2]>>4)&0x1 });
			
			HandlerCanbus.update(U_CARSET_D61_D1_B7, new int[] { (cmdData[indexStart + 3]>>7)&0x1 });
			HandlerCanbus.update(U_CARSET_D61_D1_B53, new int[] { (cmdData[indexStart + 3]>>3)&0x7 });
			
			HandlerCanbus.update(U_CARSET_D61_D2_B75, new int[] { (cmdData[indexStart + 4]>>5)&0x7 });
			HandlerCanbus.update(U_CARSET_D61_D2_B4, new int[] { (cmdData[indexStart + 4]>>4)&0x1 });
						
		}
			break;
		case (byte) 0x41: // 获取雷达探测距离
			int[] radarArr = new int[] {
					(cmdData[indexStart + 2] & 0xFF),
					(cmdData[indexStart + 3] & 0xFF),
					(cmdData[indexStart + 4] & 0xFF),
					(cmdData[indexStart + 5] & 0xFF), };
			// The four rear sensors come from offsets 2–5 and are converted with the 29 table.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance29(radarArr[0]));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance29(radarArr[1]));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance29(radarArr[2]));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance29(radarArr[3]));
			
			// 前雷达只有 B6、B9 两个字节，全为 255 时关闭雷达显示
			int fl=cmdData[indexStart+6] & 0xFF;
			int fml=cmdData[indexStart+6] & 0xFF;
			int fmr=cmdData[indexStart+9] & 0xFF;
			int fr=cmdData[indexStart+9] & 0xFF;
			// All four front values at 255 hide the radar display.
			if(fl==255&&fml==255&&fmr==255&&fr==255)
			{
				HandlerMain.radar(0);
			}
			else if((Type1Xp1Data.RadarFl!=fl||Type1Xp1Data.RadarFml!=fml||Type1Xp1Data.RadarFmr!=fmr||Type1Xp1Data.RadarFr!=fr)&&DataMain.sHostBackcar==0)
			{
				HandlerMain.radar(1);
                Type1Xp1Data.radarnum=4;	                 
                HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
			}
			// These are stored only after the comparison so that the next frame is compared with
			// this one; moving the stores above the check would hide every change.
			Type1Xp1Data.RadarFl=fl;
			Type1Xp1Data.RadarFml=fml;
			Type1Xp1Data.RadarFmr=fmr;
			Type1Xp1Data.RadarFr=fr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance43(fl));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance43(fl));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance43(fmr));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance43(fmr));

			break;

		case (byte) 0x11: {
			// Key code at offset 4 and press state at offset 5 (1 = press, 0 = release).
			CanKey = cmdData[indexStart + 4] & 0xFF;
			int onoff = cmdData[indexStart + 5] & 0xFF;
			int i;
			// When no row matches, i ends at KeyCanKeyTable.length, which makes the default branch
			// skip the press.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey != KeyCanKeyTable[i][0]) {
					continue;
				}
				if (CanKey != 0) {
					// Remembering the row lets a release frame send the matching release even if
					// it carries another code. Example: key 2 pressed gives keyEvent(8,0); a later
					// release with key 0 gives keyEvent(8,1) and resets TemCanKey to 255.
					TemCanKey = i;
					break;
				}
			}
			// Key 6 sends a full press and release at once: 26 during an extra call or phone state
			// 3, 4 or 5, otherwise 12.
			switch (CanKey) {
			case 0x06:
				if (onoff == 1) {
					if (ModuleMain.getInstance().isExtraCalling()) {
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;
					}
					switch (DataBt.sPhoneState) {
					case 3:
					case 4:
					case 5:
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;
					default:
						HandlerAnalysis.keyEvent(12, 0);
						HandlerAnalysis.keyEvent(12, 1);
						break;
					}
				}
				break;
			default:
				if (onoff == 1) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else if (onoff == 0) {
					if (TemCanKey < KeyCanKeyTable.length
							&& TemCanKey != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
					}
					TemCanKey = 255;
				}
				break;
			}
			// Every 0x11 frame, whatever the key, also forwards offsets 9 and 8 to HandguijNew.
			int LONGI = cmdData[indexStart+8] & 0xFF;
			HandlerCanbus.HandguijNew(cmdData[indexStart+9] & 0xFF, LONGI,true,540);
			
		}
			break;
		case (byte) 0x12: {
			int B2 = cmdData[indexStart + 4];
			// With sDriverOnRight set, bits 7 and 6 swap between codes 1 and 2.
			if(DataCanbus.sDriverOnRight==0)
			{
				HandlerCanbus.update(1,new int[]{ ((B2 >> 7) & 0x01)});
				HandlerCanbus.update(2,new int[]{ ((B2 >> 6) & 0x01)});
			}
			else
			{
				HandlerCanbus.update(1,new int[]{ ((B2 >> 6) & 0x01)});	
				HandlerCanbus.update(2,new int[]{ ((B2 >> 7) & 0x01)});
			}
			HandlerCanbus.update(3,new int[]{ ((B2 >> 5) & 0x01)});
			HandlerCanbus.update(4,new int[]{ ((B2 >> 4) & 0x01)});
			HandlerCanbus.update(5,new int[]{ ((B2 >> 3) & 0x01)});
			HandlerCanbus.update(0,new int[]{ ((B2 >> 2) & 0x01)});
		}
			break;
		case 0x48:
			// 车辆信息
			int[] t33 = new int[] { cmdData[indexStart + 2] };
			int[] t34 = new int[] { cmdData[indexStart + 3] };
			int[] t35 = new int[] { cmdData[indexStart + 4] };
			int[] t36 = new int[] { cmdData[indexStart + 5] };
			int[] t37 = new int[] { cmdData[indexStart + 6] };
			int[] t38 = new int[] { cmdData[indexStart + 7] };
			int[] t39 = new int[] { cmdData[indexStart + 8] };
			int[] t40 = new int[] { cmdData[indexStart + 9] };

			HandlerCanbus.update(U_CARINF_D48_D0_B70, new int[]{ t33[0]  & 0xFF});
			HandlerCanbus.update(U_CARINF_D48_D1_B70, new int[]{ t34[0]  & 0xFF});
			HandlerCanbus.update(U_CARINF_D48_D2_B70, new int[]{ t35[0]  & 0xFF});
			HandlerCanbus.update(U_CARINF_D48_D3_B70, new int[]{ t36[0]  & 0xFF});
			HandlerCanbus.update(U_CARINF_D48_D4_B70, new int[]{ t37[0]  & 0xFF});
			HandlerCanbus.update(U_CARINF_D48_D5_B70, new int[]{ t38[0]  & 0xFF});
			HandlerCanbus.update(U_CARINF_D48_D6_B70, new int[]{ t39[0]  & 0xFF});
			HandlerCanbus.update(U_CARINF_D48_D7_B70, new int[]{ t40[0]  & 0xFF});
			break;
		case (byte) 0xF0:
			// The text is the rest of the frame after the type byte, which assumes cmdDataLen
			// counts bytes from indexStart; it is decoded with the platform default charset.
			String strVer = new String(cmdData, indexStart + 2, cmdDataLen - 2);
			HandlerCanbus.canbusVer(strVer);
			break;
		case (byte) 0x21: {
			// col keeps its sign, so any nonzero value, negative included, counts as a press.
			CanKey2 = cmdData[indexStart + 2] & 0xFF;
			int col = cmdData[indexStart + 3];
			int i;
			for (i = 0; i < KeyCanKeyTable2.length; i++) {
				if (CanKey2 != KeyCanKeyTable2[i][0]) {
					continue;
				}
				if (CanKey2 != 0) {
					TemCanKey2 = i;
					break;
				}
			}
			switch (CanKey2) {
			case 0x3E:
				// On press, key 0x3E brings the carlink package to the front unless it is already
				// on top; no key event is sent.
				if (col == 1 && !JumpPage.isAppTop("com.valdetra.carlink")) {
					JumpPage.activityByPackageName("com.valdetra.carlink");
				}
				break;
			default:
				if (col != 0) {
					if (i < KeyCanKeyTable2.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
					}
				} else if (col == 0) {
					if (TemCanKey2 < KeyCanKeyTable2.length
							&& TemCanKey2 != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1],
								1);
					}
					TemCanKey2 = 255;
				}
				break;
			}
		}
			break;
		}

	}

	@Override
	public void in() {
		// CANBUS_INFO flags tell the rest of the app which pages and features this car exposes.
		String[] shows={"com.valdetra.canbus"};
		CANBUS_INFO.mAppShow=shows;
		CANBUS_INFO.mExistDoor=1;
		CANBUS_INFO.mExistAir=1;
		CANBUS_INFO.mExistTempOut=0;
		CANBUS_INFO.mExistRotating=1;
		CANBUS_INFO.mNewExistAir_SP=1;
		CANBUS_INFO.mExistAirControl=1;
		// An ACC-on notify starts the five-tick CONTROL_CAR_ACCON countdown.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mSendTime);
		
		// Any of these source, radio or playback events resends the text frame built by
		// CarDisNormal.
		EventMain.NE_ACC_ON.addNotify(mCarDisNormal, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		EventMain.NE_PLAY_STATUS.addNotify(mCarDisNormal, 1);
		EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
		// Kept in a field so out() can unregister the same instance.
		mReceiverBroadCast = new ReceiverBroadCast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
		App.getInstance().registerReceiver(mReceiverBroadCast, intentFilter);

		// Sends one guidance frame with the defaults: ICON 0, Gps_enable 1, distance 0.
		WriteGpsinfo();
	}

	@Override
	public void out() {
		// Removes every notify, tick and receiver that in() added; it also removes the ACC
		// countdown in case it is still running.
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
		

		EventMain.NE_ACC_ON.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_STATUS.removeNotify(mCarDisNormal);
		EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
		// Skips unregistering when in() never created the receiver.
		if (mReceiverBroadCast != null) {
			App.getInstance().unregisterReceiver(mReceiverBroadCast);
		}
	}

	/**
	 * Builds a 35-slot frame of 227, 32 and func, followed by up to 15 characters as big-endian
	 * byte pairs. Example: "AB" gives 0x00,0x41,0x00,0x42, and unused slots stay 0. Text longer
	 * than 15 characters is cut.
	 */
	private void NavCmd(int func, String value) {
		if (value == null) {
			value = "";
		}
		int value_1[] = new int[35];
		value_1[0] = 227;
		value_1[1] = 32;
		value_1[2] = func;
		int len = value.length() <= 15 ? value.length() : 15;
		for (int i = 0; i < len; i++) {
			int d = value.codePointAt(i);
			value_1[(i << 1) + 3] = (d >> 8) & 0xFF;
			value_1[(i << 1) + 4] = (d >> 0) & 0xFF;
		}
		ToolkitDev.writeMcu(value_1);
		
	}
	/**
	 * Maps a heading to an eight-sector code: about 0/360 gives 7, 90 gives 1, 180 gives 3 and 270
	 * gives 5. A negative input wraps, so -90 becomes 270 and gives 5. Because the input is an
	 * int, 22 falls in sector 7 and 23 in sector 8.
	 */
	private int Get_gps_Direction(int Direction) {
		int v;
		if (Direction > 360) {
			Direction %= 360;
		}
		if (Direction < 0) {
			Direction = 360 - Math.abs(Direction % 360);
		}
		if (Direction <= 22.5 && Direction >= 0 || Direction >= 337.5 && Direction <= 360) {
			v = 7;
		} else if (Direction > 22.5 && Direction < 67.5) {
			v = 8;
		} else if (Direction >= 67.5 && Direction <= 112.5) {
			v = 1;
		} else if (Direction > 112.5 && Direction < 157.5) {
			v = 2;
		} else if (Direction >= 157.5 && Direction <= 202.5) {
			v = 3;
		}else if (Direction > 202.5 && Direction < 247.5) {
			v = 4;
		}else if (Direction >= 247.5 && Direction <= 292.5) {
			v = 5;
		}else if (Direction > 292.5 && Direction < 337.5) {
			v = 6;
		}else {
			v = 0xf;
		}
		return v;
	}

	private void WriteGpsinfo() {
		int Unit;
		if (ICON < 0 || ICON >= IconID.length) {
			return;
		}
		// Distance is scaled by 10; above 10000 it is sent divided by 1000 with Unit 1. Example:
		// 2500 becomes 25000, which is sent as 25 with Unit 1, while 800 is sent as 8000 with Unit
		// 0.
		int Sec_remain=SEG_REMAIN_DIS*10;
		if (Sec_remain>10000) {
			Sec_remain/=1000;
			Unit=1;
		}else {
			Unit=0;
		}
		// The distance goes out as four big-endian bytes after the enable byte, and the mapped
		// icon is near the end of the frame.
		ToolkitDev.writeMcu(0xE3, 0x13, 0xE4, (byte) (Gps_enable<<7), 0,
				Sec_remain >> 24 &0xff,Sec_remain >> 16 &0xff,Sec_remain >> 8 &0xff,Sec_remain &0xff, Unit, 0,0,0,0,0,0,0,0,0,
				IconID[ICON], 0, 0);
	}

	/**
	 * Same frame layout as NavCmd, used for the song title.
	 */
	private void id3Cmd(byte func, String value) {
		if (value == null) {
			value = "";
		}
		int value_1[] = new int[35];
		value_1[0] = 227;
		value_1[1] = 32;
		value_1[2] = func;
		int len = value.length() <= 15 ? value.length() : 15;
		for (int i = 0; i < len; i++) {
			int d = value.codePointAt(i);
			value_1[(i << 1) + 3] = (d >> 8) & 0xFF;
			value_1[(i << 1) + 4] = (d >> 0) & 0xFF;
		}
		ToolkitDev.writeMcu(value_1);
	}

	private Runnable mId3Song = new Runnable() {

		@Override
		public void run() {
			// The title is sent only while app id 8 or 9 is active.
			if (DataMain.sAppId == 9 || DataMain.sAppId == 8) {
				id3Cmd((byte) 0x92, DataMain.sId3Title);
			}
		}
	};
	/**
	 * Radio bands 65536, 65537 and 65538 give 1, 2 and 3, and bands 0 and 1 give 4 and 5. Unlisted
	 * app ids give 0, and reverse (sHostBackcar 1) overrides every case with 0x10.
	 */
	static int CarDisSourceIdGet() {
		int source = 0;
		switch (DataMain.sAppId) {
		case 1:
			if (DataRadio.sBand - 65536 == 0) {
				source = 0x01;
			} else if (1 == DataRadio.sBand - 65536) {
				source = 0x02;
			} else if (2 == DataRadio.sBand - 65536) {
				source = 0x03;
			} else if (DataRadio.sBand == 0) {
				source = 0x04;
			} else if (1 == DataRadio.sBand) {
				source = 0x05;
			}
			break;
		case 5:
		case 0x0d:
			source = 0x0c;
			break;
		case 2:
			source = 0x0a;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				source = 0x06;
			} else {
				source = 0x0d;
			}
			break;
		case 6:
			source = 0x08;
			break;
		case 7:
			source = 0x0b;
			break;
		case 0x08:
			source = 0x0D;
			break;
		case 9:
			source = 0x0D;
			break;
		case 0x0a:
			source = 0x0D;
			break;
		case 3:
			source = 0x85;
			break;
		}
		if (DataMain.sHostBackcar==1) {
			source = 0x10;
		}
		return source;
	}
	/**
	 * Builds the source text frame: header 0x0D, 0x91, the source id, then ASCII text in slots
	 * 3–14. The buffer is prefilled with 0x20 so unwritten slots show as spaces.
	 */
	static void CarDisNormal() {
		int i;
		int sChannel;
		int cmd[]=new int[15];
		for (i = 0; i < cmd.length; i++) {
			cmd[i] = 0x20;
		}
		cmd[0] = 0x0D;
		cmd[1] = 0x91;
		cmd[2] = CarDisSourceIdGet();
		switch (DataMain.sAppId) {
		case 1:
			if (DataRadio.sBand - 65536 == 0 || 1 == DataRadio.sBand - 65536 || 2 == DataRadio.sBand - 65536) {
				sChannel=DataRadio.sChannel&0xff;
				// The channel is written as two ASCII digits, for example 7 becomes '0','7'.
				cmd[3] = (sChannel / 10) + 48;
				cmd[4] = (sChannel % 10) + 48;
				//{fm至多5位，am至多4位}
				if(DataRadio.sFreq>10000)cmd[10] = (DataRadio.sFreq % 100000 / 10000)+ 48;
				cmd[11] = (DataRadio.sFreq % 10000 / 1000) + 48;
				cmd[12] = (DataRadio.sFreq % 1000 / 100) + 48;
				cmd[13] = 46;
				cmd[14] = (DataRadio.sFreq % 100 / 10) + 48;
			} else {
				sChannel=DataRadio.sChannel;
				cmd[3] = (sChannel / 10) + 48;
				cmd[4] = (sChannel % 10) + 48;
				//{fm至多5位，am至多4位}
				if(DataRadio.sFreq>1000)cmd[11] = (DataRadio.sFreq % 10000 / 1000) + 48;
				cmd[12] = (DataRadio.sFreq % 1000 / 100) + 48;
				cmd[13] = (DataRadio.sFreq % 100 / 10) + 48;
				cmd[14] = (DataRadio.sFreq %10 ) + 48;	
			}
			break;
		case 0x0a:
		case 9:
		case 0x08:
			// A media source with play status 0 puts '0' in slot 3.
			if (DataMain.sPlayStatus == 0) {
				cmd[3] = 0x30;
			}
			break;
		}

		// The frame is 0xE3 followed by the 15 text slots; len is always clamped to 15.
		int []INFOcmd = new int[16];
        int i1, len = INFOcmd.length;
        if (len > 15)
            len = 15;
        INFOcmd[0] = 0xE3;
        for (i1 = 0; i1 < len; i1++)
        	INFOcmd[i1+1] = (byte)cmd[i1];
		ToolkitDev.writeMcu(INFOcmd);
	}

	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			CarDisNormal();
		}
	};
	private Runnable mSendTime = new Runnable() //发送时间
	{
		public void run() {
			// Reads local time on each one-second tick and sends hour and minute; the other fields
			// are 0.
			Time last = new Time(Time.getCurrentTimezone());
			last.setToNow();
			byte is24hours = (byte)(DateFormat.is24HourFormat(App.getInstance()) ? 0x01 :0x00);
			byte hour = (byte)last.hour;
			byte minute = (byte)last.minute;
			ToolkitDev.writeMcu(227, 10, (byte) 0xCB, 0, hour, minute, 0,0,0,0,0,0,0);
		}
	};

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		switch (cmdCode) {
		case 0:
			// Codes 0 and 1 forward two and four ints unchecked, so callers must pass at least
			// that many.
			ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(227, 4, 111, ints[0], ints[1], ints[2], ints[3]);
			break;
		case 1029:
			if (intsOk(ints, 3)) {
				// 触摸坐标换算到 160x90
				int touch_x = ints[1] * 160 / ObjApp.getWidth();
				int touch_y = ints[2] * 90 / ObjApp.getHeight();
				if (ints[0] == 0) {
					ToolkitDev.writeMcu(227, 6, 44, 1, touch_x >> 8 & 0xFF, touch_x & 0xFF, touch_y >> 8 & 0xFF,
							touch_y & 0xFF, 0);
				} else if (ints[0] == 1) {
					ToolkitDev.writeMcu(227, 6, 44, 0, touch_x >> 8 & 0xFF, touch_x & 0xFF, touch_y >> 8 & 0xFF,
							touch_y & 0xFF, 0);
				}
			}
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Replays the current DATA value to a new callback for codes 0–119; other codes get
		// nothing.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}

	private ReceiverBroadCast mReceiverBroadCast;

	private class ReceiverBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			// refresh collects changes so that each broadcast sends at most one guidance frame.
			int refresh = 0;	
			try {
				if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action)&& bundle != null) {
					// KEY_TYPE 10019 with one of the listed states re-enables GPS output; any
					// other state leaves it unchanged.
					if (bundle.getInt("KEY_TYPE") == 10019) {
						int state = bundle.getInt("EXTRA_STATE");
						switch (state) {
						case 0x02:
						case 0x08:
						case 0x09:
						case 0x0A:
						case 0x0B:
						case 0x0C:
						case 0x27:
							Gps_enable = 1;
							refresh = 1;
							break;
						default:
							break;
						}
					}
					if (bundle.getInt("KEY_TYPE") == 10001) {
						// equals(null) is false, so the null check is what stops a missing name
						// from replacing the stored one; the log shows the previous name.
						if (!NEXT_ROAD_NAME.equals(bundle.getString("NEXT_ROAD_NAME"))&& bundle.getString("NEXT_ROAD_NAME")!= null) {
							Log.d("LG","NEXT_ROAD_NAME = "+ NEXT_ROAD_NAME);
							NEXT_ROAD_NAME = bundle.getString("NEXT_ROAD_NAME");
							NavCmd(0xE5, NEXT_ROAD_NAME);
						}
						if (SEG_REMAIN_DIS != bundle.getInt("SEG_REMAIN_DIS")) {
							SEG_REMAIN_DIS = bundle.getInt("SEG_REMAIN_DIS");
							refresh = 1;
						}
						if (ROUTE_REMAIN_DIS != bundle.getInt("ROUTE_REMAIN_DIS")) {
							ROUTE_REMAIN_DIS = bundle.getInt("ROUTE_REMAIN_DIS");
							// Guidance is switched back on while more than 100 remains and ACC is
							// on.
							if(Gps_enable==0&&ROUTE_REMAIN_DIS>100&&DataMain.sAccOn==1)//导航还在 强制开启
							{
								Gps_enable=1;
							}
							int allDis = bundle.getInt("ROUTE_ALL_DIS");
							if (allDis != 0) {
								// Example: total 5000 with 1250 remaining gives 75; the total is
								// checked for 0 first so the division cannot fail.
								Percent = (allDis - bundle.getInt("ROUTE_REMAIN_DIS")) * 100/ allDis;
							}
							refresh = 1;
						}
						if (ROUTE_ALL_TIME != bundle.getInt("ROUTE_REMAIN_TIME")) {
							ROUTE_ALL_TIME = bundle.getInt("ROUTE_REMAIN_TIME");
							refresh = 1;
						}
						if (ICON != bundle.getInt("ICON")) {
							ICON = bundle.getInt("ICON");
							// Any icon value of 2 or more turns GPS output on.
							if(ICON>=2)//图标存在就认为GPS有效
								Gps_enable=1;
							refresh = 1;
						}
					}
					if (refresh == 1) {
						WriteGpsinfo();
					}
				}
			} catch (Exception e) {
				// Any exception drops the rest of the broadcast after logging it.
				e.printStackTrace();
			}
		}
	}
	/**
	 * Countdown for CONTROL_CAR_ACCON: each ACC notify sets it to 5.
	 */
	int Recvflag=0;
	Runnable mAccOnOff=new  Runnable()
	{
		public  void run ( )
		{
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag=5;
		}
	};
	Runnable CONTROL_CAR_ACCON=new  Runnable()
	{
		public void run() {
			// Counts 5 down to 0 over five ticks; on the fifth tick it removes itself and resets
			// the counter for the next ACC event.
			Recvflag--;
			if(Recvflag>0)return;
			HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
			Recvflag=5;
		}
	};
}
