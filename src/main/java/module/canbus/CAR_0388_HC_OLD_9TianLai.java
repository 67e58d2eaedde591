/*
 * Decodes incoming CAN frames for one vehicle setup into climate, radio, CD, media, volume,
 * source, door and steering-key values, choosing the handler by the frame's first byte and reading
 * payload bytes from offset + 2 onward. Most values go out through HandlerCanbus.update, and the
 * radio frequency goes out directly through ModuleCallbackList. Key frames share TemCanKey, CanKey
 * and Longtime with the CONTROL_BUTTOM_LONG runnable, which counts ticks while a key is held. in()
 * and out() add and remove the ACC-on notification as a pair; cmd() pulses an MCU write, and
 * register() replays a stored value.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0388_HC_OLD_9TianLai extends CanbusBase {

	/**
	 * Slots 98 to 116 are this module's own update indices; U_CNT_MAX is the exclusive bound
	 * register() accepts, so lower shared slots such as 27 are replayable too.
	 */
	public static final int U_CARINFO_BEGIN = 98;
	public static final int U_RADIO_STATE = 99;
	public static final int U_RADIO_BAND = 100;
	public static final int U_RADIO_CHANNEL_FREQ = 101;
	public static final int U_RADIO_TEXT = 102;
	public static final int U_RADIO_END = 103;

	public static final int U_CD_BEGIN = 104;
	public static final int U_CD_STATE = 105;
	public static final int U_CD_DISC_STATE = 106;
	public static final int U_CD_CURRENT_DISC_TRACK = 107;
	public static final int U_CD_CURRENT_TIME = 108;
	public static final int U_CD_DISC_WORK_STATE = 109;
	public static final int U_CD_TEXT = 110;
	public static final int U_CD_END = 111;

	public static final int U_MEDIA_BEGIN = 112;
	public static final int U_MEDIA_STATE = 113;
	public static final int U_MEDIA_END = 114;

	public static final int U_CAR_VOL = 115;
	public static final int U_SOURCE_STATE = 116;

	public static final int U_CNT_MAX = 117;
	/**
	 * Holds the KeyCanKeyTable row of the key awaiting release; 0xFF means no key is pending.
	 */
	int TemCanKey = 0xFF;
	int CanKey = 0;
	/**
	 * Each row maps a raw key byte (column 0) to the code passed to HandlerAnalysis.keyEvent
	 * (column 1), e.g. raw 2 becomes 4.
	 */
	int[][] KeyCanKeyTable = { { 1, 3 }, { 2, 4 } };

	@Override
	public void onHandle(byte[] buf, int offset, int len) {
		switch (buf[offset]) {
		case 0x2:
			int B0 = buf[offset + 2] & 0xFF;
			int B1 = buf[offset + 3] & 0xFF;
			int B2 = buf[offset + 4] & 0xFF;
			int B3 = buf[offset + 5] & 0xFF;
			// The property swaps which of slots 27 and 28 receives each of the first two bytes;
			// raw 0 is reported as -1, any other value as raw + 35, e.g. 0x20 gives 67.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				switch (B0) {
				case 0x00:
					// 主驾位温度
					HandlerCanbus.update(27,new int[] {-1});
					break;

				default:
					// 主驾位温度
					HandlerCanbus.update(27,new int[] {(B0 + 35)});
					break;
				}
				switch (B1) {
				case 0x00:
					// 副驾位温度
					HandlerCanbus.update(28,new int[] {-1});
					break;

				default:
					// 副驾位温度
					HandlerCanbus.update(28,new int[] {(B1 + 35)});
					break;
				}
			} else {
				switch (B0) {
				case 0x00:
					// 主驾位温度
					HandlerCanbus.update(28,new int[] {-1});
					break;

				default:
					// 主驾位温度
					HandlerCanbus.update(28,new int[] {(B0 + 35)});
					break;
				}
				switch (B1) {
				case 0x00:
					// 副驾位温度
					HandlerCanbus.update(27,new int[] {-1});
					break;

				default:
					// 副驾位温度
					HandlerCanbus.update(27,new int[] {(B1 + 35)});
					break;
				}
			}
			// Three bits give 0 to 7, e.g. B2 = 0x2A yields (42 >> 3) & 7 = 5.
			int winspeed = (B2 >> 3) & 0x07; // D5 - D3 0-7 风速等级
			winspeed = (winspeed > 7) ? 7 : winspeed;
			HandlerCanbus.update(21,new int[] {winspeed});
			
			int panel = 0;
			int foot = 0;
			int window = 0;
			// The low three bits set the window, panel and foot flags; values 6 and 7 leave all
			// three at 0 like mode 0, and the raw mode is also sent to slot 77.
			switch (B2 & 0x07) { // D2-D0模式 风的路线
			case 0:
				foot = 0;
				panel = 0;
				window = 0;
				break;
			case 1:
				foot = 0;
				panel = 1;
				window = 0;
				break;
			case 2:
				foot = 1;
				panel = 1;
				window = 0;
				break;
			case 3:
				foot = 1;
				panel = 0;
				window = 0;
				break;
			case 4:
				foot = 1;
				panel = 0;
				window = 1;
				break;
			case 5:
				foot = 0;
				panel = 0;
				window = 1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(18,new int[] {window});
			HandlerCanbus.update(19,new int[] {panel});
			HandlerCanbus.update(20,new int[] {foot});
			HandlerCanbus.update(77,new int[] {B2 & 0x07});
			// Only bits 6, 5, 4, 3, 1 and 0 of B3 are read; bits 7 and 2 are ignored.
			HandlerCanbus.update(16,new int[] {B3 >> 6 & 0x1}); // 后窗除露
			HandlerCanbus.update(65,new int[] {B3 >> 5 & 0x1}); // 内循环
			HandlerCanbus.update(14,new int[] {B3 >> 4 & 0x1}); // 自动
			HandlerCanbus.update(12,new int[] {(B3 >> 3 & 0x1) == 0x0?0:1}); // AC
			HandlerCanbus.update(13,new int[] {B3 >> 1 & 0x1}); // 双温区
																	// 同步
			HandlerCanbus.update(11,new int[] {B3 >> 0 & 0x1}); // 电源开关
			break;
		case 0x3:
			int B0_3 = buf[offset + 2] & 0xFF;
			
			// 收音机状态
			HandlerCanbus.update(U_RADIO_STATE,new int[]{B0_3});
			
			break;
		case 0x04:
			int B1_0 = buf[offset + 2] & 0xFF;
			int B1_1 = buf[offset + 3] & 0xFF;
			int B1_2 = buf[offset + 4] & 0xFF;
			int B1_3 = buf[offset + 5] & 0xFF;
			HandlerCanbus.update(U_RADIO_BAND, new int[]{B1_0});
			// The frequency is the big-endian 16-bit value in payload bytes 2 and 3; bands 3 to 5
			// map raw 1 to 8750 and raw 21 to 8850, and otherwise bit 15 picks the step of 10 from
			// 530 (0x8001 gives 530) or 9 from 531.
			int Current_freq=(((B1_2 << 8) & 0xFF00) | (B1_3 & 0xFF));
			if (B1_0 == 3 || B1_0 == 4 || B1_0 == 5) {
				Current_freq = (Current_freq - 1) * 5 + 8750;
			} else if ((Current_freq >> 15 & 0x1) == 1) {
				Current_freq = ((Current_freq & 0x7FFF) - 1) * 10 + 530;
			} else {
				Current_freq = (Current_freq - 1) * 9 + 531;
			}
			// Band, the unconverted second byte and the converted frequency go out together in one
			// array.
			ModuleCallbackList.update(DataCanbus.MCLS, U_RADIO_CHANNEL_FREQ, new int []{B1_0,B1_1,Current_freq}, null,null);
			break;
		case 0x5:
			StringBuilder rds = new StringBuilder();
			// Copies the 16 bytes from offset + 2 to offset + 17, so the frame must hold at least
			// 18 bytes; each signed byte widens to a char, so 0x80 becomes U+FF80.
			for (int i = 2; i <= 17; i++) {
				rds.append((char) buf[offset + i]);
			}
			HandlerCanbus.update(U_RADIO_TEXT, rds.toString());
			break;
		case 0x06:
			int B0_0 = buf[offset + 2] & 0xFF;
			int B1_4 = buf[offset + 3] & 0xFF;
			int B2_4 = buf[offset + 4] & 0xFF;
			HandlerCanbus.update(U_CD_STATE, new int[]{B0_0});
			// Disc state is a big-endian 16-bit value built from payload bytes 1 and 2.
			HandlerCanbus.update(U_CD_DISC_STATE, new int[]{((B1_4 << 8) & 0xFF00) | (B2_4 & 0xFF)});
			break;
		case 0x7:
			B0_0 = buf[offset + 2] & 0xFF;
			B1_4 = buf[offset + 3] & 0xFF;
			B2_4 = buf[offset + 4] & 0xFF;
			int B3_0 = buf[offset + 5] & 0xFF;
			int B4_0 = buf[offset + 6] & 0xFF;
            // Each BCD byte is converted by CalcBCD and each pair is packed as high and low byte
            // into one int.
            int a = HandlerCanbus.CalcBCD(B0_0);
            int b = HandlerCanbus.CalcBCD(B1_4);
			HandlerCanbus.update(U_CD_CURRENT_DISC_TRACK,new int[]{(a << 8) | b});
			int c = HandlerCanbus.CalcBCD(B2_4);
			int d = HandlerCanbus.CalcBCD(B3_0);
			HandlerCanbus.update(U_CD_CURRENT_TIME, new int[]{(c << 8) | d});
			HandlerCanbus.update(U_CD_DISC_WORK_STATE, new int[]{B4_0});
			break;
		case 0x8:
			StringBuilder cdrds = new StringBuilder();
			for (int i = 2; i <= 17; i++) {
				cdrds.append((char) buf[offset + i]);
			}
			HandlerCanbus.update(U_CD_TEXT, cdrds.toString());
			break;
		case 0x9:
			B0_0 = buf[offset + 2] & 0xFF;
			HandlerCanbus.update(U_MEDIA_STATE,new int[]{B0_0});
			break;
		case 0x0A: // 音量
			B0_0 = buf[offset + 2] & 0x7F;

			// Bit 7 of the raw byte moves to bit 8 and the low seven bits pass through CalcBCD, so
			// 0x95 reports 0x100 | CalcBCD(0x15).
			HandlerCanbus.update(U_CAR_VOL, new int[]{(((buf[offset + 2] >> 7 & 0x01) << 8) | HandlerCanbus.CalcBCD(B0_0))});
			break;
		case 0x10: // 音源状态
			B0_0 = buf[offset + 2] & 0xFF;
			// Only with standby type 1 does bit 7 drive standby: clear requests standby(1), set
			// requests standby(0); the source itself is the low two bits.
			if (DataMain.sStandbyType == 1) {
				HandlerMain.standby(((B0_0 >> 7) & 0x1) == 0 ? 1 : 0);
			}
			HandlerCanbus.update(U_SOURCE_STATE,new int[]{(B0_0 & 0x03)});
			break;
		case 0x11: // 方控
			// When no row matches byte1, the loop leaves i equal to the table length, so a press
			// is ignored. A nonzero second byte emits the press once per hold, because Longtime
			// must be 0, and starts the tick. A zero byte releases the remembered row, stops the
			// tick and clears Longtime and TemCanKey.
			if(DataCanbus.isAnalysisByServer())
			{
				int byte1	= buf[offset + 2];
				int byte2	= buf[offset + 3];
				CanKey = byte1&0xff;
				int i;
				for (i=0;i<KeyCanKeyTable.length;i++)
				{
					if(CanKey==KeyCanKeyTable[i][0])
					{
						if(CanKey!=0)
						{
							TemCanKey=i;
						}
						break;
					}	
				}
				if((byte2&0xff)!=0)
				{
					if((i<KeyCanKeyTable.length)&&(Longtime==0))
					{
						Longtime++;
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
						HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
					}
				}else
				{
					if((TemCanKey<KeyCanKeyTable.length)&&(TemCanKey!=0xFF))
					{
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
						HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
						Longtime=0;
					}
					TemCanKey =0xFF;
				}
			}
			break;
		case 0x24: // 车门
			B0_0 = buf[offset + 2] & 0xFF;
			// The driver side decides which of bits 6 and 7 goes to slots 1 and 2; bits 4, 5 and 3
			// go to slots 3, 4 and 5.
			if (DataCanbus.sDriverOnRight == 0x0) {
				HandlerCanbus.update(1,new int[] { (B0_0 >> 6) & 0x01 });
				HandlerCanbus.update(2,new int[] { (B0_0 >> 7) & 0x01 });
			} else {
				HandlerCanbus.update(1,new int[] { (B0_0 >> 7) & 0x01 });
				HandlerCanbus.update(2,new int[] { (B0_0 >> 6) & 0x01 });
			}
			HandlerCanbus.update(3,new int[] { (B0_0 >> 4) & 0x01 });
			HandlerCanbus.update(4,new int[] { (B0_0 >> 5) & 0x01 });
			HandlerCanbus.update(5,new int[] { (B0_0 >> 3) & 0x01 });

			break;
		case 0x29:
			HandlerCanbus.HandguijNew(buf[offset + 2], buf[offset + 3], true, 5680); // 方控
			break;
		default:
			break;
		}
	}

	// Keys
	byte Longtime = 0;

	/**
	 * Counts ticks from a press and removes itself once Longtime passes 5, resetting it to 0; a
	 * later frame still reporting the key held can then emit another press.
	 */
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		public void run() {
			Longtime++;
			if (Longtime > 5) {
				HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
				Longtime = 0;
			}
		}
	};

	@Override
	public void in() {
		// The radio stays hidden with the app list set, unless sCanbusId_H is 2, which shows the
		// radio and clears the list.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mHideRadio = 1;
		if(DataCanbus.sCanbusId_H==0x2)
 		{
 			CANBUS_INFO.mHideRadio = 0;
 			CANBUS_INFO.mAppShow = null;
 		} 
		// Registered here and removed in out(), so each in() must be matched by one out().
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		// Also drops the 1-second ACC tick that may still be scheduled.
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (cmdCode) {
		case 1:
			if (intsOk(ints, 2)) {
				// ints[0] is truncated to a byte; the write of 1 is followed 100 ms later by 0,
				// blocking the calling thread for that pause.
				ToolkitDev.writeMcu(0xe3, 0x85, 2, (byte) ints[0], 1);
				SystemClock.sleep(100);
				ToolkitDev.writeMcu(0xe3, 0x85, 2, (byte) ints[0], 0);
			}
			break;
		}

	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// No get codes are served; every request returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int flag) throws RemoteException {
		// Out-of-range indices are ignored; valid ones receive the current DataCanbus.DATA entry
		// at once.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
		}
	}

}
