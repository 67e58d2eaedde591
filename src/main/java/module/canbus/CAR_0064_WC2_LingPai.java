/*
 * Decodes CAN frames for this car by the type byte at data[start + 1] and publishes the version,
 * keys, doors, trip and fuel figures, air settings and parking radar, mostly through numbered
 * HandlerCanbus.update codes. in() fills CANBUS_INFO, restores the camera mode saved in mSph and
 * resends it, registers mSendTime with HandlerCanbus.addSecondTick and, under server-side
 * analysis, hooks volume and radio notifiers; out() removes these again. cmd() changes the camera
 * mode, and register() replays the current DATA value for codes below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC2_Data;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.EventSound;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0064_WC2_LingPai extends CanbusBase {
	/**
	 * Static, so the last mode sent is shared by every instance of this class.
	 */
	private static int mCameraMode = 0;
	/**
	 * Key under which mSph stores the camera mode.
	 */
	private final int CAMERA_MODE = 1;
	/**
	 * Shares the value 98 with U_CURRENT_OIL_CONSUMPTION, so byte 2 of a 0x16 frame, published
	 * under U_MISC_BEGIN, lands in that slot.
	 */
	public static final int U_MISC_BEGIN = 98;
	public static final int U_CURRENT_OIL_CONSUMPTION = 98;
	public static final int U_CURRENT_AVERAGE_OIL_CONSUMPTION = 99;
	public static final int U_HISTORY_AVERAGE_OIL_CONSUMPTION = 100;
	public static final int U_AVERAGE_OIL_CONSUMPTION = 101;
	public static final int U_TRIPA            = 102;
	public static final int U_LIFE_MILEAGE            = 103;
	public static final int U_CURRENT_OIL_CONSUMPTION_UNIT = 104;
	public static final int U_HISTORY_AVERAGE_OIL_CONSUMPTION_UNIT = 105;
	public static final int U_AVERAGE_OIL_CONSUMPTION_UNIT = 106;
	public static final int U_TRIPA_UNIT            = 107;
	public static final int U_LIFE_MILEAGE_UNIT= 108;
	public static final int U_OIL_CONSUMPTION_COUNT = 109;
	public static final int U_TRIPA_1            = 110;
	public static final int U_AVERAGE_OIL_CONSUMPTION_1 = 111;
	public static final int U_TRIPA_2            = 112;
	public static final int U_AVERAGE_OIL_CONSUMPTION_2 = 113;
	public static final int U_TRIPA_3            = 114;
	public static final int U_AVERAGE_OIL_CONSUMPTION_3 = 115;
	/**
	 * Evaluates to 117, so register() accepts codes 0 to 116, a range that includes
	 * U_SYSTEM_KEY_WITH_EKEY_ENABLED.
	 */
	public static final int U_CNT_MAX = U_AVERAGE_OIL_CONSUMPTION_3 + 2;
    public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 116;
	/**
	 * Looked up by the count byte of a 0x16 frame once that byte is clamped to 10: count 3 yields
	 * 200, and count 12 yields MAX[10] = 900.
	 */
	private final int[] MAX = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
	
	/**
	 * Preference store named after this class; in() and out() bracket its use with addTick and
	 * removeTick, and it holds the camera mode.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(
			getClass().getSimpleName(),
			32);
	
    int Vol_dis_cnt = 0;
    /**
     * TemCanKey holds the KeyCanKeyTable row of the last pressed key, or 0xFF when none is held.
     */
    int CanKey = 0xFF;
    int TemCanKey = 0xFF;
    // {CAN key code, key code}
    int[][] KeyCanKeyTable = {
            {1, 7},
            {2, 8},
            {3, 12},
            {4, 13},
            {5, 18},
            {6, 6},

            {7, -1},
            {8, 32},
            {9, 33},
            {10, 5},
            {11, 2},
            {12, -1},

            {57, 12},
    };
    
	@Override
	public void onHandle(byte[] data, int start, int length) {
		int data0, data1;

		// The frame type is the second byte; types above 0x7F are cast to byte because data is
		// signed.
		switch (data[start + 1]) {
		case (byte)0xe8:
			// Byte 3 is lowered by one before publishing, so 1 becomes 0.
			HandlerCanbus.update(1013, new int[] { (data[start + 3] & 0xff) - 1 });
			break;
		case (byte)0xf0:
			// The bytes after the two header bytes are decoded with the platform default charset
			// as the version text.
			HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			break;
		case 0x11:
			data0 = data[start + 4];
			data1 = data[start + 5];
			// Key 12 with state 1 toggles the canbus app, sending it to the back when it is on top
			// and opening it otherwise; this runs even without server-side analysis.
			if (data0 == 12) {
				if (1 == data1) {
					if (JumpPage.topApp().equals("com.valdetra.canbus")) {
						JumpPage.bringFrontToBack();
					} else {
						JumpPage.canbus();
					}
				}
			}

            if (DataCanbus.isAnalysisByServer()) {
                CanKey = (data[start + 4] & 0xff);
                int i;
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) { //通过can值对应canbus表里的值
                        if (CanKey != 0x00) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                // A release sends the key of the remembered row rather than the code in the
                // release frame, so CAN 10 pressed and then released gives key 5 with 0 and then
                // key 5 with 1; rows mapped to -1 pass -1 to keyEvent unchanged.
                if ((data1 & 0xff) != 0x00) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);//键值为键表的key
                    }
                } else {
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xFF;
                }
                // Called for every key frame under server analysis, after the key handling, with
                // byte 9 passed before byte 8.
                HandlerCanbus.HandguijNew4(data[start + 9], data[start + 8], true,5200);
            }
			break;
		case 0x12:
		{
			data0 = data[start + 4];
			// Bits 7 and 6 of byte 4 feed codes 1 and 2, swapped when DataCanbus.sDriverOnRight is
			// nonzero: 0x80 sets code 1 with the driver on the left and code 2 with the driver on
			// the right.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (data0 >> 7) & 1 });
				HandlerCanbus.update(2, new int[] { (data0 >> 6) & 1 });
			} else {
				HandlerCanbus.update(1, new int[] { (data0 >> 6) & 1 });
				HandlerCanbus.update(2, new int[] { (data0 >> 7) & 1 });
			}

			HandlerCanbus.update(3, new int[] { (data0 >> 5) & 1 });
			HandlerCanbus.update(4, new int[] { (data0 >> 4) & 1 });
			HandlerCanbus.update(5, new int[] { (data0 >> 3) & 1 });

			HandlerCanbus.update(0, new int[] { (data0 >> 2) & 1 });
		}
			break;
		case (byte) 0x16:
		{
			int value;
			value = ((data[start + 2] & 0xFF));
			HandlerCanbus.update(U_MISC_BEGIN, new int[] { value });

			// Multi-byte fields are big-endian: bytes 0x01 0x2C give 300.
			value = ((data[start + 3] & 0xFF) << 8) | (data[start + 4] & 0xFF);
			HandlerCanbus.update(U_CURRENT_AVERAGE_OIL_CONSUMPTION, new int[] { value });
			value = ((data[start + 5] & 0xFF) << 8) | (data[start + 6] & 0xFF);
			HandlerCanbus.update(U_HISTORY_AVERAGE_OIL_CONSUMPTION, new int[] { value });

			value = ((data[start + 7] & 0xFF) << 8) | (data[start + 8] & 0xFF);
			HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION, new int[] { value });


			// Trip A takes three bytes: 0x01 0x02 0x03 give 66051.
			value = ((data[start + 9] & 0xFF) << 16) |
					((data[start + 10] & 0xFF) << 8) |
					(data[start + 11] & 0xFF);
			HandlerCanbus.update(U_TRIPA, new int[] { value });

			value = ((data[start + 12] & 0xFF) << 8) |
					(data[start + 13] & 0xFF);
			HandlerCanbus.update(U_LIFE_MILEAGE, new int[] { value });


			// Byte 14 packs the units: bits 0-1, 2-3 and 4-5 for the three consumptions, bit 6 for
			// trip A and bit 7 for life mileage; 0x5B yields 3, 2, 1, 1 and 0.
			int d = data[start + 14];
			value = d & 0x3;
			HandlerCanbus.update(U_CURRENT_OIL_CONSUMPTION_UNIT, new int[] { value });
			value = (d >> 2) & 0x3;
			HandlerCanbus.update(U_HISTORY_AVERAGE_OIL_CONSUMPTION_UNIT, new int[] { value });
			value = (d >> 4) & 3;
			HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_UNIT, new int[] { value });
			value = (d >> 6) & 1;
			HandlerCanbus.update(U_TRIPA_UNIT, new int[] { value });
			value = (d >> 7) & 1;
			HandlerCanbus.update(U_LIFE_MILEAGE_UNIT, new int[] { value });


			value = (data[start + 15] & 0xFF);
			if (value < 0) {
				value = 0;
			} else if (value >= 10) {
				value = 10;
			}
			HandlerCanbus.update(U_OIL_CONSUMPTION_COUNT, new int[] { MAX[value] });


		}
			break;
		case (byte) 0x17:
		{
			int value;
			// Three trips of three bytes, each followed by a two-byte average, fill bytes 2 to 16
			// in order.
			value = ((data[start + 2] & 0xFF) << 16) | //u_trip(a_1)
					((data[start + 3] & 0xFF) << 8) |
					(data[start + 4] & 0xFF);
			HandlerCanbus.update(U_TRIPA_1, new int[] { value });

			value = ((data[start + 5] & 0xFF) << 8) | //u_trip_oil_consumption
					(data[start + 6] & 0xFF);
			HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_1, new int[] { value });

			value = ((data[start + 7] & 0xFF) << 16) | //u_trip(a_2)
					((data[start + 8] & 0xFF) << 8) |
					(data[start + 9] & 0xFF);
			HandlerCanbus.update(U_TRIPA_2, new int[] { value });


			value = ((data[start + 10] & 0xFF) << 8) | //u_trip_oil_consumption_2
					(data[start + 11] & 0xFF);
			HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_2, new int[] { value });


			value = ((data[start + 12] & 0xFF) << 16) | //u_trip_3
					((data[start + 13] & 0xFF) << 8) |
					(data[start + 14] & 0xFF);
			HandlerCanbus.update(U_TRIPA_3, new int[] { value });


			value = ((data[start + 15] & 0xFF) << 8) |
					(data[start + 16] & 0xFF);
			HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_3, new int[] { value });
		}
			break;
		case (byte) 0x31:
		{
			byte b, b1,b2;
			b = data[start + 2];
			b1 = data[start + 3];
			b2 = data[start + 4];
			HandlerCanbus.update(10,new int[] {(b >> 6) & 1});
			HandlerCanbus.update(13,new int[] {(b >> 3) & 1});
			HandlerCanbus.update(62,new int[] {(b >> 2) & 1});
			HandlerCanbus.update(11,new int[] {(b >> 0) & 1});
			HandlerCanbus.update(12,new int[] {(b1 >> 4) & 1});
			HandlerCanbus.update(16,new int[] {(b2 >> 5) & 1});
			HandlerCanbus.update(65,new int[] {(b2 >> 4) & 1});
			// air distribution mode
			int up = 0;
			int body = 0;
			int foot = 0;
			// Byte 6 selects the airflow targets; any value not listed, such as 0 or 8, clears all
			// three flags.
			b = data[start + 6];
			switch (b) {
				case 3:	foot = 1;	break;
				case 4:	up = 1; foot = 1;	break;
				case 5: body = 1; foot = 1;	break;
				case 6:	body = 1;	break;
				case 7: up = 1; body = 1;	break;
				case 10: up = 1; body = 1; foot = 1;	break;
			}
			HandlerCanbus.update(18, new int[] {up});

			HandlerCanbus.update(19, new int[] {body});

			HandlerCanbus.update(20, new int[] {foot});

			HandlerCanbus.update(21, new int[] {(data[start + 7] & 0xFF) > 7 ? 7 : (data[start + 7] & 0xFF)});
			// With persist.fyt.reversetemp set, byte 9 feeds code 27 and byte 8 feeds code 28, the
			// reverse of the default mapping.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				switch (data[start + 9])
				{
					case (byte) -2:
						HandlerCanbus.update(27, new int[] {-2});
						break;
					case (byte) -1:
						HandlerCanbus.update(27, new int[] {-3});
						break;
					default:
						HandlerCanbus.update(27,
								new int[] {(data[start + 9] & 0xFF) * 5});
						break;

				}

				switch (data[start + 8])
				{
					case (byte) -2:
						HandlerCanbus.update(28, new int[] {-2});
						break;
					case (byte) -1:
						HandlerCanbus.update(28, new int[] {-3});
						break;
					default:
						HandlerCanbus.update(28,
								new int[] {(data[start + 8] & 0xFF) * 5});
						break;

				}
			} else {
				// Byte 0xFE maps to -2 and 0xFF to -3; any other byte is multiplied by 5, so 0x2C
				// (44) gives 220.
				switch (data[start + 8])
				{
					case (byte) -2:
						HandlerCanbus.update(27, new int[] {-2});
						break;
					case (byte) -1:
						HandlerCanbus.update(27, new int[] {-3});
						break;
					default:
						HandlerCanbus.update(27,
								new int[] {(data[start + 8] & 0xFF) * 5});
						break;

				}

				switch (data[start + 9])
				{
					case (byte) -2:
						HandlerCanbus.update(28, new int[] {-2});
						break;
					case (byte) -1:
						HandlerCanbus.update(28, new int[] {-3});
						break;
					default:
						HandlerCanbus.update(28,
								new int[] {(data[start + 9] & 0xFF) * 5});
						break;

				}
			}
		}
			break;
        case (byte) 0x41:// 倒车雷达
            if (DataCanbus.isAnalysisByServer()) {
                // Byte 12 decides whether the radar display is switched on; bytes 2-5 feed the
                // rear sensors and bytes 6-9 the front ones, in left to right order.
                if ((data[start + 12] & 0xFF) != 0) {
                    HandlerMain.radar(1);
                } else {
                    HandlerMain.radar(0);
                }

                HandlerMain.radarRl(CarGetRadarDistance(data[start + 2] & 0xFF));

                HandlerMain.radarRml(CarGetRadarDistance(data[start + 3] & 0xFF));

                HandlerMain.radarRmr(CarGetRadarDistance(data[start + 4] & 0xFF));

                HandlerMain.radarRr(CarGetRadarDistance(data[start + 5] & 0xFF));

                HandlerMain.radarFl(CarGetRadarDistance(data[start + 6] & 0xFF));

                HandlerMain.radarFml(CarGetRadarDistance(data[start + 7] & 0xFF));

                HandlerMain.radarFmr(CarGetRadarDistance(data[start + 8] & 0xFF));

                HandlerMain.radarFr(CarGetRadarDistance(data[start + 9] & 0xFF));
            }
            break;
        default:
            break;
		}
	}

	/**
	 * Maps a raw sensor step to a distance value: 1 gives 0, 2 gives 3, 3 gives 6, 4 gives 9, and
	 * 0 or any other value gives 15.
	 */
	static int CarGetRadarDistance(int data){
		int length;
		switch (data) {
			case 0:
				length = 15;
				break;
			case 1:
				length = 0;
				break;
			case 2:
				length = 3;
				break;
			case 3:
				length = 6;
				break;
			case 4:
				length = 9;
				break;
			default:
				length = 15;
				break;
		}
		return length;
	}

	@Override
	public void in() {
		mSph.addTick();

    	CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistParonama = 1;
        CANBUS_INFO.mExistRotating = 0;
		// Restores the saved camera mode, default 0, and resends it to the MCU on every start.
		setCameraMode(mSph.get(CAMERA_MODE, 0));
		HandlerCanbus.addSecondTick(mSendTime);

        // Volume and radio hooks are added only when the server analyses frames.
        if (DataCanbus.isAnalysisByServer()) {
            // vol
            HandlerCanbus.addSecondTick(TypeWC2_Data.mCarDisNormal);
            EventSound.NE_VOL_SRC.addNotify(TypeWC2_Data.mCarDisVolume, 0);
            EventSound.NE_MUTE_SRC.addNotify(TypeWC2_Data.mCarDisVolume, 0);
            // radio
            EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
        }
	}

	@Override
	public void out() {
		// Undoes in(): releases the preference tick, stops the time push and removes the volume
		// and radio hooks.
		mSph.removeTick();
		HandlerCanbus.removeSecondTick(mSendTime);

        // vol
        HandlerCanbus.removeSecondTick(TypeWC2_Data.mCarDisNormal);
        EventSound.NE_VOL_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
        // radio
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		switch (cmdCode) {
			case 101:
				if (ints != null) {
					if (ints.length > 0) {
						// Value 3 sends mode byte 6 through the same MCU command setCameraMode
						// uses, without changing mCameraMode or the stored preference.
						if (ints[0] == 3) {
							ToolkitDev.writeMcu(0xe3, 2, -14, 0x6,
									0xffffffff);
						}
					}
				}
				break;
			case 1005:
				if (ints != null) {
					if (ints.length > 0) {
						// Increments ints[0] in the caller's array and then clamps it to 1..3: 0
						// becomes 1, 2 becomes 3, and 5 becomes 3.
						++ints[0];
						if (ints[0] < 1) {
							ints[0] = 1;
						} else if (ints[0] > 3) {
							ints[0] = 3;
						}
						setCameraMode(ints[0]);
					}
				}
				break;
		}
	}
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts,
			String[] strs) throws RemoteException {
		return null;
	}
	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Replays the current value to the new callback at once: code 116 is answered, while 117
		// or a negative code is ignored.
		if (updateCode >=0 && updateCode < CAR_0064_WC2_LingPai.U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}

	/**
	 * Stores the mode and sends it to the MCU, then writes the preference with a delay only when
	 * it differs from the stored value, so repeated calls with the same mode skip the write.
	 */
	private void setCameraMode(int mode) {
		mCameraMode = mode;
		ToolkitDev.writeMcu(0xe3, 2, -14, (byte)mCameraMode, 0xFFFFFFFF);
		if (mSph.get(CAMERA_MODE, 0) != mCameraMode) {
			mSph.putDelay(CAMERA_MODE, mCameraMode);
		}
	}

	// sends the current time to the MCU
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			// Each run sends the local time in the current time zone as three bytes: 14:05:09
			// sends 14, 5, 9.
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			byte hour = (byte) t.hour;
			byte minute = (byte) t.minute;
			byte second = (byte) t.second;
			ToolkitDev.writeMcu(0xe3, 3, -75, hour, minute, second);
		}
	};

}
