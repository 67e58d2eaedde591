/*
 * Decodes incoming CAN frames into canbus state updates, key events, radar distances, outside
 * temperature and a version string, and once a second sends the head unit's clock to the MCU. in()
 * sets the capability flags and starts the clock tick, and out() stops it, so the two must be
 * paired. onHandle dispatches on the frame's first byte. Key frames share CanKey and TemCanKey, so
 * a release frame reports the key last seen pressed. Radar frames store their message type and bar
 * count in fields that CarGetRadarDistance reads right after, and guijReceived, once set by one
 * 0x7D sub-frame, turns off the 0x31 handling for good.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.Calendar;
import java.util.TimeZone;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0259_RZC_XP1_ChuanQiGA6 extends CanbusBase{
	/**
	 * Exclusive upper bound on the data ids that register() replays, so only ids 0 to 97 are
	 * answered.
	 */
	public static final int U_CNT_MAX = 98;
	/**
	 * Last raw key byte looked up in KeyCanKeyTable; frame 0x50 stores it with bit 7 set.
	 */
	int CanKey = 0;

	/**
	 * Row index of the last key byte that matched the table. A release frame (state zero) emits
	 * the key code from this row, so the value must outlive a single frame. It starts at 0, so a
	 * release before any match reports row 0's code.
	 */
	int TemCanKey;
	/**
	 * Maps a raw key byte (column 0) to the key code passed to HandlerAnalysis.keyEvent (column
	 * 1). A lookup scans rows in order and stops at the first match. Rows 129 and up are reached
	 * through frame 0x50, which ORs 0x80 into the byte, e.g. byte 0x01 becomes 129 and yields 25.
	 */
	int[][] KeyCanKeyTable = {
			{17, 2},
			{18, 35},
			{19, 34},
			{20, 7},
			{21, 8},
			{22, 12},
			{48, 18},
			{49, 26},
			{50, 13},
			{129, 25},
			{130, 11},
			{131, 5},
			{132, 2},
			{133, 21},
			{134, 3},
			{135, 4},
			{136, 55},
			{137, 12},
			{138, 1},
			{139, 38},
			{140, 6},
			{141, 76},
			{142, 13},
			{161, 40},
			{162, 41},
			{163, 42},
			{164, 43},
			{165, 44},
			{166, 45},
			{167, 39},
			{168, 64},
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
	public void in() {
		CANBUS_INFO.mAppShow = null;

		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		
		// Registers the clock sender with the per-second tick; out() must remove this same
		// Runnable instance.
		HandlerCanbus.addSecondTick(mSendTime);
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
	}

	@Override
	public void onHandle(byte[] data, int offset, int count) {
		// The first frame byte selects the handler, and payload fields start at offset + 2.
		switch (data[offset]) {
		case 0x10:// air conditioner
			byte ac = data[offset + 2];
			byte ac2 = data[offset + 3];
			byte ac3 = data[offset + 4];
			
			// The whole first payload byte is forwarded as a signed byte, so values of 0x80 and up
			// arrive negative.
			HandlerCanbus.update(25, new int[]{ac});
			HandlerCanbus.update(12, new int[]{(ac2 >> 7) & 0x01});
			HandlerCanbus.update(65, new int[]{(ac2 >> 6) & 0x01});
			HandlerCanbus.update(16, new int[]{(ac2 >> 5) & 0x01});
			HandlerCanbus.update(20, new int[]{(ac2 >> 4) & 0x01});
			HandlerCanbus.update(18, new int[]{(ac2 >> 3) & 0x01});
			HandlerCanbus.update(13, new int[]{(ac2 >> 2) & 0x01});
			HandlerCanbus.update(11, new int[]{(ac2 >> 0) & 0x01});
			HandlerCanbus.update(53, new int[] {(ac3 >>7)&0x01  });
			HandlerCanbus.update(14, new int[] {(ac3 >>6)&0x01});
			// Only the low four bits of the third payload byte are kept, giving 0 to 15.
			HandlerCanbus.update(21, new int[]{(ac3 >> 0) & 0x0F});
			
			byte tempLeftData = data[offset + 5];
			byte tempRightData = data[offset + 6];
			
			
			// When this system property is true, the left and right temperature bytes are swapped
			// before decoding.
			if( SystemProperties.getBoolean("persist.fyt.reversetemp", false))
			{
				tempLeftData = data[offset + 6];
				tempRightData = data[offset + 5];
			}
			
			// 0x01 and 0x39 map to the markers -2 and -3, and 0x03 to 0x36 map linearly, e.g. 0x03
			// gives (180 + 2 * 2.5) * 10 = 1850 and 0x36 gives (180 + 53 * 2.5) * 10 = 3125. Any
			// other byte, negatives included, leaves the slot unchanged.
			switch (tempLeftData) {
			case 0x01:
				HandlerCanbus.update(27, new int[] {-2});
				break;
			case 0x39:
				HandlerCanbus.update(27, new int[] {-3});
				break;				
			default:
				if(tempLeftData >= 0x03 && tempLeftData < 0x37)
				{
					int value = (int) ((180 + (tempLeftData - 1) * 2.5) * 10);
					HandlerCanbus.update(27, new int[] {value});	
				}				
				break;
			}
			
			// Same mapping as the left side, written to the right-side slot.
			switch (tempRightData) {
			case 0x01:
				HandlerCanbus.update(28, new int[] {-2});
				break;
			case 0x39:
				HandlerCanbus.update(28, new int[] {-3});
				break;				
			default:
				if(tempRightData >= 0x03 && tempRightData < 0x37)
				{
					int rightIndex = tempLeftData - 2 + 36;
					int value = (int) ((180 + (tempRightData - 1) * 2.5) * 10);
					HandlerCanbus.update(28, new int[] {value});	
				}				
				break;
			}
			
			
			break;
		case 0x24:// door state
			byte steer = data[offset + 2];
				// Bits 6 and 7 trade places between slots 1 and 2 when DataCanbus.sDriverOnRight
				// is nonzero.
				HandlerCanbus.update(1,
						new int[] { DataCanbus.sDriverOnRight == 0 ? (steer >> 6) & 0x01
								: (steer >> 7) & 0x01 });
				HandlerCanbus.update(2,
						new int[] { DataCanbus.sDriverOnRight == 0 ? (steer >> 7) & 0x01
								: (steer >> 6) & 0x01 });
				HandlerCanbus.update(3, new int[] { (steer >> 4) & 0x01 });
				HandlerCanbus.update(4, new int[] { (steer >> 5) & 0x01 });
				HandlerCanbus.update(5, new int[] { (steer >> 3) & 0x01 });
				HandlerCanbus.update(0, new int[] { (steer >> 2) & 0x01 });
			break;
		case 0x12: {
			if (DataCanbus.isAnalysisByServer()) {
				byte shunt2 = data[offset + 2];
				byte key = data[offset + 3];

				// Masking makes the byte unsigned so it can match table values above 127.
				CanKey = shunt2 & 0xFF;
				int i;
				// After the loop, i is the matched row, or KeyCanKeyTable.length when nothing
				// matched.
				for (i = 0; i < KeyCanKeyTable.length; i++)
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0)
							TemCanKey = i;
						break;
					}

				// these canbus ids carry the key state in the second byte
				int keyState;
				// Ids outside this list treat the key byte itself as the state, so any nonzero key
				// is a press and zero is a release.
				if (DataCanbus.sCanbusId != 259 && DataCanbus.sCanbusId != 65816
						&& DataCanbus.sCanbusId != 196888 && DataCanbus.sCanbusId != 262424
						&& DataCanbus.sCanbusId != 407 && DataCanbus.sCanbusId != 65943) {
					keyState = shunt2 & 0xFF;
				} else {
					keyState = key & 0xFF;
				}
				// A nonzero state sends a press (second argument 0) of the matched key, skipped
				// when the byte is not in the table. A zero state sends a release (1) of the row
				// kept in TemCanKey, e.g. byte 17 followed by byte 0 gives keyEvent(2, 0) and then
				// keyEvent(2, 1).
				if (keyState != 0) {
					if (i < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(
								KeyCanKeyTable[i][1], 0);
				} else if (i <= KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(
							KeyCanKeyTable[TemCanKey][1],
							1);
				}
			}
		}
			break;

			case 0x50: {
				if (DataCanbus.isAnalysisByServer()) {
					byte shunt = data[offset + 2];
					byte key = data[offset + 3];
					int temp = shunt & 0xFF;
					// Setting bit 7 moves these bytes onto the table's upper rows, e.g. 0x21
					// becomes 161 and maps to 40.
					CanKey = (shunt & 0xFF) | 0x80;
					int i;
					for (i = 0; i < KeyCanKeyTable.length; i++)
						if (CanKey == KeyCanKeyTable[i][0]){
							if (CanKey != 0)
								TemCanKey = i;
							break;
						}

					// Bytes 0x10 to 0x13 go straight to the volume and direction handlers, with no
					// press/release tracking, and never reach keyEvent.
					if (temp >= 0x10 && temp <= 0x13) {
						if (temp == 0x10) {
							HandlerMain.mcuKeyVolUp();
						} else if (temp == 0x11) {
							HandlerMain.mcuKeyVolDown();
						} else if (temp == 0x12) {
							HandlerMain.mcuKeyRight();
						} else {
							HandlerMain.mcuKeyLeft();
						}
					} else if (DataCanbus.sCanbusId == 259 || DataCanbus.sCanbusId == 65816
							|| DataCanbus.sCanbusId == 196888 || DataCanbus.sCanbusId == 262424
							|| DataCanbus.sCanbusId == 407 || DataCanbus.sCanbusId == 65943) {

						if ((key & 0xFF) != 0) {
							if (i < KeyCanKeyTable.length)
								HandlerAnalysis.keyEvent(
										KeyCanKeyTable[i][1], 0);
						} else if (i <= KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(
									KeyCanKeyTable[TemCanKey][1],
									1);
						}
					}
				}
			}
			break;
			
		case 0x55:// 车外温度 85
			if (DataCanbus.isAnalysisByServer()) {
				byte tempOut = data[offset + 9];
				int temp = 0;
				// 0xFF means no reading, so nothing is reported. Both ranges below compute 1000 +
				// (raw - 40) * 10, e.g. 30 gives 900 and 65 gives 1250. Raw values 201 to 254
				// report 0.
				if ((tempOut & 0xFF) != 0xFF) {
					if ((tempOut & 0xFF) < 40) {
						temp = 1000 - (40 - (tempOut & 0xFF)) * 10;
					} else if ((tempOut & 0xFF) >= 40
							&& (tempOut & 0xFF) <= 200) {
						temp = (((tempOut & 0xFF) - 40) * 10 + 1000);
					}
					HandlerMain.tempOut(temp);
				}
			}
			break;

		case 0x33: // front radar
			if (DataCanbus.isAnalysisByServer()) {
				byte carradarmessagetype = data[offset + 2];
				byte carradarbarnum = data[offset + 3];
				// These are stored before the distance conversions below because
				// CarGetRadarDistance reads them to choose its formula.
				CarRadarMessageType = carradarmessagetype & 0xFF;
				CarRadarBarNum = carradarbarnum & 0xFF;

				int radarFlvalue = 0;
				int radarFlmvalue = 0;
				int radarFrmvalue = 0;
				int radarFrvalue = 0;

				// front left
				radarFlvalue = CarGetRadarDistance(data[offset + 4] & 0xff);
				// front left middle
				radarFlmvalue = CarGetRadarDistance(data[offset + 5] & 0xff);
				// front right middle
				radarFrmvalue = CarGetRadarDistance(data[offset + 6] & 0xff);
				// front right
				radarFrvalue = CarGetRadarDistance(data[offset + 7] & 0xff);

				HandlerMain.radarFl(radarFlvalue);
				HandlerMain.radarFml(radarFlmvalue);
				HandlerMain.radarFmr(radarFrmvalue);
				HandlerMain.radarFr(radarFrvalue);
			}
			break;

		case 0x32: // rear radar

			if (DataCanbus.isAnalysisByServer()) {
				byte carradarmessagetype = data[offset + 2];
				byte carradarbarnum = data[offset + 3];
				CarRadarMessageType = carradarmessagetype & 0xFF;

				CarRadarBarNum = carradarbarnum & 0xFF;

				int radarRlvalue = 0;
				int radarRmlvalue = 0;
				int radarRmrvalue = 0;
				int radarRrvalue = 0;

				// rear left
				radarRlvalue = CarGetRadarDistance(data[offset + 4] & 0xff);
				// rear left middle
				radarRmlvalue = CarGetRadarDistance(data[offset + 5] & 0xff);
				// rear right middle
				radarRmrvalue = CarGetRadarDistance(data[offset + 6] & 0xff);
				// rear right
				radarRrvalue = CarGetRadarDistance(data[offset + 7] & 0xff);
				HandlerMain.radarRl(radarRlvalue);
				HandlerMain.radarRml(radarRmlvalue);
				HandlerMain.radarRmr(radarRmrvalue);
				HandlerMain.radarRr(radarRrvalue);
			}
			break;
		case 0x30: // get canbus version
			int i = 0;
			// Scans up to count - 3 bytes starting at offset + 2. Without the terminator, the
			// version string is those count - 3 bytes, or empty when count is 3 or less.
			while (i < count-3) {
				// a "/0" terminator ends the handling without reporting the version
				if(data[offset + 2 + i] == 0x2f && data[offset + 3 + i] == 0x30)
					return;
				i++;
			}
			// The String(byte[], int, int) constructor decodes with the platform default charset.
			HandlerCanbus.canbusVer(new String(data, offset + 2, i));
			break;
		case 0x31:
			// This frame is handled only until a 0x7D frame with sub-type 0x08 sets guijReceived;
			// after that it is ignored.
			if(guijReceived == false)
			{
				HandlerCanbus.HandguijNew5(data[offset+3], data[offset+2], 0x1e00, true, 0x1300);
			}
			break;
			
		case 0x7D:
			switch (data[offset + 2] & 0xFF) {
			case 0x01:
				// Bits 3 and 4 of byte 3 go to one of two decoders chosen by this property, and
				// the default 0 picks the first.
				if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0)
					Type1Xp1Data.CanbusRightAndLeft360View(data[offset + 3]>>3&0x1, data[offset + 3]>>4&0x1,0);
				else
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[offset + 3]>>3&0x1, data[offset + 3]>>4&0x1,0);
				
				
				break;
			case 0x03:
				// Little-endian 16-bit value from byte 3 (low) and byte 4 (high), divided by 100
				// with truncation, e.g. 0x10 0x27 is 10000 and gives 100.
				int speedvalue = (((data[offset + 4]<<8)&0xFF00) | (data[offset + 3]&0xFF));
				speedvalue = speedvalue/100;
				HandlerCanbus.update(1031, new int[]{speedvalue});
				// The speed is also pushed to the DataCanbus.MCLS callbacks under id 1049,
				// preceded by a 1.
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1,speedvalue}, null, null);
				break;
				
			case 0x08:
				byte  guij_data1 = data[offset + 3];
				byte  guij_data2 = data[offset + 4];
				HandlerCanbus.HandguijNew(guij_data1,guij_data2, true, 0x21c);
				guijReceived = true;
				break;
				
			}
			break;
			
		default:
			break;
		}
	}


	@Override
	public void register(IModuleCallback imc, int what,
			int update) throws RemoteException {
		// Replays the stored DataCanbus.DATA value to a newly registered callback. The update
		// argument is not used, and ids outside 0 to 97 get nothing.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(imc, what,
					new int[] { DataCanbus.DATA[what] });
		}
	}
	
	/**
	 * Nothing in this class resets the flag, so once true it stays true for the life of the
	 * instance.
	 */
	boolean guijReceived = false;
	
	/**
	 * Written by the radar frames and read by CarGetRadarDistance. Type 1 and type 0 select
	 * different conversions, and any other type yields 0.
	 */
	int CarRadarMessageType = 0;
	int CarRadarBarNum = 0;
	
	/**
	 * Type 1 treats value as a distance. For the listed canbus ids, 0x7f and 0xff mean 10 and
	 * other values give value / 10 - 2 (50 gives 3); for other ids, 0 and 10 mean 10, else value -
	 * 1. Type 0 scales by the bar count: counts 1 to 10 multiply by 10 / count (4 bars, value 3
	 * gives 6), larger counts divide by count / 10 (20 bars, value 8 gives 4), and a count of 0
	 * gives 0.
	 */
	private int CarGetRadarDistance(int value)
    {
		int radarvalue = 0;
		if(CarRadarMessageType == 1)
		{
			switch(DataCanbus.sCanbusId)
			{
				case 259:
				case 65816:
				case 196888:
				case 262424:
				case 407:
				case 65943:
					switch(value)
					{
						case 0x7f:
						case 0xff:
							radarvalue = 10;
							break;
						default:
							radarvalue = ((value/10)-2);
							break;
					}
					break;
				default:
					switch(value)
					{
						case 0:
						case 10:
							radarvalue = 10;
							break;
						default:
							radarvalue = value - 1;
							break;
					}
					break;
			}
		}
		else if(CarRadarMessageType == 0)
		{
			int temp = 0;
			if( (CarRadarBarNum <= 10) && (CarRadarBarNum > 0))
			{
				temp = 10 / CarRadarBarNum;
				radarvalue = value * temp;
			}
			else
			{
				temp = CarRadarBarNum / 10;
				if( temp != 0 )
				{
					radarvalue = value / temp;
				}
			}
			
		}
		return radarvalue;
    }
	
	/**
	 * Runs once per second while registered. It sends the minute, the hour, a 24-hour flag (1 when
	 * the system uses 24-hour format) and an AM/PM flag (0 for AM and 1 for PM, from
	 * Calendar.AM_PM).
	 */
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run(){
			
			byte TimeFormat, TimeType;
	        // Minute and hour come from Time in the current zone, while the AM/PM flag is read
	        // separately from a Calendar in the default zone.
	        Time t = new Time(Time.getCurrentTimezone());
	        t.setToNow();
	        
	        if (DateFormat.is24HourFormat(App.getInstance())) {
	        	TimeType = 1;
	        } else {
	        	TimeType = 0;
	        }
	        
			TimeFormat = (byte) ((Calendar.getInstance(TimeZone.getDefault())
					.get(Calendar.AM_PM) == 0) ? 0 : 1);
			
			ToolkitDev.writeMcu(0xE3, 200, 4, t.minute, t.hour, TimeType, TimeFormat);
		}
	};
}
