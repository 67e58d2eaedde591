/*
 * Decodes frames from a car CAN adapter into shared canbus state and also drives periodic writes
 * back to the MCU. onHandle switches on the first frame byte. Key frames become HandlerAnalysis
 * key events through two lookup tables. Climate, door and settings frames go into
 * HandlerCanbus.update slots, and radar frames go to HandlerMain. in() registers an ACC-on
 * notifier and a per-second time sender, which out() must unregister, and register() replays a
 * stored DataCanbus.DATA slot to a new callback, bounded by U_CNT_MAX.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_XC_Honda_Acura extends CanbusBase
{

	/**
	 * Update slots for the payload bytes of frame 0x73. Byte 5 is split into bit 3 (slot 103) and
	 * bits 2..0 (slot 104), so the slot numbers do not follow field order.
	 */
	public static final int U_CARSET_D73_D0_B70 = 98;
	public static final int U_CARSET_D73_D1_B70 = 99;
	public static final int U_CARSET_D73_D2_B70 = 100;
	public static final int U_CARSET_D73_D3_B70 = 101;
	public static final int U_CARSET_D73_D4_B70 = 102;
	public static final int U_CARSET_D73_D5_B20 = 104;
	public static final int U_CARSET_D73_D5_B3 = 103;
	public static final int U_CARSET_D73_D6_B70 = 105;
	public static final int U_CARSET_D73_D7_B70 = 106;
	/**
	 * Exclusive upper bound checked in register(); it must stay one past the highest slot so that
	 * 106 is still accepted.
	 */
	public static final int U_CNT_MAX = 107;



	/**
	 * CanKey is the raw key byte of the last 0x10 frame. TemCanKey is the KeyCanKeyTable row of
	 * the last pressed key, kept so its release can be reported; 255 means no key is held.
	 */
	int CanKey = 0;
	int TemCanKey = 255;
	/* {CAN按键码, 系统按键码} */
	int[][] KeyCanKeyTable = {
			 {1,7},
			 {2,8},
			 {3,3},
			 {4,4},
			 {5,30},
			 {6,31},
			 {7,29},
			 {8,0},
			 {10,54},
			 {11,53},
			 {15,6},
			 {16,25},
			 {17,1},
			 {18,34},
			 {19,35},
			 {20,32},
			 {21,33},
			 {26,18},
			 {27,2},
			 {29,38},
			 {49,40},
			 {50,41},
			 {51,42},
			 {52,43},
			 {53,44},
			 {54,45},
			 {63,13},
			 {66,72},
			 {67,71},
			 {68,81},
			 {69,80},
			 {72,55},
			 {75,1},
			 {76,1},
			 {77,5},
			 {78,4},
			 {79,3},
			 {80,64},
			 {81,53},

	};

	/**
	 * Table for frame 0x20 with the same {CAN key, system key} layout; a CAN code missing from it
	 * produces no press event.
	 */
	int[][] KeyCanKeyTable2 = {
			 {1,7},	{2,8},	{3,4},  {4,3},
			 {7,2},
			 {9,18},
			 {10,0x1A},
			 {21,6},
			 {22,29},
			 {23,12},
			 {24,13},
	};


	/**
	 * Press/release state for frame 0x20, kept apart from CanKey/TemCanKey so the two key sources
	 * do not clear each other's pending release. Recvflag counts down the ACC-on resend burst.
	 */
	int CanKey2 = 0;
	int TemCanKey2 = 255;
	int Recvflag =0;
	/**
	 * Sends the clock to the MCU as hour, minute and second; it is registered in in() with
	 * addSecondTick and removed in out().
	 */
	private Runnable mSendTime = new Runnable() {

		@Override
		public void run()
		{
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow(); // 取得系统时间
			int hour = t.hour;
			int minute = t.minute;
			int second = t.second;
			int format24 = 0;
			if (DateFormat.is24HourFormat(App.getInstance()))
			{ // 24小时制
				format24 = 0;
			}
			else
			{ // 12小时制
				format24 = 1;
			}
			// Bit 7 flags 12-hour display while the hour itself stays 0..23. For example, 15:04 in
			// 12-hour mode gives 15 | 0x80 = 0x8F, and in 24-hour mode it stays 0x0F.
			byte hour_byte = (byte) ((hour & 0xFF) | (format24 << 7));
			ToolkitDev.writeMcu(0xE3, 0x98, 3, (byte) (hour_byte & 0xFF),
					(byte) (minute & 0xFF), (byte) (second & 0xFF));
		}
	};

	/**
	 * Runs on ACC on: it starts the CONTROL_CAR_ACCON tick with the counter set to 5.
	 */
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	/**
	 * The counter is decremented before the test, so starting from 5 it sends on four ticks (4, 3,
	 * 2, 1), and on the fifth it removes itself and rearms to 5. Each send repeats DataMain.sAccOn
	 * and, only for the four listed canbus ids, a one-byte code under 0xE2; other ids get just the
	 * ACC byte.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			Recvflag--;
			if( Recvflag > 0 )
			{
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				switch (DataCanbus.sCanbusId) {
					case 12911044:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x01);
						break;
					case 12452293:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x04);
						break;
					case 12976580:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x02);
						break;
					case 13042116:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x03);
						break;
				}
			}
			else
			{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

	@Override
	public void onHandle(byte[] data, int start, int length) 
	{
		// The first byte selects the frame type and the payload starts at start+2. Lengths are not
		// checked, so each case assumes the frame holds every byte it reads, up to start+9 for
		// 0x73.
		switch (data[start])
		{
			case 0x20:
				byte KeyCanKey1 = data[start + 2];
				byte ModeCanKey1 = data[start + 3];
				CanKey2 = KeyCanKey1 & 0xFF;
				int KeyIntCode2;
				int i2 = 0;
				// The loop leaves i2 at the matching row, or at the table length when the key is
				// unknown; the press branch tests this before indexing.
				for (int n2 = 0 ; n2 < KeyCanKeyTable2.length ; n2++)
				{
					if (CanKey2 == KeyCanKeyTable2[n2][0])
					{
						KeyIntCode2 = n2;
						// A zero key byte never overwrites the remembered row, so a release frame
						// carrying key 0 still releases the last pressed key.
						if (CanKey2 != 0) {
							TemCanKey2 = KeyIntCode2;
						}
						break;
					}
					i2++;
				}

				// Mode 1 sends the looked-up key with 0, and mode 0 sends the row remembered at
				// press time with 1 and then clears it; other modes are ignored. For example, key
				// 3 with mode 1 hits row 2 and sends system key 4 with 0, and the next mode 0
				// frame sends 4 with 1.
				if ((ModeCanKey1 & 0xFF) == 0x01)
				{
					if (i2 < KeyCanKeyTable2.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[i2][1], 0);
					}
				}
				else if ((ModeCanKey1 & 0xFF) == 0x00)
				{
					if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
					}
					TemCanKey2 = 255;
				}
				break;

			// Same press/release logic as 0x20, but using KeyCanKeyTable and CanKey/TemCanKey. For
			// example, key 5 is row 4, which maps to system key 30.
			case 0x10:
					byte KeyCanKey = data[start + 2];
					byte ModeCanKey = data[start + 3];
					CanKey = KeyCanKey & 0xFF;
					int KeyIntCode;
					int i = 0;
					for (int n = 0 ; n < KeyCanKeyTable.length ; n++)
					{
						if (CanKey == KeyCanKeyTable[n][0])
						{
							KeyIntCode = n;
							if (CanKey != 0) {
								TemCanKey = KeyIntCode;
							}
							break;
						}
						i++;
					}

					if ((ModeCanKey & 0xFF) == 0x01)
					{
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						}
					}
					else if ((ModeCanKey & 0xFF) == 0x00)
					{
						if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey = 255;
					}
				break;

			case 0x21:
				// Each flag is one bit shifted down and then masked; masking after the shift makes
				// the sign extension of negative bytes harmless.
				HandlerCanbus.update(10, new int[]{(data[start + 2] >> 7 & 0x01)});
				HandlerCanbus.update(11, new int[]{(data[start + 2] >> 6 & 0x01)});
				HandlerCanbus.update(12, new int[]{(data[start + 2] >> 5 & 0x01)});
				HandlerCanbus.update(13, new int[]{(data[start + 2] >> 4 & 0x01)});
				HandlerCanbus.update(26, new int[]{(data[start + 2] >> 3 & 0x01)});

				HandlerCanbus.update(14, new int[]{(data[start + 2] >> 2 & 0x01)});
				HandlerCanbus.update(15, new int[]{(data[start + 2] >> 0 & 0x01)});

				HandlerCanbus.update(18, new int[]{data[start + 3] >> 7 & 0x01});
				HandlerCanbus.update(19, new int[]{data[start + 3] >> 6 & 0x01});
				HandlerCanbus.update(20, new int[]{data[start + 3] >> 5 & 0x01});
				HandlerCanbus.update(23, new int[]{data[start + 3] >> 4 & 0x01});
				HandlerCanbus.update(24, new int[]{data[start + 3] >> 3 & 0x01});
				// Low three bits of payload byte 1, a value from 0 to 7.
				HandlerCanbus.update(21, new int[]{data[start + 3] >> 0 & 0x07});

				/*温度*/
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					switch (data[start + 4] & 0xff) {
						case 0:
							HandlerCanbus.update(28, new int[]{-2});
							break;
						case 30:
							HandlerCanbus.update(28, new int[]{-3});
							break;

						default:
							HandlerCanbus.update(28, new int[]{(data[start + 4] & 0xFF)});
							break;
					}
				} else {
					switch (data[start + 4] & 0xff) {
						case 0:
							HandlerCanbus.update(27, new int[]{-2});
							break;
						case 30:
							HandlerCanbus.update(27, new int[]{-3});
							break;
						default:
							HandlerCanbus.update(27, new int[]{(data[start + 4] & 0xFF)});
							break;
					}
				}

				// The second temperature byte goes to whichever slot the first did not take, under
				// the same property check.
				if( SystemProperties.getBoolean("persist.fyt.reversetemp", false) )
				{
					switch (data[start + 5] & 0xff) {
						case 0:
							HandlerCanbus.update(27, new int[]{-2});
							break;
						case 30:
							HandlerCanbus.update(27, new int[]{-3});
							break;
						default:
							HandlerCanbus.update(27, new int[]{(data[start + 5] & 0xFF)});
							break;
					}
				}
				else
				{
					switch (data[start + 5] & 0xff){
						case 0:
							HandlerCanbus.update(28, new int[]{-2});
							break;
						case 30:
							HandlerCanbus.update(28, new int[]{ -3});
							break;
						default:
							HandlerCanbus.update(28, new int[]{(data[start + 5] & 0xFF)});
							break;
					}
				}
				HandlerCanbus.update(38, new int[]{(data[start + 6] >> 3 & 0x01)});
				HandlerCanbus.update(16, new int[]{(data[start + 6] >> 2 & 0x01)});
				break;

			case 0x22:
				// Rear radar: each raw byte is converted by CarGetRadarDistance44 and passed to
				// HandlerMain for its sensor, with no show/hide handling.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance44(((data[start + 2]) & 0xff)));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance44((data[start + 3])& 0xff));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance44((data[start + 4])& 0xff));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance44((data[start + 5])& 0xff));
				break;

			case 0x23:
				int RadarFlCur = data[start + 2]& 0xff;
				int RadarFmlCur = data[start + 3]& 0xff;
				int RadarFmrCur = data[start + 4]& 0xff;
				int RadarFrCur = data[start + 5]& 0xff;

				// All four front readings at zero hide the radar. Otherwise, a change from the
				// readings stored in Type1Xp1Data shows it, sets radarnum to 4 and starts
				// CONTROL_CAR_RADAR, but only while DataMain.sHostBackcar is 0. For example, a
				// stored 0,0,0,0 followed by 3,0,0,0 shows it, while a repeated 3,0,0,0 does
				// nothing.
				if( RadarFlCur == 0 && RadarFmlCur == 0 && RadarFmrCur == 0 && RadarFrCur == 0 )
				{
					HandlerMain.radar(0);
				}
				else
				{
					boolean changed=false;
					if( (Type1Xp1Data.RadarFl != RadarFlCur)
							|| (Type1Xp1Data.RadarFml != RadarFmlCur)
							|| (Type1Xp1Data.RadarFmr != RadarFmrCur)
							|| (Type1Xp1Data.RadarFr != RadarFrCur) )
					{
						changed =true;
					}

					if( changed )
					{
						if( DataMain.sHostBackcar == 0 )
						{
							HandlerMain.radar(1);
							Type1Xp1Data.radarnum=4;
							HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
						}
					}
				}

				// The readings are stored after the comparison, so the next frame is compared
				// against this one.
				Type1Xp1Data.RadarFl = RadarFlCur;
				Type1Xp1Data.RadarFml = RadarFmlCur;
				Type1Xp1Data.RadarFmr = RadarFmrCur;
				Type1Xp1Data.RadarFr = RadarFrCur;

				HandlerMain.radarFl((Type1Xp1Data.CarGetRadarDistance44((data[start + 2]& 0xff))));//雷达前左
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance44((data[start + 3]& 0xff)));//雷达前内左
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance44((data[start + 4]& 0xff)));//雷达前内右
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance44((data[start + 5]& 0xff)));//雷达前右
				break;

			case 0x29:
				HandlerCanbus.HandguijNew5(data[start + 2],0,64,true,64);
				break;

			case 0x30:// 版本
				// The bytes after the two header bytes are read as the version text using the
				// platform default charset; length counts those header bytes, so length 10 yields
				// 8 characters.
				HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
				break;

			case 0x24:
				// Bits 0 and 1 of payload byte 1 swap between slots 1 and 2 when
				// DataCanbus.sDriverOnRight is nonzero.
				if (DataCanbus.sDriverOnRight == 0)
				{
					HandlerCanbus.update(1, new int[]{data[start + 3] >> 0 & 0x01});
					HandlerCanbus.update(2, new int[]{data[start + 3] >> 1 & 0x01});
				}
				else
				{
					HandlerCanbus.update(1, new int[]{data[start + 3] >> 1 & 0x01});
					HandlerCanbus.update(2, new int[]{data[start + 3] >> 0 & 0x01});
				}
				HandlerCanbus.update(3, new int[]{data[start + 3] >> 2 & 0x01});
				HandlerCanbus.update(4, new int[]{data[start + 3] >> 3 & 0x01});
				HandlerCanbus.update(5, new int[]{data[start + 3] >> 4 & 0x01});
				HandlerCanbus.update(0, new int[]{data[start + 3] >> 5 & 0x01});
				break;
			case 0x73:
				// Each settings byte is stored unsigned (0..255) in its own slot.
				HandlerCanbus.update(U_CARSET_D73_D0_B70, new int[]{data[start+2] & 0xFF});
				HandlerCanbus.update(U_CARSET_D73_D1_B70, new int[]{data[start+3] & 0xFF});
				HandlerCanbus.update(U_CARSET_D73_D2_B70, new int[]{data[start+4] & 0xFF});
				HandlerCanbus.update(U_CARSET_D73_D3_B70, new int[]{data[start+5] & 0xFF});
				HandlerCanbus.update(U_CARSET_D73_D4_B70, new int[]{data[start+6] & 0xFF});
				HandlerCanbus.update(U_CARSET_D73_D5_B3, new int[]{(data[start+7]>>3)&0x01});
				HandlerCanbus.update(U_CARSET_D73_D5_B20, new int[]{(data[start+7]>>0)& 0x07});
				HandlerCanbus.update(U_CARSET_D73_D6_B70, new int[]{data[start+8] & 0xFF});
				HandlerCanbus.update(U_CARSET_D73_D7_B70, new int[]{data[start+9] & 0xFF});
				break;
		}
	}

	@Override
	public void in()
	{
		// Declares which features this car provides; mExistAirControl is cleared again below when
		// the screen is in portrait orientation.
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};

		CANBUS_INFO.mExistDoor = 1;//车门指示
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;

		// Both registrations here must be matched by the removals in out(), or the callbacks
		// outlive this module.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);

		HandlerCanbus.addSecondTick(mSendTime); // 定时发送时间

		Configuration mConfiguration = App.getInstance().getResources().getConfiguration(); // 获取屏幕方向

		// The orientation is read only once here, so a later rotation does not change the flag.
		if( mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT ){ // 竖屏
			CANBUS_INFO.mExistAirControl = 0;
		}

	}

	@Override
	public void out()
	{
		// Also removes CONTROL_CAR_ACCON in case a burst is still running when the module is left.
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Codes 0 and 2 read two ints and code 1 reads one, forwarded as-is to the MCU under
		// sub-commands 0x83, 0x90 and 0xA0. A shorter array throws ArrayIndexOutOfBoundsException,
		// and other codes are ignored.
		switch (cmdCode) {
			case 0:
				ToolkitDev.writeMcu(0xE3, (byte) 0x83, 2, ints[0],ints[1]);
				break;
			case 1:
				ToolkitDev.writeMcu(0xE3, (byte) 0x90, 1, ints[0]);
				break;
			case 2:
				ToolkitDev.writeMcu(0xE3, (byte) 0xA0, 2, ints[0], ints[1]);
				break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
							String[] strs) throws RemoteException {
		// No queries are supported; every getCode returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode,int update) throws RemoteException {
		// Sends the slot's current stored value right away so a new listener starts in sync; codes
		// outside 0..U_CNT_MAX-1 get nothing.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}
}
