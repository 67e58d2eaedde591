/*
 * Decodes frames from the CAN box for this vehicle and turns them into key presses, radar
 * distances, door states, air-conditioning values, setting slots and 360-view triggers; it also
 * sends commands and a clock sync back through ToolkitDev.writeMcu. onHandle dispatches on the
 * first byte of each frame, and the payload starts at offset+2. Decoded values are stored through
 * HandlerCanbus.update under numeric slots, and register replays the stored DataCanbus.DATA slot
 * to a new listener. in() sets the capability flags and, for some canbus ids, registers mSendTime
 * as a second tick; out() removes it.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.KeyEvent;

import app.App;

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

public class CAR_0439_OD_Foton_Tunland extends CanbusBase{
	
	/**
	 * Values 98 to 110 are the update slots written by 0x40 and 0x41 frames; U_CNT_MAX is the
	 * exclusive upper bound that register accepts.
	 */
	public static final int U_CARSET_BEGIN = 97,
			U_CARSET_D40_D0_B70 = 98,
			U_CARSET_D40_D1_B70 = 99,
			U_CARSET_D40_D2_B70 = 100,
			U_CARSET_D40_D3_B70 = 101,
			U_CARSET_D41_D0_B70 = 102,
			U_CARSET_D41_D1_B70 = 103,
			U_CARSET_D40_D4_B7 = 104,
			U_CARSET_D40_D4_B65 = 105,
			U_CARSET_D40_D4_B4 = 106,
			U_CARSET_D40_D4_B3 = 107,
			U_CARSET_D40_D4_B2 = 108,
			U_CARSET_D40_D5_B74 = 109,
			U_CARSET_D40_D5_B30 = 110,
			
			U_CNT_MAX = 111;

	/**
	 * CanKey holds the last raw key byte, and TemCanKey holds the table row of the key now held
	 * down, with 0xFF meaning none, so a release frame can send UP for the same key.
	 */
	int CanKey = 0;
	int TemCanKey = 0xFF;
	/**
	 * Column 0 is the raw key byte from the 0x20 frame, and column 1 is the key code passed to
	 * HandlerAnalysis.keyEvent.
	 */
	int KeyCanKeyTable[][] =
			{   {0x01, 7},
				{0x02, 8},
				{0x03, 4},
				{0x04, 3},
				{0x06, 12},
				{0x07, 2},
				{0x09, 18},
				{0x0A, 26},
				{0x0B, 5},
				{0x0C, 13},
				{0x0D, 1}};
	
	int CanKey2 = 0;
	int TemCanKey2 = 0xFF;
	int KeyCanKeyTable2[][] =
			{   {0x01, 3},
				{0x02, 4},
				{0x06, 8},
				{0x07, 7},
				{0x08, 25},
				{0x10, 16}};
	@Override
	public void onHandle(byte[] data, int offset, int len) {
		// All case labels are at most 0x7F, so the signed byte compares directly without masking.
		switch (data[offset]) {
			case 0x20: {
				byte Data0 = data[offset+2];
				byte Data1 = data[offset+3];
				CanKey = Data0 & 0xFF;
				int i;
				// When no row matches, i ends at KeyCanKeyTable.length and the press below is
				// skipped; for example, Data0 0x05 leaves i at 11 and TemCanKey unchanged.
				for (i=0; i<KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if(CanKey != 0)
						{
							TemCanKey = i;
						}
						break;
					}
				}
				switch (CanKey) {
					case 0x06:
						// The phone key sends a complete DOWN/UP pair on press, picked by
						// DataBt.sPhoneState, instead of using the held-key release path.
						if((Data1&0xff) == 1)//接听电话
						{
							switch (DataBt.sPhoneState) {
								case 3:// 来电
								case 5:// 通话
									HandlerAnalysis.keyEvent(26, KeyEvent.ACTION_DOWN);
									HandlerAnalysis.keyEvent(26, KeyEvent.ACTION_UP);
									break;
								case 4:// 去电
									HandlerAnalysis.keyEvent(18, KeyEvent.ACTION_DOWN);
									HandlerAnalysis.keyEvent(18, KeyEvent.ACTION_UP);
									break;
								default:
									HandlerAnalysis.keyEvent(12, KeyEvent.ACTION_DOWN);//拨电话
									HandlerAnalysis.keyEvent(12, KeyEvent.ACTION_UP);
									break;
							}
						}
						break;
					default: {
						// State 1 means press and 0 means release, and other states are ignored. A
						// release uses TemCanKey rather than the current key byte: press 0x01,1
						// sends DOWN 7 from row 0, then release 0x00,0 sends UP 7 and resets
						// TemCanKey to 0xFF.
						if ((Data1&0xff) == 1) {
							if(CanKey != 0)
							{
								if(i < KeyCanKeyTable.length)
								{
									HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], KeyEvent.ACTION_DOWN);//短按
								}
							}
						} else {
							if((Data1&0xff) == 0)
							{
								//按结时
								if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
								{
									HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], KeyEvent.ACTION_UP);//抬起
								}
								TemCanKey = 0xFF;
							}
						}
						break;
					}
		    	}
				break;
			}
			// Second key group, with the same press and release scheme as 0x20 but its own table
			// and held-key state.
			case 0x21: {
				byte Data0 = data[offset+2];
				byte Data1 = data[offset+3];
				CanKey2 = Data0 & 0xFF;
				int i;
				for (i=0; i<KeyCanKeyTable2.length; i++) {
					if (CanKey2 == KeyCanKeyTable2[i][0]) {
						if(CanKey2 != 0)
						{
							TemCanKey2 = i;
						}
						break;
					}
				}
				if ((Data1&0xff) == 1) {
					if(CanKey2 != 0)
					{
						if(i < KeyCanKeyTable2.length)
						{
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], KeyEvent.ACTION_DOWN);//短按
						}
					}
				} else {
					if((Data1&0xff) == 0)
					{
						//按结时
						if(TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xFF)
						{
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], KeyEvent.ACTION_UP);//抬起
						}
						TemCanKey2 = 0xFF;
					}
				}
				break;
			}
			
			case 0x22:
				// The four rear sensor bytes are converted by CarGetRadarDistance10 before being
				// published.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance10((data[2+offset] & 0xff)));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance10((data[3+offset] & 0xff)));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance10((data[4+offset] & 0xff)));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance10((data[5+offset] & 0xff)));
				break;
			case 0x23: {
				int fl = data[2+offset] & 0xff;
				int fml = data[3+offset] & 0xff;
				int fmr = data[4+offset] & 0xff;
				int fr = data[5+offset] & 0xff;
				// All-zero front readings turn the radar display off. Otherwise it turns on only
				// when a reading changed and sHostBackcar is 0, and it also schedules
				// CONTROL_CAR_RADAR. The stored values are updated afterwards, so the next frame
				// compares against this one.
				if (!(fl == 0 && fml == 0 && fmr == 0 && fr == 0)) {
					if ((Type1Xp1Data.RadarFl != fl ||
							Type1Xp1Data.RadarFml != fml ||
							Type1Xp1Data.RadarFmr != fmr ||
							Type1Xp1Data.RadarFr != fr) && DataMain.sHostBackcar == 0) {
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum = 4;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				} else {
					HandlerMain.radar(0);
				}
				Type1Xp1Data.RadarFl = fl;
				Type1Xp1Data.RadarFml = fml;
				Type1Xp1Data.RadarFmr = fmr;
				Type1Xp1Data.RadarFr = fr;
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance10((data[2+offset] & 0xff)));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance10((data[3+offset] & 0xff)));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance10((data[4+offset] & 0xff)));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance10((data[5+offset] & 0xff)));
				break;
			}
			case 0x24:{
				byte Data0 = data[offset+2];

				// Bits 7, 6, 5, 4, 3 and 0 of byte 2 go to slots 10, 11, 12, 63, 13 and 15; bits 2
				// and 1 are not read.
				HandlerCanbus.update(10, new int[]{Data0 >> 7 & 0x1});
				HandlerCanbus.update(11, new int[]{Data0 >> 6 & 0x1});
				HandlerCanbus.update(12, new int[]{Data0 >> 5 & 0x1});
				HandlerCanbus.update(63, new int[]{Data0 >> 4 & 0x1});
				HandlerCanbus.update(13, new int[]{Data0 >> 3 & 0x1});
				HandlerCanbus.update(15, new int[]{Data0 >> 0 & 0x1});
				
				byte Data1 = data[offset+3];
				int type0 = 0;
				int type1 = 0;
				int type2 = 0;
				// The mode byte maps to three flags: 1 sets type1, 2 sets type1 and type2, 3 sets
				// type2, 4 sets type0 and type2, 5 sets type0, and any other value leaves all
				// three at 0.
				switch (Data1) {
				case 1:
					type1 = 1;
					break;
				case 2:
					type1 = 1;
					type2 = 1;
					break;
				case 3:
					type2 = 1;
					break;
				case 4:
					type0 = 1;
					type2 = 1;
					break;
				case 5:
					type0 = 1;
					break;

				default:
					break;
				}
				HandlerCanbus.update(18, new int[]{type0});
				HandlerCanbus.update(19, new int[]{type1});
				HandlerCanbus.update(20, new int[]{type2});
				
				// The raw mode byte is also kept in slot 77, and byte 4 goes unchanged to slot 21.
				HandlerCanbus.update(77, new int[]{Data1&0xff});
				HandlerCanbus.update(21, new int[]{data[offset+4]&0xff});
				
				int data5 = data[offset+5]&0xff;
				int data6 = data[offset+6]&0xff;
				// When this property is true, the driver and passenger temperature bytes are
				// swapped before decoding.
				if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
					data5 =  data[offset+6]&0xff;
					data6 = data[offset+5]&0xff;
				}
				
				// For id 0x7201C7 the range is 1 to 17: 1 becomes -2, 17 becomes -3, 2 to 16 pass
				// through, and anything else becomes -1. Other ids use 0 as -2 (LO), 30 as -3 (HI)
				// and 1 to 29 unchanged, so 31 becomes -1.
				switch (DataCanbus.sCanbusId) {
				case 0x7201C7:
					//主驾
					switch (data5) {
					case 1:
						HandlerCanbus.update(27, new int[]{-2});
						break;
					case 17:
						HandlerCanbus.update(27, new int[]{-3});
						break;
					default: {
						if(data5 >= 2 && data5 <= 16){
							HandlerCanbus.update(27, new int[]{data5});
						}  else {
							HandlerCanbus.update(27, new int[]{-1});
						}
						break;
					}
					}
					//副驾
					switch (data6) {
					case 1:
						HandlerCanbus.update(28, new int[]{-2});
						break;
					case 17:
						HandlerCanbus.update(28, new int[]{-3});
						break;
					default: {
						if(data6 >= 2 && data6 <= 16){
							HandlerCanbus.update(28, new int[]{data6});
						} else {
							HandlerCanbus.update(28, new int[]{-1});
						}
						break;
					}
					}
					break;
				default:
					//主驾
					switch (data5) {
					case 0:// LO
						HandlerCanbus.update(27, new int[]{-2});
						break;
					case 30: // HI
						HandlerCanbus.update(27, new int[]{-3});
						break;
					default: {
						if (data5 >= 1 && data5 <= 29) {
							HandlerCanbus.update(27, new int[]{data5});
						} else {
							HandlerCanbus.update(27, new int[]{-1});
						}
						break;
					}
					}
				//副驾
				switch (data6) {
				case 0:// LO
					HandlerCanbus.update(28, new int[]{-2});
					break;
				case 30: // HI
					HandlerCanbus.update(28, new int[]{-3});
					break;
				default: {
					if (data6 >= 1 && data6 <= 29) {
						HandlerCanbus.update(28, new int[]{data6});
					} else {
						HandlerCanbus.update(28, new int[]{-1});
					}
					break;
				}
				}
					break;
				}
				break;
			}
			
			case 0x28:
			{
				byte Data1 = data[offset+2];
				// With the driver on the left, bit 6 goes to slot 1 and bit 7 to slot 2; with the
				// driver on the right the two are swapped. Bits 5, 4 and 3 go to slots 4, 3 and 5
				// in both cases.
				if (DataCanbus.sDriverOnRight == 0) {//司机在左
					HandlerCanbus.update(1, new int[]{Data1>>6&0x1});
					HandlerCanbus.update(2, new int[]{Data1>>7&0x1});
				} else {
					HandlerCanbus.update(1, new int[]{Data1>>7&0x1});
					HandlerCanbus.update(2, new int[]{Data1>>6&0x1});
				}
				HandlerCanbus.update(4, new int[]{Data1>>5&0x1});
				HandlerCanbus.update(3, new int[]{Data1>>4&0x1});
				HandlerCanbus.update(5, new int[]{Data1>>3&0x1});
				break;
			}
			case 0x29:
			{
				byte Data1 = data[offset+2];
				// Byte 3 is passed first and byte 2 second, followed by false and the constant
				// 5570.
				HandlerCanbus.HandguijNew(data[offset+3], Data1, false, 5570);
				break;
			}
			
			case 0x40:
			{
				// Bytes 2 to 5 are stored whole. Byte 6 is split into bit 7, bits 6-5 and bits 4,
				// 3 and 2, and byte 7 into its two nibbles, so 0x3A puts 3 in slot 109 and 10 in
				// slot 110.
				HandlerCanbus.update(98, new int[]{data[offset+2]&255});
				HandlerCanbus.update(99, new int[]{data[offset+3]&255});
				HandlerCanbus.update(100, new int[]{data[offset+4]&255});
				HandlerCanbus.update(101, new int[]{data[offset+5]&255});
				HandlerCanbus.update(104, new int[]{(data[offset+6] >> 7) & 0x1});
				HandlerCanbus.update(105, new int[]{(data[offset+6] >> 5) & 0x3});
				HandlerCanbus.update(106, new int[]{(data[offset+6] >> 4) & 0x1});
				HandlerCanbus.update(107, new int[]{(data[offset+6] >> 3) & 0x1});
				HandlerCanbus.update(108, new int[]{(data[offset+6] >> 2) & 0x1});
				HandlerCanbus.update(109, new int[]{(data[offset+7] >> 4) & 0xF});
				HandlerCanbus.update(110, new int[]{(data[offset+7] >> 0) & 0xF});
				break;
			}
			case 0x41:
			{
				HandlerCanbus.update(102, new int[]{data[offset+2]&255});
				HandlerCanbus.update(103, new int[]{data[offset+3]&255});
				break;
			}
			case 0x7d: {
				// Byte 2 selects the sub-type. In 0x01, bits 3 and 4 of byte 3 drive the 360 view
				// through a routine chosen by a property, and the raw byte is forwarded under code
				// 1049 with tag 11.
				switch (data[offset + 2] & 0xFF) {
					case 0x01:
						if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
							Type1Xp1Data.CanbusRightAndLeft360View(data[offset + 3] >> 3 & 0x1, data[offset + 3] >> 4 & 0x1, 0);
						} else {
							Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[offset + 3] >> 3 & 0x1, data[offset + 3] >> 4 & 0x1, 0);
						}
						ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11,data[offset+3]&255},null,null);
						break;
					case 0x03: {
						int speedvalue = 0;
						int speedvalue1 = (data[offset + 3] & 255);
						// Masking after the shift drops the sign extension of a negative byte. The
						// two bytes form a little-endian value divided by 100, so 0x10,0x27 gives
						// 10000 and then 100.
						int speedvalue2 = (data[offset + 4] << 8) & 65280;
						speedvalue = ((speedvalue1 | speedvalue2) / 100);
						HandlerCanbus.update(1031, new int[]{speedvalue});
						ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1,speedvalue},null,null);
						break;
					}
					default:
						break;
				}
				break;
			}
			case 0x7F: {
				// The version text is taken as len-2 bytes starting at offset+2, decoded with the
				// platform default charset.
				HandlerCanbus.canbusVer(new String(data, offset + 2, len - 2));
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void in() {
		// The ACC-on notify added here is removed in out().
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;

		CANBUS_INFO.mExistAirControl = 0;

		switch (DataCanbus.sCanbusId) {
			// These ids show adjustable air control, and the first three also start the periodic
			// time sync.
			case 0x4501C7://显示车机可调节温度
			case 0xA101C6:
			case 0xFB01B7:
				CANBUS_INFO.mExistAirControl = 1;
				HandlerCanbus.addSecondTick(mSendTime);
				break;

			case 0xC901C7:
			case 0xCA01C7:
				CANBUS_INFO.mExistAirControl = 1;
				break;
		}
	}
	//提交同步时间
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			// Sends the current minute, the hour and a flag that is 1 when the system uses 24-hour
			// format.
			Time mTime = new Time(Time.getCurrentTimezone());
			mTime.setToNow();
			byte bypass = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
			ToolkitDev.writeMcu(0xE3, 0xC9, 0x3, (byte)mTime.minute, (byte)mTime.hour,bypass);
		}};

	@Override
	public void out() {
		// Undoes in(): removes the notify and mSendTime, and also removes the CONTROL_CAR_ACCON
		// tick.
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerCanbus.removeSecondTick(mSendTime);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
		// Codes 0, 1 and 3 read ints[0] and ints[1], and code 2 reads only ints[0], so ints must
		// be at least that long; other codes are ignored.
		switch (cmdCode) {
			case 0:
				ToolkitDev.writeMcu(0xe3, 0xc8, 0x2, ints[0], ints[1]);
				break;
			case 1:
				ToolkitDev.writeMcu(0xe3, 0x8a, 2, ints[0], ints[1]);
				break;
			case 2:
				ToolkitDev.writeMcu(0xe3, 0x90, 1, ints[0]);
				break;
			case 3:
				ToolkitDev.writeMcu(0xE3, 0xCA, 2, ints[0], ints[1]);
				break;
			default:
				break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
							String[] strs) throws RemoteException {
		// No get code is served; every request returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Replays the current stored value of a slot to the new callback; codes outside 0 to
		// U_CNT_MAX-1 are ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}
}
