/*
 * Translates frames from a CAN decoder box into numbered update codes, radar distances and outside
 * temperature, and sends head-unit state back to the box with ToolkitDev.writeMcu frames that
 * begin with 0xE3. in() registers ACC, app-id and mute listeners plus two once-a-second ticks
 * (media status and clock), and out() removes them, so the two must stay paired. onHandle
 * dispatches on data[offset] and reads the payload from data[offset + 2]. cmd turns UI requests
 * into outgoing frames or local updates, and register replays a cached DataCanbus.DATA value to a
 * new callback. An ACC-on event starts a short burst of status frames counted down in Recvflag.
 */
package module.canbus;

import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.Locale;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0454_TD_Lexus_All extends CanbusBase {
	
	/**
	 * Update codes index DataCanbus.DATA and are accepted by register only below U_CNT_MAX. Values
	 * 156 to 165 are reused by more than one group below (for example 158 is both U_CAREQ_FAD and
	 * U_CARUSB_TRACK), so a slot holds whichever frame wrote it last.
	 */
	public static final int U_CARINF_BEGIN = 98;
    public static final int U_CAR_EC_LEV = 99;
    public static final int U_CAR_PE_ENABLE = 100;
    public static final int U_CAR_PE_STATE = 101;
    public static final int U_CAR_ECO_MODE = 102;
    public static final int U_CAR_EV_MODE = 103;
    public static final int U_AVERAGE_SPEED = 104;
    public static final int U_DRIVING_TIME = 105;
    public static final int U_DRIVING_MILEAGE = 106;
    public static final int U_CUR_OIL_EXPEND = 107;
    public static final int U_CUR_TRIP_OIL_EXPEND = 108;
    public static final int U_TRIP_OIL_EXPEND = 109;
    public static final int U_CARSET_OIL_UNIT = 110;
    public static final int U_EXIST_TPMS = 111;
    public static final int U_TPMS_STATE = 112;
    public static final int U_SHOW_TIRE_BACKUP = 113;
    public static final int U_TIRE_SHOW_STATE = 114;
    public static final int U_PRESSURE_FL = 115;
    public static final int U_PRESSURE_FR = 116;
    public static final int U_PRESSURE_RL = 117;
    public static final int U_PRESSURE_RR = 118;
    public static final int U_PRESSURE_BACKUP = 119;
    public static final int U_CARCD_DISC1 = 120;
    public static final int U_CARCD_DISC2 = 121;
    public static final int U_CARCD_DISC3 = 122;
    public static final int U_CARCD_DISC4 = 123;
    public static final int U_CARCD_DISC5 = 124;
    public static final int U_CARCD_DISC6 = 125;
    public static final int U_CARCD_STATE = 126;
    public static final int U_CARCD_NUM = 127;
    public static final int U_CARCD_DISC1_TYPE = 128;
    public static final int U_CARCD_DISC2_TYPE = 129;
    public static final int U_CARCD_DISC3_TYPE = 130;
    public static final int U_CARCD_DISC4_TYPE = 131;
    public static final int U_CARCD_DISC5_TYPE = 132;
    public static final int U_CARCD_DISC6_TYPE = 133;
    public static final int U_CARCD_WORKSTATE = 134;
    public static final int U_CARRADIO_BAND = 135;
    public static final int U_CARRADIO_CHNEL = 136;
    public static final int U_CARRADIO_SCAN = 137;
    public static final int U_CARRADIO_ST = 138;
    public static final int U_CARRADIO_FRQ = 139;
    public static final int U_CARRADIO_FRQ1 = 140;
    public static final int U_CARRADIO_FRQ2 = 141;
    public static final int U_CARRADIO_FRQ3 = 142;
    public static final int U_CARRADIO_FRQ4 = 143;
    public static final int U_CARRADIO_FRQ5 = 144;
    public static final int U_CARRADIO_FRQ6 = 145;
    public static final int U_CARCD_REPEAT = 146;
    public static final int U_CARCD_RANDOM = 147;
    public static final int U_CARCD_TOTALTRACK = 148;
    public static final int U_CARCD_CURTRACK = 149;
    public static final int U_CARCD_TOTALTIME_SEC = 150;
    public static final int U_CARCD_TOTALTIME_MIN = 151;
    public static final int U_CARCD_TOTALTIME_HOUR = 152;
    public static final int U_CARCD_CURTIME_SEC = 153;
    public static final int U_CARCD_CURTIME_MIN = 154;
    public static final int U_CARCD_CURTIME_HOUR = 155;
    public static final int U_CAREQ_FAD = 158;
    public static final int U_CARCD_BAL = 159;
    public static final int U_CARCD_ASL = 160;
    public static final int U_CARCD_BASS = 161;
    public static final int U_CARCD_TRE = 162;
    public static final int U_CARCD_MID = 163;
    public static final int U_CARCD_VOL = 164;
    public static final int U_CARUSB_TRACK = 158;
    public static final int U_CARUSB_TOTALTRACK = 159;
    public static final int U_CARUSB_TOTALTIME_SEC = 160;
    public static final int U_CARUSB_TOTALTIME_MIN = 161;
    public static final int U_CARUSB_TOTALTIME_HOUR = 162;
    public static final int U_CARUSB_CURTIME_SEC = 163;
    public static final int U_CARUSB_CURTIME_MIN = 164;
    public static final int U_CARUSB_CURTIME_HOUR = 165;
    public static final int U_CARUSB_REPEAT = 156;
    public static final int U_CARUSB_RANDOM = 157;

    /**
     * Screen size codes, set only through cmd 45 via setCarScreenW and setCarScreenH; each
     * publishes just the low 16 bits of the value.
     */
    public static final int U_CAR_SCREEN_W = 181;
    public static final int U_CAR_SCREEN_H = 182;

    /**
     * Named by source position: Dn is payload byte n at data[offset + 2 + n], Bn is bit n. For
     * example, D66_D2_B7 is bit 7 of data[offset + 4] in frame 0x66, and D70_D8_B70 is the whole
     * of payload byte 8.
     */
    public static final int U_CAR_D66_D2_B7 = 165;
    public static final int U_CAR_D66_D2_B6 = 166;
    public static final int U_CAR_D68_D0_B0 = 167;
    public static final int U_CAR_D68_D0_B1 = 168;
    public static final int U_CAR_D68_D0_B2 = 169;
    public static final int U_CAR_D68_D0_B3 = 170;
    public static final int U_CAR_D68_D0_B4 = 171;
    public static final int U_CAR_D68_D0_B5 = 172;
    public static final int U_CAR_D70_D0_D1 = 173;
    public static final int U_CAR_D70_D2_D3 = 174;
    public static final int U_CAR_D70_D4_D5 = 175;
    public static final int U_CAR_D70_D6_D7 = 176;
    public static final int U_CAR_D70_D8_B70 = 177;
    public static final int U_SHOW_AIRMODE = 178;
    public static final int U_SHOW_CARCD_STATE = 179;
    public static final int U_SHOW_REARAIR_STATE = 180;

    /**
     * Exclusive upper bound checked in register; one above the highest code used here, 182.
     */
    public static final int U_CNT_MAX = 183;
    /**
     * Static, so the camera flags survive a new instance. Frame 0x32 writes isHaveFlag on every
     * frame but changes isFlagCamera only while isHaveFlag is 1.
     */
    private static int isHaveFlag = 0;
    private static int isFlagCamera = 0;
    /**
     * One slot per trip index 0..4. The slots start null and are replaced only when
     * HandlerCanbus.update returns true for that trip.
     */
    private int[][] mTripoilexpend = new int[5][];
	/**
	 * Low byte of the key number from the last 0x20 frame, read as 0..255.
	 */
	int CanKey = 0;
	/**
	 * Rows of { CAN key, key code }, searched front to back in frame 0x20, so the first matching
	 * row wins.
	 */
	int[][] KeyCanKeyTable;
	int mbackCar = 0;
	/**
	 * Row index of the key that is currently held, or 0xFF when no key is held. A matching nonzero
	 * key sets it, and a release frame resets it to 0xFF.
	 */
	int TemCanKey = 0xFF;
	
	/**
	 * Store named after this class. Keys CAR_SCREEN_W_SET and CAR_SCREEN_H_SET hold the last
	 * screen size written to system properties. Its tick is started in in() only for two canbus
	 * ids, but out() always stops it.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Keys into mSph. They are kept separate from the update codes, which hold the live values.
     */
    private final int CAR_SCREEN_W_SET = 8;
    private final int CAR_SCREEN_H_SET = 9;
    /**
     * Static copies of the last width and height passed to cmd 45.
     */
    private static int mCarScreenW = 0;
    private static int mCarScreenH = 0;
    
	/**
	 * Runs every second after in(). It sends year minus 2000, month plus one
	 * (android.text.format.Time months run 0 to 11), day, hour and minute, then a zero byte. Each
	 * field is cast to a byte.
	 */
	private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            ToolkitDev.writeMcu(0xE3, 0x82, 6,
                    (byte) (time.year - 2000),
                    (byte) (time.month + 1),
                    (byte) (time.monthDay),
                    (byte) (time.hour),
                    (byte) (time.minute),
                    (byte) 0x00);
        }
    };

	/**
	 * Several CAN keys share a key code: 4 and 19 both map to 3, and 3 and 20 both map to 4. Rows
	 * with -1 still produce a keyEvent with code -1 when pressed.
	 */
	public CAR_0454_TD_Lexus_All() {
		// { CAN key, key code }
		KeyCanKeyTable = new int[][] {
					{ 1, 7 },
					{ 2, 8 },
					{ 3, 4 },
					{ 4, 3 },
					{ 7, 2 },
					{ 8, 13 },
					{ 9, 18 },
					{ 10, 26 },
					{ 19, 3 },
					{ 20, 4 },
					{ 135, 0 },
					{ 177, -1 },
					{ 178, 54 },
					{ 179, 74 },
					{ 180, 75 },
					{ 181, 16 },
					{ 182, 12 },
					{ 183, -1 },
					{ 184, 64 }
				};
	}

	/**
	 * The presence flags must be set before the listeners below can fire. The two listed canbus
	 * ids also turn on the car UI and start the mSph tick, which out() stops.
	 */
	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);

		CANBUS_INFO.mAppShow = new String[] {"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;

		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;
		CANBUS_INFO.mExistCarUI = 0;

		switch (DataCanbus.sCanbusId) {

		case 16318919:
		case 16384455:
			CANBUS_INFO.mExistCarUI = 1;
			mSph.addTick();
			break;

		default:
			break;
		}

		EventMain.NE_APP_ID.addNotify(mAppIdChange, 1);
		HandlerCanbus.addSecondTick(mCarDisNormal);
		EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
		HandlerCanbus.addSecondTick(mSendTime);
	}

	/**
	 * Also removes CONTROL_CAR_ACCON, so an ACC burst that is still counting down stops when the
	 * module is swapped out.
	 */
	@Override
	public void out() {
		mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		
		EventMain.NE_APP_ID.removeNotify(mAppIdChange);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		HandlerCanbus.removeSecondTick(mSendTime);
	}

	/**
	 * Every case reads fixed positions from data[offset + 2] onward without checking size, so a
	 * frame must be at least as long as its case's layout.
	 */
	@Override
	public void onHandle(byte[] data, int offset, int size) {

		switch (data[offset]) {
		case (byte) 0x1D:
			{
				// Front radar bytes are kept unsigned 0..255 so they can be compared with the
				// values stored in Type1Xp1Data.
				int RadarFl = data[offset + 2] & 0xFF;
				int RadarFml = data[offset + 3] & 0xFF;
				int RadarFmr = data[offset + 4] & 0xFF;
				int RadarFr = data[offset + 5] & 0xFF;
				// All four zero hides the radar view. Otherwise the view is shown only when some
				// value differs from the previous frame and the host is not reversing. radarnum is
				// then set to 4 and the radar tick is scheduled.
				if (RadarFl == 0 && RadarFml == 0 && RadarFmr == 0 && RadarFr == 0) {
					HandlerMain.radar(0);
				} else if ((Type1Xp1Data.RadarFl != RadarFl || Type1Xp1Data.RadarFml != RadarFml
						|| Type1Xp1Data.RadarFmr != RadarFmr || Type1Xp1Data.RadarFr != RadarFr)
						&& DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
				// The previous values are stored only after the comparison above, so each frame is
				// compared with the one before it.
				Type1Xp1Data.RadarFl = RadarFl;
				Type1Xp1Data.RadarFml = RadarFml;
				Type1Xp1Data.RadarFmr = RadarFmr;
				Type1Xp1Data.RadarFr = RadarFr;
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xff));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xff));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xff));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xff));
			}
			break;
		// Rear radar only forwards distances; showing and hiding is driven by the front frame
		// alone.
		case (byte) 0x1E:
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xff));
			break;
		// Payload byte 0 is the CAN key and byte 1 the action: 1 is a press, 0 is a release, and
		// other values are ignored.
		case (byte) 0x20: // key
			{
				int valuekey = data[offset + 2];
				int value = data[offset + 3];
				CanKey = valuekey & 0x00FF;
				int i = 0;
				// Leaves i equal to KeyCanKeyTable.length when no row matches. Key 0 never
				// overwrites TemCanKey.
				while(i < KeyCanKeyTable.length) {
				    if(CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0x00){							
								TemCanKey = i;
								}
				        break;
						}
				    i++;				
						}
				// Example: CAN key 9 matches row 6, so TemCanKey becomes 6 and key code 18 is sent
				// with action 0. An unknown key sends nothing.
				if ((value & 0x00FF) == 1)
			    {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						}
			    } 
				else if((value & 0x00FF) == 0)//松开 
				{
					// The search above runs for releases too. A release carrying a known key
					// points TemCanKey at that key's row, while one carrying 0 or an unknown key
					// keeps the row from the press, so the matching code 1 event still goes out.
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xFF;
				}
			}
			break;
		// The 16-bit big-endian value from payload bytes 0-1 gets payload byte 6 in its top 8
		// bits. Example: 0x01, 0x2C with byte 6 equal to 2 gives 0x0200012C, low half 300. Driving
		// time carries no top byte.
		case (byte) 0x21:
			{
				int DrivingMile = ((data[offset + 8] & 0xFF) << 24) | ((data[offset + 2] & 0xFF) << 8)
						| (data[offset + 3] & 0xFF);
				HandlerCanbus.update(U_AVERAGE_SPEED, new int[] {DrivingMile});
				HandlerCanbus.update(U_DRIVING_TIME, new int[] {((data[offset + 4] & 0xFF) << 8) | (data[offset + 5] & 0xFF)});

				// Mileage uses payload bytes 4-5 and the same top byte as the first value.
				DrivingMile = ((data[offset + 8] & 0xFF) << 24) | ((data[offset + 6] & 0xFF) << 8)
						| (data[offset + 7] & 0xFF);
				HandlerCanbus.update(U_DRIVING_MILEAGE, new int[] {DrivingMile});
			}
			break;
		// The unit byte goes into the top 8 bits of a 16-bit big-endian reading, and 0xFFFF is
		// sent as 0. Example: unit 2 with bytes 0x00, 0x64 gives 0x02000064. The raw unit is also
		// published on its own.
		case (byte) 0x22:
			{
				int unitOilExpand = (data[offset + 2] & 0xFF) << 24;
				int value = ((data[offset + 3] & 0xFF) << 8) | (data[offset + 4] & 0xFF);
				if (value == 0xFFFF) {
					value = 0;
				}
				HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[] {value | unitOilExpand});
				HandlerCanbus.update(U_CARSET_OIL_UNIT, new int[] {data[offset + 2] & 0xFF});
			}
			break;
		case (byte) 0x23:
			{
				// Same unit and 0xFFFF handling as frame 0x22, applied to the current trip value.
				int unitOilExpand = (data[offset + 2] & 0xFF) << 24;
				int value = ((data[offset + 3] & 0xFF) << 8) | (data[offset + 4] & 0xFF);
				if (value == 0xFFFF) {
					value = 0;
				}
				HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND, new int[] {value | unitOilExpand});
				// remember the last value of each trip so unchanged ones are not sent again
				for (int i = 0; i < 5; i++) {
					// Trip i reads the big-endian pair at offset + 5 + 2i, so trips 0..4 span
					// data[offset + 5] to data[offset + 14]. The index is the first element so a
					// receiver can tell the trips apart.
					int[] tripValue = new int[] {i,
							((data[offset + 5 + i * 2] & 0xFF) << 8) | (data[offset + 6 + i * 2] & 0xFF) | unitOilExpand};
					if (HandlerCanbus.update(U_TRIP_OIL_EXPEND, tripValue, mTripoilexpend[i])) {
						mTripoilexpend[i] = tripValue;
					}
				}
			}
			break;
		// Codes 1 and 2 take bits 7 and 6, swapped when sDriverOnRight is nonzero. Bits 5, 4 and 3
		// go to codes 4, 3 and 5 whichever side the driver sits.
		case (byte) 0x24:
			{
				int mHeadFlagMid = data[offset + 2] & 0xFF;
				if (DataCanbus.sDriverOnRight == 0) {
	    			HandlerCanbus.update(2, new int[] {(mHeadFlagMid >> 7) & 0x01});
	    			HandlerCanbus.update(1, new int[] {(mHeadFlagMid >> 6) & 0x01});
	    		}else {
				    HandlerCanbus.update(2, new int[] {(mHeadFlagMid >> 6) & 0x01});
					HandlerCanbus.update(1, new int[] {(mHeadFlagMid >> 7) & 0x01});
	    		}
	    			HandlerCanbus.update(4, new int[] {(mHeadFlagMid >> 5) & 0x01});
					HandlerCanbus.update(3, new int[] {(mHeadFlagMid >> 4) & 0x01});
					HandlerCanbus.update(5, new int[] {(mHeadFlagMid >> 3) & 0x01});
			}
			break;
		case (byte) 0x25:
			{
				// Read signed, but only masked bits are used. Bits 7, 6, 5 and 2 are flags, and
				// bits 0-1 become the top byte of every pressure value.
				int tiremove = data[offset + 2];
				HandlerCanbus.update(U_EXIST_TPMS, new int[] {(tiremove & 0x80) == 0 ? 0 : 1});
				HandlerCanbus.update(U_TPMS_STATE, new int[] {(tiremove & 0x40) == 0 ? 0 : 1});
				HandlerCanbus.update(U_SHOW_TIRE_BACKUP, new int[] {(tiremove & 0x20) == 0 ? 0 : 1});
				HandlerCanbus.update(U_TIRE_SHOW_STATE, new int[] {(tiremove & 0x04) == 0 ? 0 : 1});
				int height = (tiremove & 0x03) << 24;
				int presFL = data[offset + 3] & 0xFF;
				int presFR = data[offset + 4] & 0xFF;
				int presRL = data[offset + 5] & 0xFF;
				int presRR = data[offset + 6] & 0xFF;
				int presBackUp = data[offset + 7] & 0xFF;
				// A raw 0xFF turns the low 24 bits all on. Example: bits 0-1 equal to 2 with
				// pressure 0x20 gives 0x02000020; with pressure 0xFF it gives 0x02FFFFFF.
				HandlerCanbus.update(U_PRESSURE_FL, new int[] {(presFL == 0xFF) ? (height | 0x00FFFFFF) : (height | presFL)});
				HandlerCanbus.update(U_PRESSURE_FR, new int[] {(presFR == 0xFF) ? (height | 0x00FFFFFF) : (height | presFR)});
				HandlerCanbus.update(U_PRESSURE_RL, new int[] {(presRL == 0xFF) ? (height | 0x00FFFFFF) : (height | presRL)});
				HandlerCanbus.update(U_PRESSURE_RR, new int[] {(presRR == 0xFF) ? (height | 0x00FFFFFF) : (height | presRR)});
				HandlerCanbus.update(U_PRESSURE_BACKUP, new int[] {(presBackUp == 0xFF) ? (height | 0x00FFFFFF) : (height | presBackUp)});
			}
			break;
		case (byte) 0x28:
			{
				int B0 = data[offset + 2] & 0xFF;
				int B1 = data[offset + 3] & 0xFF;
				int B2 = data[offset + 4] & 0xFF;
				int B3 = data[offset + 5] & 0xFF;
				int B4 = data[offset + 6] & 0xFF;
				int B5 = data[offset + 7] & 0xFF;
				// B0 bits map one by one to codes 10, 11, 12, 34, 13, 14, 15 and 17. Bit 7 also
				// gates the temperature values below.
				HandlerCanbus.update(10, new int[] {(B0 >> 7) & 0x01});
				HandlerCanbus.update(11, new int[] {(B0 >> 6) & 0x01});
				HandlerCanbus.update(12, new int[] {(B0 >> 5) & 0x01});
				HandlerCanbus.update(34, new int[] {(B0 >> 4) & 0x01});
				HandlerCanbus.update(13, new int[] {(B0 >> 3) & 0x01});
				HandlerCanbus.update(14, new int[] {(B0 >> 2) & 0x01});
				HandlerCanbus.update(15, new int[] {(B0 >> 1) & 0x01});
				HandlerCanbus.update(17, new int[] {(B0 >> 0) & 0x01});
				// Apart from these four canbus ids, airflow comes from payload byte 9. Bits 0-1
				// hold the left mode and bits 2-3 the right: 1 is body, 2 is body and foot, 3 is
				// foot.
				if (DataCanbus.sCanbusId != 65990 && DataCanbus.sCanbusId != 131526
						&& DataCanbus.sCanbusId != 197062 && DataCanbus.sCanbusId != 262598) {
					int win = 0;
					int body = 0;
					int foot = 0;
					int win_right = 0;
					int body_right = 0;
					int foot_right = 0;
					switch ((data[offset + 11] >> 0) & 0x03) {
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
					default:
						break;
					}
					switch ((data[offset + 11] >> 2) & 0x03) {
					case 1:
						body_right = 1;
						break;
					case 2:
						body_right = 1;
						foot_right = 1;
						break;
					case 3:
						foot_right = 1;
						break;
					default:
						break;
					}
					// Bit 4 forces window and foot on both sides. Example: 0x12 gives left value 2
					// and bit 4, so left is window, body and foot, and right is window and foot.
					if (((data[offset + 11] >> 4) & 0x01) == 1) {
						win = 1;
						foot = 1;
						win_right = 1;
						foot_right = 1;
					}
					HandlerCanbus.update(18, new int[] {win});
					HandlerCanbus.update(19, new int[] {body});
					HandlerCanbus.update(20, new int[] {foot});
					HandlerCanbus.update(22, new int[] {win_right});
					HandlerCanbus.update(23, new int[] {body_right});
					HandlerCanbus.update(24, new int[] {foot_right});
				} else {
					// For the four listed ids, window, body and foot are bits 7, 6 and 5 of
					// payload byte 1 instead.
					HandlerCanbus.update(18, new int[] {(data[offset + 3] >> 7) & 0x01});
					HandlerCanbus.update(19, new int[] {(data[offset + 3] >> 6) & 0x01});
					HandlerCanbus.update(20, new int[] {(data[offset + 3] >> 5) & 0x01});
				}
				HandlerCanbus.update(21, new int[] {B1 & 0x0F});
				// 0 means LO, 31 means HI
				if (((B0 >> 7) & 0x01) == 0) {
					HandlerCanbus.update(27, new int[] {-1});
					HandlerCanbus.update(28, new int[] {-1});
				} else if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					if (B2 == 0) {
						HandlerCanbus.update(27, new int[] {-2});
					} else if (B2 == 31) {
						HandlerCanbus.update(27, new int[] {-3});
					} else {
						HandlerCanbus.update(27, new int[] {B2});
					}
					if (B3 == 0) {
						HandlerCanbus.update(28, new int[] {-2});
					} else if (B3 == 31) {
						HandlerCanbus.update(28, new int[] {-3});
					} else {
						HandlerCanbus.update(28, new int[] {B3});
					}
				} else {
					if (B2 == 0) {
						HandlerCanbus.update(28, new int[] {-2});
					} else if (B2 == 31) {
						HandlerCanbus.update(28, new int[] {-3});
					} else {
						HandlerCanbus.update(28, new int[] {B2});
					}
					if (B3 == 0) {
						HandlerCanbus.update(27, new int[] {-2});
					} else if (B3 == 31) {
						HandlerCanbus.update(27, new int[] {-3});
					} else {
						HandlerCanbus.update(27, new int[] {B3});
					}
				}
				// B4 bit 0 is both published as code 37 and used below as the outside-temperature
				// unit.
				HandlerCanbus.update(33, new int[] {(B4 >> 7) & 0x01});
				HandlerCanbus.update(16, new int[] {(B4 >> 6) & 0x01});
				HandlerCanbus.update(54, new int[] {(B4 >> 4) & 0x01});
				HandlerCanbus.update(67, new int[] {(B4 >> 2) & 0x01});
				HandlerCanbus.update(37, new int[] {(B4 >> 0) & 0x01});
				// Codes 40 and 41 follow the same -1, -2, -3 rule, reading payload bytes 6 and 8.
				// They are also blanked when B0 bit 7 is clear.
				if (((B0 >> 7) & 0x01) == 0) {
					HandlerCanbus.update(40, new int[] {-1});
					HandlerCanbus.update(41, new int[] {-1});
				} else {
					if ((data[offset + 8] & 0xFF) == 0) {
						HandlerCanbus.update(40, new int[] {-2});
					} else if ((data[offset + 8] & 0xFF) == 31) {
						HandlerCanbus.update(40, new int[] {-3});
					} else {
						HandlerCanbus.update(40, new int[] {data[offset + 8] & 0xFF});
					}
					if ((data[offset + 10] & 0xFF) == 0) {
						HandlerCanbus.update(41, new int[] {-2});
					} else if ((data[offset + 10] & 0xFF) == 31) {
						HandlerCanbus.update(41, new int[] {-3});
					} else {
						HandlerCanbus.update(41, new int[] {data[offset + 10] & 0xFF});
					}
				}
				// Payload byte 7 gives two flags and a low nibble; bytes 9 and 10 give the
				// remaining flags and the 3-bit value for code 86.
				HandlerCanbus.update(42, new int[] {(data[offset + 9] >> 7) & 0x01});
				HandlerCanbus.update(43, new int[] {(data[offset + 9] >> 4) & 0x01});
				HandlerCanbus.update(44, new int[] {(data[offset + 9] >> 0) & 0x0F});
				HandlerCanbus.update(45, new int[] {(data[offset + 11] >> 5) & 0x01});
				HandlerCanbus.update(35, new int[] {(data[offset + 11] >> 6) & 0x01});
				HandlerCanbus.update(75, new int[] {(data[offset + 12] >> 6) & 0x01});
				HandlerCanbus.update(85, new int[] {(data[offset + 12] >> 3) & 0x01});
				HandlerCanbus.update(86, new int[] {(data[offset + 12] >> 0) & 0x07});
				// With the unit bit clear and persist.fyt.temperature not 1, the value is
				// B5*5+600; otherwise it is B5*9+600 with bit 28 set. Example: B5 = 100 gives
				// 1100, or 1500 | 0x10000000.
				int temp_unit = (B4 >> 0) & 0x01;
				int tempature;
				if (temp_unit != 1 && SystemProperties.getInt("persist.fyt.temperature", 0) != 1) {
					tempature = B5 * 5 + 600;
				} else {
					tempature = B5 * 9 + 600;
					tempature = 0x10000000 | tempature;
				}
				HandlerMain.tempOut2(tempature);
			}
			break;
		case (byte) 0x29:
			// Passes the two raw payload bytes unchanged, along with the fixed false and 380
			// arguments.
			HandlerCanbus.HandguijNew3(data[offset + 2], data[offset + 3], false, 380);
			break;
		case (byte) 0x30:
			// Takes size - 2 bytes from offset + 2, so size counts from data[offset]. The bytes
			// are decoded with the platform default charset.
			HandlerCanbus.canbusVer(new String(data, offset + 2, size - 2));
			break;
		case (byte) 0x31:
			// Each payload byte packs two 4-bit settings, high nibble first. Volume uses the whole
			// of payload byte 3.
			HandlerCanbus.update(U_CAREQ_FAD, new int[] {(data[offset + 2] >> 4) & 0x0F});
			HandlerCanbus.update(U_CARCD_BAL, new int[] {(data[offset + 2] >> 0) & 0x0F});
			HandlerCanbus.update(U_CARCD_BASS, new int[] {(data[offset + 3] >> 4) & 0x0F});
			HandlerCanbus.update(U_CARCD_TRE, new int[] {(data[offset + 3] >> 0) & 0x0F});
			HandlerCanbus.update(U_CARCD_MID, new int[] {(data[offset + 4] >> 4) & 0x0F});
			HandlerCanbus.update(U_CARCD_ASL, new int[] {(data[offset + 4] >> 0) & 0x0F});
			HandlerCanbus.update(U_CARCD_VOL, new int[] {(data[offset + 5] >> 0) & 0xFF});
			break;
		case (byte) 0x32:
			{
				// Bit 2 says whether the flag is valid and bit 3 holds the camera state. Nothing
				// changes unless bit 2 is set and bit 3 differs from the stored state. The 360
				// option is toggled when HandlerCanbus.has360() is true; otherwise the reverse
				// view is toggled through ArmBackCar.
				byte cameraState = data[offset + 2];
				isHaveFlag = (cameraState >> 2) & 0x01;
				if (isHaveFlag == 1 && isFlagCamera != ((cameraState >> 3) & 0x01)) {
					isFlagCamera = (cameraState >> 3) & 0x01;
					if (HandlerCanbus.has360()) {
						if (isFlagCamera == 1) {
							ModuleMain.getInstance().turnOptions(131072, true);
						} else {
							ModuleMain.getInstance().turnOptions(131072, false);
						}
					} else {
						if (isFlagCamera == 1) {
							HandlerCanbus.ArmBackCar(1);
						} else {
							HandlerCanbus.ArmBackCar(0);
						}
					}
				}
			}
			break;
		case (byte) 0x61:
			// Bits 0-5 of payload byte 0 are the six disc slots, and bits 0-5 of byte 3 their
			// types.
			HandlerCanbus.update(U_CARCD_DISC1, new int[] {(data[offset + 2] >> 0) & 0x01});
			HandlerCanbus.update(U_CARCD_DISC2, new int[] {(data[offset + 2] >> 1) & 0x01});
			HandlerCanbus.update(U_CARCD_DISC3, new int[] {(data[offset + 2] >> 2) & 0x01});
			HandlerCanbus.update(U_CARCD_DISC4, new int[] {(data[offset + 2] >> 3) & 0x01});
			HandlerCanbus.update(U_CARCD_DISC5, new int[] {(data[offset + 2] >> 4) & 0x01});
			HandlerCanbus.update(U_CARCD_DISC6, new int[] {(data[offset + 2] >> 5) & 0x01});
			HandlerCanbus.update(U_CARCD_STATE, new int[] {(data[offset + 3] >> 4) & 0x0F});
			HandlerCanbus.update(U_CARCD_NUM, new int[] {(data[offset + 4] >> 0) & 0x0F});
			HandlerCanbus.update(U_CARCD_DISC1_TYPE, new int[] {(data[offset + 5] >> 0) & 0x01});
			HandlerCanbus.update(U_CARCD_DISC2_TYPE, new int[] {(data[offset + 5] >> 1) & 0x01});
			HandlerCanbus.update(U_CARCD_DISC3_TYPE, new int[] {(data[offset + 5] >> 2) & 0x01});
			HandlerCanbus.update(U_CARCD_DISC4_TYPE, new int[] {(data[offset + 5] >> 3) & 0x01});
			HandlerCanbus.update(U_CARCD_DISC5_TYPE, new int[] {(data[offset + 5] >> 4) & 0x01});
			HandlerCanbus.update(U_CARCD_DISC6_TYPE, new int[] {(data[offset + 5] >> 5) & 0x01});

			break;
		case (byte) 0x62:
			// carstate follows the work state only once Recvflag is 6, that is after the ACC burst
			// has finished.
			if (Recvflag == 6 && data[offset + 2] != carstate) {
				carstate = data[offset + 2];
			}
			HandlerCanbus.update(U_CARCD_WORKSTATE, new int[] {data[offset + 2] & 0xFF});
			// Payload byte 0 is the work state and selects the layout of the rest of the frame.
			// States not listed publish only U_CARCD_WORKSTATE.
			switch (data[offset + 2] & 0xFF) {
			case 0x01: // RADIO STATE
				// Sub-type 0 is the current tuner state; sub-type 1 is the list of six preset
				// frequencies.
				if (data[offset + 3] == 0x00) {
					HandlerCanbus.update(U_CARRADIO_BAND, new int[] {data[offset + 4] & 0xFF});
					HandlerCanbus.update(U_CARRADIO_ST, new int[] {(data[offset + 5] >> 7) & 0x01});
					HandlerCanbus.update(U_CARRADIO_SCAN, new int[] {(data[offset + 5] >> 5) & 0x01});
					HandlerCanbus.update(U_CARRADIO_CHNEL, new int[] {(data[offset + 5] >> 0) & 0x0F});
					// Frequencies are little-endian, low byte first. Example: 0x2A, 0x04 gives
					// 0x042A = 1066.
					HandlerCanbus.update(U_CARRADIO_FRQ, new int[] {(data[offset + 7] << 8) & 0xFF00 | (data[offset + 6] & 0x00FF)});
				} else if (data[offset + 3] == 0x01) {
					HandlerCanbus.update(U_CARRADIO_BAND, new int[] {data[offset + 4] & 0xFF});
					HandlerCanbus.update(U_CARRADIO_FRQ1, new int[] {(data[offset + 6] << 8) & 0xFF00 | (data[offset + 5] & 0x00FF)});
					HandlerCanbus.update(U_CARRADIO_FRQ2, new int[] {(data[offset + 8] << 8) & 0xFF00 | (data[offset + 7] & 0x00FF)});
					HandlerCanbus.update(U_CARRADIO_FRQ3, new int[] {(data[offset + 10] << 8) & 0xFF00 | (data[offset + 9] & 0x00FF)});
					HandlerCanbus.update(U_CARRADIO_FRQ4, new int[] {(data[offset + 12] << 8) & 0xFF00 | (data[offset + 11] & 0x00FF)});
					HandlerCanbus.update(U_CARRADIO_FRQ5, new int[] {(data[offset + 14] << 8) & 0xFF00 | (data[offset + 13] & 0x00FF)});
					HandlerCanbus.update(U_CARRADIO_FRQ6, new int[] {(data[offset + 16] << 8) & 0xFF00 | (data[offset + 15] & 0x00FF)});
				}
				break;
			case 0x02: // CD
				// Track counts are little-endian pairs, and each time is three single bytes: hour,
				// minute, second.
				HandlerCanbus.update(U_CARCD_NUM, new int[] {(data[offset + 4] >> 0) & 0x0F});
				HandlerCanbus.update(U_CARCD_REPEAT, new int[] {(data[offset + 5] >> 4) & 0x0F});
				HandlerCanbus.update(U_CARCD_RANDOM, new int[] {(data[offset + 5] >> 0) & 0x0F});
				HandlerCanbus.update(U_CARCD_TOTALTRACK, new int[] {(data[offset + 7] << 8) & 0xFF00 | (data[offset + 6] & 0x00FF)});
				HandlerCanbus.update(U_CARCD_CURTRACK, new int[] {(data[offset + 9] << 8) & 0xFF00 | (data[offset + 8] & 0x00FF)});

				HandlerCanbus.update(U_CARCD_TOTALTIME_HOUR, new int[] {(data[offset + 10] & 0x00FF)});
				HandlerCanbus.update(U_CARCD_TOTALTIME_MIN, new int[] {(data[offset + 11] & 0x00FF)});
				HandlerCanbus.update(U_CARCD_TOTALTIME_SEC, new int[] {(data[offset + 12] & 0x00FF)});

				HandlerCanbus.update(U_CARCD_CURTIME_HOUR, new int[] {(data[offset + 13] & 0x00FF)});
				HandlerCanbus.update(U_CARCD_CURTIME_MIN, new int[] {(data[offset + 14] & 0x00FF)});
				HandlerCanbus.update(U_CARCD_CURTIME_SEC, new int[] {(data[offset + 15] & 0x00FF)});
				break;
			// States 4 and 5 share one layout, which is the CD layout without the disc number.
			case 0x04:
			case 0x05:
				HandlerCanbus.update(U_CARUSB_REPEAT, new int[] {(data[offset + 5] >> 4) & 0x0F});
				HandlerCanbus.update(U_CARUSB_RANDOM, new int[] {(data[offset + 5] >> 0) & 0x0F});
				HandlerCanbus.update(U_CARUSB_TOTALTRACK, new int[] {(data[offset + 7] << 8) & 0xFF00 | (data[offset + 6] & 0x00FF)});
				HandlerCanbus.update(U_CARUSB_TRACK, new int[] {(data[offset + 9] << 8) & 0xFF00 | (data[offset + 8] & 0x00FF)});

				HandlerCanbus.update(U_CARUSB_TOTALTIME_HOUR, new int[] {(data[offset + 10] & 0x00FF)});
				HandlerCanbus.update(U_CARUSB_TOTALTIME_MIN, new int[] {(data[offset + 11] & 0x00FF)});
				HandlerCanbus.update(U_CARUSB_TOTALTIME_SEC, new int[] {(data[offset + 12] & 0x00FF)});

				HandlerCanbus.update(U_CARUSB_CURTIME_HOUR, new int[] {(data[offset + 13] & 0x00FF)});
				HandlerCanbus.update(U_CARUSB_CURTIME_MIN, new int[] {(data[offset + 14] & 0x00FF)});
				HandlerCanbus.update(U_CARUSB_CURTIME_SEC, new int[] {(data[offset + 15] & 0x00FF)});
				break;
			default:
				break;
			}
			break;
		case (byte) 0x66:
			HandlerCanbus.update(U_CAR_D66_D2_B7, new int[] {(data[offset + 4] >> 7) & 0x01});
			HandlerCanbus.update(U_CAR_D66_D2_B6, new int[] {(data[offset + 4] >> 6) & 0x01});
			break;
		case (byte) 0x68:
			HandlerCanbus.update(U_CAR_D68_D0_B0, new int[] {(data[offset + 2] >> 0) & 0x01});
			HandlerCanbus.update(U_CAR_D68_D0_B1, new int[] {(data[offset + 2] >> 1) & 0x01});
			HandlerCanbus.update(U_CAR_D68_D0_B2, new int[] {(data[offset + 2] >> 2) & 0x01});
			HandlerCanbus.update(U_CAR_D68_D0_B3, new int[] {(data[offset + 2] >> 3) & 0x01});
			HandlerCanbus.update(U_CAR_D68_D0_B4, new int[] {(data[offset + 2] >> 4) & 0x01});
			HandlerCanbus.update(U_CAR_D68_D0_B5, new int[] {(data[offset + 2] >> 5) & 0x01});
			break;
		case (byte) 0x70:
			// Each value is a little-endian pair from consecutive payload bytes 0-1, 2-3, 4-5 and
			// 6-7. Byte 8 is published whole.
			HandlerCanbus.update(U_CAR_D70_D0_D1, new int[] {((data[offset + 3] & 0xFF) << 8) | (data[offset + 2] & 0xFF)});
			HandlerCanbus.update(U_CAR_D70_D2_D3, new int[] {((data[offset + 5] & 0xFF) << 8) | (data[offset + 4] & 0xFF)});
			HandlerCanbus.update(U_CAR_D70_D4_D5, new int[] {((data[offset + 7] & 0xFF) << 8) | (data[offset + 6] & 0xFF)});
			HandlerCanbus.update(U_CAR_D70_D6_D7, new int[] {((data[offset + 9] & 0xFF) << 8) | (data[offset + 8] & 0xFF)});
			HandlerCanbus.update(U_CAR_D70_D8_B70, new int[] {(data[offset + 10] & 0xFF)});
			break;
		case (byte) 0x72:
			{
				int value = data[offset + 2] & 0xFF;
				HandlerCanbus.update(U_SHOW_CARCD_STATE, new int[] {value});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Burst state: 0 before any ACC event, 5 when one arrives, counted down by CONTROL_CAR_ACCON,
	 * then 6 once the burst ends. Frame 0x62 checks for 6.
	 */
	int Recvflag = 0;
	/**
	 * Runs on each ACC notification and restarts the burst even if one is already counting.
	 */
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {

			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	/**
	 * Decrements before testing, so starting from 5 it sends on counts 4, 3, 2 and 1, four rounds
	 * in all, and at 0 removes itself and sets 6. Each round reports sAccOn. While ACC is on it
	 * also sends a vehicle byte for sCanbusId_H 1..10 (other ids send none) and, outside app ids
	 * 11 and 13, the same 0x84 frame as mAppIdChange.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {

			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					switch (DataCanbus.sCanbusId_H) {
					case 0x01:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x01);
						break;
					case 0x02:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x02);
						break;
					case 0x03:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x04);
						break;
					case 0x04:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x03);
						break;
					case 0x05:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x01);
						break;
					case 0x06:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x02);
						break;
					case 0x07:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x14);
						break;
					case 0x08:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x1B);
						break;
					case 0x09:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x1C);
						break;
					case 0x0A:
						ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x1D);
						break;
					default:
						break;
					}
					if (DataMain.sAppId != 11 && DataMain.sAppId != 13) {
						ToolkitDev.writeMcu(0xE3, 0x84, 2, (byte) 0x30, (byte) 0x05);
					}
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 6;
			}

		}
	};

	/**
	 * Starts at 0, so the first notification with any nonzero app id counts as a change.
	 */
	int curappid = 0;
	/**
	 * Sends only when the app id actually changes. For ids 11 and 13 it sends 0xE3 with 1; for all
	 * others it sends the 0x84 frame and then 0xE3 with 0.
	 */
	Runnable mAppIdChange = new Runnable() {
		@Override
		public void run() {
			if (DataMain.sAppId != curappid) {
				if (DataMain.sAppId == 11 || DataMain.sAppId == 13) {
					ToolkitDev.writeMcu(0xE3, 0xE3, 1, (byte) 0x01);
				} else {
					ToolkitDev.writeMcu(0xE3, 0x84, 2, (byte) 0x30, (byte) 0x05);
					ToolkitDev.writeMcu(0xE3, 0xE3, 1, (byte) 0x00);
				}
				curappid = DataMain.sAppId;
			}
		}
	};

	/**
	 * Written only by frame 0x62 once Recvflag is 6.
	 */
	int carstate = 0;

	/**
	 * Runs on each mute notification. It sends 1 when the source is muted or the target volume is
	 * 0, and 0 otherwise.
	 */
	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
				ToolkitDev.writeMcu(0xE3, 0xE5, 1, 0x01);
			} else {
				ToolkitDev.writeMcu(0xE3, 0xE5, 1, 0x00);
			}
		}
	};

	/**
	 * Builds a ten-value body: [0] = 0xC0, [1] = 8, [2] and [3] select a source, and the rest
	 * depend on it. Positions a case does not set stay 0. The body is then sent every second,
	 * prefixed with 0xE3.
	 */
	private void CarDisNormal() {
		int channel;
		int frequency;
		int[] CarBuffer1 = new int[10];
		int len = 8;
		CarBuffer1[0] = 0xc0;
		CarBuffer1[1] = len;
		switch (DataMain.sAppId) {
		case 1:
			frequency = DataRadio.sFreq;
			channel = DataRadio.sChannel;
			CarBuffer1[2] = 1;
			CarBuffer1[3] = 1;
			// Band values other than the five listed leave [4] at 0.
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = 0;
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = 1;
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = 2;
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 0x10;
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 0x11;
			}
			CarBuffer1[5] = frequency & 0xff;
			CarBuffer1[6] = (frequency>>8) & 0xff;
			// Channels at or above 65536 are shifted down first, then mapped to a slot 1..6, with
			// 0 staying 0. Example: 65543 gives 7, so slot 1; 12 gives slot 6.
			if(channel >= 65536)
				channel -= 65536;
			if(channel%6 == 0 && channel != 0)
				CarBuffer1[7] = 6;
			else
				CarBuffer1[7] = (channel%6);
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 8;
			CarBuffer1[3] = 0x21;
			// Track and count keep only their low byte. Play time in seconds is split into hours,
			// minutes and seconds; for example, 3725 gives 1, 2 and 5.
			CarBuffer1[5] = DataMain.sTrack & 0xff;
			CarBuffer1[6] = DataMain.sTrackCnt & 0xff;
			CarBuffer1[7] = DataMain.sPlayTime / 3600;
			CarBuffer1[8] = (DataMain.sPlayTime % 3600) / 60;
			CarBuffer1[9] = DataMain.sPlayTime % 60;
			break;
		case 9:
			CarBuffer1[2] = 3;
			CarBuffer1[3] = 0x21;
			CarBuffer1[5] = DataMain.sTrack & 0xff;
			CarBuffer1[6] = DataMain.sTrackCnt & 0xff;
			CarBuffer1[7] = DataMain.sPlayTime / 3600;
			CarBuffer1[8] = (DataMain.sPlayTime % 3600) / 60;
			CarBuffer1[9] = DataMain.sPlayTime % 60;
			break;
		case 2:
		case 3:
			CarBuffer1[2] = 11;
			CarBuffer1[3] = 0x21;
			break;
		default:
			CarBuffer1[2] = 7;
			CarBuffer1[3] = 0x21;
			break;
		}
		// With ACC off, the source fields are zeroed but the remaining bytes built above are still
		// sent.
		if (DataMain.sAccOn == 0) {
			CarBuffer1[2] = 0;
			CarBuffer1[3] = 0;
		}
		// Copies the body one place to the right so the frame starts with 0xE3, giving eleven
		// values.
		int[] CarBuffer = new int[CarBuffer1.length + 1];
		CarBuffer[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer);
	}

	/**
	 * Scheduled every second from in(), so the box receives the current source status once a
	 * second.
	 */
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			CarDisNormal();

		}
	};

	/**
	 * Starts the CD screen in a new task only if it is not already on top. Any exception from the
	 * lookup or the start is printed and swallowed.
	 */
	private void jumpEQCD() {
		try {
			if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.lz.lexusis.TangduLexusCd")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.lz.lexusis.TangduLexusCd");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as jumpEQCD, for the radio screen.
	 */
	private void jumpEQRadio() {
		try {
			if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.lz.lexusis.TangduLexusRadio")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.lz.lexusis.TangduLexusRadio");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as jumpEQCD, for the USB screen.
	 */
	private void jumpEQUSB() {
		try {
			if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.lz.lexusis.TangduLexusCarUSB")) {
				Intent intent = new Intent();
				intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.lz.lexusis.TangduLexusCarUSB");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The full width is kept. The system property is written, and the value saved through
	 * putDelay, only when it differs from the stored one (default 0); so width 0 with nothing
	 * stored writes nothing. Locale.US keeps the digits ASCII.
	 */
	private void setCarScreenW(int w) {
		HandlerCanbus.update(U_CAR_SCREEN_W, new int[] {0x0000FFFF & w});
		mCarScreenW = w;
		if (mSph.get(CAR_SCREEN_W_SET, 0) != mCarScreenW) {
			String wStr = String.format(Locale.US, "%d", mCarScreenW);
			SystemProperties.set("persist.sys.width", wStr);
			mSph.putDelay(CAR_SCREEN_W_SET, mCarScreenW);
		}
	}

	/**
	 * Height follows the same rule as setCarScreenW, using persist.sys.height and
	 * CAR_SCREEN_H_SET.
	 */
	private void setCarScreenH(int h) {
		HandlerCanbus.update(U_CAR_SCREEN_H, new int[] {0x0000FFFF & h});
		mCarScreenH = h;
		if (mSph.get(CAR_SCREEN_H_SET, 0) != mCarScreenH) {
			String hStr = String.format(Locale.US, "%d", mCarScreenH);
			SystemProperties.set("persist.sys.height", hStr);
			mSph.putDelay(CAR_SCREEN_H_SET, mCarScreenH);
		}
	}
	
	
	/**
	 * Each case acts only when intsOk accepts ints for the count it passes; otherwise the request
	 * is dropped. Unknown what values do nothing.
	 */
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
		case 0:
			if (intsOk(ints, 2)) {
				ToolkitDev.writeMcu(0xE3, 0xE0, 2, ints[0],ints[1]);
			}
			break;
		case 1:
			if (intsOk(ints, 1)) {
				// Sends the single value followed by a fixed 0, as a two-byte payload.
				ToolkitDev.writeMcu(0xE3, 0xC5, 2, ints[0], 0x00);
			}
			break;
		case 2:
			if (intsOk(ints, 2)) {
				ToolkitDev.writeMcu(0xE3, 0x84, 2, ints[0], ints[1]);
			}
			break;
		case 3:
			if (intsOk(ints, 2)) {
				ToolkitDev.writeMcu(0xE3, 0x90, 2, ints[0], ints[1]);
			}
			break;
		case 4:
			if (intsOk(ints, 2)) {
				ToolkitDev.writeMcu(0xE3, 0x8D, 2, ints[0], ints[1]);
			}
			break;
		case 5:
			if (intsOk(ints, 1)) {
				ToolkitDev.writeMcu(0xE3, 0xE4, 1, ints[0]);
			}
			break;
		case 6:
			if (intsOk(ints, 1)) {
				// Publishes the value locally before sending it, so the UI sees it even though no
				// frame from the box echoes it.
				HandlerCanbus.update(U_SHOW_REARAIR_STATE, new int[] {ints[0]});
				
				ToolkitDev.writeMcu(0xE3, 0xE5, 1, ints[0]);
			}
			break;
		case 7:
			if (intsOk(ints, 2)) {
				ToolkitDev.writeMcu(0xE3, 0xE6, 2, ints[0], ints[1]);
			}
		    break;
		case 34:
			if (intsOk(ints, 1)) {
				// 1 opens the air screen if it is not on top; this path has no try block, so its
				// exceptions reach the caller. 0 sends a press and a release of key code 62. Other
				// values do nothing.
				if(ints[0] == 1) {
					if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_Tangdu_YL_Toyota_UI")) {
						jumpYlToyotaUi();
					}
				} else if(ints[0] == 0){
					HandlerAnalysis.keyEvent(62,0);
	                HandlerAnalysis.keyEvent(62,1);
				}
			}
			break;
		case 35:
			{
				if (intsOk(ints, 1)) {
					// Local only: nothing is sent to the box.
					HandlerCanbus.update(U_SHOW_AIRMODE, new int[] {ints[0]});
				}
				break;
			}
		case 42:
			if (intsOk(ints, 2)) {
				ToolkitDev.writeMcu(0xE3, (byte) 0x86, 2, ints[0], ints[1]);
			}
			break;
		case 45: // YL 屏幕宽高 YL_WIDTH YL_HEIGHT
			if (intsOk(ints, 2)) {
				// Width is applied before height, and each persists independently.
				setCarScreenW(ints[0]);
				setCarScreenH(ints[1]);
			}
 			break;
		case 1029: // touch position scaled to 0..255
			if (intsOk(ints, 3)) {
				// Integer division truncates. Example: x = 640 on a 1280-wide screen gives 127.
				// ints[0] 0 sends a trailing 1 and ints[0] 1 sends a trailing 0; other values send
				// nothing.
				int x = ints[1] * 255 / ObjApp.getWidth();
				int y = ints[2] * 255 / ObjApp.getHeight();
				if (ints[0] == 0) {
					ToolkitDev.writeMcu(0xE3, 0x85, 3, x, y, 1);
				} else if (ints[0] == 1) {
					ToolkitDev.writeMcu(0xE3, 0x85, 3, x, y, 0);
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void jumpYlToyotaUi() {
		if (!HandlerCanbus.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_Tangdu_YL_Toyota_UI")) {
			Intent intent = new Intent();
			intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.air.Air_Activity_Tangdu_YL_Toyota_UI");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getInstance().startActivity(intent);
		}
	}

	/**
	 * Returns null for every request.
	 */
	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Codes outside 0..U_CNT_MAX-1 are ignored. A valid code sends the callback only the value
		// currently cached in DataCanbus.DATA.
		if (updateCode >=0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] {
				DataCanbus.DATA[updateCode]
			});
		}
	}

}
