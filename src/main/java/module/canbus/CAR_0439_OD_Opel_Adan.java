/*
 * Translates between a car CAN adapter and the head unit for this vehicle. onHandle picks a
 * handler from the first byte of each incoming frame and publishes the decoded values through
 * HandlerCanbus.update under numeric codes. register later reads those values back from
 * DataCanbus.DATA for a new listener. In the other direction, in() schedules a once-per-second
 * tick that builds a 12-character source text from DataMain and DataRadio and writes it to the
 * MCU. out() removes the ACC notification and the tick that in() adds, so the two calls must be
 * paired.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.io.UnsupportedEncodingException;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.DataRadio;

import util.ModuleCallbackList;

public class CAR_0439_OD_Opel_Adan extends CanbusBase {
	int CanKey = 0;
	/**
	 * Row index into KeyCanKeyTable of the key currently held; 0xFF means no key is held, and
	 * every release resets it to 0xFF.
	 */
	int TemCanKey = 0xFF;
	public static final int U_TIRE_PRESSURE_FL = 0x62;      //輪胎壓力-前左
	public static final int U_TIRE_PRESSURE_FR = 0x63;      //輪胎壓力-前右
	public static final int U_TIRE_PRESSURE_RL = 0x64;      //輪胎壓力-后左
	public static final int U_TIRE_PRESSURE_RR = 0x65;      //輪胎壓力-后右
	public static final int U_TIRE_TEMP_FL = 0x66;      //輪胎溫度-前左
	public static final int U_TIRE_TEMP_FR = 0x67;      //輪胎溫度-前右
	public static final int U_TIRE_TEMP_RL = 0x68;      //輪胎溫度-后左
	public static final int U_TIRE_TEMP_RR = 0x69;      //輪胎溫度-后右
	public static final int U_TIRE_ALARM_FL = 0x6A;      //胎警-前左
	public static final int U_TIRE_ALARM_FR = 0x6B;      //胎警-前右
	public static final int U_TIRE_ALARM_RL = 0x6C;      //胎警-后左
	public static final int U_TIRE_ALARM_RR = 0x6D;      //胎警-后右
	public static final int U_CARCD_TEXT = 0x6E;
	/**
	 * Exclusive upper bound for the codes register accepts, so valid codes run from 0 through
	 * U_CARCD_TEXT.
	 */
	public static final int U_CNT_MAX = 0x6F;

	// {CAN key code, key event code}
	int[][] KeyCanKeyTable = {
			{0x01, 0x07},{0x02, 0x08},{0x06, 0x0C},{0x07, 0x02},{0x09, 0x12},{0x0A, 0x1A},{0x0B, 0x03},{0x0C, 0x04},{0x12, 0x0D}
	};

	/**
	 * Declares door, air and outside-temperature support without air control, then starts the
	 * display tick.
	 */
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[]{
				"com.valdetra.canbus",
		};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 0;
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff,1);
		HandlerAnalysis.add1STick(mCarDisNormal);
	}
	/**
	 * The same Runnable instance is passed to add1STick in in() and to remove1STick in out().
	 */
	private Runnable mCarDisNormal = new Runnable(){
		@Override
		public void run() {
			CarDisNormal();
		}
	};

	// Sends the current source text to the car display
	public static void CarDisNormal() {
		// Every slot starts as a space (0x20), so any slot a source leaves unset shows blank, and
		// an unknown app id sends twelve spaces.
		int[] CarBuffer1 = new int[14];
		for (int i=0; i<CarBuffer1.length; i++) {
			CarBuffer1[i] = 0x20;
		}
		// The header is 0xC0 followed by 0x0C, the count of the twelve text bytes in slots 2 to
		// 13. This matches the 12 bytes that onHandle reads from an incoming 0xC0 frame.
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x0C;
		switch (DataMain.sAppId) {
			case 2:		// bt phone
				CarBuffer1[2] = 'B';				//bt phone:  BT Phone
				CarBuffer1[3] = 'T';
				CarBuffer1[4] = ' ';
				CarBuffer1[5] = 'P';
				CarBuffer1[6] = 'h';
				CarBuffer1[7] = 'o';
				CarBuffer1[8] = 'n';
				CarBuffer1[9] = 'e';
				break;
			case 3:		// bt music
				CarBuffer1[2] = 'B';				//bt music:  BT Music
				CarBuffer1[3] = 'T';
				CarBuffer1[4] = ' ';
				CarBuffer1[5] = 'M';
				CarBuffer1[6] = 'u';
				CarBuffer1[7] = 's';
				CarBuffer1[8] = 'i';
				CarBuffer1[9] = 'c';
				break;
			case 1: {       // radio
				// Band codes 0x10000 to 0x10002 print FM1 to FM3, and 0 and 1 print AM1 and AM2;
				// any other band leaves slots 2 to 4 blank.
				if (DataRadio.sBand == 0x10000) {
					CarBuffer1[2] = 'F';				//radio:	FM1
					CarBuffer1[3] = 'M';
					CarBuffer1[4] = '1';
				} else if (DataRadio.sBand == 0x10001) {
					CarBuffer1[2] = 'F';				//radio:	FM2
					CarBuffer1[3] = 'M';
					CarBuffer1[4] = '2';
				} else if (DataRadio.sBand ==  0x10002) {
					CarBuffer1[2] = 'F';				//radio:	FM3
					CarBuffer1[3] = 'M';
					CarBuffer1[4] = '3';
				} else if (DataRadio.sBand == 0) {
					CarBuffer1[2] = 'A';				//radio:	AM1
					CarBuffer1[3] = 'M';
					CarBuffer1[4] = '1';
				} else if (DataRadio.sBand == 1) {
					CarBuffer1[2] = 'A';				//radio:	AM2
					CarBuffer1[3] = 'M';
					CarBuffer1[4] = '2';
				}
				CarBuffer1[5] = ' ';
				if (DataRadio.sBand >= 0x10000 && DataRadio.sBand <= 0x10002) {
					// An FM value below 10000 gets two digits before the point, for example 9350
					// gives "93.50". A value such as 10350 gives "103.50" and uses one more slot.
					if (DataRadio.sFreq/10000 == 0) {
						CarBuffer1[6] = ((DataRadio.sFreq/1000)%10 + 0x30);	//radio:	93.5
						CarBuffer1[7] = ((DataRadio.sFreq/100)%10 + 0x30);
						CarBuffer1[8] = 0x2e;
						CarBuffer1[9] = ((DataRadio.sFreq/10)%10 + 0x30);
						CarBuffer1[10] = (DataRadio.sFreq %10 + 0x30);
					} else {
						CarBuffer1[6] = DataRadio.sFreq/10000 + 0x30;	//radio:	103.5
						CarBuffer1[7] = ((DataRadio.sFreq/1000)%10 + 0x30);
						CarBuffer1[8] = ((DataRadio.sFreq/100)%10 + 0x30);
						CarBuffer1[9] = 0x2e;
						CarBuffer1[10] = ((DataRadio.sFreq/10)%10 + 0x30);
						CarBuffer1[11] = (DataRadio.sFreq %10 + 0x30);
					}
				} else {
					// Other bands print the last four digits with no point, for example 1035 gives
					// "1035".
					CarBuffer1[6] = ((DataRadio.sFreq/1000)%10 + 0x30);	//radio:	1035
					CarBuffer1[7] = ((DataRadio.sFreq/100)%10 + 0x30);
					CarBuffer1[8] = ((DataRadio.sFreq/10)%10 + 0x30);
					CarBuffer1[9] = (DataRadio.sFreq %10 + 0x30);
				}
				break;
			}
			case 5:
				CarBuffer1[2] = 'A';				//AUX
				CarBuffer1[3] = 'U';
				CarBuffer1[4] = 'X';
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 'M';				//MP3 and track number
				CarBuffer1[3] = 'P';
				CarBuffer1[4] = '3';
				CarBuffer1[5] = ' ';
				CarBuffer1[6] = DataMain.sTrack/1000+'T';
				CarBuffer1[7] = DataMain.sTrack/1000+'0';
				CarBuffer1[8] = (DataMain.sTrack%1000)/100+'0';
				CarBuffer1[9] = (DataMain.sTrack%100)/10+'0';
				CarBuffer1[10] = DataMain.sTrack%10+'0';
				break;
			case 13:
				CarBuffer1[2] = 'C';				//CD
				CarBuffer1[3] = 'D';
				break;
		}
		// The outgoing message is a 0xE3 command byte followed by the 14-byte buffer.
		int[] data = new int[15];
		data[0] = 0xE3;
		for (int i=0; i<CarBuffer1.length; i++) {
			data[1+i] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}
	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(mCarDisNormal);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings) {
	}

	@Override
	public void onHandle(byte[] data, int off, int len) {
		// data[off] selects the frame type, and each case reads its payload from off+2 onward.
		switch (data[off]) {
			case (byte) 0xC0:
			{
				String str = "";
				try {
					// Exactly 12 bytes are decoded as GB2312. If that charset is unsupported, str
					// stays empty and the empty text is still published.
					str = new String(data, off + 2, 12, "GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				HandlerCanbus.update(U_CARCD_TEXT, new int[]{1}, str);
				break;
			}
			case 0x11:
			{
				int b2 = data[off+2]&0xFF;
				int blowMode = data[off+3]&0xFF;
				int b4 = data[off+4]&0xFF;
				int tempLeft = data[off+5]&0xFF;
				int tempRight = data[off+6]&0xFF;
				// Bit 6, the two-bit field in bits 4 and 5, bit 3 and bit 1 of byte 2 are
				// published under codes 11, 12, 13 and 16.
				HandlerCanbus.update(11, new int[]{b2 >> 6 & 1});
				HandlerCanbus.update(12, new int[]{b2 >> 4 & 3});
				HandlerCanbus.update(13, new int[]{b2 >> 3 & 1});
				HandlerCanbus.update(16, new int[]{b2 >> 1 & 1});

				int windowBlow = 0;
				int feetBlow = 0;
				int bodyBlow = 0;
				// Mode 1 sets body, 2 body and feet, 3 feet, 4 feet and window, and 5 window; any
				// other value publishes all three as 0.
				switch (blowMode) {
					case 0x01:
						bodyBlow = 1;
						break;
					case 0x02:
						bodyBlow = 1;
						feetBlow = 1;
						break;
					case 0x03:
						feetBlow = 1;
						break;
					case 0x04:
						feetBlow = 1;
						windowBlow = 1;
						break;
					case 0x05:
						windowBlow = 1;
						break;
				}
				HandlerCanbus.update(20, new int[]{feetBlow});
				HandlerCanbus.update(19, new int[]{bodyBlow});
				HandlerCanbus.update(18, new int[]{windowBlow});
				HandlerCanbus.update(21, new int[]{b4});
				// When the persist.fyt.reversetemp property is true, the left and right bytes are
				// swapped before the special values below are checked.
				if(SystemProperties.getBoolean("persist.fyt.reversetemp",false)){
					tempLeft =data[off+6]&0xFF;
					tempRight =data[off+5]&0xFF;
				}
				// A raw 0x00 is published as -2 and 0x1E as -3; any other byte passes through
				// unchanged, for example 0x2A gives 42.
				switch (tempLeft & 0xFF) {
					case 0x00:
						HandlerCanbus.update(27,new int[]{-2});
						break;
					case 0x1E:
						HandlerCanbus.update(27,new int[]{-3});
						break;
					default:
						HandlerCanbus.update(27,new int[]{tempLeft & 0xFF});
						break;
				}
				switch (tempRight & 0xFF) {
					case 0x00:
						HandlerCanbus.update(28,new int[]{-2});
						break;
					case 0x1E:
						HandlerCanbus.update(28,new int[]{-3});
						break;
					default:
						HandlerCanbus.update(28,new int[]{tempRight & 0xFF});
						break;
				}
				break;
			}
			case 0x38:
			{
				int b2 = data[off + 2] & 0xFF;
				int b3 = data[off + 3] & 0xFF;
				int b4 = data[off + 4] & 0xFF;
				int b5 = data[off + 5] & 0xFF;
				// Bytes 2 to 5 hold the temperatures and bytes 6 to 9 the pressures, both in FL,
				// FR, RL, RR order, and are published raw.
				HandlerCanbus.update(U_TIRE_TEMP_FL, new int[]{b2});
				HandlerCanbus.update(U_TIRE_TEMP_FR, new int[]{b3});
				HandlerCanbus.update(U_TIRE_TEMP_RL, new int[]{b4});
				HandlerCanbus.update(U_TIRE_TEMP_RR, new int[]{b5});
				int b6 = data[off + 6] & 0xFF;
				int b7 = data[off + 7] & 0xFF;
				int b8 = data[off + 8] & 0xFF;
				int b9 = data[off + 9] & 0xFF;
				HandlerCanbus.update(U_TIRE_PRESSURE_FL, new int[]{b6});
				HandlerCanbus.update(U_TIRE_PRESSURE_FR, new int[]{b7});
				HandlerCanbus.update(U_TIRE_PRESSURE_RL, new int[]{b8});
				HandlerCanbus.update(U_TIRE_PRESSURE_RR, new int[]{b9});
			}
				break;

			case 0x39:
			{
				int b2 = data[off + 2] & 0xFF;
				int b3 = data[off + 3] & 0xFF;
				int b4 = data[off + 4] & 0xFF;
				int b5 = data[off + 5] & 0xFF;
				HandlerCanbus.update(U_TIRE_ALARM_FL, new int[]{b2});
				HandlerCanbus.update(U_TIRE_ALARM_FR, new int[]{b3});
				HandlerCanbus.update(U_TIRE_ALARM_RL, new int[]{b4});
				HandlerCanbus.update(U_TIRE_ALARM_RR, new int[]{b5});
			}
				break;

			case 0x28: {
				int b2 = data[off + 2];
				// With sDriverOnRight equal to 0, bit 6 goes to code 1 and bit 7 to code 2;
				// otherwise the two are swapped. The remaining bits map the same way for both
				// sides.
				if (DataCanbus.sDriverOnRight == 0) {      //  左驾
					HandlerCanbus.update(1, new int[]{(b2 >> 6) & 1});
					HandlerCanbus.update(2, new int[]{(b2 >> 7) & 1});
				} else  {                 //  右驾
					HandlerCanbus.update(1, new int[]{(b2 >> 7) & 1});
					HandlerCanbus.update(2, new int[]{(b2 >> 6) & 1});
				}
				HandlerCanbus.update(3, new int[]{(b2 >> 4) & 1});
				HandlerCanbus.update(4, new int[]{(b2 >> 5) & 1});
				HandlerCanbus.update(5, new int[]{(b2 >> 3) & 1});
				HandlerCanbus.update(0, new int[]{(b2 >> 2) & 1});
				break;
			}
			case 0x30:
				// Byte 3 is passed before byte 2.
				HandlerCanbus.HandguijNew4(data[off+3],data[off+2],false,12000);
				break;
			case 0x7D:
				// Only subtype 1 is handled. Bits 3 and 4 of byte 3 go to the 360-view call, and
				// the whole byte is forwarded with 0xB on code 1049.
				switch(data[off+2]&0xFF){
					case 0x01:
						Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[off+3]>>3&1,data[off+3]>>4&1,0);
						ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{0xB,data[off+3]&0xFF},null,null);
						break;
				}
				break;
			case (byte) 0x21: {
				byte keyCode = data[off + 2];
				byte keyState = data[off + 3];
				CanKey = keyCode & 0xFF;
				// After the loop, i is either the matching row or KeyCanKeyTable.length when the
				// code is not in the table.
				int i = 0;
				while (i < KeyCanKeyTable.length) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
					i++;
				}
				// For example, code 0x07 with a nonzero state matches row 3, sends event 0x02 with
				// argument 0 and stores 3. A later state 0 sends 0x02 with argument 1 and clears
				// the store. An unknown code sends nothing on press and leaves TemCanKey
				// unchanged.
				switch (keyState & 0xFF) {
					case 0x00:
						// key released: send the remembered key
						if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey = 0xFF;
						break;
					default:
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						}
						break;
				}
				break;
			}
			case 0x7F:
				// The version text covers byte 2 to the end of the frame, len-2 bytes, decoded
				// with the platform default charset.
				HandlerCanbus.canbusVer(new String(data, off+2, len-2));
				break;
		}
	}
	@Override
	public void register(IModuleCallback callback, int updateCode, int registerCode) throws RemoteException {
		// Sends the stored value at once, so a new callback starts from the current state; codes
		// outside 0 to 0x6E get no reply.
		if(updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode,new int[]{DataCanbus.DATA[updateCode]});
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] values, String[] strings) throws RemoteException {
		// Returns null for every code.
		return null;
	}
}
