/*
 * Bridges one car's CAN protocol and the head unit. onHandle decodes incoming frames by their
 * first byte into HandlerCanbus ids, radar distances, key events and the outside temperature.
 * CarDisSourceIdGet, CarDisNormal and CarDisVolume send the current source, track, radio and
 * volume state back as 0xE3 frames through ToolkitDev.writeMcu. in() sets the CANBUS_INFO flags
 * and registers the ticks and notifications that drive those senders, and out() removes the same
 * set, so the two must stay paired. When sCanbusId_H is 1, in() also builds the CarAmpReg
 * registers and a 100 ms tick that moves the car amplifier's reported volume, EQ and field values
 * toward targets derived from DataSound, kept in static fields.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.customer.DataCustomer;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ToolkitMath;

public class CAR_0438_BNR_DaZhong extends CanbusBase {

	/**
	 * CanKey is the last raw key code from a type 0x20 frame.
	 */
	int CanKey = 0;
	/**
	 * Holds the KeyCanKeyTable row index of the last known key pressed, not its code, with 0xFF
	 * meaning none, so a release frame can report the key that was pressed.
	 */
	int TemCanKey = 0xFF;

	// CAN 键码 -> 按键码
	int [][] KeyCanKeyTable =
	{
		{0x01,7},{0x02,8},{0x03,4},{0x04,3},{0x05,18},{0x06,12},{0x07,2},{0x08,13},
	};

	//-----Smart Monitor----------
	public static final int U_MISC_BEGIN 			= 98;

	public static final int U_CUR_OIL_EXPEND 		= 98;
	public static final int U_LOW_OIL_WARN 			= 99;
	public static final int U_LOW_BATTERY_WARN 		= 100;
	public static final int U_LIFE_BELT_WARN 		= 101;
	public static final int U_CLEAN_FLUIT_WARN 		= 102;
	public static final int U_HANDLE_BRAKE_WARN 	= 103;
	public static final int U_RESIDUAL_OIL			= 104;
	public static final int U_BATTERY_VOLTAGE 		= 105;
	public static final int U_DRIVE_MILE 			= 106;
	public static final int U_PARK 					= 107;
	public static final int U_RADAR_MUTE 			= 108;
	public static final int U_CUR_SPEED 			= 109;
	public static final int U_ENGINE_SPEED 			= 110;

	public static final int U_OUT_TEMP 				= 111;

	public static final int U_AIR_TEMP_OUT 			= 113;
	/**
	 * Bounds the ids register() will replay from DataCanbus.DATA. Ids written as base + 922 by
	 * type 0x41 subtype 2, i.e. 1031 and 1032, lie above it and are not replayed.
	 */
	public static final int U_CNT_MAX 				= 114;
	public static final int U_MISC_END 				= 112;

	@Override
	public void out() {
		// Mirrors in(): each tick and notification added there is removed here, so any new
		// registration in in() needs a matching removal.
		HandlerAnalysis.remove100msTick(CONTROL_CAR_AMP);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);

		HandlerCanbus.remove500msTick(mCarBack);

		EventMain.NE_ACC_ON.removeNotify(mAccOn);
	}

	/**
	 * Run counter that CONTROL_CAR_AMP uses to skip every (DATA_TO_CANBUS_DELAY_TIME / 100)th run
	 * when that delay exceeds 100.
	 */
	private int checkCnt = 0;

	@Override
	public void in() {
		// Only the canbus app is listed; an ID high byte of 0x03 clears the list just below.
		CANBUS_INFO.mAppShow = new String[] {
				"com.valdetra.canbus",
		};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 1;

		if(DataCanbus.sCanbusId_H == 0x03){
			CANBUS_INFO.mAppShow = null;
		}


		// Three 0x90 frames of length 2 carrying 0x41 and pages 1 to 3; onHandle decodes type 0x41
		// frames by the same subtypes 1, 2 and 3, and cmd 3 sends this trio again.
		ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x41, 1);
		ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x41, 2);
		ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x41, 3);

		// Only this variant drives the car amplifier. init() must run before the 100 ms tick so
		// that controlCarAmp finds its registers, and initAmp() seeds the targets from the current
		// volume, EQ and field.
		if (DataCanbus.sCanbusId_H == 1) {
			CANBUS_INFO.mExistCarEq = 1;
			CANBUS_INFO.mExistCarField = 1;
			CANBUS_INFO.mExistCarVol = 1;
			init();
			HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);

			initAmp();

			// CarDisNormal runs every second only for this variant; the radio frequency and band
			// notifications below trigger it for every variant.
			HandlerCanbus.addSecondTick(mCarDisNormal);
		}

		EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
		EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);

		EventRadio.NE_RADIO_FREQ.addNotify( mCarDisNormal, 1 );
		EventRadio.NE_RADIO_BAND.addNotify( mCarDisNormal, 1 );

		// Polled every 500 ms; mCarBack writes only while reversing.
		HandlerCanbus.add500msTick(mCarBack);

		EventMain.NE_ACC_ON.addNotify(mAccOn, 1);
	}

	private Runnable mAccOn = new Runnable() {
		@Override
		public void run() {
			// Mirrors ACC to the MCU with command 0x81: 1 when sAccOn is 1, and 0 for any other
			// value.
			if(DataMain.sAccOn == 1){
				ToolkitDev.writeMcu(0xE3, 0x81, 1, 1);
			}else{
				ToolkitDev.writeMcu(0xE3, 0x81, 1, 0);
			}
		}
	};

	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			CarDisNormal();
		}
	};

	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			CarDisVolume();
		}
	};

	private Runnable mCarBack = new Runnable() {
		@Override
		public void run() {
			// Sends a 0x90 frame carrying 0x26, the type code that onHandle passes to HandguijNew,
			// on each 500 ms tick while sHostBackcar is 1.
			if (DataMain.sHostBackcar == 1) {
					ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x26, 0);
			}
		}
	};


	/**
	 * Maps a raw radar byte to the distance given to HandlerMain: 0 becomes 10, and any other
	 * value drops by one, so 1 gives 0 and 5 gives 4.
	 */
	public int CarGetRadarDistance(int data) {
		return data == 0 ? 10 : (data - 1);
	}

	@Override
	public void onHandle(byte[] data, int addrIdx, int size) {
		// data[addrIdx] is the frame type; every type handled here reads its payload from addrIdx
		// + 2 onward and never reads addrIdx + 1.
		int type = data[addrIdx];
		switch (type) {
			case 0x10:
				break;
			case 0x16: {
				// Little-endian 16-bit value divided by 16, e.g. lo 0x40 and hi 0x01 give 320 / 16
				// = 20. Id 1031 is also written as U_CUR_SPEED + 922 by type 0x41 subtype 2.
				int lo = data[addrIdx + 2] & 0xFF;
				int hi = data[addrIdx + 3] & 0xFF;
				HandlerCanbus.update(1031, new int[]{((hi << 8) | lo) / 16});
				break;
			}
			case 0x20:
				byte keyCode = data[addrIdx + 2];
				byte keyflag = data[addrIdx + 3];
				CanKey = keyCode	&	0xFF;
				int i;
				// Linear search for the code; when the code is absent, i ends at the table length,
				// which suppresses the press event below.
				for (i = 0; i < KeyCanKeyTable.length; i++)
				{
					if (CanKey == KeyCanKeyTable[i][0])
					{
						if (CanKey != 0){
							TemCanKey = i;
						}
						break;
					}
				}

				// A nonzero flag is a press, sent with action 0. A zero flag is a release, sent
				// with action 1 for the row remembered in TemCanKey. For example, code 0x03
				// pressed then released gives key 4 with 0, then 4 with 1.
				if((keyflag & 0xFF) != 0)
				{
					if (i < KeyCanKeyTable.length)
					{
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				}
				else
				{
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					// Resetting to 0xFF makes a second release without a new press send nothing.
					TemCanKey = 0xFF;
				}
				break;
			case 0x21:
				byte hour = data[addrIdx + 2];
				byte min = data[addrIdx + 3];
				byte metre_h = data[addrIdx + 4];
				byte metre_m = data[addrIdx + 5];
				byte metre_l = data[addrIdx + 6];
				byte dataCnt = data[addrIdx + 7];
				byte temp = data[addrIdx + 8];
				int value = 255; // 1111,1111
				// Bit 7 of dataCnt picks the layout; the byte sign-extends on the shift, but
				// masking with 1 still yields 0 or 1. This clear-bit layout publishes more hour
				// bits and an optional temperature field, and accepts metre codes 1..17 only.
				if (((dataCnt >> 7) & 1) == 0) {
					HandlerCanbus.update(0x0A, new int[]{(hour >> 7) & 1});
					HandlerCanbus.update(0x0B, new int[]{(hour >> 6) & 1});
					HandlerCanbus.update(0x0C, new int[]{(hour >> 5) & 1});
					HandlerCanbus.update(0x0D, new int[]{(hour >> 4) & 1});
					HandlerCanbus.update(0x1A, new int[]{(hour >> 3) & 1});
					HandlerCanbus.update(0x0E, new int[]{(hour >> 2) & 1});
					HandlerCanbus.update(0x0F, new int[]{(hour >> 1) & 1});
					HandlerCanbus.update(0x43, new int[]{(hour >> 0) & 1});
					HandlerCanbus.update(0x12, new int[]{(min >> 7) & 1});
					HandlerCanbus.update(0x13, new int[]{(min >> 6) & 1});
					HandlerCanbus.update(0x14, new int[]{(min >> 5) & 1});
					HandlerCanbus.update(0x15, new int[]{min & 0x0F});

					value = metre_h & 0xFF;
					int outValue = 0xff;
					// Codes map 0 to -2, 31 to -3, 1..17 to 180 + (code - 1) * 5 (1 gives 180, 3
					// gives 190, 17 gives 260), and anything else to -1.
					switch (value) {
						case 0:
							outValue = -2;
							break;
						case 31: // 0x1f
							outValue = -3;
							break;
						default:
							if ((value > 0) && (value < 0x12)) {
								outValue = 180 + (value - 1) * 5;
							} else {
								outValue = -1;
							}
							break;
					}

					HandlerCanbus.update(0x1B, new int[]{outValue});

					value = metre_m & 0xFF;
					outValue = 0xff;
					switch (value) {
						case 0:
							outValue = -2;
							break;
						case 31: // 0x1f
							outValue = -3;
							break;
						default:
							if ((value > 0) && (value < 0x12)) {
								outValue = 180 + (value - 1) * 5;
							} else {
								outValue = -1;
							}
							break;
					}

					HandlerCanbus.update(0x1C, new int[]{outValue});

					// metre_l packs one-bit flags at bits 7, 6 and 2 and two-bit fields at bits
					// 5..4 and 1..0.
					HandlerCanbus.update(0x36, new int[]{(metre_l >> 7) & 1});
					HandlerCanbus.update(0x10, new int[]{(metre_l >> 6) & 1});
					HandlerCanbus.update(0x1D, new int[]{(metre_l >> 4) & 3});
					HandlerCanbus.update(0x35, new int[]{(metre_l >> 2) & 1});
					HandlerCanbus.update(0x1E, new int[]{(metre_l >> 0) & 3});

					HandlerCanbus.update(0x43, new int[]{(dataCnt >> 6) & 1});
					HandlerCanbus.update(0x40, new int[]{dataCnt & 0x0F});
					// The temperature byte is decoded only when dataCnt bit 5 is set, using the
					// same code mapping, into id 0x28.
					if (((dataCnt >> 5) & 1) == 1) {

						value = temp & 0xFF;
						outValue = 0xff;
						switch (value) {
							case 0:
								outValue = -2;
								break;
							case 31: // 0x1f
								outValue = -3;
								break;
							default:
								if ((value > 0) && (value < 0x12)) {
									outValue = 180 + (value - 1) * 5;
								} else {
									outValue = -1;
								}
								break;
						}

						HandlerCanbus.update(0x28, new int[]{outValue});

					}
				} else if (((dataCnt >> 7) & 1) == 1) {
					// Set-bit layout: hour bits 4, 3 and 2 are not published, no temperature is
					// read, and metre codes 1..30 are accepted, so 30 gives 180 + 29 * 5 = 325.
					HandlerCanbus.update(0x0A, new int[]{(hour >> 7) & 1});
					HandlerCanbus.update(0x0B, new int[]{(hour >> 6) & 1});
					HandlerCanbus.update(0x0C, new int[]{(hour >> 5) & 1});
					HandlerCanbus.update(0x0F, new int[]{(hour >> 1) & 1});
					HandlerCanbus.update(0x43, new int[]{(hour >> 0) & 1});
					HandlerCanbus.update(0x12, new int[]{(min >> 7) & 1});
					HandlerCanbus.update(0x13, new int[]{(min >> 6) & 1});
					HandlerCanbus.update(0x14, new int[]{(min >> 5) & 1});
					HandlerCanbus.update(0x15, new int[]{min & 0x0F});

					value = metre_h & 0xFF;
					int outValue = 0xff;
					switch (value) {
						case 0:
							outValue = -2;
							break;
						case 31: // 0x1f
							outValue = -3;
							break;
						default:
							if ((value > 0) && (value < 0x1f)) {
								outValue = 180 + (value - 1) * 5;
							} else {
								outValue = -1;
							}
							break;
					}

					HandlerCanbus.update(0x1B, new int[]{outValue});

					value = metre_m & 0xFF;
					outValue = 0xff;
					switch (value) {
						case 0:
							outValue = -2;
							break;
						case 31: // 0x1f
							outValue = -3;
							break;
						default:
							if ((value > 0) && (value < 0x1f)) {
								outValue = 180 + (value - 1) * 5;
							} else {
								outValue = -1;
							}
							break;
					}

					HandlerCanbus.update(0x1C, new int[]{outValue});

					HandlerCanbus.update(0x36, new int[]{(metre_l >> 7) & 1});
					HandlerCanbus.update(0x10, new int[]{(metre_l >> 6) & 1});
					HandlerCanbus.update(0x1D, new int[]{(metre_l >> 4) & 3});
					HandlerCanbus.update(0x35, new int[]{(metre_l >> 2) & 1});
					HandlerCanbus.update(0x1E, new int[]{(metre_l >> 0) & 3});

					HandlerCanbus.update(0x43, new int[]{(dataCnt >> 6) & 1});
					HandlerCanbus.update(0x40, new int[]{dataCnt & 0x0F});
				}
				break;
			case 0x22:
				// Rear sensors left, middle-left, middle-right and right come from payload bytes 2
				// to 5; type 0x23 below uses the same order for the front.
				HandlerMain.radarRl(CarGetRadarDistance(0xFF & data[addrIdx + 2]));
				HandlerMain.radarRml(CarGetRadarDistance(0xFF & data[addrIdx + 3]));
				HandlerMain.radarRmr(CarGetRadarDistance(0xFF & data[addrIdx + 4]));
				HandlerMain.radarRr(CarGetRadarDistance(0xFF & data[addrIdx + 5]));
				break;
			case 0x23:
				HandlerMain.radarFl(CarGetRadarDistance(0xFF & data[addrIdx + 2]));
				HandlerMain.radarFml(CarGetRadarDistance(0xFF & data[addrIdx + 3]));
				HandlerMain.radarFmr(CarGetRadarDistance(0xFF & data[addrIdx + 4]));
				HandlerMain.radarFr(CarGetRadarDistance(0xFF & data[addrIdx + 5]));
				break;
			case 0x24: {
				// Door flags are in the second payload byte. For ids 0x01 and 0x02, bits 0 and 1
				// swap places when sDriverOnRight is nonzero.
				byte doorData = data[addrIdx + 3];
				HandlerCanbus.update(0x00, new int[]{(doorData >> 5) & 1});
				HandlerCanbus.update(0x05, new int[]{(doorData >> 4) & 1});
				HandlerCanbus.update(0x04, new int[]{(doorData >> 3) & 1});
				HandlerCanbus.update(0x03, new int[]{(doorData >> 2) & 1});

				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(0x01, new int[]{(doorData >> 0) & 1});
					HandlerCanbus.update(0x02, new int[]{(doorData >> 1) & 1});
				} else {
					HandlerCanbus.update(0x01, new int[]{(doorData >> 1) & 1});
					HandlerCanbus.update(0x02, new int[]{(doorData >> 0) & 1});
				}
				break;
			}
			case 0x25: {
				byte parkData = data[addrIdx + 2];
				HandlerCanbus.update(U_PARK, new int[]{(parkData >> 1) & 1});
				HandlerCanbus.update(U_RADAR_MUTE, new int[]{(parkData >> 0) & 1});
				// The park bit also reaches HandlerMain.radar, but only when analysis is done by
				// the server.
				if(DataCanbus.isAnalysisByServer())
					HandlerMain.radar((parkData >> 1) & 1);
				break;
			}
			case 0x26:
				HandlerCanbus.HandguijNew(data[addrIdx + 2], data[addrIdx + 3], true, 11000);
				break;
			case 0x41:
				switch (data[addrIdx + 2]) {
					case 0x01:
						byte tempData = data[addrIdx + 3];
						HandlerCanbus.update(0x65, new int[]{(tempData >> 7) & 1});
						HandlerCanbus.update(0x66, new int[]{(tempData >> 6) & 1});
						HandlerCanbus.update(0x67, new int[]{(tempData >> 5) & 1});
						// Ids 0x01 to 0x05 are the same slots that type 0x24 writes, so whichever
						// of the two frames arrives last sets them.
						HandlerCanbus.update(0x05, new int[]{(tempData >> 4) & 1});
						HandlerCanbus.update(0x04, new int[]{(tempData >> 3) & 1});
						HandlerCanbus.update(0x03, new int[]{(tempData >> 2) & 1});

						if (DataCanbus.sDriverOnRight == 0) {
							HandlerCanbus.update(0x01, new int[]{(tempData >> 0) & 1});
							HandlerCanbus.update(0x02, new int[]{(tempData >> 1) & 1});
						} else {
							HandlerCanbus.update(0x01, new int[]{(tempData >> 1) & 1});
							HandlerCanbus.update(0x02, new int[]{(tempData >> 0) & 1});
						}
						break;
					case 0x02:
						// Values are big-endian 16-bit, high byte first, e.g. 0x0B then 0xB8 give
						// 3000; engine and vehicle speed each go to both their base id and base +
						// 922.
						HandlerCanbus.update(U_ENGINE_SPEED,
								new int[]{((data[addrIdx + 3] << 8) & 0xff00) + ((data[addrIdx + 4] << 0) & 0xff)});
						HandlerCanbus.update(U_ENGINE_SPEED + 922,
								new int[]{((data[addrIdx + 3] << 8) & 0xff00) + ((data[addrIdx + 4] << 0) & 0xff)});
						HandlerCanbus.update(U_CUR_SPEED + 922,
								new int[]{((data[addrIdx + 5] << 8) & 0xff00) + ((data[addrIdx + 6] << 0) & 0xff)});
						HandlerCanbus.update(U_CUR_SPEED,
								new int[]{((data[addrIdx + 5] << 8) & 0xff00) + ((data[addrIdx + 6] << 0) & 0xff)});
						HandlerCanbus.update(U_BATTERY_VOLTAGE,
								new int[]{((data[addrIdx + 7] << 8) & 0xff00) + ((data[addrIdx + 8] << 0) & 0xff)});

						HandlerCanbus.update(U_AIR_TEMP_OUT,
								new int[]{((data[addrIdx + 9] << 8) & 0xff00) + ((data[addrIdx + 10] << 0) & 0xff)});

						// Bit 7 being set turns the 16-bit value negative as -(0x10000 - v), then
						// 1000 is added. For example, 0xFFF6 becomes -10 and then 990, and 0x0019
						// becomes 1025.
						int temperatureOut = ((data[addrIdx + 9] << 8) & 0xff00)
								+ ((data[addrIdx + 10] << 0) & 0xff);
						if ((temperatureOut & 0x80) != 0) {
							temperatureOut = -(0xffff - (temperatureOut & 0xffff) + 1);
						}
						temperatureOut += 1000;
						HandlerMain.tempOut(temperatureOut);
						// Mileage is 24-bit big-endian from bytes 11 to 13.
						HandlerCanbus.update(U_DRIVE_MILE,
								new int[]{((data[addrIdx + 11] << 16) & 0xff0000) + ((data[addrIdx + 12] << 8) & 0xff00) + ((data[addrIdx + 13] << 0) & 0xff)});
						HandlerCanbus.update(U_RESIDUAL_OIL,
								new int[]{data[addrIdx + 14] & 0xFF});
						break;
					case 0x03:
						tempData = data[addrIdx + 3];
						HandlerCanbus.update(U_LOW_OIL_WARN, new int[]{(tempData >> 7) & 1});
						HandlerCanbus.update(U_LOW_BATTERY_WARN, new int[]{(tempData >> 6) & 1});
						break;
				}
				break;
			case 0x27:
				// Stores the amplifier state the car reports, masked to 0..255 so it compares
				// directly with table entries such as 0xF7 in CONTROL_CAR_AMP; balance is read
				// from byte 4 and fade from byte 5.
				mCarVol = data[addrIdx + 3] & 0xff;
				mCarFad = data[addrIdx + 5] & 0xff;
				mCarBal = data[addrIdx + 4] & 0xff;

				mCarBass = data[addrIdx + 6] & 0xff;
				mCarSenor = data[addrIdx + 7] & 0xff;
				mCarTreble = data[addrIdx + 8] & 0xff;
				break;
			case 0x30:
				// Version text is built from the size - 2 bytes after the type header, using the
				// platform default charset.
				HandlerCanbus.canbusVer(new String(data, addrIdx + 2, size - 2));
				break;
			default:
				break;
		}
	}

	// 更新当前源信息
	public void CarDisNormal() {
		// The source frame goes out first, then the per-source detail frame; each detail frame is
		// its payload with 0xE3 prepended.
		CarDisSourceIdGet();
		// / Source INFO
		switch (DataMain.sAppId) {
			case 4:
				// Disc frame C3 06: total and current track (swapped for customer 8), two zero
				// bytes, then play time split into minutes and seconds, e.g. 125 s gives 2 and 5.
				int[] data = new int[8];// CD INFO
				data[0] = 0xC3;
				data[1] = 0x06;
				if (DataCustomer.sCustomerId == 8) {
					data[3] = DataDvd.sTotalTrack;
					data[2] = DataDvd.sPlayTrack;
				} else {
					data[2] = DataDvd.sTotalTrack;
					data[3] = DataDvd.sPlayTrack;
				}
				data[4] = 0;
				data[5] = 0;
				data[6] = DataDvd.sPlayTime / 60;
				data[7] = DataDvd.sPlayTime % 60;
				int[] data2 = new int[9];
				data2[0] = 0xE3;
				for (int i = 0; i < data.length; i++) {
					data2[i + 1] = data[i];
				}
				ToolkitDev.writeMcu(data2);
				break;
			case 1:
				data = new int[6];// RADIO INFO
				data[0] = 0xC2;
				data[1] = 0x04;
				int freq = DataRadio.sFreq;
				int ch = DataRadio.sChannel & 0xff;
				// Band values 65536, 65537, 65538, 0 and 1 map to 0x01, 0x02, 0x03, 0x11 and 0x12;
				// any other band leaves byte 2 at 0.
				if (DataRadio.sBand == 65536) {
					data[2] = 0x01;

				} else if (DataRadio.sBand == 65537) {
					data[2] = 0x02;

				} else if (DataRadio.sBand == 65538) {
					data[2] = 0x03;

				} else if (DataRadio.sBand == 0) {
					data[2] = 0x11;

				} else if (DataRadio.sBand == 1) {
					data[2] = 0x12;

				}
				// Frequency is sent low byte first; the preset is (channel % 6) + 1, so channel 7
				// becomes 2.
				data[3] = freq & 0xFF;
				data[4] = (freq >> 8) & 0xFF;

				data[5] = (ch % 6) + 1;

				data2 = new int[data.length + 1];
				data2[0] = 0xE3;
				for (int i = 0; i < data.length; i++) {
					data2[i + 1] = data[i];
				}
				ToolkitDev.writeMcu(data2);
				break;
			// App 6 sends only the source frame.
			case 6:
				break;
			case 8:
			case 9:
				// Track count and track are 16-bit little-endian here, unlike the single-byte disc
				// fields.
				data = new int[8];
				data[0] = 0xC3;
				data[1] = 0x06;
				data[2] = DataMain.sTrackCnt & 0xFF;
				data[3] = (DataMain.sTrackCnt >> 8) & 0xFF;
				data[4] = (DataMain.sTrack) & 0xFF;
				data[5] = (DataMain.sTrack >> 8) & 0xFF;
				data[6] = DataMain.sPlayTime / 60;
				data[7] = DataMain.sPlayTime % 60;

				data2 = new int[9];
				data2[0] = 0xE3;
				for (int i = 0; i < data.length; i++) {
					data2[i + 1] = data[i];
				}
				ToolkitDev.writeMcu(data2);
				break;

			default:
				// Any other app sends an all-zero C3 06 frame.
				data = new int[8];
				data[0] = 0xC3;
				data[1] = 0x06;
				data[2] = 0;
				data[3] = 0;
				data[4] = 0;
				data[5] = 0;
				data[6] = 0;
				data[7] = 0;
				data2 = new int[9];
				data2[0] = 0xE3;
				for (int i = 0; i < data.length; i++) {
					data2[i + 1] = data[i];
				}
				ToolkitDev.writeMcu(data2);
                break;
		}
	}

	// 更新音量显示
	public void CarDisVolume() {
		// Volume frame C4 01: bit 7 marks mute or zero volume, and the level is capped at 30 with
		// the mute bit kept. For example, volume 35 unmuted gives 0x1E and volume 0 gives 0x80.
		int vol = DataSound.sVolDst;
		int[] data = new int[3];
		data[0] = 0xC4;
		data[1] = 0x01;
		data[2] = vol;
		if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
			data[2] |= 0x80;
		}
		if (DataSound.sVolDst > 30) {
			data[2] = (data[2] & 0x80) | 30;
		}
		int[] data2 = new int[data.length + 1];
		data2[0] = 0xE3;
		for (int i = 0; i < data.length; i++) {
			data2[i + 1] = data[i];
		}
		ToolkitDev.writeMcu(data2);

	}

	/**
	 * Sends 0xC0 with a source id and a second code chosen by DataMain.sAppId. Apps 11 to 14 send
	 * both as 0, and a DVD device type other than 1, 2 or 3 leaves the source id at 0.
	 */
	void CarDisSourceIdGet() {
		byte SourceId = 0x00;
		byte at = 0x00;
		switch (DataMain.sAppId) {
			case 0:
				SourceId = 0x00;
				at = 0x30;
				break;
			case 1:// RADIO
				SourceId = 0x01;
				at = 0x01;
				break;
			case 3:
				SourceId = 0x0B;
				at = 0x30;
				break;
			case 6:
				SourceId = 0x03;
				at = 0x30;
				break;
			case 5:
				SourceId = 0x07;
				at = 0x30;
				break;
			case 8:
			case 10:
				if (DataCustomer.sCustomerId == 32) {
					SourceId = 0x08;
				} else {
					SourceId = 0x09;
				}
				at = 0x11;
				break;
			case 4:// DVD
				if (DataDvd.sDeviceType == 1) {
					SourceId = 0x02;
				} else if (DataDvd.sDeviceType == 2) {
					SourceId = 0x09;
				} else if (DataDvd.sDeviceType == 3) {
					SourceId = 0x08;
				}
				if (DataCustomer.sCustomerId == 8) {
					at = 0x21;
				} else {
					at = 0x10;
				}
				break;
			case 2:
				SourceId = 0x05;
				at = 0x40;
				break;
			case 7:
				SourceId = 0x06;
				at = 0x12;
				break;
			case 11:
			case 12:
			case 13:
			case 14:
				break;
			default:
				SourceId = 0x0C;
				at = 0x30;
				break;
		}
		ToolkitDev.writeMcu(0xE3, 0xc0, 2, SourceId, at);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (what) {
			case 0:
				ToolkitDev.writeMcu(0xE3, 0xC6, 2, 2, 0);
				break;
			case 1:
				ToolkitDev.writeMcu(0xE3, 0xC6, 2, 2, 1);
				break;
			case 2:
				// ints[0] is forwarded only when intsOk(ints, 1) accepts the array.
				if(intsOk(ints, 1)) {
					ToolkitDev.writeMcu(0xE3, 0xC6, 2, 0, ints[0]);
				}
				break;
			case 3:
				ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x41, 1);
				ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x41, 2);
				ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x41, 3);
				break;
			default:
				break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int cmdCode, int option)
			throws RemoteException {
		// Replays the stored value at once so a new callback sees current state; codes outside 0
		// to U_CNT_MAX - 1 get nothing.
		if(cmdCode >= 0 && cmdCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, cmdCode, new int[]{DataCanbus.DATA[cmdCode]});
		}
	}

	/**************************** 车声音控制 *****************************/
	// 主机音量到车 音量 参数匹配
	private static final int[] MAIN_CARVOL_TABLE = new int[37];
	// 均衡到车 eq 参数匹配
	private static final int[] EQ_TABLE = new int[19];
	// 平衡/前后声场到车参数匹配
	private static final int[] BALANCE_FADE_TABLE = new int[19];

	/**
	 * Register ids for the 0xA0 amplifier command; CarAmpReg.run sends the id as the byte before
	 * the value.
	 */
	private static final int CAR_AMP_VOL = 0;
	private static final int CAR_AMP_BAL = 1;
	private static final int CAR_AMP_FAD = 2;
	private static final int CAR_AMP_BASS = 3;
	private static final int CAR_AMP_TRE = 4;
	private static final int CAR_AMP_MID = 5;

	/**
	 * Filled by init() only; until then controlCarAmp drops every value.
	 */
	private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<CarAmpReg>();

	/**
	 * At its value of 100 the skip branch in CONTROL_CAR_AMP is never taken; at 300, for example,
	 * every third tick would return early.
	 */
	private int DATA_TO_CANBUS_DELAY_TIME = 100;
	/**
	 * The mDst fields are targets computed from head unit settings, and the mCar fields are the
	 * values the car last reported in type 0x27. CONTROL_CAR_AMP sends whenever a pair differs.
	 */
	private static int mDstVol = 0;
	private static int mCarVol = 0;

	private static int mCarBal = 0;
	private static int mCarFad = 0;

	private static int mCarBass = 0;
	private static int mCarSenor = 0;
	private static int mCarTreble = 0;

	private static int mDstBass = 0;
	private static int mDstSenor = 0;
	private static int mDstTreble = 0;

	private static int mDstFad = 0;
	private static int mDstBal = 0;

	static {
		// Index 0 stays 0, the target used while off or muted; indices 1..29 map to themselves,
		// and 30..36 all cap at 0x1E.
		MAIN_CARVOL_TABLE[1] = 0x01;
		MAIN_CARVOL_TABLE[2] = 0x02;
		MAIN_CARVOL_TABLE[3] = 0x03;
		MAIN_CARVOL_TABLE[4] = 0x04;
		MAIN_CARVOL_TABLE[5] = 0x05;
		MAIN_CARVOL_TABLE[6] = 0x06;
		MAIN_CARVOL_TABLE[7] = 0x07;
		MAIN_CARVOL_TABLE[8] = 0x08;
		MAIN_CARVOL_TABLE[9] = 0x09;
		MAIN_CARVOL_TABLE[10] = 0x0a;
		MAIN_CARVOL_TABLE[11] = 0x0b;
		MAIN_CARVOL_TABLE[12] = 0x0c;
		MAIN_CARVOL_TABLE[13] = 0x0d;
		MAIN_CARVOL_TABLE[14] = 0x0e;
		MAIN_CARVOL_TABLE[15] = 0x0f;
		MAIN_CARVOL_TABLE[16] = 0x10;
		MAIN_CARVOL_TABLE[17] = 0x11;
		MAIN_CARVOL_TABLE[18] = 0x12;
		MAIN_CARVOL_TABLE[19] = 0x13;
		MAIN_CARVOL_TABLE[20] = 0x14;
		MAIN_CARVOL_TABLE[21] = 0x15;
		MAIN_CARVOL_TABLE[22] = 0x16;
		MAIN_CARVOL_TABLE[23] = 0x17;
		MAIN_CARVOL_TABLE[24] = 0x18;
		MAIN_CARVOL_TABLE[25] = 0x19;
		MAIN_CARVOL_TABLE[26] = 0x1a;
		MAIN_CARVOL_TABLE[27] = 0x1b;
		MAIN_CARVOL_TABLE[28] = 0x1c;
		MAIN_CARVOL_TABLE[29] = 0x1d;
		MAIN_CARVOL_TABLE[30] = 0x1e;
		MAIN_CARVOL_TABLE[31] = 0x1e;
		MAIN_CARVOL_TABLE[32] = 0x1e;
		MAIN_CARVOL_TABLE[33] = 0x1e;
		MAIN_CARVOL_TABLE[34] = 0x1e;
		MAIN_CARVOL_TABLE[35] = 0x1e;
		MAIN_CARVOL_TABLE[36] = 0x1e;

		// Indices 0..8 give 0xF7..0xFF, which are -9..-1 as signed bytes; index 9 stays 0, and
		// 10..18 give 1..9, so index 9 is the centre. BALANCE_FADE_TABLE uses the same layout.
		EQ_TABLE[0] = 0xf7;
		EQ_TABLE[1] = 0xf8;
		EQ_TABLE[2] = 0xf9;
		EQ_TABLE[3] = 0xfa;
		EQ_TABLE[4] = 0xfb;
		EQ_TABLE[5] = 0xfc;
		EQ_TABLE[6] = 0xfd;
		EQ_TABLE[7] = 0xfe;
		EQ_TABLE[8] = 0xff;
		EQ_TABLE[10] = 0x01;
		EQ_TABLE[11] = 0x02;
		EQ_TABLE[12] = 0x03;
		EQ_TABLE[13] = 0x04;
		EQ_TABLE[14] = 0x05;
		EQ_TABLE[15] = 0x06;
		EQ_TABLE[16] = 0x07;
		EQ_TABLE[17] = 0x08;
		EQ_TABLE[18] = 0x09;

		BALANCE_FADE_TABLE[0] = 0xf7;
		BALANCE_FADE_TABLE[1] = 0xf8;
		BALANCE_FADE_TABLE[2] = 0xf9;
		BALANCE_FADE_TABLE[3] = 0xfa;
		BALANCE_FADE_TABLE[4] = 0xfb;
		BALANCE_FADE_TABLE[5] = 0xfc;
		BALANCE_FADE_TABLE[6] = 0xfd;
		BALANCE_FADE_TABLE[7] = 0xfe;
		BALANCE_FADE_TABLE[8] = 0xff;
		BALANCE_FADE_TABLE[10] = 0x01;
		BALANCE_FADE_TABLE[11] = 0x02;
		BALANCE_FADE_TABLE[12] = 0x03;
		BALANCE_FADE_TABLE[13] = 0x04;
		BALANCE_FADE_TABLE[14] = 0x05;
		BALANCE_FADE_TABLE[15] = 0x06;
		BALANCE_FADE_TABLE[16] = 0x07;
		BALANCE_FADE_TABLE[17] = 0x08;
		BALANCE_FADE_TABLE[18] = 0x09;
	}

	private void init() {
		// Every register waits 100 before sending, so bursts of changes collapse into one frame.
		REG_ARRAY.put(CAR_AMP_FAD, new CarAmpReg(CAR_AMP_FAD, 100));
		REG_ARRAY.put(CAR_AMP_BAL, new CarAmpReg(CAR_AMP_BAL, 100));
		REG_ARRAY.put(CAR_AMP_BASS, new CarAmpReg(CAR_AMP_BASS, 100));
		REG_ARRAY.put(CAR_AMP_TRE, new CarAmpReg(CAR_AMP_TRE, 100));
		REG_ARRAY.put(CAR_AMP_MID, new CarAmpReg(CAR_AMP_MID, 100));
		REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL, 100));
	}

	// 初始化音量音效
	private void initAmp() {
		// Seeds all targets once so the first tick already has something to compare against.
		vol2Ic(DataSound.sVolSrc);
		eq2Ic(null);
		field2Ic(null);
	}

	// 延时发送参数到车
	public static void controlCarAmp(int idx, int val) {
		// Values for an id without a register are silently dropped.
		CarAmpReg reg = REG_ARRAY.get(idx);
		if (reg != null) {
			reg.setValue(val);
		}
	}

	/**
	 * Debounces one amplifier parameter. The first setValue schedules run() after mRunDelay; later
	 * calls before it fires only replace mValue, so a single frame carries the latest value. Both
	 * methods synchronize on the register so the flag and the value change together.
	 */
	public static class CarAmpReg implements Runnable {

		private final int mCmdId;
		private final int mRunDelay;

		private boolean mWait4Run = false;
		private int mValue;

		public CarAmpReg(int id, int delay) {
			mCmdId = id;
			mRunDelay = delay;
		}

		public synchronized void setValue(int value) {
			mValue = value;

			if (!mWait4Run) {
				mWait4Run = true;
				HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
			}
		}

		@Override
		public synchronized void run() {
			ToolkitDev.writeMcu(0xE3, 0xA0, 2, mCmdId, mValue);
			mWait4Run = false;
		}

	}

	private Runnable CONTROL_CAR_AMP = new Runnable() {

		@Override
		public void run() {
			// The tick is registered only when sCanbusId_H is 1, so this test matters only if that
			// registration changes.
			if (DataCanbus.sCanbusId_H == 1 || DataCanbus.isAnalysisByServer()) {
				if (DATA_TO_CANBUS_DELAY_TIME > 100) {
					checkCnt++;
					if (checkCnt == DATA_TO_CANBUS_DELAY_TIME / 100) {
						checkCnt = 0;
						return;
					}
				}

				int acc = DataMain.sAccOn;
				int mcu = DataMain.sMcuOn;
				int srcMute = DataSound.sMuteSrc;
				// Target volume is 0 while ACC or the MCU is off or the source is muted. Otherwise
				// the source volume indexes the table after clamping to 0..36, e.g. 40 becomes 36
				// and gives 0x1E.
				if (acc == 0 || mcu == 0 || srcMute == 1) {
					mDstVol = MAIN_CARVOL_TABLE[0];
				} else {
					mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(
							DataSound.sVolSrc, 0, MAIN_CARVOL_TABLE.length - 1)];
				}
				if (CANBUS_INFO.mExistCarVol == 1) {
					if (mCarVol != mDstVol) {
						setVol2Ic();
					}
				}
				if (CANBUS_INFO.mExistCarEq == 1) {
					if (mCarBass != mDstBass) {
						setBass2Car();
					}
					if (mCarSenor != mDstSenor) {
						setSenor2Car();
					}
					if (mCarTreble != mDstTreble) {
						setTre2Car();
					}
				}
				if (CANBUS_INFO.mExistCarField == 1) {
					if (mCarFad != mDstFad) {
						setFad2Car();
					}
					if (mCarBal != mDstBal) {
						setBal2Car();
					}
				}
			}
		}
	};

	// 车机控制音量
	@Override
	public void vol2Ic(int val) {
		// While CONTROL_CAR_AMP is registered it recomputes mDstVol on each run, so this value
		// only holds until the next tick.
		if (DataCanbus.isAnalysisByServer()
				|| (CANBUS_INFO.mExistCarVol == 1 && DataCanbus.sCanbusId_H == 1)) {
			mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(val, 0,
					MAIN_CARVOL_TABLE.length - 1)];
		}
	}

	/**
	 * Steps one unit from the car's reported volume toward the target instead of jumping. For
	 * example, reported 10 and target 14 sends 11; the next step waits for a 0x27 frame reporting
	 * 11, and repeated sends of 11 meanwhile are coalesced by CarAmpReg.
	 */
	private synchronized void setVol2Ic() {
		if (CANBUS_INFO.mExistCarVol != 0) {
			int var = mCarVol;
			if (var < mDstVol) {
				var++;
			} else if (var > mDstVol) {
				var--;
			}
			controlCarAmp(CAR_AMP_VOL, var);
		}
	}
 // 车 eq 回调

	byte CarEQHandle(byte EQsrc){
		// Scales by 18/20 in int arithmetic and then truncates to a byte, so 10 gives 9 and 20
		// gives 18.
		byte dst = (byte) ((EQsrc*18)/20);
		return dst;
	}

	@Override
	public void eq2Ic(int[] val) {
		if (DataCanbus.isAnalysisByServer()
				|| (CANBUS_INFO.mExistCarEq == 1 && DataCanbus.sCanbusId_H == 1)) {
			// Each of the first three EQ gains is scaled by 18/20 and clamped to 0..18 before
			// lookup; gain 10 gives index 9 and 0x00, and gain 20 gives 18 and 0x09. The byte cast
			// turns results above 127 negative, which the clamp then raises to 0.
			mDstBass = EQ_TABLE[ToolkitMath.clamp((byte) ((DataSound.EQ_GAIN_SRC[0] * 18 / 20) & 0xFF), 0,
					EQ_TABLE.length - 1)];
			mDstSenor = EQ_TABLE[ToolkitMath.clamp((byte) ((DataSound.EQ_GAIN_SRC[1] * 18 / 20) & 0xFF), 0,
					EQ_TABLE.length - 1)];
			mDstTreble = EQ_TABLE[ToolkitMath.clamp((byte) ((DataSound.EQ_GAIN_SRC[2] * 18 / 20) & 0xFF), 0,
					EQ_TABLE.length - 1)];
		}
	}

	/**
	 * Sends the target itself, not a step as volume does; the middle band goes through
	 * CAR_AMP_MID.
	 */
	private synchronized void setBass2Car() {
		if (CANBUS_INFO.mExistCarEq != 0) {
			int var = mDstBass;
			controlCarAmp(CAR_AMP_BASS, var);
		}
	}

	private synchronized void setSenor2Car() {
		if (CANBUS_INFO.mExistCarEq != 0) {
			int var = mDstSenor;
			controlCarAmp(CAR_AMP_MID, var);
		}
	}

	private synchronized void setTre2Car() {
		if (CANBUS_INFO.mExistCarEq != 0) {
			int var = mDstTreble;
			controlCarAmp(CAR_AMP_TRE, var);
		}
	}
 // 车 balance,fade 回调

	@Override
	public void field2Ic(int[] val) {
		if (DataCanbus.isAnalysisByServer()
				|| (CANBUS_INFO.mExistCarField == 1 && DataCanbus.sCanbusId_H == 1)) {
			// Fade and balance are scaled by 18/16, so 8 gives index 9 (0x00) and 16 gives 18
			// (0x09).
			mDstFad = BALANCE_FADE_TABLE[ToolkitMath.clamp(
					(byte) (((DataSound.sFadeSrc*18)/16) & 0xFF), 0, BALANCE_FADE_TABLE.length - 1)];
			mDstBal = BALANCE_FADE_TABLE[ToolkitMath.clamp(
					(byte) (((DataSound.sBalSrc*18)/16) & 0xFF), 0, BALANCE_FADE_TABLE.length - 1)];
		}
	}

	/**
	 * Like the EQ setters, sends the whole target through the matching register.
	 */
	private synchronized void setFad2Car() {
		if (CANBUS_INFO.mExistCarField != 0) {
			int var = mDstFad;
			controlCarAmp(CAR_AMP_FAD, var);
		}
	}

	private synchronized void setBal2Car() {
		if (CANBUS_INFO.mExistCarField != 0) {
			int var = mDstBal;
			controlCarAmp(CAR_AMP_BAL, var);
		}
	}

}
