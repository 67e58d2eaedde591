/*
 * Decodes car CAN frames, chosen by the frame's first byte, into key presses, door and climate
 * flags, radar distances, vehicle settings and a version string, and forwards host commands and
 * the clock back to the MCU. Payload bytes are read from start+2 onward. Key frames keep state
 * across calls in TemCanKey, so a release frame reports the key pressed in an earlier frame. in()
 * sets capability flags, registers the ACC notifier and, for one canbus id, a once-a-second time
 * push; out() removes them. register() replies with the stored DATA value for codes below
 * U_CNT_MAX.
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

import util.ModuleCallbackList;

public class CAR_0454_OD_Changan_Lumin extends CanbusBase {
	public static final int U_CARSER_D66_D0_B75 = 98;
	public static final int U_CARSER_D66_D0_B4 = 99;
	public static final int U_CARSER_D66_D1_B1 = 100;
	public static final int U_CARSER_D66_D1_B0 = 101;
	public static final int U_CARSER_D66_D2_B1 = 102;
	public static final int U_CARSER_D66_D2_B0 = 103;
	public static final int U_CARSER_D66_D1_B2 = 104;
	public static final int U_CARSER_D66_D1_B4 = 105;
	public static final int U_CARSER_D66_D1_B3 = 106;
	public static final int U_CARSER_D66_D3_B70 = 107;
	/**
	 * CanKey is the raw key byte of the last 0x20 frame. TemCanKey is the table row of the key
	 * being held, and 0xFF means no key is held.
	 */
	int CanKey = 0;
	int TemCanKey = 0xFF;
	/**
	 * Bound for register(): codes 0 to 107 are accepted, which covers the U_CARSER ids 98 to 107.
	 */
	public static final int U_CNT_MAX = 108;
	// CAN key code -> system key code
	int[][] KeyCanKeyTable = { { 1, 7 }, { 2, 8 }, { 3, 3 }, { 4, 4 },
			{ 5, 12 }, { 6, 2 }, { 7, 18 }, { 8, 26 }, { 10, 0 },
			{ 20, 13 }, { 21, 21 }, { 22, 54 }, { 23, 5 }, { 24, 1 },
			{ 25, 25 }, { 26, 63 } };
	@Override
	public void onHandle(byte[] data, int start, int size) {
		// Frames whose type byte has no case here are ignored.
		switch (data[start]) {
		case (byte) 0x20: {
			byte B0 = data[start + 2];
			byte B1 = data[start + 3];
			CanKey = B0 & 0xFF;
			int j = 0;
			// When no row matches, the loop ends with j equal to the table length, and the press
			// branch then sends nothing.
			for (j = 0; j < KeyCanKeyTable.length; j++) {
				if (CanKey == (KeyCanKeyTable[j][0])) {
					if (CanKey != 0) {
						TemCanKey = j;
					}
					break;
				}
			}
			// A state byte of 1 is a press and sends event 0 for the matched key. For example,
			// B0=5 and B1=1 stop at row 4, send keyEvent(12, 0) and save TemCanKey=4.
			if ((B1 & 0xFF) == 1) {
				if (j < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[j][1], 0);
				}
				break;
			}
			// A state byte of 0 is a release and sends event 1 for the row saved earlier, even
			// when B0 is then 0 or unknown. For example, after the press above, B0=0 and B1=0 send
			// keyEvent(12, 1). Resetting the row to 0xFF stops a second release frame from sending
			// another event.
			if ((B1 & 0xFF) == 0) {
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xFF;
			}
			break;
		}
		case (byte) 0x21: {
			int B01 = data[start + 2] & 0xff;
			int B11 = data[start + 3] & 0xff;
			int B2 = data[start + 4] & 0xff;
			int B3 = data[start + 5] & 0xff;
			int B4 = data[start + 6] & 0xff;
			// Bits 4 to 0 of the first payload byte are published to ids 63, 11, 12, 65 and 16 in
			// that order.
			HandlerCanbus
					.update(63, new int[] { B01 >> 4
							& 0x01 });
			HandlerCanbus.update(11,
					new int[] { B01 >> 3 & 0x01 });

			HandlerCanbus.update(12,
					new int[] { B01 >> 2 & 0x01 });

			HandlerCanbus.update(65,
					new int[] { B01 >> 1 & 0x01 });
			HandlerCanbus.update(16,
					new int[] { B01 >> 0 & 0x01 });
			HandlerCanbus.update(21,
					new int[] { B11 & 0xff });
			int Mes = 0, FL = 0, FR = 0;
			// The mode byte becomes three flags. For example, 0x03 gives Mes=1, FR=1, FL=0, and
			// values above 0x04 leave all three at 0.
			switch (B2 & 0xff) {
			case 0x00:
				FL = 1;
				break;
			case 0x01:
				FL = 1;
				FR = 1;
				break;
			case 0x02:
				FR = 1;
				break;
			case 0x03:
				Mes = 1;
				FR = 1;
				break;
			case 0x04:
				Mes = 1;
				break;
			}
			HandlerCanbus.update(18,
					new int[] { Mes });
			HandlerCanbus.update(19,
					new int[] { FL });
			HandlerCanbus.update(20,
					new int[] { FR });
			// When this property is set, the left and right temperature bytes are read swapped.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				B3 = data[start + 6] & 0xff;
				B4 = data[start + 5] & 0xff;
			}
			// Canbus id 13763015 maps raw 1 to 13 to raw+17 (5 gives 22), 0 to -2 and 0x0F to -3.
			// Other ids map 2 to 8 to raw*2+14 (2 gives 18, 8 gives 30), 1 to -2 and 9 to -3. Any
			// other raw value gives -1.
			switch (DataCanbus.sCanbusId) {
			case 13763015:
				switch (B3) {
				case 0x0:
					HandlerCanbus.update(
							27,
							new int[] { -2 });
					break;
				case 0x0f:
					HandlerCanbus.update(
							27,
							new int[] { -3 });
					break;
				default:
					if (B3 > 0 && B3 < 14) {
						HandlerCanbus
								.update(27,
										new int[] { B3 + 17 });
					}else {
						HandlerCanbus.update(
								27,
								new int[] { -1 });
					}
					break;
				}
				switch (B4) {
				case 0x0:
					HandlerCanbus.update(
							28,
							new int[] { -2 });
					break;
				case 0x0f:
					HandlerCanbus.update(
							28,
							new int[] { -3 });
					break;
				default:
					if (B4 > 0 && B4 < 14) {
						HandlerCanbus
								.update(28,
										new int[] { B4 + 17 });
					}else {
						HandlerCanbus.update(
								28,
								new int[] { -1 });
					}
					break;
				}
				break;
			default:
				switch (B3) {
				case 0x01:
					HandlerCanbus.update(
							27,
							new int[] { -2 });
					break;
				case 0x09:
					HandlerCanbus.update(
							27,
							new int[] { -3 });
					break;
				default:
					if (B3 > 1 && B3 < 9) {
						HandlerCanbus.update(
								27,
								new int[] { ((B3 & 0xff) * 2) + 14 });
					} else {
						HandlerCanbus.update(
								27,
								new int[] { -1 });
					}
					break;
				}
				switch (B4) {
				case 0x01:
					HandlerCanbus.update(
							28,
							new int[] { -2 });
					break;
				case 0x09:
					HandlerCanbus.update(
							28,
							new int[] { -3 });
					break;
				default:
					if (B4 > 1 && B4 < 9) {
						HandlerCanbus.update(
								28,
								new int[] { ((B4 & 0xff) * 2) + 14 });
					} else {
						HandlerCanbus.update(
								28,
								new int[] { -1 });
					}
					break;
				}
				break;
			}
		}
		break;
		case (byte) 0x22: {
			// Each of the four rear sensor bytes goes through CarGetRadarDistance34 before it is
			// published.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance34(data[start + 2]));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance34(data[start + 3]));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance34(data[start + 4]));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance34(data[start + 5]));
			break;
		}
		case (byte) 0x23: {

			int B01 = data[start + 2]&0xff;
			int B11 = data[start + 3]&0xff;
			int B2 = data[start + 4]&0xff;
			int B3 = data[start + 5]&0xff;
			// All four front bytes at zero turn the radar display off. Any change from the
			// previous frame turns it on and starts the radar tick, but only while sHostBackcar is
			// 0. The values are stored after this comparison, so a repeated identical frame does
			// not start it again.
			if (B01 == 0 && B11 == 0 && B2 == 0 && B3 == 0) {
				HandlerMain.radar(0);
			} else if (Type1Xp1Data.RadarFl != B01 || Type1Xp1Data.RadarFml !=B11 ||  Type1Xp1Data.RadarFmr !=B2 || Type1Xp1Data.RadarFr !=B3) {
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum=4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			Type1Xp1Data.RadarFl=B01;
			Type1Xp1Data.RadarFml=B11;
			Type1Xp1Data.RadarFmr=B2;
			Type1Xp1Data.RadarFr=B3;
			
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance34(data[start + 2]));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance34(data[start + 3]));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance34(data[start + 4]));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance34(data[start + 5]));
			
			break;
		}
		case (byte) 0x28: {
			int B0 = data[start + 2] & 0xFF;
			// Bits 6 and 7 are the front doors, and the driver-side setting decides which of them
			// is reported as id 1.
			if(DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{B0 >> 6 & 0x01});
				HandlerCanbus.update(2, new int[]{B0 >> 7 & 0x01});
			} else {
				HandlerCanbus.update(1, new int[]{B0 >> 7 & 0x01});
				HandlerCanbus.update(2, new int[]{B0 >> 6 & 0x01});
			}
			HandlerCanbus.update(3, new int[]{B0 >> 4 & 0x01});
			HandlerCanbus.update(4, new int[]{B0 >> 5 & 0x01});
			HandlerCanbus.update(5, new int[]{B0 >> 3 & 0x01});
			// Bit 0 of the same byte drives ArmBackCar.
			if ((data[start + 2] & (byte)0x01) == 1) {
				HandlerCanbus.ArmBackCar(1);
			} else {
				HandlerCanbus.ArmBackCar(0);
			}
			break;
		}
		case (byte) 0x29:
			HandlerCanbus.HandguijNew(data[start + 2] & 0xff,data[start + 3] & 0xff,false,0x1500);
			break;
		case (byte) 0x66:
			// Settings frame 0x66: the three-bit field in bits 7 to 5 and the single bits are
			// published to ids 98 to 107. The last payload byte is passed whole.
			HandlerCanbus.update(U_CARSER_D66_D0_B75,
					new int[] { (data[start + 2] >> 5) & 0x07 });
			HandlerCanbus.update(U_CARSER_D66_D0_B4,
					new int[] { (data[start + 2] >> 4) & 0x01 });
			HandlerCanbus.update(U_CARSER_D66_D1_B4,
					new int[] { (data[start + 3] >> 4) & 0x01 });
			HandlerCanbus.update(U_CARSER_D66_D1_B3,
					new int[] { (data[start + 3] >> 3) & 0x01 });
			HandlerCanbus.update(U_CARSER_D66_D1_B2,
					new int[] { (data[start + 3] >> 2) & 0x01 });
			HandlerCanbus.update(U_CARSER_D66_D1_B1,
					new int[] { (data[start + 3] >> 1) & 0x01 });
			HandlerCanbus.update(U_CARSER_D66_D1_B0,
					new int[] { (data[start + 3] >> 0) & 0x01 });
			HandlerCanbus.update(U_CARSER_D66_D2_B1,
					new int[] { (data[start + 4] >> 1) & 0x01 });
			HandlerCanbus.update(U_CARSER_D66_D2_B0,
					new int[] { (data[start + 4] >> 0) & 0x01 });
			HandlerCanbus.update(U_CARSER_D66_D3_B70,
					new int[] { (data[start + 5]) & 0xff });

			break;
		case (byte) 0x67:
			// The property chooses which 360-view handler gets bit 1 and bit 0 of the payload.
			if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0){
				Type1Xp1Data.CanbusRightAndLeft360View(((data[start + 2] >> 1) & 0x01),((data[start + 2] >> 0) & 0x01),0);
			}else{
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(((data[start + 2] >> 1) & 0x01),((data[start + 2] >> 0) & 0x01),0);
			}
			break;
		case (byte)0x7F:
			// The version text is the size-2 payload bytes, decoded with the platform default
			// charset.
			HandlerCanbus.canbusVer(new String(data,start+2,size-2));
			break;
		}
	}	

	@Override
	public void in() {
		// The ACC notifier is added here and removed in out(), so in() and out() are expected to
		// be called in pairs.
		EventMain.NE_ACC_ON.addNotify(
				Type1Xp1Data.mAccOnOff,
				1);
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistAirControl = 0;
		switch (DataCanbus.sCanbusId) {
		// Only canbus id 15204807 adds the time push. out() removes it for every id.
		case 15204807:
			HandlerCanbus.addSecondTick(mSendTime);
			break;
		}

	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
	}

	// Sends the current date and time to the MCU
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			// Time.month counts from 0, hence the +1; the year is sent as an offset from 2000 so
			// that it fits in one byte.
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			ToolkitDev.writeMcu(227, 200, 5, (byte) (t.year
					- 2000), (byte) (t.month + 1), (byte) t.monthDay, (byte) t.hour, (byte) t.minute);
		};
	};

	@Override
	public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (cmdCode) {
			case 0:
				// Both commands need at least two ints and send them as a two-byte payload, with
				// type 136 for command 0 and 144 for command 1. Other codes are ignored.
				if (ints != null && ints.length > 1) {
					ToolkitDev.writeMcu(227, 136,
							2, ints[0], ints[1]);
				}
				break;
			case 1:
				if (ints != null && ints.length > 1) {
					ToolkitDev.writeMcu(227, 144,
							2, ints[0], ints[1]);
				}
				break;
			}
	}

	@Override
	public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
		// No query type returns data.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int code, int point) throws RemoteException {
		// The range check keeps the DATA index inside the module's own ids. Codes outside it get
		// no reply.
		if (code >= 0 && code < U_CNT_MAX)
			ModuleCallbackList.update(callback, code,
					new int[] { DataCanbus.DATA[code] });
	}

}
