/*
 * Decodes frames from a car's CAN adapter into status updates and key events, and sends settings
 * back through the MCU. onHandle branches on the frame-type byte: audio, version, two key sources,
 * two rotary knobs, door locks, air panel and car settings each publish through
 * HandlerCanbus.update or HandlerAnalysis.keyEvent. Key and knob decoding keep state between
 * frames (the held key's table row and the last knob positions), so frames of one type must be
 * handled in arrival order. in() hooks an ACC-on reset of the knob positions and out() removes it;
 * cmd() packs two ints into MCU frames, and register() replays a stored value to a new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0443_WC2_08_12Tianlai_Gongjue extends CanbusBase {
	
	/**
	 * Update codes for the audio settings from frame 0xA6; onHandle never sends BEGIN or END,
	 * which only bound the range.
	 */
	public static final int U_CAREQ_BEGIN = 98;
	public static final int U_CAREQ_VOL = 99;
	public static final int U_CAREQ_BAL = 100;
	public static final int U_CAREQ_FAD = 101;
	public static final int U_CAREQ_TRB = 102;
	public static final int U_CAREQ_BASS = 103;
	public static final int U_CAREQ_BOSE = 104;
	public static final int U_CAREQ_SPEEDVOL = 105;
	public static final int U_CAREQ_SURROUND = 106;
	public static final int U_CAREQ_END = 107;
	
	/**
	 * Update codes for car settings from frame 0x61; BEGIN and END only bound the range.
	 */
	public static final int U_CARSET_BEGIN = 108;
	public static final int U_CARSET_UNLOCK_LIGHTON = 109;
	public static final int U_CARSET_LIGHT_SENSOR = 110;
	public static final int U_CARSET_LIGHT_OFFTIME = 111;
	public static final int U_CARSET_RAINVIPER_SPEED  = 112;
	public static final int U_CARSET_AUTOKEY_UNLOCK  = 113;
	public static final int U_CARSET_END = 114;
	
	/**
	 * Exclusive upper bound for register(); it equals U_CARSET_END, so 113 is the highest code
	 * that can be replayed.
	 */
	public static final int U_CNT_MAX = 114;
	/**
	 * CanKey holds the last key byte from frame 0x11; TemCanKey and TemCanKey2 hold the table row
	 * of the key being held, not the key byte, with 0xff meaning none.
	 */
	int CanKey = 0xff, TemCanKey = 0xff, TemCanKey2 = 0xff;
	
	/**
	 * Rows pair a key byte from frame 0x11 with the code passed to HandlerAnalysis.keyEvent;
	 * lookup stops at the first matching row.
	 */
	int[][]KeyCanKeyTable ={
			//{ Core_CanbusKeyValue, CanbusKeyCode},
				 {0X01, 7},
				 {0X02, 8},
				 {0X04, 13},
				 {0X05, 18},
				 {0X08, 3},
				 {0X09, 4},
				 {0x0B, 2},
	};
	int CanKey2 = 0xff;
	
	
	/**
	 * Same {key, code} layout, used for frame 0x21 through CanKey2 and TemCanKey2.
	 */
	int[][]KeyCanKeyTable2 ={
			//{ Core_CanbusKeyValue, CanbusKeyCode},
				 {0X01, 25},
				 {0X02, 3},
				 {0X03, 4},
				 {0X04, 21},
				 {0X0A, 40},
				 {0X0B, 41},
				 {0X0C, 42},
				 {0X0D, 43},
				 {0X0E, 44},
				 {0x0F, 45},
				 {0x1F, 53},
				 {0x27, 9},
				 {0x43, 64},
				 {0x56, 22},
				 {0x5F, 54},
				 {0x60, 39},


	};
	
	/**
	 * Last absolute positions of knobs 1 and 2 from frame 0x22, kept so each new position can be
	 * turned into a step count.
	 */
	int turnvalue = 0;
	int turnvalue2 = 0;
	public CAR_0443_WC2_08_12Tianlai_Gongjue() {
	
	}
	
	@Override
	public void onHandle(byte[] data, int off, int size) {
		// off is the frame start and off+1 its type; the type byte is compared as signed, hence
		// the (byte) casts on cases above 0x7F.
		switch (data[off + 1]) {
		case (byte)0xA6:
			// These bytes go out unmasked and therefore signed, so a raw 0xF6 arrives as -10.
			HandlerCanbus.update(U_CAREQ_VOL, data[off + 2]);
			HandlerCanbus.update(U_CAREQ_BAL, data[off + 3]);
			HandlerCanbus.update(U_CAREQ_FAD, data[off + 4]);
			HandlerCanbus.update(U_CAREQ_BASS, data[off + 5]);
			HandlerCanbus.update(U_CAREQ_TRB, data[off + 7]);
			// Byte 8 holds two fields: bit 3 for BOSE and bits 0-2 for speed-linked volume, so
			// 0x0D gives 1 and 5.
			HandlerCanbus.update(U_CAREQ_BOSE, data[off + 8] >> 3 & 1);
			HandlerCanbus.update(U_CAREQ_SPEEDVOL, data[off + 8] & 7);
			HandlerCanbus.update(U_CAREQ_SURROUND, data[off + 9]);
			break;
		case (byte)0xF0:
			// Text runs from off+2 to the end of the frame and is decoded with the platform
			// default charset.
			HandlerCanbus.canbusVer(new String(data, off + 2, size - 2));
			break;
		case 0x11:
			// Byte 4 is the key and byte 5 its state; after the loop i is the matching row, or the
			// table length when the key is unknown.
			CanKey = 0xff & data[off + 4];
			int i = 0;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					// remember the pressed key until its release arrives
					if (CanKey != 0){
						TemCanKey = i;
					}
					break;
				}
			}
			switch (CanKey) {
			// Key 0x05 acts only on a press frame (state 0x01) and sends a whole press and release
			// at once, chosen by the Bluetooth phone state: 3 or 5 send code 26, 4 sends 18, any
			// other state sends nothing.
			case 0x05:
				
				if ((0xff & data[off + 5]) == (0x01)) {
					switch (DataBt.sPhoneState) {
					case 3:
					case 5:
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;
					case 4:
						HandlerAnalysis.keyEvent(18, 0);
						HandlerAnalysis.keyEvent(18, 1);
						break;
					}
				}
				break;
			default:
				// A press sends only the down event; the up event waits for a later frame.
				// Example: key 0x04 with state 1 sends 13 down and stores row 2, then a frame with
				// state 0 sends 13 up from that row and clears TemCanKey.
				if (CanKey != 0 && (0xff & data[off + 5]) != 0x00) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				}else {
					if (TemCanKey != 0xff && (0xff & data[off + 5]) == 0x00) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xff;
				}
				break;
			}
			break;
		case 0x1a:
			// Lock bits are bits 7 down to 2 of byte 3; for right-hand drive the two front bits
			// trade places.
			int flag8 = 0xff & data[off + 3];
			if (DataCanbus.sDriverOnRight == 1) {
				HandlerCanbus.update(2, flag8 >> 7 & 1); // 左前门锁
				HandlerCanbus.update(1, flag8 >> 6 & 1); // 右前门锁
			} else {
				HandlerCanbus.update(1, flag8 >> 7 & 1); // 左前门锁
				HandlerCanbus.update(2, flag8 >> 6 & 1); // 右前门锁
			}
			HandlerCanbus.update(3, flag8 >> 5 & 1); // 左后门锁
			HandlerCanbus.update(4, flag8 >> 4 & 1); // 右后门锁
			HandlerCanbus.update(5, flag8 >> 3 & 1); // 后盖锁
			HandlerCanbus.update(0, flag8 >> 2 & 1); // 车门总锁
			
			HandlerCanbus.HandguijNew(data[off + 9], data[off + 8], true, 540);
			break;
		case 0x21:
			// Second key source: byte 2 is the key and byte 3 its state, using the same
			// press-then-release scheme as frame 0x11 but with no special keys.
			CanKey2 = 0xff & data[off + 2];
			int i2 = 0;
			for (i2 = 0; i2 < KeyCanKeyTable2.length; i2++) {
				if (CanKey2 == KeyCanKeyTable2[i2][0]) {
					if (CanKey2 != 0){
						TemCanKey2 = i2;
					}
					break;
				}
			}
			if (CanKey2 != 0 && (0xff & data[off + 3]) != 0x00) {
				if (i2 < KeyCanKeyTable2.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable2[i2][1], 0);
				}
			}else {
				if (TemCanKey2 != 0xff && (0xff & data[off + 3]) == 0x00) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
				}
				TemCanKey2 = 0xff;
			}
			break;

		case 0x22:
			// These bytes are masked, so they read as 0-255.
			int ATest2 = 0xff & data[off + 2];
			int BTest2 = 0xff & data[off + 3];
			
			switch (ATest2) {
			case 0x01:
				// Byte 3 is an absolute position. The change from the last value becomes that many
				// presses and then one release. For example, going from 3 to 5 sends two presses
				// of key 7. The change is taken as the shortest step across the byte boundary, so
				// 0x7F to 0x80 and 0xFF to 0x00 are each one step up.
				if (BTest2 != turnvalue) {
					int d = (byte) (BTest2 - turnvalue);
					if (d > 0) {
						for (int ni = 0; ni < d; ni++) {
							HandlerAnalysis.keyEvent(7, 0);
						}
						HandlerAnalysis.keyEvent(7, 1);
					} else if (d < 0) {
						for (int ni = 0; ni < -d; ni++) {
							HandlerAnalysis.keyEvent(8, 0);
						}
						HandlerAnalysis.keyEvent(8, 1);
					}
					turnvalue = BTest2;
				}
				break;
			case 0x02:
				// Knob 2 follows the knob-1 scheme, with code 31 for up steps and 30 for down.
				// After an ACC-on reset both positions are 0, so a first reading of 5 sends five
				// up presses and one release.
				if (BTest2 != turnvalue2) {
					int d = (byte) (BTest2 - turnvalue2);
					if (d > 0) {
						for (int ni = 0; ni < d; ni++) {
							HandlerAnalysis.keyEvent(31, 0);
						}
						HandlerAnalysis.keyEvent(31, 1);
					} else if (d < 0) {
						for (int ni = 0; ni < -d; ni++) {
							HandlerAnalysis.keyEvent(30, 0);
						}
						HandlerAnalysis.keyEvent(30, 1);
					}
					turnvalue2 = BTest2;
				}
				break;
			
			default:
				break;
			}
			break;
		case 0x31:
		
			int ATestF = (0xff & data[off + 2]);
			int BTestF = (0xff & data[off + 3]);
			int CTestF = (0xff & data[off + 4]);
			
			int airSummerWinter = (0xff & data[off + 6]);
			int fanSpeed = (0xff & data[off + 7]);
			int ac_front_driver = (0xff & data[off + 8]);
			int ac_front_passenger = (0xff & data[off + 9]);
			
			HandlerCanbus.update(10, ATestF >> 6 & 1);
			HandlerCanbus.update(13, ATestF>>3 & 1);
			HandlerCanbus.update(11, BTestF >> 6 & 1);
			HandlerCanbus.update(12, BTestF >> 4 & 1);
			HandlerCanbus.update(14, BTestF>>2 &1);
			HandlerCanbus.update(16, CTestF >> 5 & 1);
			HandlerCanbus.update(65, CTestF >> 4 & 1); // max
			
			int speed = 0;
			int body = 0;
			int feet = 0;
		
			// Byte 6 is the airflow mode: only 0x03, 0x05, 0x06 and 0x0C set direction flags, any
			// other value clears all three, and the raw byte is still sent as code 77.
			switch (airSummerWinter) {
			case 0X03:
				feet = 1;
				break;
			case 0X05:
				feet = 1;
				body = 1;
				break;
			case 0X06:
				body = 1;
				break;
			case 0X0C:
				speed = 1;
				feet = 1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(18, speed);
			HandlerCanbus.update(19, body);
			HandlerCanbus.update(20, feet);
			HandlerCanbus.update(77, airSummerWinter);
			HandlerCanbus.update(21, fanSpeed);
			
			// When the system property persist.fyt.reversetemp is true, the two temperatures swap
			// before mapping, so the driver value comes from byte 9.
			if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
				int temp = ac_front_passenger;
				ac_front_passenger = ac_front_driver;
				ac_front_driver = temp;
			}
			// 0xFE and 0xFF become -2 and -3; any other byte is sent as 0-255.
			if(ac_front_driver == 0xFE){
				HandlerCanbus.update(27, -2);
			}else if(ac_front_driver == 0xFF){
				HandlerCanbus.update(27, -3);
			}else{
				HandlerCanbus.update(27, 0XFF & ac_front_driver);
			}
			
			if(ac_front_passenger == 0xFE){
				HandlerCanbus.update(28, -2);
			}else if(ac_front_passenger == 0xFF){
				HandlerCanbus.update(28, -3);
			}else{
				HandlerCanbus.update(28, 0XFF & ac_front_passenger);
			}
			break;
		case 0x61:
			// Byte 3 is not masked and so is sign-extended, but each field is masked after its
			// shift, so only its own bits reach the update: bit 7, bits 4-6, bits 1-3 and bit 0;
			// the last setting is bit 7 of byte 4.
			int C0 = data[off + 3];
			HandlerCanbus.update(U_CARSET_UNLOCK_LIGHTON, C0 >> 7 & 1);// 感应解锁车灯开关
			HandlerCanbus.update(U_CARSET_LIGHT_SENSOR, C0 >> 4 & 7);// 光感大灯
			HandlerCanbus.update(U_CARSET_LIGHT_OFFTIME, C0 >> 1 & 7);// 大灯延时
			HandlerCanbus.update(U_CARSET_RAINVIPER_SPEED, C0 & 1);// 雨刷降速
			HandlerCanbus.update(U_CARSET_AUTOKEY_UNLOCK, (data[off + 4]) >> 7 & 1);// 自动落锁
			break;
		}
	}
	
	@Override
	public void in() {
		// Declares which panels the car offers, then sends a setup frame to the MCU and hooks the
		// ACC-on event.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1; // 车门开关
		CANBUS_INFO.mExistAir = 1; // 空调
		CANBUS_INFO.mExistTempOut = 0; // 车外温度
		CANBUS_INFO.mExistRotating = 0; // 方向盘
		ToolkitDev.writeMcu(227, 2, 36, 10, 4);
		EventMain.NE_ACC_ON.addNotify(mAccOnOffInit, 1);
	}
	
	@Override
	public void out() {
		// Must remove the same Runnable instance that in() added.
		EventMain.NE_ACC_ON.removeNotify(mAccOnOffInit);
	}
	
	/**
	 * Zeroes both knob positions when ACC turns on, so the next 0x22 frame counts its steps from
	 * 0.
	 */
	Runnable mAccOnOffInit = new Runnable() {
		@Override
		public void run() {
			turnvalue = 0;
			turnvalue2 = 0;
		}
	};
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// what picks the MCU command and each one reads ints[0] and ints[1], so ints needs at
		// least two elements; command 1 pads its frame with two 0xFF bytes, and other what values
		// are ignored.
		int type = 0;
		int data = 0;
		switch (what) {
		case 0:
			type = ints[0];
			data = ints[1];
			ToolkitDev.writeMcu(227, 2, 61, type, data);
			break;
		case 1:
			type = ints[0];
			data = ints[1];
			ToolkitDev.writeMcu(227, 4, 111, type, data, 0xFF, 0XFF);
			break;
		case 2:
			type = ints[0];
			data = ints[1];
			ToolkitDev.writeMcu(227, 2, 173, type, data);
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Nothing can be queried; every getCode returns null.
		return null;
	}
	
	@Override
	public void register(IModuleCallback cb, int updateCode, int update)
			throws RemoteException {
		// Sends the current stored value for the code to this callback once; codes outside 0-113
		// are ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}
	
}
